/*
 * Keeps its children in stack order, so the last child is the head and is drawn on top. The
 * constructor attaches the stack to the given parent at full width and height. The index lookups
 * cast children to Screen, so only Screens may be added. destroy unmounts each screen's React app
 * before it detaches the views.
 */
package com.valnetra;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A stack of screens filling its parent, the head on top. */
public class ViewStack extends FrameLayout {

  public ViewStack(Context context, ViewGroup parent) {
    super(context);
    parent.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
  }

  public Screen getHead() {
    // Returns null on an empty stack, where the head index would be -1.
    return isEmpty() ? null : getScreenAt(getHeadIndex());
  }

  public int getHeadIndex() {
    return getChildCount() - 1;
  }

  public Screen getScreenAt(int index) {
    return (Screen)getChildAt(index);
  }

  public int getScreenIndex(Screen screen) {
    return indexOfChild(screen);
  }

  /** Removes the view only; the screen is destroyed when the cache is pruned. */
  public void removeScreenAt(int index) {
    removeViewAt(index);
  }

  public boolean contains(Screen screen) {
    return indexOfChild(screen) >= 0;
  }

  public void showScreenAt(int index) {
    getScreenAt(index).setVisibility(VISIBLE);
  }

  public int size() {
    return getChildCount();
  }

  public boolean isEmpty() {
    return getChildCount() == 0;
  }

  public void destroy() {
    for (int i = 0; i < getChildCount(); i++) {
      getScreenAt(i).destroy();
    }
    removeAllViews();
  }
}
