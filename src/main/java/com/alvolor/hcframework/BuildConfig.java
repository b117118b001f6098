package com.alvolor.hcframework;

/**
 * Build constants, as a release build of the library generates them.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
}
