/*
 * Mirrors every edit of the text field into the component's value and its "value" parameter, so
 * both always match the widget's text.
 */
package com.quaridor.ccmd.ui;

import android.text.Editable;
import android.text.TextWatcher;

class TextChangeListener implements TextWatcher {
    final TextFieldComponent component;

    TextChangeListener(TextFieldComponent component) {
        this.component = component;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on each change while the view exists, because buildView attaches this watcher
        // permanently.
        this.component.value = s.toString();
        this.component.parameters.putString("value", this.component.value);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
