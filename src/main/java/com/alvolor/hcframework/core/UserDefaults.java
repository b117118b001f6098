package com.alvolor.hcframework.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapper that saves data to a user's PREFERENCES using instances of SharedPreferences.
 * <p>Do NOT store sensitive or important information here. Doing so could be risky and create
 * security issues. Please be judicious about the cases in which the UserDefault
 * PREFERENCES are used.</p>
 */
public final class UserDefaults {
    private static final String DEFAULT_PREFERENCES_NAME = "com.alvolor.hcframework.core.UserDefaults";

    private static final String TAG = "HCFramework";

    /**
     * Both stay null until init; the getters then return their defaults, while contains,
     * getBundle, clear, remove, synchronize and every put method throw NullPointerException.
     */
    private static SharedPreferences PREFERENCES;
    /**
     * One shared editor: put methods, remove and clear only stage changes here, and nothing is
     * stored until synchronize or putBundle applies it.
     */
    private static SharedPreferences.Editor EDITOR;

    /**
     * Adds the Value to the StringSet Stored in the key. <strong>Does nothing if key or value are null</strong>
     * @implNote If the key does not exists, it will create the StringSet and add the Value.
     *
     * @param key Key of the StringSet.
     * @param value Value to be Added to the StringSet.
     * @param maxSize Max size of the StringSet.
     */
    public static void addToStringSet(String key, String value, int maxSize) {
        if (PREFERENCES == null) {
            return;
        }

        if (key == null || value == null) {
            return;
        }

        Set<String> set = getStringSet(key);

        // size of the current StringSet
        if (set == null || set.size() >= maxSize) {
            return;
        }

        // The set returned by SharedPreferences must not be modified in place, so work on a copy.
        set = new HashSet<>(set);
        set.add(value);

        // Uses a fresh editor rather than EDITOR, so this is applied at once while changes staged
        // on EDITOR stay pending.
        PREFERENCES.edit().putStringSet(key, set).apply();
    }

    /** Clear its PREFERENCES.*/
    public static void clear() {
        // Only staged; when the editor is applied, clear runs first, so puts staged on the same
        // editor, before or after it, survive.
        EDITOR.clear();
    }

    /** Check if the PREFERENCES contains the Key.
     * @param key Key to search for.
     * @return Returns true if the key is in the PREFERENCES, else returns false.
     */
    public static boolean contains(String key) {
        return PREFERENCES.contains(key);
    }

    /** Returns a Boolean.
     * @param key Key of the Boolean.
     * @return Boolean. After determining the key doesn't exist on the PREFERENCES, the default value is false.
     */
    public static boolean getBoolean(String key) {
        if (PREFERENCES != null) {
            return PREFERENCES.getBoolean(key, false);
        }
        return false;
    }

    /** Returns a Boolean.
     * @param key Key of the Boolean.
     * @param defaultValue Default Value of the Boolean.
     * @return Boolean. After determining the key doesn't exist on the PREFERENCES, the default value is the defaultValue param.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        if (PREFERENCES != null) {
            return PREFERENCES.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    /** Return a Bundle. <strong>Returns null</strong> if the JSON parser Stumbling
     * @param key Key of the Bundle.
     * @return Bundle if the key exists, <strong>otherwise returns null.</strong>
     */
    public static Bundle getBundle(String key) {
        // A missing key yields an empty string, which JSONObject rejects, so an absent key returns
        // null rather than an empty Bundle.
        String json = PREFERENCES.getString(key, "");

        Bundle bundle = new Bundle();

        try {
            JSONObject jsonObject = new JSONObject(json);

            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String index = iterator.next();

                // Every value is read back as a String: an int 5 stored by putBundle returns as
                // "5".
                bundle.putString(index, jsonObject.getString(index));
            }
        } catch (JSONException e) {
            Log.e(TAG, "getMap " + e.getMessage());

            return null;
        }

