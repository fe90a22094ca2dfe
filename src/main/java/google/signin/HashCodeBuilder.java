/*
 * Builds a hash the way java.util.List.hashCode does: start at 1, then for each value multiply by
 * 31 and add that value's hash, with 0 for null and 1 or 0 for booleans.
 */
package google.signin;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.util.VisibleForTesting;

/**
 * 以乘数逐步累积各个值的hashcode
 */
public class HashCodeBuilder{

    /**
     * hashcode算法的乘数
     */
    @VisibleForTesting
    private static int PRIME=31;
    private int hash=1;

    /**
     * 添加hashcode,如果prop为null
     * 将会以0进行存储,如果为非null则存储其java的hashcode值
     */
    @KeepForSdk
    public HashCodeBuilder append(Object prop){
        // Appending "a" and then null gives 1*31+97 = 128, then 128*31+0 = 3968; int overflow
        // wraps silently.
        hash =PRIME*hash;
        int peopleHash;
        if(prop==null){
            peopleHash=0;
        }else {
            peopleHash=prop.hashCode();
        }
        hash+=peopleHash;
        return this;
    }

    /**
     * 获取最终的hashcode值
     */
    @KeepForSdk
    public int getHash() {
        return hash;
    }

    /**
     * 添加一个boolean类型的hashcode
     */
    public final HashCodeBuilder appendBoolean(boolean prop){
        hash =PRIME*hash+(prop?1:0);
        return this;
    }
}
