/*
 * Builds and drives a single-line form text field described by JsonData attributes. The
 * constructor reads placeholder, alignment, sensitivity and return-key settings. buildView then
 * creates the widget, picks an editor-action listener, restores any cached text and dispatches an
 * update. Focus, change and key events are routed to ActionDispatcher when the matching actions
 * exist. The current text is cached per root name, instance id and field name on render and on
 * each focus change, and is read back from that cache when "withPreviousState" is set.
 */
package com.quaridor.ccmd.ui;

import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import app.action.ActionDispatcher;
import app.action.ViewHelper;
import app.action2.JsonData;
import app.ui.CodeTextField;
import app.ui2.FieldDefinition;

public class TextFieldComponent extends PageComponent {
    protected CodeTextField editText;
    /**
     * Vertical alignment parsed from "textAlignV"; buildView ORs it with textAlign to form the
     * widget gravity.
     */
    protected int gravity;
    protected int textAlign;
    /**
     * Generated id of the widget, checked in the focus listener before the watcher is attached or
     * detached.
     */
    protected int viewId;
    protected String placeHolder;
    /**
     * Stays null when the attribute is absent; the listeners expose it as the "keyPress" value.
     */
    private String returnKeyText;
    /**
     * Action id the editor listeners compare against; it is IME_ACTION_NEXT when no return key
     * text is given or the text is not recognised.
     */
    private int imeAction;
    private boolean sensitive;
    /**
     * True from restorePreviousState until the end of buildView; while set, resolveValue is
     * skipped and render writes the raw value without formatting.
     */
    private boolean restoringState;

    /**
     * Attached only while the field is focused, and only when there are change actions or an alpha
     * filter. Keeping a single instance lets removeTextChangedListener detach exactly the watcher
     * that was added.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            String input = editable.toString();

            // Input the text changed
            onTextChange(input);
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
    };

    TextFieldComponent(JsonData parameters, PageComponent parent) {
        super(parameters, parent);
        // Attributes are read here, before any view exists, because buildView and render depend on
        // them.
        readAttributes2(parameters);
    }

    /**
     * Static accessors let the package's listener classes read these private fields.
     */
    static int getImeAction(TextFieldComponent component) {
        return component.imeAction;
    }

    static String getReturnKeyText(TextFieldComponent component) {
        return component.returnKeyText;
    }

    @Override
    boolean hasParam(String paramName) {
        // "value" counts as present in any letter case, whatever the parent reports.
        if ("value".equalsIgnoreCase(paramName)) {
            return true;
        }

        return super.hasParam(paramName);
    }

    /**
     * Provide the current form value
     *
     * @return the text
     */
    public String getTextValue() {
        // Reads the live widget text and falls back to "" when there is no view.
        if (viewHolder == null) {
            return "";
        }
        CodeTextField textField = (CodeTextField) viewHolder.getView();
        if(textField != null)
            return String.valueOf(textField.getText());
        return "";
    }

