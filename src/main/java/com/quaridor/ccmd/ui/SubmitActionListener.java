/*
 * Turns editor actions on a text field that has key actions into a "KEYPRESS" event sent through
 * ActionDispatcher. Before dispatching, it stores the pressed key's text in the "keyPress"
 * parameter so the actions can read it.
 */
package com.quaridor.ccmd.ui;

import android.view.KeyEvent;
import android.widget.TextView;
import app.action.ActionDispatcher;

class SubmitActionListener implements TextView.OnEditorActionListener {
    final TextFieldComponent component;

    SubmitActionListener(TextFieldComponent component) {
        this.component = component;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Without a built view there is nothing to dispatch with, so the event is ignored.
        if (this.component.viewHolder == null) {
            return false;
        }

        // For example, with returnKeyText "Go" and the go action, "keyPress" becomes "Go"; a
        // different action id yields "".
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                actionId == TextFieldComponent.getImeAction(this.component)) {
            this.component.putParam("keyPress", TextFieldComponent.getReturnKeyText(this.component));
        } else {
            this.component.putParam("keyPress", "");
        }

        ActionDispatcher.handleEvent(this.component, "KEYPRESS",
                this.component.getActivity(),
                this.component.viewHolder.getView());

        return false;
    }
}
