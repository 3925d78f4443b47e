/*
 * Re-runs the shared TextFilterHelper over a TextView's whole text when onReady fires. It does
 * this only if the view is attached and the given filter is still among its installed filters. If
 * filtering returns a different sequence, the view's text is replaced and the selection is
 * reapplied. Both the view and the filter are held weakly, so a late call after either is
 * collected does nothing.
 */
package ru.ralretec;

import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class FilterRefresher extends Refresher {

    /**
     * Weak references let the view and filter be collected while this refresher is still pending.
     */
    public final WeakReference viewRef;
    public final WeakReference filterRef;

    public FilterRefresher(TextView textView, TextFilter textFilter) {
        this.viewRef = new WeakReference(textView);
        this.filterRef = new WeakReference(textFilter);
    }

    @Override
    public final void onReady() {
        TextView textView = (TextView) this.viewRef.get();
        InputFilter inputFilter = (InputFilter) this.filterRef.get();
        if (inputFilter == null || textView == null) {
            return;
        }
        InputFilter[] filters = textView.getFilters();
        if (filters == null) {
            return;
        }
        int length = filters.length;
        int index = 0;
        // Linear search by identity, not equals; index becomes -1 when the filter is absent.
        while (true) {
            if (index >= length) {
                index = -1;
                break;
            } else if (filters[index] == inputFilter) {
                break;
            } else {
                index++;
            }
        }
        // only re-process text while our filter is still installed on an attached view
        if (index < 0 || !textView.isAttachedToWindow()) {
            return;
        }
        CharSequence text = textView.getText();
        TextFilterHelper textFilterHelper = TextFilterHelper.getInstance();
        int end;
        if (text == null) {
            end = 0;
        } else {
            end = text.length();
        }
        // A null text is filtered as the empty range 0..0.
        CharSequence filter = textFilterHelper.filter(text, 0, end);
        // Returning the same instance means nothing changed, so setText and the selection work are
        // skipped.
        if (text == filter) {
            return;
        }
        // The selection is read from the filtered sequence before setText, which may replace the
        // view's own text object.
        int selectionStart = Selection.getSelectionStart(filter);
        int selectionEnd = Selection.getSelectionEnd(filter);
        textView.setText(filter);
        if (!(filter instanceof Spannable)) {
            return;
        }
        Spannable spannable = (Spannable) filter;
        // When only one end is valid, the selection collapses to a cursor at that end.
        if (selectionStart >= 0 && selectionEnd >= 0) {
            Selection.setSelection(spannable, selectionStart, selectionEnd);
        } else if (selectionStart >= 0) {
            Selection.setSelection(spannable, selectionStart);
        } else if (selectionEnd >= 0) {
            Selection.setSelection(spannable, selectionEnd);
        }
    }
}
