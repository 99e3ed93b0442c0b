// Stand-in for the Facebook SDK (a social service, not rebuilt here): initialising does nothing.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
