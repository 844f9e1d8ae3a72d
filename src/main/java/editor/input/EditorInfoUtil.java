/*
 * Fills an EditorInfo with the text around the cursor so an input method can read it. API 30 and
 * later use the platform setter. Older versions shift the selection into the given text's
 * coordinates and write text and selection into extras under compat keys. Password inputs and
 * out-of-range selections get null text and a 0,0 selection, and texts over 2048 characters are
 * cut to a 2048-character window that never splits a surrogate pair.
 */
package editor.input;

import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;

import androidx.core.util.Preconditions;

public abstract class EditorInfoUtil
{
    private static final String[] EMPTY_STRINGS = new String[0];

    /**
     * Mode 0 asks whether the char at i is a low surrogate, mode 1 whether it is a high surrogate,
     * and any other mode gives false.
     */
    private static boolean isSurrogateBoundary(CharSequence text, int i, int mode)
    {
        if(mode != 0)
        {
            if(mode != 1)
                return false;
            return Character.isHighSurrogate(text.charAt(i));
        }

        return Character.isLowSurrogate(text.charAt(i));
    }

    // class and variation bits of the text, web and number password input types
    private static boolean isPasswordInputType(int inputType)
    {
        // Masking with 0xfff keeps only the low twelve bits, so flag bits above them do not change
        // the match.
        int variation = inputType & 0xfff;
        return variation == 129
                || variation == 225
                || variation == 18;
    }

    public static void setContentMimeTypes(EditorInfo editorInfo, String[] contentMimeTypes)
    {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    private abstract static class Api30Helper
    {
        static void setSurroundingSubText(EditorInfo editorInfo, CharSequence subText, int subTextStart)
        {
            editorInfo.setInitialSurroundingSubText(subText, subTextStart);
        }
    }

    public static void setSurroundingText(EditorInfo editorInfo, CharSequence sourceText, int cursorPosition)
    {
        Preconditions.checkNotNull(sourceText);
        // Here cursorPosition is passed as the offset of sourceText within the editor's full text.
        if (android.os.Build.VERSION.SDK_INT >= 30)
        {
            Api30Helper.setSurroundingSubText(editorInfo, sourceText, cursorPosition);
        }
        else
        {
            int selStart;
            int selEnd;
            int start;
            int end;
            int length;

            selStart = editorInfo.initialSelStart;
            selEnd = editorInfo.initialSelEnd;
            // The bounds are ordered and shifted into sourceText coordinates: initialSelStart 15,
            // initialSelEnd 10 and cursorPosition 5 give start 5 and end 10.
            start = (selStart > selEnd ? selEnd : selStart) - cursorPosition;
            end = (selStart > selEnd ? selStart : selEnd) - cursorPosition;
            length = sourceText.length();
            // A selection outside sourceText cannot be expressed, so null text with a 0,0
            // selection replaces any earlier surrounding text in extras.
            if (cursorPosition < 0 || start < 0 || end > length)
            {
                putSurroundingTextExtras(editorInfo, null, 0, 0);
                return;
            }

            if (isPasswordInputType(editorInfo.inputType))
            {
                putSurroundingTextExtras(editorInfo, null, 0, 0);
                return;
            }

            if (length <= 2 * 1024)
            {
                putSurroundingTextExtras(editorInfo, sourceText, start, end);
            }
            else
            {
                trimAndPutSurroundingText(editorInfo, sourceText, start, end);
            }
        }
    }

    public static void setSurroundingTextFromStart(EditorInfo outAttrs, CharSequence text)
    {
        if(android.os.Build.VERSION.SDK_INT >= 30)
        {
            Api30Helper.setSurroundingSubText(outAttrs, text, 0);
        }
        else
        {
            setSurroundingText(outAttrs, text, 0);
        }
    }

    /**
     * Creates extras on first use and stores a span-keeping copy of the text, or null, with the
     * selection head and end.
     */
    private static void putSurroundingTextExtras(EditorInfo outAttrs, CharSequence surroundingText, int selectionHead, int selectionEnd)
    {
        if(outAttrs.extras == null)
        {
            outAttrs.extras = new Bundle();
        }

        SpannableStringBuilder ssb;
        if(surroundingText != null)
            ssb = new SpannableStringBuilder(surroundingText);
        else
            ssb = null;

        outAttrs.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", ssb);
        outAttrs.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", selectionHead);
        outAttrs.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selectionEnd);
    }

    private static void trimAndPutSurroundingText(EditorInfo editorInfo, CharSequence sourceText, int start, int end)
    {
        int after;
        int subTextEnd;
        int before;
        int subTextStart;
        int length;
        int expectedLength;
        int newSelectionLength;
        int selectionLength;
        int afterEnd;
        int selectionHead;
        // A selection over 1024 characters is left out of the window: selectionLength becomes 0
        // and only text around it is kept.
        expectedLength = end - start;
        if(expectedLength > 1024)
            selectionLength = 0;
        else
            selectionLength = expectedLength;
        newSelectionLength = selectionLength + 0;
        length = sourceText.length();
        // At most about 80 percent of the spare room goes before the selection. Example: length
        // 5000, start 3000, end 3010 gives after = min(1990, 2038 - 1630) = 408, then before =
        // min(3000, 2048 - 10 - 408) = 1630.
        after = 2 * 1024 - newSelectionLength;
        after = Math.min(length - end, after - Math.min(start, (int)(after * 0.8)));
        before = Math.min(start, 2 * 1024 - newSelectionLength - after);
        subTextStart = start - before;
        // A window starting on a low surrogate would lose that pair's high half, so the start
        // moves right by one and before shrinks to keep subTextStart + before equal to start.
        if(isSurrogateBoundary(sourceText, subTextStart, 0))
        {
            subTextStart++;
            before--;
        }
        afterEnd = end + after;
        // Likewise, a high surrogate as the last kept char would lose its low half, so after drops
        // by one.
        if(isSurrogateBoundary(sourceText, afterEnd - 1, 1))
            after -= 1;
        subTextEnd = subTextStart + before + newSelectionLength + after;
        // With the selection kept, one contiguous slice is taken. Otherwise the part before the
        // selection is joined to the part after it.
        if(selectionLength == expectedLength)
        {
            sourceText = sourceText.subSequence(subTextStart, subTextEnd);
        }
        else
        {
            sourceText = TextUtils.concat(new CharSequence[]{
                    sourceText.subSequence(subTextStart, subTextStart + before), sourceText.subSequence(end, end + after)
            });
        }

        // The head is the selection's offset inside the trimmed text; in the example, head 1630
        // and end 1640 in a 2048-character result.
        selectionHead = 0 + before;
        putSurroundingTextExtras(editorInfo, sourceText, selectionHead, selectionHead + selectionLength);
    }
}
