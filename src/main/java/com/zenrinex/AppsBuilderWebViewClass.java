/*
 * A WebView usable from layouts through both the XML and plain constructors, which adds a
 * package-private onSavePassword that always returns false.
 */
package com.zenrinex;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AppsBuilderWebViewClass extends WebView {

    public AppsBuilderWebViewClass(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppsBuilderWebViewClass(final Context context) {
        super(context);
    }

    boolean onSavePassword(final String schemePlusHost, final String username, final String password, final Message resumeMsg) {
        return false;
    }
}
