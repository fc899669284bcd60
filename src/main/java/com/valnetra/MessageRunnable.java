package com.valnetra;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

class MessageRunnable implements Runnable {
  final Nav outer;
  final String message;
  final String backgroundColor;
  final String textColor;

  MessageRunnable (Nav outer, String message, String backgroundColor, String textColor) {
    this.outer = outer;
    this.message = message;
    this.backgroundColor = backgroundColor;
    this.textColor = textColor;
  }

  public void run() {
    // A null or empty message removes the current popup instead of showing one.
    if (message == null || message.isEmpty()) {
      outer.dismissMessage();
      return;
    }
    Activity currentActivity = outer.getCurrentActivity();
    if (currentActivity == null) {
      Log.i("no activity");
      return;
    }
    // The text view and popup are created once. Later runs only update the text and colors.
    if (outer.messageText == null) {
      outer.messageText = new TextView(currentActivity.getApplicationContext());
      // Padding is given in pixels and the text size in sp.
      outer.messageText.setPadding(16, 10, 16, 10);
      outer.messageText.setTextSize(14);
    }
    outer.messageText.setText(message);
    outer.messageText.setBackgroundColor(Color.parseColor(backgroundColor));
    outer.messageText.setTextColor(Color.parseColor(textColor));
    if (outer.messagePopup == null) {
      outer.messagePopup = new PopupWindow(outer.messageText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // The popup does not take touches, so input still reaches the app below it.
      outer.messagePopup.setTouchable(false);
      Rect rect = new Rect();
      currentActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
      // The top of the visible frame is the status bar height, so the popup sits just below it.
      int statusBarHeight = rect.top;
      outer.messagePopup.showAtLocation(currentActivity.getWindow().getDecorView(), 0, 0, statusBarHeight);
    }
  }
}
