/*
 * Covers small library pieces. A text filter refilters its view once its helper becomes ready,
 * NestedScrollView pages for accessibility, a handler forwards a single error, and
 * BaseCollection.toString handles a collection that contains itself. The filter tests depend on
 * the helper's private static instance being null, which filteredView sets by reflection before
 * building a view. The text then stays as typed until the main looper runs, after which combining
 * sequences are composed.
 */
package ru.ralretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LibTest {
    /**
     * A bare activity built for each test instance, used both as context and as the window the
     * views attach to.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Resets the helper, then returns an attached TextView that holds the exact Spannable passed
     * to setText and filters it through a TextFilter.
     */
    private TextView filteredView() throws Exception {
        Field instance = TextFilterHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so it is reset for every view built here.
        instance.set(null, null); // a helper that is not ready yet
        TextView view = new TextView(activity);
        view.setSpannableFactory(new Spannable.Factory() {
            @Override
            public Spannable newSpannable(CharSequence source) {
                return (Spannable) source; // the view shows the very text that onReady selects in
            }
        });
        view.setFilters(new InputFilter[]{new TextFilter(view)});
        activity.setContentView(view);
        return view;
    }

    @Test
    public void textIsRefilteredWhenTheProcessorGetsReady() throws Exception {
        TextView view = filteredView();
        SpannableString raw = new SpannableString("Cafe\u0301s");
        Selection.setSelection(raw, 1, 2);
        view.setText(raw, TextView.BufferType.SPANNABLE);
        // Before the looper runs, the e and the combining acute remain two characters.
        assertEquals("Cafe\u0301s", view.getText().toString());
        ShadowLooper.idleMainLooper();
        // Refiltering merges the pair into one é, shortening the text from six characters to five;
        // the selection from 1 to 2 lies before the change, so it is kept.
        assertEquals("Caf\u00e9s", view.getText().toString());
        assertEquals(1, Selection.getSelectionStart(view.getText()));
        assertEquals(2, Selection.getSelectionEnd(view.getText()));
    }

    @Test
    public void aSingleEndedSelectionCollapsesToItsEnd() throws Exception {
        TextView view = filteredView();
        SpannableString raw = new SpannableString("abe\u0301");
        // Only the end span is set, at 1, with no start span.
        raw.setSpan(Selection.SELECTION_END, 1, 1, 0);
        view.setText(raw, TextView.BufferType.SPANNABLE);
        ShadowLooper.idleMainLooper();
        assertEquals(1, Selection.getSelectionStart(view.getText()));
        // The missing start takes the end's position, which gives an empty selection at 1.
        assertEquals(1, Selection.getSelectionEnd(view.getText()));
    }

    @Test
    public void nothingIsRefreshedForARemovedFilterACollectedOneOrADetachedView() throws Exception {
        TextView view = filteredView();
        view.setText("e\u0301");
        TextFilter filter = (TextFilter) view.getFilters()[0];
        FilterRefresher collected = new FilterRefresher(view, filter);
        // Clearing the reference makes the filter look collected, so onReady has nothing to
        // refresh.
        collected.filterRef.clear();
        collected.onReady();
        // Once the filter is removed, idling must not refilter the text.
        view.setFilters(new InputFilter[0]);
        ShadowLooper.idleMainLooper();
        assertEquals("e\u0301", view.getText().toString());

        TextView detached = new TextView(activity);
        detached.setText("e\u0301");
        TextFilter detachedFilter = new TextFilter(detached);
        detached.setFilters(new InputFilter[]{detachedFilter});
        // The view was never attached to a window, so onReady leaves its text alone.
        new FilterRefresher(detached, detachedFilter).onReady();
        assertEquals("e\u0301", detached.getText().toString());
    }

    @Test
    public void scrollViewPagesForAccessibilityWithinItsRange() {
        NestedScrollView scroll = new NestedScrollView(activity, null);
        View content = new View(activity);
        // 5000 pixels of content, so the view can scroll by 5000 minus its own height.
        content.setMinimumHeight(5000);
        scroll.addView(content);
        activity.setContentView(scroll);
        ShadowLooper.idleMainLooper();
        int range = scroll.getScrollRange();
        assertEquals(5000 - scroll.getHeight(), range);

        // At the top only forward scrolling is offered.
        assertTrue(hasOnlyActions(scroll, AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD));
        // 8192 is ACTION_SCROLL_BACKWARD, which fails at the top; 4096 is ACTION_SCROLL_FORWARD,
        // which moves down one viewport height.
        assertFalse(scroll.performAccessibilityAction(8192, null));
        assertTrue(scroll.performAccessibilityAction(4096, null));
        assertEquals(scroll.getHeight(), scroll.getScrollY());
        while (scroll.performAccessibilityAction(android.R.id.accessibilityActionScrollDown, null)) ;
        assertEquals(range, scroll.getScrollY());
        assertTrue(hasOnlyActions(scroll, AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD));
        // Scrolling up from the bottom moves back by one viewport height.
        assertTrue(scroll.performAccessibilityAction(android.R.id.accessibilityActionScrollUp, null));
        assertEquals(range - scroll.getHeight(), scroll.getScrollY());

        // A disabled view refuses to scroll and reports itself as not scrollable.
        scroll.setEnabled(false);
        assertFalse(scroll.performAccessibilityAction(8192, null));
        assertFalse(scroll.createAccessibilityNodeInfo().isScrollable());
    }

    private static boolean hasOnlyActions(View view, AccessibilityNodeInfo.AccessibilityAction direction) {
        List<AccessibilityNodeInfo.AccessibilityAction> actions = view.createAccessibilityNodeInfo().getActionList();
        boolean forward = actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
        boolean backward = actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
        // True only if the requested direction is offered and the other is not.
        return direction == AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD ? forward && !backward : backward && !forward;
    }

    @Test
    public void singleShotHandlerForwardsOnlyTheFirstThrowable() {
        List<Throwable> seen = new ArrayList<>();
        SingleShotHandler node = new SingleShotHandler(seen::add);
        Throwable first = new IllegalStateException("first");
        node.handle(first);
        // The second throwable is dropped.
        node.handle(new IllegalStateException("second"));
        assertEquals(List.of(first), seen);
    }

    @Test
    public void aCollectionPrintsItselfAsAPlaceholder() {
        List<Object> items = new ArrayList<>(List.of("a", 1));
        BaseCollection<Object> collection = new BaseCollection<Object>() {
            @Override
            public Iterator<Object> iterator() {
                return items.iterator();
            }

            @Override
            public int size() {
                return items.size();
            }
        };
        // The collection now contains itself; toString prints that element as a placeholder
        // instead of recursing.
        items.add(collection);
        assertEquals("[a, 1, (this Collection)]", collection.toString());
    }
}
