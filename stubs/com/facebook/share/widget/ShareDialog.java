// Stand-in for the Facebook SDK's share dialog (a social service, not rebuilt here): nothing is
// posted; the dialog keeps the content it was last asked to show.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public static ShareLinkContent lastShown;

    public ShareDialog(Activity activity) {
    }

    public void show(ShareLinkContent content) {
        lastShown = content;
    }
}
