/*
 * One-shot pre-draw hook that records the TextView's measured height and width as page params,
 * then builds and shows the page text.
 */
package com.quaridor.ccmd.ui;

import android.view.ViewTreeObserver;
import android.widget.TextView;

class MeasureRefreshListener implements ViewTreeObserver.OnPreDrawListener {
    final TextPageView page;
    final TextView textView;

    MeasureRefreshListener(TextPageView page, TextView textView) {
        this.page = page;
        this.textView = textView;
    }

    @Override
    public boolean onPreDraw() {
        // Unregisters first so this runs only once per registration; returning true lets the frame
        // draw.
        textView.getViewTreeObserver().removeOnPreDrawListener(this);
        page.putParam("height", String.valueOf(textView.getMeasuredHeight()));
        page.putParam("width", String.valueOf(textView.getMeasuredWidth()));
        page.displayText(page.value, textView);
        return true;
    }
}
