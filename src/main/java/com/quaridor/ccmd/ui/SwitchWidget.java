/*
 * Builds a SwitchCompat for a page component and tracks its boolean selected state. The state
 * starts from the "selected" param. During buildView it may be replaced by the bound data-store
 * value, and then by the cached value when previous state is restored. render pushes the state to
 * the view and writes it back to the per-page cache. setSelected mirrors each value it sets into
 * the "selected" param. Clicks go through SwitchClickListener, which caches the new state and
 * dispatches a CLICK event with this component.
 */
package com.quaridor.ccmd.ui;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import app.action.ActionDispatcher;
import app.action.ViewHelper;
import app.ui2.ThemeColors;
import app.action2.DataStore;
import app.action2.JsonData;

public class SwitchWidget extends PageComponent {
	private int tintColor = -3092270;
	protected String resolvedValue;
	private PageComponent self = this;

	public SwitchWidget(JsonData params, PageComponent parent) {
		super(params, parent);
		this.loadSelectedState();
	}

	static void handleClick(SwitchWidget widget, View view) {
		widget.notifyClick(view);
	}

	/**
	 * The state sets are matched in order and the empty set matches any state, so the tint color
	 * is the fallback and the theme's primary color applies only when the second set matches.
	 */
	private void applyThumbTint(SwitchCompat switchView) {
		int[][] states = new int[][]{{-16842910},
				new int[]{16842912}, new int[0]};
		int[] colors = new int[]{this.tintColor,
				ThemeColors.getPrimaryColor(), this.tintColor};
		ColorStateList tintList = new ColorStateList(states, colors);
		switchView.setThumbTintList(tintList);
	}

	private void restorePreviousState(JsonData data) {
		if (data != null && data.hasKey("withPreviousState") && data.getStringOrEmpty("withPreviousState").equalsIgnoreCase("true")) {
			// Boolean.parseBoolean yields true only for a case-insensitive "true", so a missing
			// cached value gives false.
			this.selected = Boolean.parseBoolean(PageComponent.getCachedString(this.getRoot().getName(), this.instanceId, this.getName()));
			this.setSelected(this.selected);
		}
	}

	private void loadSelectedState() {
		this.selected = this.getOriginalParams().getBoolean("selected", false);
		this.setSelected(this.selected);
	}

	private void notifyClick(View view) {
		ActionDispatcher.handleEvent(this.self, "CLICK", this.getActivity(), view);
	}

	@Override
	public View buildView(CcmdActivity activity, JsonData data) {
		this.setActivity(activity);
		// Reloaded here so each build starts from the param value before the binding and the cache
		// may replace it.
		this.loadSelectedState();
		SwitchCompat switchView = new SwitchCompat(activity);
		switchView.setBackground(null);
		this.applyThumbTint(switchView);
		switchView.setOnClickListener(new SwitchClickListener(this));
		this.resolveValue();
		this.setViewTags(switchView, this.resolvedValue);
		this.viewHolder = new SwipeTouchHandler(switchView, this);
		// Runs after resolveValue, so a cached previous state wins over the bound data-store
		// value.
		this.restorePreviousState(data);
		this.dispatchUpdate(data);
		return this.viewHolder.getView();
	}

	@Override
	public void resolveValue() {
		super.resolveValue();
		if (!TextUtils.isEmpty(this.getBinding())) {
			String selectedValue = this.getPathPrefix();
			selectedValue = ViewHelper.replaceIndexedPaths(selectedValue, this.getBinding());
			// The binding is applied to the path prefix and the result is looked up; an empty
			// lookup leaves selected unchanged.
			selectedValue = DataStore.getInstance().getString(selectedValue);
			if (!TextUtils.isEmpty(selectedValue)) {
				this.selected = Boolean.parseBoolean(selectedValue);
			}
		}

		if (!TextUtils.isEmpty(this.boundActionParam)) {
			String actionValue = this.getPathPrefix();
			actionValue = ViewHelper.replaceIndexedPaths(actionValue, this.boundActionParam);
			actionValue = DataStore.getInstance().getString(actionValue);
			if (!TextUtils.isEmpty(actionValue)) {
				this.resolvedValue = actionValue;
			}
		}

	}

	@Override
	public void onParamsChanged(JsonData params) {
		if (this.viewHolder != null && this.viewHolder.getView() != null) {
			SwitchCompat switchView = (SwitchCompat) this.viewHolder.getView();
			switchView.setChecked(params.getBoolean("value"));
		}
	}

	@Override
	public void render() {
		SwitchCompat switchView = (SwitchCompat) this.viewHolder.getView();
		switchView.setBackground(null);
		switchView.setChecked(this.selected);
		this.setViewTags(switchView, this.resolvedValue);
		PageComponent.putCachedValue(this.getRoot().getName(), this.instanceId, this.getName(), Boolean.toString(this.selected));
	}

	@Override
	protected void layoutView(View view) {
		// The enabled flag is applied to the switch after the parent's layout step.
		super.layoutView(view);
		((SwitchCompat) this.viewHolder.getView()).setEnabled(this.enabled);
	}

	@Override
	public void onReset() {
		if (this.viewHolder != null && this.viewHolder.getView() != null) {
			((SwitchCompat) this.viewHolder.getView()).setChecked(false);
		}

	}

	@Override
	public void setSelected(boolean isSelected) {
		this.selected = isSelected;
		this.putParam("selected", Boolean.toString(this.selected));
	}
}
