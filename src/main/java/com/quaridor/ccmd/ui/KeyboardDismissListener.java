/*
 * Handles the soft keyboard's editor action for a text field that has a custom return key but no
 * key-press actions. It records which key was pressed in the component's "keyPress" parameter. For
 * the next and done actions it then clears focus, and for done it also hides the keyboard.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * Installed by TextFieldComponent.buildView only when the field has no key actions and its
 * returnKeyText is not empty.
 */
class KeyboardDismissListener implements TextView.OnEditorActionListener {
    final TextFieldComponent component;

    KeyboardDismissListener(TextFieldComponent component) {
        this.component = component;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // A hardware Enter key event, or an action id equal to the field's configured IME action,
        // stores the return key text; any other action stores "".
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                actionId == TextFieldComponent.getImeAction(this.component)) {
            this.component.putParam("keyPress", TextFieldComponent.getReturnKeyText(this.component));
        } else {
            this.component.putParam("keyPress", "");
        }

        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
                this.component.editText.clearFocus();
                break;

            case EditorInfo.IME_ACTION_DONE:
                // Done hides the soft keyboard using the field's window token before dropping
                // focus.
                InputMethodManager imm = (InputMethodManager) this.component.editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.component.editText.getWindowToken(), 0);
                this.component.editText.clearFocus();
                break;
        }

        // Returning false leaves the event unconsumed, so the platform's default editor handling
        // still runs.
        return false;
    }
}