    @Override
    public View buildView(CcmdActivity activity, JsonData data) {
        setActivity(activity);

        // A new widget is created on each build, and viewHolder wraps it so later methods reach it
        // through viewHolder.getView().
        editText = new CodeTextField(activity);
        viewHolder = new SwipeTouchHandler(editText, this);

        editText.setBackground(null);
        viewId = View.generateViewId();
        editText.setId(viewId);
        editText.setMaxLines(1);
        editText.setFocusable(true);
        editText.setPadding(0, 0, 0, 0);
        editText.setFocusableInTouchMode(true);
        editText.setGravity(textAlign | gravity);

        // This watcher stays attached for the widget's lifetime, unlike textWatcher.
        editText.addTextChangedListener(new TextChangeListener(this));

        // Handle text field focus changes
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (viewId == v.getId()) {
                    if ((changeActions.size() > 0) || hasAlphaFilter()) {
                        // Listen for edits only while focused
                        if (hasFocus) {
                            editText.addTextChangedListener(textWatcher);
                        } else {
                            editText.removeTextChangedListener(textWatcher);
                        }
                    }
                }

                // Gaining focus caches the text and fires "ON_FOCUS". Losing focus first
                // validates, which may paint the error color, and then caches the text and fires
                // "LOST_FOCUS".
                if (hasFocus) {
                    fireFocusEvent();
                } else {
                    validate();
                    fireLostFocusEvent();
                }
            }
        });

        // Key actions get SubmitActionListener, with an IME action from returnKeyText or NEXT by
        // default. A return key text alone gets KeyboardDismissListener, and neither gets no
        // listener. For example, "Send" with no key actions shows a Send key, and pressing it
        // stores "Send" in "keyPress".
        if (!keyActions.isEmpty()) {
            // Apply the custom return key text if it is present
            if (!TextUtils.isEmpty(returnKeyText)) {
                applyImeAction(returnKeyText);
            } else {
                // Apply the default IME action
                editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }

            editText.setOnEditorActionListener(new SubmitActionListener(this));
        } else if (!TextUtils.isEmpty(returnKeyText)) {
            applyImeAction(returnKeyText);

            editText.setOnEditorActionListener(new KeyboardDismissListener(this));
        } else {
            editText.setOnEditorActionListener(null);
        }

        // The flag stays set through dispatchUpdate, so any resolveValue or render call made there
        // keeps the restored text. It is cleared only afterwards.
        restorePreviousState(data);
        dispatchUpdate(data);
        restoringState = false;

        return viewHolder.getView();
    }

    public boolean hasAlphaFilter() {
        // Requires a format with a non-empty type whose filter equals CharacterFilter.Alpha.
        return (format != null && !TextUtils.isEmpty(format.getType()) &&
                format.getFilter() != null &&
                format.getFilter().equals(FieldDefinition.CharacterFilter.Alpha));
    }

    public boolean isRequired() {
        return required;
    }

    @Override
    public void resolveValue() {
        if (!restoringState)
            super.resolveValue();
    }

    /**
     * onTextChange is called explicitly, so change actions and alpha formatting run even while the
     * field is unfocused and textWatcher is detached.
     */
    public void setCodeValue(String text) {
        if (viewHolder == null) {
            return;
        }

        CodeTextField textField = (CodeTextField) viewHolder.getView();
        if(textField != null) {
            textField.setTextFromCode(text);
            onTextChange(text);
        }
    }

    /**
     * Returns the format's error message, or "" when there is no format. Only "Missing value."
     * (any case) paints the error background, and only when an error color is set; any other
     * result calls addPreDrawListener instead.
     */
    public String validate() {
        String errorMessage = "";
        if (format != null) {
            Editable editable = editText.getText();
            errorMessage = format.validate(editable.toString(), required);

            // Show the error color only for a missing value
            if (errorMessage == "" || !"Missing value.".equalsIgnoreCase(errorMessage)) {
                addPreDrawListener(editText);
            } else if (ViewHelper.getErrorColor() != null) {
                editText.setBackgroundColor(ViewHelper.getErrorColor().getValue());
            }
        }

        return errorMessage;
    }

    @Override
    public void onParamsChanged(JsonData parameters) {
        if (viewHolder == null || viewHolder.getView() == null) {
            return;
        }

        // A missing "value" key sets the text to the empty string returned by getStringOrEmpty.
        String value = parameters.getStringOrEmpty("value");
        ((CodeTextField) viewHolder.getView()).setTextFromCode(value);
    }

    @Override
    public String getParam(String paramName) {
        // With a view, the text is read straight from the widget; without one, the lookup falls
        // through to the parent class.
        if ("value".equalsIgnoreCase(paramName)) {
            if (viewHolder != null) {
                CodeTextField textField = (CodeTextField) viewHolder.getView();
                return textField.getText().toString();
            }
        }

        return super.getParam(paramName);
    }

    @Override
    public void render() {
        if (viewHolder == null) {
            return;
        }
        CodeTextField textField = (CodeTextField) viewHolder.getView();

        // Apply the value
        if (hasAlphaFilter() && format != null && !restoringState) {
            // Apply the formatted value when there is one
            String output = format.formatValue(value);
            if (output.isEmpty()) {
                textField.setTextFromCode(value);
            } else {
                textField.setTextFromCode(output);
            }
        } else {
            textField.setTextFromCode(value);
        }

        textField.setEnabled(enabled);
        textField.setHint(placeHolder);
        textField.setRequire(required);
        textField.setIsSensitive(sensitive);
        textField.setBackColorGradient(backColor);

        applyInputType(textField);
        applyBackground(textField);

        // Cache component value
        PageComponent.putCachedValue(getRoot().getName(), instanceId, getName(), getTextValue());
    }

    @Override
    public void onReset() {
        if ((viewHolder != null) && (viewHolder.getView() != null)) {
            ((CodeTextField) viewHolder.getView()).setTextFromCode("");
        }
    }

    /**
     * The case-insensitive match must stay in line with parseImeAction, whose result the listeners
     * compare against. The label keeps the original casing, and an unknown word such as "Submit"
     * becomes NEXT labelled "Submit".
     */
    private void applyImeAction(String action) {
        switch (action.toLowerCase()) {
            case "search":
                editText.setImeActionLabel(action, EditorInfo.IME_ACTION_SEARCH);
                editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                break;
            case "send":
                editText.setImeActionLabel(action, EditorInfo.IME_ACTION_SEND);
                editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
                break;
            case "go":
                editText.setImeActionLabel(action, EditorInfo.IME_ACTION_GO);
                editText.setImeOptions(EditorInfo.IME_ACTION_GO);
                break;
            case "done":
                editText.setImeActionLabel(action, EditorInfo.IME_ACTION_DONE);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                break;
            default:
                editText.setImeActionLabel(action, EditorInfo.IME_ACTION_NEXT);
                editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                break;
        }
    }

    private int parseImeAction(String action) {
        switch (action.toLowerCase()) {
            case "search":
                return EditorInfo.IME_ACTION_SEARCH;
            case "send":
                return EditorInfo.IME_ACTION_SEND;
            case "go":
                return EditorInfo.IME_ACTION_GO;
            case "done":
                return EditorInfo.IME_ACTION_DONE;
            default:
                return EditorInfo.IME_ACTION_NEXT;
        }
    }

    /**
     * Without a format the field is plain text. ZIP uses the numeric keyboard like NUMBER, and
     * PASSWORD also masks the characters.
     */
    private void applyInputType(EditText formTextField) {
        if (format == null) {
            formTextField.setInputType(InputType.TYPE_CLASS_TEXT);
            return;
        }

        switch (format.getType()) {
            case "NUMBER":
                formTextField.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case "PHONE":
                formTextField.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case "PASSWORD":
                formTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                formTextField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                break;
            case "ZIP":
                formTextField.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case "EMAIL":
                formTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            default:
                formTextField.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
    }

    private void readAttributes2(JsonData attributes) {
        placeHolder = attributes.getStringOrEmpty("placeHolder");

        // Both alignments default to "MIN" and come from getOriginalParams rather than the
        // attributes passed in.
        textAlign = parseHorizontalAlign(getOriginalParams().getString("textAlignH", "MIN"));
        gravity = parseVerticalAlign(getOriginalParams().getString("textAlignV", "MIN"));

        sensitive = attributes.getBoolean("sensitive");

        // A present but unrecognised return key text still maps to IME_ACTION_NEXT.
        if (attributes.hasKey("returnKeyText")) {
            returnKeyText = attributes.getStringOrEmpty("returnKeyText");
            imeAction = parseImeAction(returnKeyText);
        } else {
            imeAction = EditorInfo.IME_ACTION_NEXT;
        }
    }

    private void restorePreviousState(JsonData attributes) {
        // Only the string "true", in any case, triggers a restore. The cached text goes through
        // setCodeValue, so change actions fire for it.
        if ((attributes != null) && attributes.hasKey("withPreviousState")
                && attributes.getStringOrEmpty("withPreviousState").equalsIgnoreCase("true")) {
            this.restoringState = true;

            value = getCachedString(getRoot().getName(), instanceId, getName());
            setCodeValue(value);
        } else {
            this.restoringState = false;
        }
    }

    private void onTextChange(String input) {
        // Input the text changed
        if ((changeActions.size() > 0) && (viewHolder != null)) {
            ActionDispatcher.handleEvent(this,
                    "CHANGE",
                    getActivity(),
                    viewHolder.getView());
        }

        // The display form is compared case-insensitively, so a result that differs only in letter
        // case is not applied. If the rewrite triggers the watcher again, the second pass finds
        // the display form equal to the input and stops. The cursor is moved to the end of the
        // rewritten text.
        if (hasAlphaFilter() && viewHolder != null && format != null) {
            CodeTextField formTextField = (CodeTextField) viewHolder.getView();
            String displayValue = format.toDisplay(input);
            if (!displayValue.equalsIgnoreCase(input)) {
                formTextField.setTextFromCode(displayValue);
                formTextField.setSelection(displayValue.length());
            }
        }
    }

    private void fireLostFocusEvent() {
        // Cache component value
        PageComponent.putCachedValue(getRoot().getName(), instanceId, getName(), getTextValue());

        if (lostFocusActions.size() > 0 && viewHolder != null && viewHolder.getView() != null) {
            ActionDispatcher.handleEvent(this,
                    "LOST_FOCUS",
                    getActivity(),
                    viewHolder.getView());
        }
    }

    private void fireFocusEvent() {
        // Cache component value
        PageComponent.putCachedValue(getRoot().getName(), instanceId, getName(), getTextValue());

        if (focusActions.size() > 0 && viewHolder != null && viewHolder.getView() != null) {
            ActionDispatcher.handleEvent(this,
                    "ON_FOCUS",
                    getActivity(),
                    viewHolder.getView());
        }
    }
}
