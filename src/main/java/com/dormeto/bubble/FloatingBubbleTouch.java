/*
 * Handles touches on the bubble window. A press that stays within the system touch slop is a tap,
 * and anything further drags the window while the trash target is shown. Release reports a tap,
 * reports a removal when the bubble ended over the trash, or otherwise hands the bubble to the
 * animator to snap to an edge. Gesture state is reset on each ACTION_DOWN and read by the later
 * moves and the release.
 */
package com.dormeto.bubble;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.dormeto.layout.LayoutConfig;
import com.dormeto.listener.DormeToListener;
import com.dormeto.model.BubbleConfig;

public class FloatingBubbleTouch implements View.OnTouchListener {
  private DormeToListener listener;
  private BubbleConfig bubbleConfig;
  private Context context;
  private FloatingBubbleAnimator animator;
  private LayoutConfig layoutConfig;
  private int trashIconSize;
  private int bottomMargin;
  private float downX;
  private float downY;
  private Point start;
  private boolean moved;
  private boolean inTrash;

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    WindowManager.LayoutParams params = this.layoutConfig.bubbleParams;
    // Offsets use raw screen coordinates, so they stay correct while the window itself moves. On
    // ACTION_DOWN they are computed from the previous gesture and ignored.
    int dx = Math.round(event.getRawX() - this.downX);
    int dy = Math.round(event.getRawY() - this.downY);
    int slop = ViewConfiguration.get(this.context).getScaledTouchSlop();
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      this.downX = event.getRawX();
      this.downY = event.getRawY();
      // Each move sets the position to start plus the finger offset, so no error accumulates
      // across moves.
      this.start = new Point(params.x, params.y);
      this.moved = false;
      this.inTrash = false;
    } else if (event.getAction() == MotionEvent.ACTION_MOVE
        && (this.moved || Math.hypot(dx, dy) > slop)) {
      // Once the slop is passed the drag stays on, so the finger can come back near the press
      // point without freezing. With a slop of 8, a 5-pixel move is ignored and a 10-pixel move
      // starts the drag.
      this.moved = true;
      params.x = this.start.x + dx;
      params.y = this.start.y + dy;
      this.layoutConfig.windowManager.updateViewLayout(this.layoutConfig.bubbleView, params);
      this.layoutConfig.trashView.setVisibility(View.VISIBLE);
      Point size = this.layoutConfig.windowSize;
      // Vertical centre of the trash icon. Its horizontal centre is taken as the screen middle.
      int trashY = size.y - this.bottomMargin - this.trashIconSize / 2;
      // The bubble centre must lie within trashIconSize of the trash centre on both axes. For
      // example, with icon 64 and screen width 320, the centre x must fall between 97 and 223.
      boolean inside =
          Math.abs(params.x + params.width / 2 - size.x / 2) < this.trashIconSize
              && Math.abs(params.y + params.height / 2 - trashY) < this.trashIconSize;
      // Fires only on entering the trash; moving around inside it does not repeat the event.
      if (inside && !this.inTrash) {
        this.listener.onBubbleInsideTrash();
      }
      this.inTrash = inside;
    } else if (event.getAction() == MotionEvent.ACTION_UP) {
      this.layoutConfig.trashView.setVisibility(View.GONE);
      if (!this.moved) {
        this.listener.onBubbleTap();
      } else if (this.inTrash) {
        this.listener.onBubbleRemove();
      } else {
        this.animator.animate();
      }
    }
    return true;
  }

  public static class Builder extends FloatingBubbleTouch {
    public Builder listener(DormeToListener listener) {
      super.listener = listener;
      return this;
    }

    public Builder bubbleConfig(BubbleConfig bubbleConfig) {
      super.bubbleConfig = bubbleConfig;
      return this;
    }

    public Builder context(Context context) {
      super.context = context;
      return this;
    }

    public Builder animator(FloatingBubbleAnimator animator) {
      super.animator = animator;
      return this;
    }

    public Builder layoutConfig(LayoutConfig layoutConfig) {
      super.layoutConfig = layoutConfig;
      return this;
    }

    public Builder trashIconSize(int trashIconSize) {
      super.trashIconSize = trashIconSize;
      return this;
    }

    public Builder bottomMargin(int bottomMargin) {
      super.bottomMargin = bottomMargin;
      return this;
    }

    public FloatingBubbleTouch build() {
      return this;
    }
  }
}
