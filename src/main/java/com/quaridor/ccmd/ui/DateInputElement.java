/*
 * Turns a text field into a date input: clicking the field or giving it focus opens a
 * DateInputPicker, and the picker calls back into onDateFormatted with the formatted text. That
 * callback stores and renders the value, then sets a flag so the next resolveValue call skips the
 * inherited resolution once. render passes each non-empty value back to the picker through
 * parseFormattedValue, while onParamsChanged and onReset write text straight into the field.
 */
package com.quaridor.ccmd.ui;

import android.view.View;
import app.action.DateInputPicker;
import app.action2.JsonData;
import app.ui.CodeTextField;

/**
 * DateInputPicker を内包し、selected イベントで値を反映。
 */
public class DateInputElement extends TextFieldComponent implements DateInputPicker.DateFormattedListener {
	private DateInputPicker datePicker;

	DateInputElement(JsonData node, PageComponent parent) {
		super(node, parent);
		initialize();
	}

	private void initialize() {
		// Both alignments default to MID and are OR-combined into one gravity in buildView.
		textAlign = parseHorizontalAlign(getOriginalParams().getString("textAlignH", "MID"));
		gravity = parseVerticalAlign(getOriginalParams().getString("textAlignV", "MID"));
	}

	@Override
	public View buildView(CcmdActivity activity, JsonData params) {

		final View view = super.buildView(activity, params);
		final CodeTextField edittext = (CodeTextField) view;
		edittext.setFocusable(true);
		edittext.setFocusableInTouchMode(true);
		edittext.setGravity(textAlign | gravity);

		// 日付入力ダイアログを表示するDateInputPickerを設定
		DateInputPicker datePicker = new DateInputPicker(format, this);

		// The field must be set before render, because render skips the picker call while it is
		// null.
		this.datePicker = datePicker;
		render();

		// EditText フィールドをクリックしたときの動作を実装
		edittext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 日付入力ダイアログを表示する
				DateInputElement.this.datePicker.show(DateInputElement.this.getActivity()
						.getSupportFragmentManager(), "DatePicker");
			}
		});

		// Gaining focus opens the same dialog as a click, so it appears whether the field is
		// tapped or reached by focus.
		edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View view, boolean hasFocus) {
				// フォーカスがある場合、日付選択ダイアログを表示する
				if (hasFocus) {
					DateInputElement.this.datePicker.show(DateInputElement.this.getActivity()
							.getSupportFragmentManager(), "DatePicker");
				}
			}
		});

		return edittext;
	}

	@Override
	public void resolveValue() {
		// Only onDateFormatted sets the flag, and one call clears it, so resolution runs normally
		// again after that.
		if (suppressChange) {
			suppressChange = false;
		}
		else {
			super.resolveValue();
		}
	}

	@Override
	public void onParamsChanged(JsonData params) {
		if (viewHolder != null && viewHolder.getView() != null) {
			String newValue = params.getStringOrEmpty("value");
			((CodeTextField) viewHolder.getView()).setTextFromCode(newValue);
		}
	}

	private boolean suppressChange = false;
	@Override
	public void onDateFormatted(String formattedText) {
		value = formattedText;
		render();
		suppressChange = true;
	}

	@Override
	public void render() {
		super.render();
		// Skipped for an empty value.
		if (value != null && value.length() > 0 && datePicker != null) {
			datePicker.parseFormattedValue(value);
		}
	}

	@Override
	public void onReset() {
		if (viewHolder != null && viewHolder.getView() != null) {
			((CodeTextField) viewHolder.getView()).setTextFromCode("");
		}
	}
}
