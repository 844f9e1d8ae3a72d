/*
 * Keeps a switch widget's selected state in step with a clicked view, caches that state, then
 * dispatches the widget's click event.
 */
package com.quaridor.ccmd.ui;

import android.view.View;
import android.widget.Checkable;

class SwitchClickListener implements View.OnClickListener {
	final SwitchWidget widget;

	SwitchClickListener(SwitchWidget widget) {
		this.widget = widget;
	}

	@Override
	public void onClick(View view) {
		// A Checkable view reports its own new state; any other view just flips the widget's
		// current value.
		widget.setSelected(view instanceof Checkable ? ((Checkable) view).isChecked() : !widget.isSelected());
		String rootName = this.widget.getRoot().getName();
		Integer instance = this.widget.instanceId;
		String name = this.widget.getName();
		boolean isSelected = this.widget.selected;
		PageComponent.putCachedValue(rootName, instance, name, Boolean.toString(isSelected));
		SwitchWidget.handleClick(widget, view);
	}
}
