/*
 * Stores and loads one object per file in the app's private files directory using Java
 * serialization, through a shared instance created lazily. Failures are logged and reported as
 * null or false rather than thrown.
 */
package com.alvolor.hcframework.utils;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class KaObjectSerializer
    implements ObjectSerializer {
  private static KaObjectSerializer m_sharedInstance;

  /**
   * The instance is created on the first call and reused afterward.
   */
  public static KaObjectSerializer getSharedInstance() {
    if (m_sharedInstance == null) {
      m_sharedInstance = new KaObjectSerializer();
    }

    return m_sharedInstance;
  }

  @Override
  public Object deserialize(Context context, String fileName) {
    Object object = null;

    try (FileInputStream fin = context.openFileInput(fileName);
        ObjectInputStream ois = new ObjectInputStream(fin)) {
      object = ois.readObject();
    } catch (Exception e) {
      DebugLog.e("KaObjectSerializer", "Error deserialize : " + e.getMessage());
    }

    // Null comes back when the file is missing or unreadable, and also when the stored object was
    // itself null.
    return object;
  }

  @Override
  public boolean serialize(Context context, String fileName, Object object) {
    // The old file is removed first, and a failed write removes the partial file as well, so after
    // a false result no file remains under that name.
    context.deleteFile(fileName);
    boolean serialized = true;

    try (FileOutputStream fout = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        ObjectOutputStream oos = new ObjectOutputStream(fout)) {
      oos.writeObject(object);
      oos.flush();
    } catch (Exception e) {
      DebugLog.e("KaObjectSerializer", "Error serialize : " + e.getMessage());
      context.deleteFile(fileName);
      serialized = false;
    }

    return serialized;
  }
}
