/*
 * Shows a loading animation for a long text: each run appends one, two or three dots to a fixed
 * preview, pushes it to the TextView on the UI thread, then reposts itself on the handler one
 * second later. It stops repeating once the shared finished flag is true, which
 * TextPageView.finishLoading sets when the full styled text is ready.
 */
package com.quaridor.ccmd.ui;

import android.app.Activity;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

class DotsAnimator implements Runnable {
    final TextPageView page;
    /**
     * Shared with TextPageView.finishLoading; once true, run does nothing and no longer reposts
     * itself.
     */
    final AtomicBoolean finished;
    final SpannableString text;
    final TextView textView;
    final Handler handler;
    int dotCount;

    DotsAnimator(TextPageView page, AtomicBoolean finished, SpannableString previewText, TextView textView, Handler mainHandler) {
        this.page = page;
        this.finished = finished;
        this.text = previewText;
        this.textView = textView;
        this.handler = mainHandler;
        dotCount = 0;
    }

    private void setAnimatedText(TextView textView, StringBuilder stringBuilder) {
        if(textView != null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(new SpannableString(stringBuilder.toString()));
            textView.setGravity(page.horizontalGravity | page.verticalGravity);
        }
    }

    @Override
    public void run() {
        if(!finished.get()) {
            dotCount++;
            StringBuilder builder = new StringBuilder(text.toString());
            switch(dotCount) {
                case 1:
                    builder.append(".");
                    break;
                case 2:
                    builder.append("..");
                    break;
                case 3:
                    builder.append("...");
                    break;
            }

            // Dots cycle 1, 2, 3, 1: after the third run shows three dots, the counter resets so
            // the fourth run shows one dot again.
            if(dotCount == 3) {
                dotCount = 0;
            }
            Activity activity = page.getActivity();

            TextView view = this.textView;
            StringBuilder sb = builder;

            activity.runOnUiThread(() -> setAnimatedText(view, sb));
            handler.postDelayed(this, 1000);
        }
    }
}
