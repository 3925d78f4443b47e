/*
 * Runs each edit of textView through TextFilterHelper. Until the helper is ready, the edit is kept
 * unchanged and a FilterRefresher is queued to run when the helper loads.
 */
package ru.ralretec;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.TextView;

/** Passes typed text through TextFilterHelper; until it is ready, the text is refreshed later. */
public final class TextFilter implements InputFilter {
    public final TextView textView;

    public TextFilter(TextView textView) {
        this.textView = textView;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        TextFilterHelper helper = TextFilterHelper.getInstance();
        if (!helper.isReady()) {
            helper.register(new FilterRefresher(textView, this));
            return null;
        }
        CharSequence part = source.subSequence(start, end);
        CharSequence filtered = helper.filter(part, 0, part.length());
        // null keeps the typed text. The identity check works because the helper returns the very
        // object it was given when nothing changes.
        return filtered == part ? null : filtered;
    }
}
