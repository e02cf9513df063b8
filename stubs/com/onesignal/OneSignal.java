/*
 * Stand-in for the OneSignal push SDK, which no reachable registry serves and whose server can't
 * be reached here: only the member that MainActivity calls. It logs the id it is handed.
 */
package com.onesignal;

import android.util.Log;

public class OneSignal {
    public static void setExternalUserId(String externalId) {
        Log.d("OneSignal", "setExternalUserId: " + externalId);
    }
}
