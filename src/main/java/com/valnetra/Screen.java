package com.valnetra;

import android.app.Activity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

/** A screen or modal of the navigation stacks: the JS module "screen" with its key in the props. */
public class Screen extends ReactView {
  private final String key;
  /**
   * Modal screens are kept visible even when not the head of their stack.
   */
  private final boolean isModal;

  public Screen(Activity activity, WritableMap props, boolean isModal) {
    super(activity, "screen", Arguments.toBundle(props));
    // The key is read from the same props JS receives, so the stack and JS agree on it.
    this.key = props.getString("key");
    this.isModal = isModal;
  }

  public String getKey() {
    return key;
  }

  public boolean isModal() {
    return isModal;
  }
}
