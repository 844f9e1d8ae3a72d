/*
 * Renders elements.json through AppHarness and checks each kind of element at a fixed phone layout
 * of 1080 by 1920 pixels. open loads the content and lays out the window, and layout measures it
 * again after a page change. element finds a component through the first PageFragment's presenter,
 * and tap clicks a view, then advances the main looper so that delayed CLICK actions run.
 * assertSpan finds a span of a given type covering exactly one substring, and the markup test
 * calls LinkHelper directly without any page.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.action2.DataStore;
import markup.ColoredUrlSpan;
import markup.LinkHelper;
import start.AppHarness;
import start.CapturingJobScheduler;

/** The containers, text, image, button, input, switch and date input, shown from elements.json. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingJobScheduler.class)
public class ElementsTest {
    /**
     * open assigns this field, and layout, element and tap all read it, so every test must call
     * open first.
     */
    private AppHarness h;

    private View open() throws Exception {
        h = AppHarness.open(new File("src/test/resources/content/elements.json"));
        return layout();
    }

    private View layout() throws Exception {
        View root = h.activity().getWindow().getDecorView();
        // EXACTLY specs force the decor view to the full screen size, so the percentage sizes in
        // the content resolve to fixed pixel values.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // Settling after the layout pass lets any work it posted finish before the views are
        // inspected.
        h.settle();
        return root;
    }

    private PageComponent element(String name) {
        // Only the first PageFragment found is searched, and the method returns null when no page
        // fragment is attached.
        for (Fragment f : h.activity().getSupportFragmentManager().getFragments()) {
            if (f instanceof PageFragment) {
                // The second argument of findComponent is passed as null.
                return ((PageFragment) f).getPresenter().findComponent(name, null);
            }
        }
        return null;
    }

    /** A user's tap: buttons run their CLICK actions after a delay. */
    private void tap(View view) throws Exception {
        view.performClick();
        // idleFor moves the main looper clock one second forward, past the click delay, so the
        // posted actions run before the harness settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        h.settle();
    }

    @Test
    public void containersStackRowAndOverlayTheirChildren() throws Exception {
        View root = open();
        // vertical: one under the other by sizeV (5% of 1920); horizontal: side by side by sizeH
        assertEquals(96, root.findViewWithTag("Row").getTop());
        assertEquals(192, root.findViewWithTag("Stack").getTop());
        // The horizontal sibling sits beside the first one at half of 1080, that is 540, on the
        // same top.
        assertEquals(540, root.findViewWithTag("Right").getLeft());
        assertEquals(0, root.findViewWithTag("Right").getTop());
        // overlay: both at the top, the second right-aligned and widened to its minSizeH (70%)
        View under = root.findViewWithTag("Under"), over = root.findViewWithTag("Over");
        assertEquals(under.getTop(), over.getTop());
        // 70% of 1080 is 756, and right alignment puts its right edge at 1080, so its left edge is
        // at 324.
        assertEquals(756, over.getWidth());
        assertEquals(1080, over.getRight());
    }

    @Test
    public void labelShowsItsStyleAndMarkup() throws Exception {
        View root = open();
        // The Title view is a group whose first child is the TextView holding the styled text.
        Spanned text = (Spanned) ((TextView) ((ViewGroup) root.findViewWithTag("Title")).getChildAt(0)).getText();
        assertEquals("Earn bold it green big terms", text.toString());
        assertSpan(text, "bold", StyleSpan.class);
        // Characters 10 to 12 of the text are "it", and style 2 is Typeface.ITALIC.
        assertEquals(2, ((StyleSpan) text.getSpans(10, 12, StyleSpan.class)[0]).getStyle());
        assertEquals(0xFF00FF00, ((ForegroundColorSpan) assertSpan(text, "green", ForegroundColorSpan.class)).getForegroundColor());
        assertEquals(30, ((AbsoluteSizeSpan) assertSpan(text, "big", AbsoluteSizeSpan.class)).getSize());
        assertEquals("https://example.com/t", ((URLSpan) assertSpan(text, "terms", URLSpan.class)).getURL());
        // the style "Lead" colours its range 0:4
        assertEquals(0xFF0000FF, ((ForegroundColorSpan) assertSpan(text, "Earn", ForegroundColorSpan.class)).getForegroundColor());
        // a text over 500 characters is styled on a worker thread, then shown whole
        TextView longView = (TextView) ((ViewGroup) root.findViewWithTag("Long")).getChildAt(0);
        // Polls at most 500 times at 10 ms, about five seconds, idling the main looper each time
        // so the worker's posted result is applied, and stops as soon as the text ends with End.
        for (int i = 0; i < 500 && !longView.getText().toString().endsWith("End"); i++) {
            Thread.sleep(10);
            AppHarness.idle();
        }
        Spanned longText = (Spanned) longView.getText();
        // The check on the tail of the text shows that the whole text arrived and not only a first
        // part.
        assertTrue(longText.toString().endsWith("active. End"));
        assertSpan(longText, "End", StyleSpan.class);
    }

    @Test
    public void markupNestsRepeatsAndLeavesUnclosedTagsAsText() {
        // Two separate colour tags each apply their own colour, so the second one's blue yields
        // 0xFF0000FF on "b" only.
        Spanned two = LinkHelper.Companion.buildLinkedText("(#C red)a(#C) and (#C blue)b(#C)", null);
        assertEquals("a and b", two.toString());
        assertEquals(0xFF0000FF, ((ForegroundColorSpan) assertSpan(two, "b", ForegroundColorSpan.class)).getForegroundColor());
        // A link inside a colour tag becomes a ColoredUrlSpan that keeps its URL, while a bare
        // link gets a plain URLSpan.
        Spanned links = LinkHelper.Companion.buildLinkedText("[a](u) and (#C #FF00FF00)[b](v)(#C)", null);
        assertEquals("a and b", links.toString());
        assertEquals("u", ((URLSpan) assertSpan(links, "a", URLSpan.class)).getURL());
        assertEquals("v", ((URLSpan) assertSpan(links, "b", ColoredUrlSpan.class)).getURL());
        // A tag that is never closed stays in the output as literal text.
        assertEquals("(**)open", LinkHelper.Companion.buildLinkedText("(**)open", null).toString());
    }

    /**
     * Uses the first occurrence of part, and accepts only a span that starts and ends exactly on
     * it, so a wider span of the same type, such as one over the whole text, does not count.
     * Throws an AssertionError naming the type, the part and the text when no span matches.
     */
    private static Object assertSpan(Spanned text, String part, Class<?> type) {
        int start = text.toString().indexOf(part);
        for (Object span : text.getSpans(start, start + part.length(), type)) {
            if (text.getSpanStart(span) == start && text.getSpanEnd(span) == start + part.length()) {
                return span;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on '" + part + "' in " + text);
    }

    @Test
    public void imageDrawsItsBarcodeScaledToFit() throws Exception {
        ImageView card = (ImageView) open().findViewWithTag("Card");
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, card.getScaleType());
        // The barcode bitmap is 600 pixels wide, and CENTER_INSIDE shrinks it only when it does
        // not fit the view.
        assertEquals(600, ((BitmapDrawable) card.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void buttonGoesToTheNextPageAndBackReturns() throws Exception {
        tap(open().findViewWithTag("Next"));
        assertEquals("Second page", AppHarness.texts(h.activity()).get(0));
        // The window is laid out again because the second page's views did not exist at the first
        // layout.
        tap(layout().findViewWithTag("Back"));
        assertEquals("Earn bold it green big terms", AppHarness.texts(h.activity()).get(0));
    }

    @Test
    public void textInputValidatesAndMasksPasswords() throws Exception {
        View root = open();
        TextFieldComponent email = (TextFieldComponent) element("Email");
        TextView emailView = (TextView) root.findViewWithTag("Email");
        TextView password = (TextView) root.findViewWithTag("Password");
        // leaving the required field empty marks it with the error colour
        emailView.requestFocus();
        password.requestFocus();
        assertEquals(0xFFFFCCCC, ((ColorDrawable) emailView.getBackground()).getColor());
        // validate returns the message to show, and an empty string once the value passes.
        assertEquals("Missing value.", email.validate());
        emailView.setText("someone@");
        assertEquals("Invalid value.", email.validate());
        emailView.setText("someone@example.com");
        assertEquals("", email.validate());
        // The value parameter reads back the text currently entered in the field.
        assertEquals("someone@example.com", email.getParam("value"));
        // The password field combines the text input class with the password variation, and its
        // transformation method masks the characters.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void switchTogglesAndRunsItsActions() throws Exception {
        SwitchCompat offers = (SwitchCompat) open().findViewWithTag("Offers");
        assertEquals(false, offers.isChecked());
        // One tap flips the switch on and, after the click delay, runs its actions.
        tap(offers);
        assertTrue(offers.isChecked());
        // The component's selected state follows the switch's checked state.
        assertTrue(element("Offers").isSelected());
        // One of the switch's actions writes this store value, which shows that the actions ran.
        assertEquals("yes", DataStore.getInstance().getString("Prefs.tapped"));
    }

    @Test
    public void dateInputOpensThePickerAtItsDateAndShowsThePickedOne() throws Exception {
        TextView birth = (TextView) open().findViewWithTag("Birth");
        // Tapping the field opens the picker as a dialog fragment tagged DatePicker.
        tap(birth);
        DialogFragment picker = (DialogFragment) h.activity().getSupportFragmentManager().findFragmentByTag("DatePicker");
        DatePicker shown = ((DatePickerDialog) picker.getDialog()).getDatePicker();
        assertEquals(1990, shown.getYear());
        // DatePicker months are zero-based, so 0 here is the first month.
        assertEquals(0, shown.getMonth());
        assertEquals(15, shown.getDayOfMonth());
        // Month index 2 is the third month, so the field text shows it as 03, month first.
        shown.updateDate(2001, 2, 7);
        ((DatePickerDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.settle();
        assertEquals("03/07/2001", birth.getText().toString());
        // The component's value parameter holds the same formatted text that the view shows.
        assertEquals("03/07/2001", element("Birth").getParam("value"));
    }
}
