/*
 * Animates a view's layout height between zero and its content height with a ValueAnimator,
 * writing the height into its LayoutParams on every frame. expand measures the content first,
 * starts from zero and ends on WRAP_CONTENT. collapse starts from the current measured height and
 * ends at zero, and its duration grows with the height.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Animated show and hide of a section. The callers make the view VISIBLE before expand and
 * decide between the two with isShown().
 */
public class ViewExpander {

    public static void expand(Context context, final View view) {
        View parent = (View) view.getParent();
        int parentWidth = parent != null ? parent.getWidth() : 0;
        // When the parent is already laid out, the width is fixed to the parent's so that wrapped
        // text measures at its real height. Before layout the parent width is 0 and the view
        // measures unconstrained.
        int widthSpec = parentWidth > 0
                ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int targetHeight = view.getMeasuredHeight();

        // Set to 0 before the animator starts so the first frame drawn is closed rather than at
        // full height.
        view.getLayoutParams().height = 0;
        view.requestLayout();
        animateHeight(context, view, 0, targetHeight, new Runnable() {
            @Override
            public void run() {
                // WRAP_CONTENT instead of the final pixel height lets the section grow or shrink
                // later when its content changes.
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
    }

    public static void collapse(Context context, final View view) {
        // Read here because the animator overwrites the height on every frame.
        final int savedHeight = view.getLayoutParams().height;
        animateHeight(context, view, view.getMeasuredHeight(), 0, new Runnable() {
            @Override
            public void run() {
                // Hidden, with the height restored for the next expand.
                view.setVisibility(View.GONE);
                view.getLayoutParams().height = savedHeight;
                view.requestLayout();
            }
        });
    }

    private static void animateHeight(Context context, final View view, int from, int to, final Runnable atEnd) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                atEnd.run();
            }
        });
        animator.setDuration(duration(context, Math.max(from, to)));
        animator.start();
    }

    /**
     * About one millisecond per density-independent pixel.
     */
    private static long duration(Context context, int heightPx) {
        float density = context.getResources().getDisplayMetrics().density;
        // For example, 300 px at density 2.0 gives 150 ms, and a height of 0 gives a zero-length
        // animation.
        return (long) (heightPx / density);
    }
}
