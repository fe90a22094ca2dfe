// Stand-in for the Umeng update SDK (an app-store style update service, not rebuilt here): no update server is
// asked, so no update is ever offered.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    public static void setUpdateCheckConfig(boolean check) {
    }

    public static void update(Context context) {
    }
}
