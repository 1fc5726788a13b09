package com.zenleren.hamza_namira_song_2020;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

// Grid layout manager that picks its span count from the measured width of the RecyclerView
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        // The value is stored so every recomputation starts from the count passed here, not from
        // the one computed last.
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // A weak reference keeps a detached RecyclerView from being held alive by this layout
        // manager.
        this.recyclerView = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    /**
     * minSpanCount is the smallest count tried; only larger counts are tested. Example: cell width
     * 600 and count 2 give a target column width of 300. With a RecyclerView width of 1080, counts
     * 2, 3, 4 and 5 give columns of 540, 360, 270 and 216, which differ from the target by 240,
     * 60, 30 and 84. The differences rise after 4, so the search stops and 4 is chosen.
     */
    protected final int computeSpanCount(int minSpanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return minSpanCount;
        } else {
            // The width is 0 until the first layout, so the computation is repeated once the view
            // has been measured.
            if (recyclerView.getWidth() == 0) {
                //wait for width to get measured
                recyclerView.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
                return minSpanCount;
            } else {
                Context context = recyclerView.getContext();
                if (LayoutSettings.isColumnFittingEnabled(context)) {
                    int rvWidth = recyclerView.getWidth();
                    int bestSpanCount = minSpanCount;
                    int imageCellWidth = LayoutSettings.getCellWidth(context);
                    int columnWidth = imageCellWidth / minSpanCount;
                    int closestWidthDiff = Integer.MAX_VALUE;

                    // Try up to nine larger span counts and keep the one whose column width is closest
                    for (int candidate = 0; candidate < 9; ++candidate) {
                        int candidateSpanCount = minSpanCount + candidate;
                        int candidateColumnWidth = rvWidth / candidateSpanCount;
                        int candidateMatch = Math.abs(candidateColumnWidth - columnWidth);

                        if (candidateMatch < closestWidthDiff) {
                            bestSpanCount = candidateSpanCount;
                            closestWidthDiff = candidateMatch;
                        } else {
                            if (candidateMatch > closestWidthDiff) {
                                break;
                            }
                        }
                    }
                    return bestSpanCount;
                } else {
                    return minSpanCount;
                }
            }
        }
    } // computeSpanCount

    final protected class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Before API 16 the removal method had the older name. Removing the listener makes it
            // run only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) this.recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(spanCount));
        }
    } // SpanCountListener
}
