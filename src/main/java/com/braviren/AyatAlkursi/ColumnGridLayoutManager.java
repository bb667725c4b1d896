package com.braviren.AyatAlkursi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * {@link GridLayoutManager} that, when enabled for the context, adjusts the span count
 * so that the column width comes closest to the screen width divided by the base span count.
 * <p>
 * If the {@link RecyclerView} has no width yet, a layout listener recomputes the span count
 * once the layout is done.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the layout manager does not keep a detached RecyclerView alive; it is cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * Base for the next computation; setSpanCount keeps it equal to the span count last set from
     * outside, since adjusted counts are applied through GridLayoutManager's setSpanCount.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Computes the span count for the attached {@link RecyclerView}.
     * @param baseSpanCount the smallest span count to try; returned unchanged if no adjustment is made.
     * @return the span count among the next nine values whose column width is closest to the target width.
     */
    protected final int computeSpanCount(int baseSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return baseSpanCount;
        }
        // A listener is added on each call while the width is zero; each one removes itself after
        // its first layout.
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recompute the span count once the layout is done.
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return baseSpanCount;
        } else {
            Context context = recyclerView.getContext();
            if (DisplayUtils.useAdaptiveColumns(context)) {
                int recyclerViewWidth = recyclerView.getWidth();
                // Target column width. Example: a screen width of 1080 with base 3 gives 360. An
                // 1800-wide view tries 3 (600, off by 240), 4 (450, off by 90), 5 (360, off by 0),
                // then 6 (300, off by 60). That is worse than 5, so the loop stops and returns 5.
                final int threshold = DisplayUtils.getScreenWidth(context) / baseSpanCount;
                int minDifference = Integer.MAX_VALUE;
                int bestCount = baseSpanCount;
                int prevDifference = Integer.MAX_VALUE;
                // Tries base through base plus eight. Column width only shrinks as the count
                // grows, so once the difference rises it cannot fall again.
                for (int i = 0; i < 9; i++) {
                    int currentCount = baseSpanCount + i;
                    int difference = Math.abs((recyclerViewWidth / currentCount) - threshold);
                    if (difference < minDifference) {
                        minDifference = difference;
                        bestCount = currentCount;
                    } else if (difference > prevDifference) { //Everything afterward just gets worse
                        break;
                    }
                    prevDifference = difference;
                }
                return bestCount;
            } else {
                return baseSpanCount;
            }
        }
    }

    /**
     * Keeps a reference to the {@link RecyclerView} and updates the span count for it.
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(computeSpanCount(spanCount));
    }


    /**
     * Clears the reference to the {@link RecyclerView}.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Also updates the value to base #computeSpanCount() on.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Recomputes the span count once the {@link RecyclerView} has been laid out.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // NOTE: can be called multiple times, so remove the listener at first call.
            // removeOnGlobalLayoutListener exists from API 16 on; older versions only have the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // computeSpanCount reads recyclerViewRef, not this field, so after a detach it returns
            // the base unchanged.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }

    }

}
