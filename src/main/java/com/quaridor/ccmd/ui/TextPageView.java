/*
 * Shows one text value in a TextView wrapped in a horizontal percent layout, with alignment and
 * underlining read from the component params. render picks the path: text with links waits for the
 * first pre-draw so the view's measured size is stored as params, other text is shown at once.
 * displayText formats the value, adds link, style and underline spans and sets it on the UI
 * thread; text over 500 characters is built on a worker thread while a DotsAnimator shows a dotted
 * preview until finishLoading swaps in the result.
 */
package com.quaridor.ccmd.ui;

import android.app.Activity;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action2.JsonData;
import app.ui2.FieldDefinition;
import app.ui2.StyleSpanner;
import app.ui2.UnderlineStyle;
import markup.LinkHelper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class TextPageView extends PageComponent {
    protected int horizontalGravity;
    protected int verticalGravity;
    protected boolean underlined;
    protected boolean hasLinks;

    public TextPageView(JsonData componentParams, PageComponent parent) {
        super(componentParams, parent);
        readAttributes();
    }

    /**
     * Alignment defaults to MIN on both axes when the params omit it; the two gravities are OR-ed
     * together wherever the text is shown.
     */
    private void readAttributes() {
        JsonData originParams = getOriginalParams();
        horizontalGravity = parseHorizontalAlign(originParams.getString("textAlignH", "MIN"));
        originParams = getOriginalParams();
        verticalGravity = parseVerticalAlign(originParams.getString("textAlignV", "MIN"));
        originParams = getOriginalParams();
        underlined = originParams.getBoolean("underline");
    }

    @Override
    public View buildView(CcmdActivity actInst, JsonData pageParams) {
        // The layout holds exactly one TextView; render and the text-size and style overrides
        // fetch it as child 0 of the view kept in viewHolder.
        setActivity(actInst);
        PercentLinearLayout.PercentLayoutParams params = new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        PercentLinearLayout layout = new PercentLinearLayout(getActivity(), null);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        TextView view = new TextView(actInst);
        PercentLinearLayout.PercentLayoutParams layoutParams = new PercentLinearLayout.PercentLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        view.setGravity(horizontalGravity | verticalGravity);
        layout.addView(view);
        viewHolder = new SwipeTouchHandler(layout, this);
        dispatchUpdate(pageParams);
        return viewHolder.getView();
    }

    @Override
    public void render() {
        PercentLinearLayout linearLayout = (PercentLinearLayout) viewHolder.getView();
        TextView view = (TextView) linearLayout.getChildAt(0);
        hasLinks = LinkHelper.Companion.containsLinks(value);
        if (hasLinks) {
            // Showing links waits for the first pre-draw, where MeasureRefreshListener stores the
            // view's width and height as params before calling displayText.
            view.getViewTreeObserver().addOnPreDrawListener(new MeasureRefreshListener(this, view));
        } else {
            displayText(value, view);
        }
    }

    public void displayText(String value, TextView view) {
        String _value = value;
        // Without a format the raw value is used; a null result shows nothing and leaves the view
        // as it was.
        if (format != null) {
            _value = transformText(value);
        }
        if (_value != null) {
            if (_value.length() > 500) {
                // Long texts are styled off the UI thread while a shortened preview is animated
                final String finalValue = _value;

                CcmdActivity activity = getActivity();
                Handler mainHandler = activity.getUiHandler();
                // Shared between the animator and finishLoading; setting it stops the dots loop.
                AtomicBoolean finished = new AtomicBoolean(false);

                // Filled on the worker thread so finishLoading can cancel the animator's pending
                // post.
                AtomicReference<Runnable> animatorRef = new AtomicReference<>();

                new Thread(() -> loadTextAsync(finalValue, animatorRef, finished, view, mainHandler)).start();
            } else {
                SpannableString resultText = new SpannableString(_value);
                // Links come first because applyLinks may replace the whole SpannableString with
                // one built from the string, which would drop any spans added before it.
                resultText = applyLinks(resultText, _value);
                resultText = applyStyle(resultText);
                resultText = applyUnderline(resultText);
                Activity activity = getActivity();

                final SpannableString finalResultText = resultText;

                activity.runOnUiThread(() -> updateText(view, finalResultText));
            }
        }
    }

    private void updateText(TextView textView, SpannableString finalResultText) {
        if (textView != null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(finalResultText);
            textView.setGravity(horizontalGravity | verticalGravity);
        }
    }

    /**
     * Runs off the UI thread; the caller only calls it for more than 500 characters, so taking the
     * first 500 cannot go out of range.
     */
    private void loadTextAsync(String value, AtomicReference<Runnable> animatorRef, AtomicBoolean finished, TextView view, Handler mainHandler) {
        SpannableString resultText = new SpannableString(value);
        CharSequence sequence = resultText.subSequence(0, 500);

        String head = sequence.toString();
        int index = head.length();

        // The preview is cut at the last space among the first 500 characters, e.g. a space at 480
        // gives characters 0 to 479; with no space all 500 are kept.
        if (head.contains(" ")) {
            index = head.lastIndexOf(" ");
        }

        SpannableString preview = new SpannableString(head.substring(0, index));
        animatorRef.set(new DotsAnimator(this, finished, preview, view, mainHandler));
        // The first dots frame appears after one second, so the view keeps its old content until
        // then.
        mainHandler.postDelayed(animatorRef.get(), 1000);
        resultText = applyLinks(resultText, value);
        resultText = applyStyle(resultText);
        resultText = applyUnderline(resultText);

        final SpannableString finalResultText = resultText;

        getActivity().runOnUiThread(() -> finishLoading(finished, animatorRef, mainHandler, view, finalResultText));
    }

    private void finishLoading(AtomicBoolean finished, AtomicReference<Runnable> animatorRef, Handler mainHandler, TextView view, SpannableString finalResultText) {
        // Runs on the UI thread; the flag stops any animator run that still fires, and
        // removeCallbacks drops its queued repost.
        finished.set(true);

        if (animatorRef.get() != null) {
            mainHandler.removeCallbacks(animatorRef.get());
        }
        if (view != null) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
            view.setText(finalResultText);
            view.setGravity(horizontalGravity | verticalGravity);
        }
    }

    private SpannableString applyLinks(SpannableString resultText, String value) {
        // Returns the linked text built from the string when render found links, otherwise the
        // input unchanged.
        if (hasLinks) {
            resultText = LinkHelper.Companion.buildLinkedText(value, this);
        }
        return resultText;
    }

    private SpannableString applyStyle(SpannableString resultText) {
        if (style != null) {
            resultText = StyleSpanner.applyStyle(resultText, style);
        }
        return resultText;
    }

    private SpannableString applyUnderline(SpannableString resultText) {
        // One underline span covers the whole text, from 0 to its length.
        if (underlined) {
            final UnderlineStyle underlineStyle = new UnderlineStyle(AppContext.get());
            resultText.setSpan(underlineStyle, 0, resultText.length(), 0);
        }
        return resultText;
    }

    private String transformText(String value) {
        FieldDefinition fd = format;
        if (fd != null) {
            value = fd.formatValue(value);
        }
        return value;
    }

    @Override
    protected void applyTextSize(int textSize, View view, CcmdActivity activity) {
        // The view may be the wrapper layout or the TextView itself; either way only the TextView
        // gets the size, and other view types are ignored.
        if (view instanceof PercentLinearLayout) {
            PercentLinearLayout linearLayout = (PercentLinearLayout) view;
            View textView = linearLayout.getChildAt(0);
            super.applyTextSize(textSize, textView, activity);
        } else if (view instanceof TextView) {
            super.applyTextSize(textSize, view, activity);
        }
    }

    @Override
    protected void applyTextStyle(View v, CcmdActivity actInst) {
        // Same unwrapping as applyTextSize, so the style lands on the inner TextView.
        if (v instanceof PercentLinearLayout) {
            PercentLinearLayout linearLayout = (PercentLinearLayout) v;
            View textView = linearLayout.getChildAt(0);
            super.applyTextStyle(textView, actInst);
        } else if (v instanceof TextView) {
            super.applyTextStyle(v, actInst);
        }
    }
}
