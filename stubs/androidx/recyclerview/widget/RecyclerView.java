/*
 * setAdapter builds and binds every row at once, whereas the library's RecyclerView binds rows
 * later, during layout.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ru.ralretec.ListLayoutManager;

/**
 * Stand-in for AndroidX RecyclerView: a vertical list that creates and binds one holder per item
 * (no recycling). smoothScrollBy scrolls at once, so every scroll has settled when View's
 * scroll-change listener hears of it.
 */
public class RecyclerView extends LinearLayout {
    final ListLayoutManager layoutManager = new ListLayoutManager(this, 1);

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Rows past the bottom keep their height. */
    @Override
    protected void measureChildWithMargins(View child, int widthSpec, int widthUsed, int heightSpec, int heightUsed) {
        super.measureChildWithMargins(child, widthSpec, widthUsed, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
    }

    public void setAdapter(Adapter adapter) {
        adapter.owner = this;
        adapter.notifyDataSetChanged();
    }

    public ListLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void smoothScrollBy(int dx, int dy, boolean withNestedScrolling) {
        scrollBy(dx, dy);
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView owner;

        public int getItemViewType(int position) {
            return 0;
        }

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /**
         * Calling this before setAdapter throws in this stub, as owner is still null; the
         * library's adapter then just has no observers to tell.
         */
        public final void notifyDataSetChanged() {
            owner.removeAllViews();
            for (int i = 0; i < getItemCount(); i++) {
                VH holder = onCreateViewHolder(owner, getItemViewType(i));
                onBindViewHolder(holder, i);
                owner.addView(holder.itemView);
            }
        }
    }
}
