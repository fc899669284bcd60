package com.valnetra;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.facebook.react.ReactRootView;

import java.util.ArrayList;
import java.util.List;

/**
 * A React root view that runs one JS module with App's React instance. Its content is rendered
 * once JS has added a child.
 */
public class ReactView extends ReactRootView {
  private final String moduleName;
  private final Bundle props;
  private final List<Runnable> onReadyQueue = new ArrayList<>();

  /**
   * Props may be null; Screen passes a Bundle made from JS's map.
   */
  public ReactView(Activity activity, String moduleName) {
    this(activity, moduleName, null);
  }

  protected ReactView(Activity activity, String moduleName, Bundle props) {
    super(activity);
    this.moduleName = moduleName;
    this.props = props;
  }

  public void start() {
    startReactApplication(((App)getContext().getApplicationContext()).reactMgr, moduleName, props);
  }

  /** Runs r at once when the content is rendered, else when it is. */
  public void onReady(Runnable r) {
    // Content counts as rendered as soon as JS has added any child, so r runs at once from then
    // on.
    if (getChildCount() > 0) {
      r.run();
    } else {
      onReadyQueue.add(r);
    }
  }

  @Override
  public void onViewAdded(View child) {
    super.onViewAdded(child);
    // Copy and clear before running, so a runnable that calls onReady or adds a view again does
    // not change the list being iterated, and each runnable runs only once.
    ArrayList<Runnable> ready = new ArrayList<>(onReadyQueue);
    onReadyQueue.clear();
    for (Runnable r : ready) {
      r.run();
    }
  }

  public void animate(final Animator animator) {
    onReady(new Runnable() {
      @Override
      public void run() {
        animator.start();
      }
    });
  }

  /** The height of the rendered content. */
  public int getInnerHeight() {
    // 0 until JS has rendered, so callers must not size from it before onReady.
    return getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
  }

  public void destroy() {
    // Emptied first so queued work such as an animation never runs once the content is unmounted.
    onReadyQueue.clear();
    unmountReactApplication();
  }
}
