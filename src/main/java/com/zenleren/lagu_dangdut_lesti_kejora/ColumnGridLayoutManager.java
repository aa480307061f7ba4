package com.zenleren.lagu_dangdut_lesti_kejora;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, on tablets, adjusts its number of columns to the width of its
 * {@link RecyclerView}.
 *
 * <p>Base class enables setting a dynamic number of spans but, left to its own devices,
 * fails to dynamically compute the spans required. This implementation picks the span
 * count whose column width comes closest to a target width.</p>
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /*********************************************************************************************
     *
     * MEMBER VARIABLES
     *
     ********************************************************************************************/

    /**
     * An internal reference to our {@link RecyclerView}.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * The most recent number of columns requested.
     */
    protected int spanCount;


    /*********************************************************************************************
     *
     * CONSTRUCTOR(S) AND INITIALIZATION
     *
     ********************************************************************************************/

    /**
     * Standard constructor.
     *
     * @param context_ a {@link Context}.
     * @param spanCount_ the initial number of columns.
     */
    public ColumnGridLayoutManager(Context context_, int spanCount_) {

        super(context_, spanCount_);

    }


    /*********************************************************************************************
     *
     * OVERRIDDEN METHODS
     *
     ********************************************************************************************/

    /**
     * Sets the number of columns for the view.
     *
     * @param spanCount_ the number of columns (pre-computation).
     */
    @Override
    public void setSpanCount(int spanCount_) {

        // do the business in the parent
        super.setSpanCount(spanCount_);

        // so we can do our computations when the view is refreshed
        this.spanCount = spanCount_;

    }


    /**
     * Wires us to work with the recycler.
     *
     * @param recyclerView_ the recycler view we are attaching to.
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView_) {

        // do the business in the parent
        super.onAttachedToWindow(recyclerView_);

        // represent
        this.recyclerViewRef =
            new WeakReference<RecyclerView>(recyclerView_);

        // activate the settings
        setSpanCount(computeSpanCount(this.spanCount));

    }


    /**
     * Unwires us from the recycler.
     *
     * @param recyclerView_ the recycler view we are detaching from.
     * @param recycler_ the recycler.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView_, RecyclerView.Recycler recycler_) {

        // do the business in the parent
        super.onDetachedFromWindow(recyclerView_, recycler_);

        // represent
        this.recyclerViewRef =
            new WeakReference<RecyclerView>(
                null);

    }


    /*********************************************************************************************
     *
     * UTILITY METHODS
     *
     ********************************************************************************************/

    /**
     * Computes the number of columns needed based on dynamic column size and controlling the
     * number of columns created.
     *
     * @param spanCount_ the number of columns supplied.
     * @return the span count whose column width comes closest to the target width.
     */
    protected final int computeSpanCount(int spanCount_) {

        // result
        final int rVal;

        // don't begin without our recycler
        final RecyclerView recyclerView = this.recyclerViewRef.get();

        // have a recycler?
        if (recyclerView == null) {

            // Not attached, or the view has been collected: keep the requested count.
            rVal = spanCount_;

        } else if (recyclerView.getWidth() == 0) {

            // Width is 0 before the first layout. The listener recomputes once the view is
            // measured. Each such call adds its own listener, and each listener removes itself
            // when it fires.
            final ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();

            // can't get a size for a view until it is rendered
            viewTreeObserver.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));

            rVal = spanCount_;

        } else { // we good

            // establish the context
            final Context context = recyclerView.getContext();

            // define potentially tablet behavior
            if (ScreenUtils.isTablet(context)) {

                // for inner loop
                int optimalSpanCount = spanCount_;

                // target width of each column
                final int maxGridColumnWidthPx = ScreenUtils.getMaxGridColumnWidthPx(context);

                // parse a range from the given span count
                // out to x count more and pick that value which
                // most closely matches the target column width
                int diff = Integer.MAX_VALUE;
                // Starts at MAX_VALUE so the first candidate can never trigger the break. Example:
                // a 600 px target and spanCount_ 2. On an 1800 px view, 2 columns are 900 px (off
                // by 300) and 3 are 600 px (off by 0). 4 are 450 px (off by 150, worse than the
                // previous), so the loop stops and picks 3. spanCount_ must be above 0, or the
                // division below throws ArithmeticException.
                int prevDiff = Integer.MAX_VALUE;

                // Tries spanCount_ through spanCount_ + 8. On a tie the smaller count stays, since
                // only a strictly smaller difference wins. The result goes through setSpanCount,
                // which stores it in the spanCount field, so a later recompute searches from the
                // computed count rather than the first request.
                for (int z=0; z < 9; z++) {

                    // trying out a new span count
                    int optionalSpanCount = spanCount_ + z;

                    // figure out what I would make my width
                    int optionalRowItemWidth =  recyclerView.getWidth() / optionalSpanCount;

                    // determine difference between target width and what would
                    // actually result
                    int optionalDiff =
                        Math.abs(
                            optionalRowItemWidth -
                                maxGridColumnWidthPx);

                    // show results
                    if (optionalDiff < diff) {

                        // new leader
                        optimalSpanCount = optionalSpanCount;

                        // let everyone know
                        diff = optionalDiff;

                    } else if (optionalDiff > prevDiff) {

                        // short-circuit progression
                        break;
                    }

                    // leave a trace
                    prevDiff = optionalDiff;

                }

                // done
                rVal = optimalSpanCount;

            } else {

                // keep the requested span count
                rVal = spanCount_;

            }

        }

        return (rVal);

    }

    /*********************************************************************************************
     *
     * INNER CLASSES
     *
     ********************************************************************************************/

    /**
     * Recalculate the span count after layout happens.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * The recycler view we are tracking
         */
        private RecyclerView recyclerView;


        /**
         * Default constructor
         *
         * @param recycler_ the view to attach to.
         */
        public SpanCountLayoutListener(
            RecyclerView recycler_) {

            // Holds a strong reference to the view until onGlobalLayout unregisters this listener.
            this.recyclerView = recycler_;

        }

        /**
         * Called when the layout process has completed.
         */
        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {

            // removeGlobalOnLayoutListener is deprecated from Jelly Bean on
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean), so older
                // devices need the deprecated name.
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            } else {

                // Removal comes before setSpanCount because setSpanCount triggers another layout,
                // and this listener must not fire again. The cast assumes the view still uses a
                // GridLayoutManager. If this manager has been detached since, computeSpanCount
                // just returns the stored count.
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            }

            // recompute the span count now that the view has a width
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));

        }

    }

}
