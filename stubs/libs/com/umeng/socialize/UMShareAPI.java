// Stand-in for the UMeng share SDK (com.umeng.socialize): the share service entry; no platform app is ever started, so nothing waits on results.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {

    private static UMShareAPI instance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /** No platform app was started, so no result belongs to this service. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Holds no activity or platform session to let go of. */
    public void release() {
    }
}
