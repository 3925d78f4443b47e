package androidx.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import ru.ralretec.NestedScrollAccessibilityDelegate;

/**
 * Stand-in for AndroidX's NestedScrollView (whose AAR a Maven build does not take): a vertical
 * scroll container of one child, with only the members this app calls. It pages for
 * accessibility through the app's NestedScrollAccessibilityDelegate.
 */
public class NestedScrollView extends FrameLayout {
    public NestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAccessibilityDelegate(new NestedScrollAccessibilityDelegate(3));
    }

    /** The child may be as tall as it likes. */
    @Override
    protected void measureChildWithMargins(View child, int widthSpec, int widthUsed, int heightSpec, int heightUsed) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        int horizontal = getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin + widthUsed;
        child.measure(getChildMeasureSpec(widthSpec, horizontal, lp.width), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    public int getScrollRange() {
        if (getChildCount() == 0) return 0;
        return Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    /** Scrolls by (dx, dy) at once, kept within the scroll range. */
    public void smoothScrollBy(int dx, int dy, boolean withNestedScrolling) {
        scrollTo(getScrollX() + dx, Math.max(0, Math.min(getScrollY() + dy, getScrollRange())));
    }
}
