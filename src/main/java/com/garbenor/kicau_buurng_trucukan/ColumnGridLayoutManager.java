package com.garbenor.kicau_buurng_trucukan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Extension of a grid layout manager to manage columns which automatically adapt to the display size of the current device.
 * Use {@link #setSpanCount(int)} to set the <strong>minimum</strong> number of columns <u>prior to</u> attaching this layout manager to it's recycler view.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    public ColumnGridLayoutManager(final Context aContext, final int aColumns) {
        super(aContext, aColumns);
    }

    /**
     * Removes itself on its first call, so each registration triggers exactly one recomputation.
     */
    protected final class ResizeOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ResizeOnLayoutListener(final RecyclerView aRecyclerView) {
            recyclerView = aRecyclerView;
        }

        @Override
        public final void onGlobalLayout() {

            @SuppressWarnings("deprecation")
            final ViewTreeObserver observer = recyclerView.getViewTreeObserver();

            // Below API 16, only the older removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                observer.removeGlobalOnLayoutListener(this);
            }
            else {

                observer.removeOnGlobalLayoutListener(this);
            }

            // Past the setSpanCount override, so columnCount stays the minimum that later
            // computations start from.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }

    /**
     * Minimum number of columns, i.e. the span count last set via {@link #setSpanCount(int)}.
     */
    protected int columnCount;

    /**
     * A weak reference, so this manager never keeps a detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * Tries span counts from anSpanCount up to anSpanCount + 8 and keeps the one whose column
     * width is closest to the DisplayUtils width divided by anSpanCount. anSpanCount must be above
     * 0. For example, with a DisplayUtils width of 360, anSpanCount 2 and a view 1080 wide, the
     * target is 180. The diffs for 2 to 7 spans are 360, 180, 90, 36, 0 and 26, so the search
     * stops at 7 and returns 6.
     */
    protected final int computeSpanCount(final int anSpanCount) {

        int result = anSpanCount;

        final RecyclerView rv = recyclerViewRef.get();

        if (rv != null) {

            // Until the first layout, the count is returned unchanged and the listener applies the
            // adapted value later.
            if (rv.getWidth() == 0) {

                // Not laid out yet: re-evaluate once the width is known.
                final ViewTreeObserver observer = rv.getViewTreeObserver();

                observer.addOnGlobalLayoutListener(new ResizeOnLayoutListener(rv));
            }
            else {

                final Context context = rv.getContext();

                if (DisplayUtils.canAdaptColumns(context)) {

                    int bestSpanCount = result;
                    int leastDiff = Integer.MAX_VALUE;
                    int previousDiff = Integer.MAX_VALUE;
                    int diff;
                    int avgColumnWidth;
                    final int densityIndependentWidth = DisplayUtils.getDensityIndependentWidth(context);
                    final int defaultAvgColumnWidth = densityIndependentWidth / anSpanCount;

                    for (int i = 0; i < 9; i++) {

                        int spanCount = anSpanCount + i;

                        avgColumnWidth = rv.getWidth() / spanCount;

                        diff = Math.abs(avgColumnWidth - defaultAvgColumnWidth);

                        if (diff < leastDiff) {

                            bestSpanCount = spanCount;
                            leastDiff = diff;
                        }
                        else if (diff > previousDiff) {

                            break;
                        }

                        previousDiff = diff;
                    }

                    result = bestSpanCount;
                }
            }
        }

        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView aView) {

        super.onAttachedToWindow(aView);

        recyclerViewRef = new WeakReference<RecyclerView>(aView);
        // The view reference must be set before computing, otherwise the count is returned
        // unadapted. The adapted count bypasses the override, so columnCount stays the minimum.
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView aView, RecyclerView.Recycler aRecycler) {

        super.onDetachedFromWindow(aView, aRecycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int anSpanCount) {

        super.setSpanCount(anSpanCount);

        columnCount = anSpanCount;
    }
}
