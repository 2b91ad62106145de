// Stand-in for Umeng share (com.umeng.socialize), which no registry serves.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {
    private static final UMShareAPI INSTANCE = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    /**
     * ShareAction reports each share to its listener as the system share sheet opens, so no
     * result is left to deliver when the user comes back.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
