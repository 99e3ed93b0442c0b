// Stand-in for Twitter Kit (a social and sign-in service, not rebuilt here): initialising does
// nothing.
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {
    public static void initialize(Context context) {
    }
}