        return bundle;
    }

    /**
     * Returns a Float.
     * @param key Key of the Float.
     * @return Float if the key exists, <strong>otherwise returns 0.0</strong>.
     */
    public static float getFloat(String key) {
        if (PREFERENCES != null) {
            return PREFERENCES.getFloat(key, 0f);
        }
        return 0f;
    }

    /** Returns an Integer.
     * @param key Key of the Integer.
     * @return Integer. After determining the key doesn't exist on the PREFERENCES, the default value is 0.
     */
    public static int getInt(String key) {
        if (PREFERENCES != null) {
            return PREFERENCES.getInt(key, 0);
        }
        return 0;
    }

    /** Returns a Long.
     * @param key Key of the Long.
     * @return Long. After determining the key doesn't exist on the PREFERENCES, the default value is 0.
     */
    public static long getLong(String key) {
        if (PREFERENCES != null) {
            return PREFERENCES.getLong(key, 0);
        }
        return 0;
    }

    /** Returns a String.
     * @param key Key of the String.
     * @return String. After determining the key doesn't exist on the PREFERENCES, the default value is null.
     */
    public static String getString(String key) {
        if (PREFERENCES != null) {
            return PREFERENCES.getString(key, null);
        }
        return null;
    }

    /** Returns a String.
     * @param key Key of the String.
     * @param defaultValue Default Value of the String.
     * @return String. After determining the key doesn't exist on the PREFERENCES, the default value is the defaultValue param.
     */
    public static String getString(String key, String defaultValue) {
        if (PREFERENCES != null) {
            return PREFERENCES.getString(key, defaultValue);
        }
        return defaultValue;
    }

    /** Returns a StringSet.
     * @param key Key of the StringSet.
     * @return StringSet. After determining the key doesn't exist on the PREFERENCES, the default value is an empty set. */
    public static Set<String> getStringSet(String key) {
        if (PREFERENCES != null) {
            // The set returned here belongs to SharedPreferences and must not be modified; copy it
            // first as addToStringSet does.
            return PREFERENCES.getStringSet(key, new HashSet<>());
        }
        return new HashSet<>();
    }

    /**
     * This method should be the first method to be called, so it can initialize the SharedPreferences and the Editor.
     */
    public static void init(Context context) {
        // Reinitialized only when either is null, so a second call, even with another context,
        // keeps the first preferences file.
        if (PREFERENCES == null || EDITOR == null) {
            PREFERENCES = context.getSharedPreferences(DEFAULT_PREFERENCES_NAME, Context.MODE_PRIVATE);
            EDITOR = PREFERENCES.edit();
        }
    }

    /**
     * Instructs the PREFERENCES to put the Boolean to the key.
     * @param key Preferences key for Boolean.
     * @param value Value that will be applied to the Boolean.
     */
    public static void putBoolean(String key, boolean value) {
        EDITOR.putBoolean(key, value);
    }

    /** Instructs the PREFERENCES to put the Bundle to the key. <strong>Stumbles</strong> if the JSONObject parser find any problem.
     * @param key Preferences key for Bundle
     * @param value Value that will be applied to the Bundle.
     */
    public static void putBundle(String key, Bundle value) {
        JSONObject jsonObject = new JSONObject();

        try {
            // Values go in as Bundle.get returns them; a NaN or infinite double makes put throw
            // and ends the method.
            for (String index : value.keySet()) {

                jsonObject.put(index, value.get(index));
            }
        } catch (JSONException e) {
            Log.e(TAG, "putMap " + e.getMessage());

            // On failure nothing is staged or applied.
            return;
        }

        EDITOR.putString(key, jsonObject.toString());
        // Applies everything staged on the shared editor, not only this key.
        EDITOR.apply();
    }

    /**
     * Instructs the PREFERENCES to put the Float to the key.
     * @param key Preferences key for Float.
     * @param value Value that will be applied to the Float.
     */
    public static void putFloat(String key, float value) {
        EDITOR.putFloat(key, value);
    }

    /**
     * Instructs the PREFERENCES to put the Int to the key.
     * @param key Preferences key for Int.
     * @param value Value that will be applied to the Int.
     */
    public static void putInt(String key, int value) {
        EDITOR.putInt(key, value);
    }

    /**
     * Instructs the PREFERENCES to put the Long to the key.
     * @param key Preferences key for Long.
     * @param value Value that will be applied to the Long.
     */
    public static void putLong(String key, long value) {
        EDITOR.putLong(key, value);
    }

    /**
     * Instructs the PREFERENCES to put the String to the key.
     * @param key Preferences key for String.
     * @param value Value that will be applied to the String.
     */
    public static void putString(String key, String value) {
        EDITOR.putString(key, value);
    }

    /**
     * Instructs the PREFERENCES to put the StringSet to the key.
     * @param key Preferences key for StringSet.
     * @param value Value that will be applied to the StringSet.
     */
    public static void putStringSet(String key, Set<String> value) {
        EDITOR.putStringSet(key, value);
    }

    /** Removes the key stored in the PREFERENCES.
     * @param key Key that will be removed.
     */
    public static void remove(String key) {
        EDITOR.remove(key);
    }

    /**
     * Asynchronously applies all staged puts, removes and clear; without it, values from the put
     * methods are never stored.
     */
    public static void synchronize() {
        EDITOR.apply();
    }
}
