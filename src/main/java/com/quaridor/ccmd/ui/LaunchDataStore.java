/*
 * Exposes one shared Helper through the static helper field; its only method copies a
 * PageComponent's visibility onto a view and updates the element's stored size.
 */
package com.quaridor.ccmd.ui;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import app.ui2.Visibility;

public abstract class LaunchDataStore {

	public static final Helper helper = new Helper();

	public static final class Helper {

		private Helper() {
		}

		// Applies the element's visibility to the view and records the resulting size on the element
		public void applyVisibility(PageComponent element, View view) {

			view.setVisibility(element.visibility.toViewVisibility());

			// Visible takes the measured size, collapsed takes MATCH_PARENT, and other modes keep
			// the old size.
			if (element.visibility.getMode() == Visibility.Mode.VISIBLE) {
				element.setWidth(view.getMeasuredWidth());
				element.setHeight(view.getMeasuredHeight());
			}
			else if (element.visibility.getMode() == Visibility.Mode.COLLAPSED) {
				element.setWidth(LayoutParams.MATCH_PARENT);
				element.setHeight(LayoutParams.MATCH_PARENT);
			}
		}
	}
}
