/*
 * Turns an image element into a drag handle that resizes the sibling views placed directly before
 * and after it in their parent. buildView makes this instance the handle's touch listener. The
 * first touch locates the two panels and measures the space they leave free. Each later move turns
 * the finger position into a new size for the upper panel.
 */
package com.quaridor.ccmd.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.action2.JsonData;

public class DragSplitView extends ImageElement implements View.OnTouchListener {
	private long downTime;
	/**
	 * Holds the raw finger coordinate minus the split size at ACTION_DOWN. Raw position minus this
	 * offset gives the upper size that keeps the handle under the finger.
	 */
	private float touchOffset;
	private float downX, downY;
	private View dragHandle, upperPanel, lowerPanel;
	private boolean dragging;
	/**
	 * Parent height not covered by the upper and lower panels at first touch. It is subtracted
	 * when sizing the lower panel so the handle keeps its space.
	 */
	private int minOffset;

	DragSplitView(JsonData pkt, PageComponent parent) {
		super(pkt,parent);
	}

	/**
	 * Clamps the request to between 0 and the parent height minus the handle height. It then gives
	 * the upper panel that height and the lower panel the remainder. It returns false only when
	 * growth is refused because the lower panel has already collapsed.
	 */
	private boolean resizeVertical(int newUpperHeight) {

		newUpperHeight = Math.max(0, newUpperHeight);
		ViewGroup parent = (ViewGroup) dragHandle.getParent();

		int maxHeight = parent.getMeasuredHeight() - dragHandle.getMeasuredHeight();
		newUpperHeight = Math.min(newUpperHeight, maxHeight);

		PercentLinearLayout.PercentLayoutParams upperParams = (PercentLinearLayout.PercentLayoutParams) upperPanel.getLayoutParams();
		PercentLinearLayout.PercentLayoutParams lowerParams = (PercentLinearLayout.PercentLayoutParams) lowerPanel.getLayoutParams();

		if (lowerPanel.getMeasuredHeight() < 1 && newUpperHeight > upperParams.height) {
			return false;
		}

		if (newUpperHeight > 0) {
			upperParams.height = newUpperHeight;
			lowerParams.height = parent.getMeasuredHeight() - newUpperHeight - minOffset;

			upperPanel.setLayoutParams(upperParams);
		}
		return true;
	}

	private boolean resizeHorizontal(int newUpperWidth) {
		newUpperWidth = Math.max(0, newUpperWidth);
		PercentLinearLayout.PercentLayoutParams upperParams = (PercentLinearLayout.PercentLayoutParams) upperPanel.getLayoutParams();

		if (lowerPanel.getMeasuredWidth() < 1 && newUpperWidth > upperParams.width) {
			return false;
		}

		// A zero weight lets the explicit width apply, and resetWeights gives the lower panel
		// weight 1 so it fills what remains.
		if (newUpperWidth >= 0) {
			upperParams.width = newUpperWidth;
			upperParams.weight = 0;
		}

		resetWeights();
		upperPanel.setLayoutParams(upperParams);

		return true;
	}

	private void resetWeights() {
		PercentLinearLayout.PercentLayoutParams params = (PercentLinearLayout.PercentLayoutParams) lowerPanel.getLayoutParams();

		params.weight = 1;
		lowerPanel.setLayoutParams(params);
	}

	public int getOrientation() {
		return LinearLayout.VERTICAL;
	}

	public int getSplitSize() {
		if (getOrientation() == LinearLayout.VERTICAL) {
			return upperPanel.getMeasuredHeight();
		} else {
			return upperPanel.getMeasuredWidth();
		}
	}

	@Override
	public View buildView(CcmdActivity activity, JsonData pkt) {
		dragHandle = super.buildView(activity, pkt);
		dragHandle.setOnTouchListener(this);

		return dragHandle;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Runs once: the panels are the handle's neighbours by child index, and clearing their
		// height percents lets the pixel heights set during drags take effect.
		if (upperPanel == null ) {
			ViewGroup parent = (ViewGroup) v.getParent();
			upperPanel = parent.getChildAt(parent.indexOfChild(v) - 1);
			lowerPanel = parent.getChildAt(parent.indexOfChild(v) + 1);

			int parentHeight = parent.getMeasuredHeight();
			int upperHeight = upperPanel.getMeasuredHeight();
			int gap = parentHeight - upperHeight;
			PercentLinearLayout.PercentLayoutParams upperParams = (PercentLinearLayout.PercentLayoutParams) upperPanel.getLayoutParams();
			PercentLinearLayout.PercentLayoutParams lowerParams = (PercentLinearLayout.PercentLayoutParams) lowerPanel.getLayoutParams();

			upperParams.getPercentLayoutInfo().heightPercent = -1;
			lowerParams.getPercentLayoutInfo().heightPercent = -1;

			// Example: parent 1000, upper 400 and lower 560 give a gap of 600 and a minOffset of
			// 40.
			minOffset = gap - lowerPanel.getMeasuredHeight();
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			dragging = true;

			downTime = SystemClock.elapsedRealtime();
			downX = event.getX();
			downY = event.getY();

			if (getOrientation() == LinearLayout.VERTICAL) {
				// Example: split 400 and raw Y 520 give an offset of 120. A move to raw Y 600 then
				// requests height 480.
				touchOffset = event.getRawY() - getSplitSize();
			} else {
				touchOffset = event.getRawX() - getSplitSize();
			}
			// Returning true for the down event is what lets the following move events reach this
			// listener.
			return true;
		} else {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (getOrientation() == LinearLayout.VERTICAL) {
					float now = event.getRawY();
					float delta = now - touchOffset;
					resizeVertical((int) delta);
				} else {
					float now = event.getRawX();
					float delta = now - touchOffset;
					resizeHorizontal((int) delta);
				}
			}
		}
		return false ;
	}
}
