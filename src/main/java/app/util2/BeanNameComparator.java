/*
 * Sorts readings by name in ascending String.compareTo order, putting readings with null or empty
 * names after all named ones and treating two unnamed readings as equal.
 */
package app.util2;

import android.text.TextUtils;

import com.galrilor.airindex.bean.AirReading;

import java.util.Comparator;

public class BeanNameComparator implements Comparator<AirReading> {

    @Override
    public int compare(AirReading o1, AirReading o2) {
        if (TextUtils.isEmpty(o1.name)) {
            return TextUtils.isEmpty(o2.name) ? 0 : 1;
        } else if (TextUtils.isEmpty(o2.name)) {
            return -1;
        }
        return o1.name.compareTo(o2.name);
    }
}
