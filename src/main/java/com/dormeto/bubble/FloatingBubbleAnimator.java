/*
 * Snaps the bubble window to the nearer left or right screen edge by animating bubbleParams.x and
 * pushing each frame to the WindowManager. It then stores the final position in the bubble_prefs
 * preferences.
 */
package com.dormeto.bubble;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.WindowManager;

import com.dormeto.layout.LayoutConfig;

public class FloatingBubbleAnimator {
  private LayoutConfig layoutConfig;

  public void animate() {
    WindowManager.LayoutParams params = this.layoutConfig.bubbleParams;
    int width = this.layoutConfig.windowSize.x;
    // Compares the bubble centre with the screen middle. With width 320 and a 56-wide bubble at x
    // 64, the centre 92 is left of 160, so the target is 0. At x 200 the centre is 228, so the
    // target is 264. A centre exactly at the middle goes right.
    int edgeX = params.x + params.width / 2 < width / 2 ? 0 : width - params.width;
    ValueAnimator slide = ValueAnimator.ofInt(params.x, edgeX);
    slide.addUpdateListener(
        animation -> {
          params.x = (int) animation.getAnimatedValue();
          this.layoutConfig.windowManager.updateViewLayout(this.layoutConfig.bubbleView, params);
        });
    slide.addListener(
        new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            layoutConfig.context.getSharedPreferences("bubble_prefs", Context.MODE_PRIVATE).edit()
                .putInt("bubble_x", params.x).putInt("bubble_y", params.y).apply();
          }
        });
    slide.start();
  }

  public static class Builder extends FloatingBubbleAnimator {
    public Builder layoutConfig(LayoutConfig layoutConfig) {
      super.layoutConfig = layoutConfig;
      return this;
    }

    public FloatingBubbleAnimator build() {
      return this;
    }
  }
}
