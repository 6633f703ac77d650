/*
 * Stand-in for the LoadingDailog library (no registry here serves it): a dialog that shows
 * a spinning progress indicator beside a message.
 */
package com.android.tu.loadingdialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingDailog extends Dialog {

    private LoadingDailog(Context context) {
        super(context);
    }

    public static class Builder {
        private final LoadingDailog dialog;
        private final TextView message;

        public Builder(Context context) {
            dialog = new LoadingDailog(context);
            message = new TextView(context);
            message.setId(android.R.id.message);
            message.setPadding(32, 0, 0, 0);
            LinearLayout layout = new LinearLayout(context);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setPadding(48, 48, 48, 48);
            layout.addView(new ProgressBar(context));
            layout.addView(message);
            dialog.setContentView(layout);
        }

        public Builder setMessage(String text) {
            message.setText(text);
            return this;
        }

        /** Whether the back key cancels the dialog. */
        public Builder setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        /** Whether a touch outside cancels the dialog. */
        public Builder setCancelOutside(boolean cancelOutside) {
            dialog.setCanceledOnTouchOutside(cancelOutside);
            return this;
        }

        public LoadingDailog create() {
            return dialog;
        }
    }
}
