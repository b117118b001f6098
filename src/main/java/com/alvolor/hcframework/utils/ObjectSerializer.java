package com.alvolor.hcframework.utils;

import android.content.Context;

/**
 * Stores and loads one object per app-private file.
 */
public interface ObjectSerializer {
  Object deserialize(Context context, String fileName);

  boolean serialize(Context context, String fileName, Object object);
}
