/*
 * Callback with no arguments; AlertViewPlugin runs one per button tap.
 */
package com.alvolor.hcframework.utils;

public interface CallbackListener {
  void onCallback();
}
