/*
 * Shows, restyles or hides a single non-touchable text banner across the top of the current
 * activity. It keeps its views in Nav's messageText and messagePopup fields so that later messages
 * only change the text and colours. A null or empty message hides the banner through
 * Nav.dismissMessage, which also clears both fields so the next message builds fresh views.
 * Nav.setMessage posts it to the main thread.
 */
package com.valnetra;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

class MessageRunnable implements Runnable {
  final Nav nav;
  final String message;
  final String backgroundColor;
  final String textColor;

  MessageRunnable (Nav nav, String message, String backgroundColor, String textColor) {
    this.nav = nav;
    this.message = message;
    this.backgroundColor = backgroundColor;
    this.textColor = textColor;
  }

  public void run() {
    if (message == null || message.isEmpty()) {
      nav.dismissMessage();
      return;
    }
    Activity currentActivity = nav.getCurrentActivity();
    if (currentActivity == null) {
      Log.i("no activity");
      return;
    }
    // The text view is built once and then reused, so padding and text size are set only here.
    if (nav.messageText == null) {
      nav.messageText = new TextView(currentActivity.getApplicationContext());
      nav.messageText.setPadding(16, 10, 16, 10);
      nav.messageText.setTextSize(14);
    }
    nav.messageText.setText(message);
    nav.messageText.setBackgroundColor(Color.parseColor(backgroundColor));
    nav.messageText.setTextColor(Color.parseColor(textColor));
    // The popup is created and shown only when none exists. Later runs just restyle the text view,
    // so the popup's position is never recomputed.
    if (nav.messagePopup == null) {
      nav.messagePopup = new PopupWindow(nav.messageText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      nav.messagePopup.setTouchable(false);
      Rect rect = new Rect();
      currentActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
      // The top of the visible display frame equals the status bar height, so the banner sits just
      // below the status bar.
      int statusBarHeight = rect.top;
      nav.messagePopup.showAtLocation(currentActivity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, statusBarHeight);
    }
  }
}
