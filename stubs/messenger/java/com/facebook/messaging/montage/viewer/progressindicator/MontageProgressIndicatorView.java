// Stands in for Messenger's MontageProgressIndicatorView, the story progress bar whose animator's
// listener moves on to the next card when the bar is full.
package com.facebook.messaging.montage.viewer.progressindicator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class MontageProgressIndicatorView extends View {
    public final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    public final AnimatorListenerAdapter advance = new AnimatorListenerAdapter() {
        @Override public void onAnimationEnd(Animator animation) { /* Messenger shows the next card */ }
    };

    public MontageProgressIndicatorView(Context context) {
        super(context);
        animator.addListener(advance);
    }

    public void start() { animator.start(); }

    @Override protected void onDraw(Canvas canvas) {}
}
