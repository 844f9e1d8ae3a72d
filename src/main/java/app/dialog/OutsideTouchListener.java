/*
 * Sends touches that fall outside a dialog's content area to the dialog itself. The inside area is
 * the content view's bounds, shifted by the left and top of the rect given at construction.
 * Touches inside are left to normal view handling; touches outside reach the dialog's
 * onTouchEvent.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class OutsideTouchListener implements View.OnTouchListener {
    private final Dialog dialog;
    private final int outsideTouchSlop;
    private final int rectLeft;
    private final int rectTop;

    public OutsideTouchListener(Dialog dialog, Rect rect) {
        this.dialog = dialog;
        this.rectLeft = rect.left;
        this.rectTop = rect.top;
        ViewConfiguration viewConfiguration = ViewConfiguration.get(dialog.getContext());
        this.outsideTouchSlop = viewConfiguration.getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        View findViewById = view.findViewById(android.R.id.content);
        // The offsets come from the construction rect; for example, content at left 0 and top 48
        // with a rect top of 100 gives a top edge of 148.
        int left = findViewById.getLeft() + this.rectLeft;
        int top = findViewById.getTop() + this.rectTop;
        RectF rectF = new RectF((float) left, (float) top, (float) (findViewById.getWidth() + left), (float) (findViewById.getHeight() + top));
        if (rectF.contains(motionEvent.getX(), motionEvent.getY())) {
            // Returning false leaves a touch inside the area for the views beneath to handle.
            return false;
        }
        // The dialog receives a copy, so the original event stays unchanged. An up becomes an
        // outside touch in the copy, and other actions pass through as they are.
        MotionEvent obtain = MotionEvent.obtain(motionEvent);
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            obtain.setAction(MotionEvent.ACTION_OUTSIDE);
        }
        view.performClick();
        return this.dialog.onTouchEvent(obtain);
    }
}
