package ru.ralretec;

import android.os.Handler;
import android.os.Looper;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's text processor: composes text to Unicode NFC. It gets ready on the main thread after
 * its first use, and then tells every registered Refresher.
 */
public final class TextFilterHelper {
    private static TextFilterHelper instance;
    private final List<Refresher> refreshers = new ArrayList<>();
    private boolean ready;

    public static synchronized TextFilterHelper getInstance() {
        if (instance == null) {
            instance = new TextFilterHelper();
            new Handler(Looper.getMainLooper()).post(instance::load);
        }
        return instance;
    }

    public boolean isReady() {
        return ready;
    }

    public void register(Refresher refresher) {
        refreshers.add(refresher);
    }

    private void load() {
        ready = true;
        for (Refresher refresher : refreshers) refresher.onReady();
        refreshers.clear();
    }

    /** The text with start..end composed, keeping its spans; the same text when nothing changes. */
    public CharSequence filter(CharSequence text, int start, int end) {
        if (text == null || Normalizer.isNormalized(text.subSequence(start, end), Normalizer.Form.NFC)) return text;
        String part = text.subSequence(start, end).toString();
        String composed = Normalizer.normalize(part, Normalizer.Form.NFC);
        // Only the run that changed is replaced, so spans outside it keep their places.
        int head = 0;
        while (head < composed.length() && part.charAt(head) == composed.charAt(head)) head++;
        int tail = 0;
        while (tail < composed.length() - head && part.charAt(part.length() - 1 - tail) == composed.charAt(composed.length() - 1 - tail)) tail++;
        SpannableStringBuilder out = new SpannableStringBuilder(text).replace(start + head, end - tail, composed, head, composed.length() - tail);
        if (text instanceof Spanned) {
            // The selection is not copied with the text; it moves as the text around it does.
            for (Object which : new Object[]{Selection.SELECTION_START, Selection.SELECTION_END}) {
                int at = ((Spanned) text).getSpanStart(which);
                if (at > start + head) at = Math.max(start + head, at + composed.length() - part.length());
                if (at >= 0) out.setSpan(which, at, at, Spanned.SPAN_POINT_POINT);
            }
        }
        return out;
    }
}
