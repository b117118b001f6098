/*
 * Callback that receives one string value when it fires.
 */
package com.alvolor.hcframework.utils;

public interface StringCallbackListener {
  void onCallback(String value);
}
