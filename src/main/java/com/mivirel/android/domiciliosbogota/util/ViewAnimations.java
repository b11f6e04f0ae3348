package com.mivirel.android.domiciliosbogota.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * A set of view animation helper methods
 */
public final class ViewAnimations {

    /**
     * Creates an alpha fade animation for a determined property of a View
     * @param view The View to which the fade animation is applied
     * @param fadeProperty The property to which the fade animation is related
     * @param fromAlpha The initial alpha value
     * @param toAlpha The final alpha value
     * @param duration The number of milliseconds the fade animation is active
     * @return The fade animation itself
     */
    public static ObjectAnimator createFadeAnimator(View view, String fadeProperty, float fromAlpha, float toAlpha, long duration) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, fadeProperty, fromAlpha, toAlpha);
        // Each fade eases in and out; a full cross fade lasts twice the given duration.
        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator.setDuration(duration);
        return objectAnimator;
    }

    /**
     * Creates a cross fade animation between two views
     * @param fromView The initial view
     * @param toView The final view
     * @param duration The number of milliseconds the animation is active
     */
    public static void crossFade(final View fromView, final View toView, final int duration) {
        // Null views or a negative duration do nothing and leave both views' visibility untouched.
        if (fromView == null || toView == null || duration < 0) {
            return;
        }
        ObjectAnimator fadeOutObjectAnimator = createFadeAnimator(fromView, "alpha", 1, 0, duration);
        fadeOutObjectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The views are swapped only after the fade-out ends. toView starts at alpha 0 so
                // it does not show at full opacity before its fade-in.
                fromView.setVisibility(View.GONE);
                toView.setVisibility(View.VISIBLE);
                toView.setAlpha(0);
                ObjectAnimator fadeInObjectAnimator = createFadeAnimator(toView, "alpha", 0, 1, duration);
                fadeInObjectAnimator.start();
            }

            // Android's animator also calls onAnimationEnd after a cancel, so a cancelled fade-out
            // still swaps the views.
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        fadeOutObjectAnimator.start();
    }
}
