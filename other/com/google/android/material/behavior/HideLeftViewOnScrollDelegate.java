/*
 * Picks one of three hiding directions from a fixed id and reports the matching edge code, the
 * distance to travel and the animator that moves the view off screen by that distance.
 */
package com.google.android.material.behavior;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import kotlin.ResultKt;

/**
 * Hides a view toward the left, bottom or right edge, depending on {@code classId}.
 */
public final class HideLeftViewOnScrollDelegate extends ResultKt {

  public final int classId;

  public HideLeftViewOnScrollDelegate(int classId) {
    this.classId = classId;
  }

  @Override
  public int getViewEdge() {
      // Id 0 maps to edge code 2, id 1 to 1, and any other id to 0.
      switch (this.classId) {
          case 0:
              return 2;
          case 1:
              return 1;
          default:
              return 0;
      }
  }

  @Override
  public int getSize(View view, ViewGroup.MarginLayoutParams layoutParams) {
      // The margin is added so the view clears its spacing too, e.g. width 100 plus left margin 16
      // gives 116.
      switch (this.classId) {
          case 0:
              return view.getMeasuredWidth() + layoutParams.leftMargin;
          case 1:
              return view.getMeasuredHeight() + layoutParams.bottomMargin;
          default:
              return view.getMeasuredWidth() + layoutParams.rightMargin;
      }
  }

  @Override
  public ViewPropertyAnimator getViewTranslationAnimator(View child, int size) {
      // Id 0 moves left, so the size is negated.
      switch (this.classId) {
          case 0:
              return child.animate().translationX(-size);
          case 1:
              return child.animate().translationY(size);
          default:
              return child.animate().translationX(size);
      }
  }
}
