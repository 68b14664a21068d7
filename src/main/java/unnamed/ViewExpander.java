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
        int widthSpec = parentWidth > 0
                ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int targetHeight = view.getMeasuredHeight();

        view.getLayoutParams().height = 0;
        view.requestLayout();
        ValueAnimator animator = ValueAnimator.ofInt(0, targetHeight);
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
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
        animator.setDuration(duration(context, targetHeight));
        animator.start();
    }

    public static void collapse(Context context, final View view) {
        final int initialHeight = view.getMeasuredHeight();
        final int savedHeight = view.getLayoutParams().height;

        ValueAnimator animator = ValueAnimator.ofInt(initialHeight, 0);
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
                // Hidden, with the height restored for the next expand.
                view.setVisibility(View.GONE);
                view.getLayoutParams().height = savedHeight;
                view.requestLayout();
            }
        });
        animator.setDuration(duration(context, initialHeight));
        animator.start();
    }

    /**
     * About one millisecond per density-independent pixel.
     */
    private static long duration(Context context, int heightPx) {
        float density = context.getResources().getDisplayMetrics().density;
        return (long) (heightPx / density);
    }
}
