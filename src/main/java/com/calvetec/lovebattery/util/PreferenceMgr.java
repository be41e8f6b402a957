/*
 * Reads and writes string, boolean and int values in the single SharedPreferences file named
 * FlutterSharedPreferences, where HttpService looks up the server base under a flutter.-prefixed
 * key. Every call reopens the file, using either the instance's mode or an explicit mode argument.
 * Writes use commit, so they finish before returning. Reads fall back to the supplied default when
 * a key is missing or holds a value of another type.
 */
package com.calvetec.lovebattery.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceMgr {
    /**
     * Static, so each constructor call replaces the Context used by every existing instance, and
     * the last one created wins.
     */
    private static Context mContext;
    private final String PREF_NAME = "FlutterSharedPreferences";
    /**
     * Used only by the overloads without a mode argument; the overloads taking a mode ignore it.
     */
    private int mMode = Context.MODE_PRIVATE;

    public PreferenceMgr(Context context) {
        mContext = context;
    }

    public PreferenceMgr(Context context, int mode) {
        mContext = context;
        mMode = mode;
    }

    public void put(String key, String value) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mMode);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        // commit writes synchronously, and its boolean result is not checked.
        editor.commit();
    }

    public void put(String key, Boolean value) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mMode);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void put(String key, int value) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mMode);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public String getValue(String key, String dftValue) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mMode);
        try {
            // getString throws ClassCastException if the key holds a non-string value, and that
            // case, like any other exception, returns dftValue.
            return pref.getString(key, dftValue);
        } catch (Exception e) {
            return dftValue;
        }
    }

    public int getValue(String key, int dftValue) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mMode);
        try {
            // A value of another type stored under the key also yields dftValue.
            return pref.getInt(key, dftValue);
        } catch (Exception e) {
            return dftValue;
        }
    }

    public Boolean getValue(String key, Boolean dftValue) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mMode);
        try {
            // A null dftValue is unboxed for getBoolean and throws inside the try, so the catch
            // returns null.
            return pref.getBoolean(key, dftValue);
        } catch (Exception e) {
            return dftValue;
        }
    }

    /**
     * Works like put without a mode, but opens the file with the given mode for this call only and
     * leaves mMode unchanged.
     */
    public void put(String key, String value, int mode) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, mode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void put(String key, Boolean value, int mode) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, mode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void put(String key, int value, int mode) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, mode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public String getValue(String key, String dftValue, int mode) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mode);
        try {
            return pref.getString(key, dftValue);
        } catch (Exception e) {
            return dftValue;
        }
    }

    public int getValue(String key, int dftValue, int mode) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mode);
        try {
            return pref.getInt(key, dftValue);
        } catch (Exception e) {
            return dftValue;
        }
    }

    public Boolean getValue(String key, Boolean dftValue, int mode) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mode);
        try {
            return pref.getBoolean(key, dftValue);
        } catch (Exception e) {
            return dftValue;
        }
    }

    /**
     * Removes every key in the file, including flutter.SERVER_DOMAIN, so afterwards HttpService
     * falls back to its built-in default base.
     */
    public void clearPreference() {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mMode);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }
}
