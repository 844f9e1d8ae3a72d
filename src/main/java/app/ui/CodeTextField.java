/*
 * Edit text for input and date elements that adds app-side setters: a null-safe text setter,
 * required and sensitive flags, and a gradient background.
 */
package app.ui;

import android.content.Context;

import androidx.appcompat.widget.AppCompatEditText;

import app.ui2.GradientBuilder;

/**
 * The edit text of INPUTTEXT and DATEPICKER elements. Text set by the app goes through
 * setTextFromCode; a sensitive field keeps no text in saved state.
 */
public class CodeTextField extends AppCompatEditText {
    private boolean required;
    private boolean sensitive;

    public CodeTextField(Context context) {
        super(context);
    }

    public void setTextFromCode(String text) {
        // Null becomes "" so setText always gets a non-null value.
        setText(text == null ? "" : text);
    }

    public void setRequire(boolean required) {
        this.required = required;
    }

    public void setIsSensitive(boolean sensitive) {
        this.sensitive = sensitive;
        // With saving off, the view's state, its text included, is not kept across configuration
        // changes or process restore.
        setSaveEnabled(!sensitive);
    }

    public void setBackColorGradient(GradientBuilder backColor) {
        if (backColor != null) {
            setBackground(backColor.build());
        }
    }
}
