package com.valnetra;

/** How a screen is pushed and popped: a custom transition, and how long it lasts in seconds. */
class TransitionInfo {
  final boolean useCustomTransition;
  /**
   * Seconds as JS sends them, e.g. 0.3 for 300 ms.
   */
  final double duration;

  TransitionInfo(boolean useCustomTransition, double duration) {
    this.useCustomTransition = useCustomTransition;
    this.duration = duration;
  }
}
