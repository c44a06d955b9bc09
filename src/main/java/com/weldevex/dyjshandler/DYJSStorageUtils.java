/*
 * Backs three named string stores for script code: a session store held in an in-memory map until
 * clearData replaces it, and local and cookie stores kept in DYPreferencesHelper instances named
 * by their tags. Callers pass an array of store tags. set and remove act on every listed store,
 * while get reads the stores in array order and returns the first non-null value. All state is
 * static, so every caller shares the same three stores.
 */
package com.weldevex.dyjshandler;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.preferences.DYPreferencesHelper;
import com.weldevex.engine.DYEngine;

import java.util.HashMap;

public class DYJSStorageUtils
{
    private static final String DY_LOCAL_STORAGE = "localStorage";
    private static final String DY_SESSION_STORAGE = "sessionStorage";
    private static final String DY_COOKIE_STORAGE = "cookieStorage";

    private static HashMap<String, String> mSessionsStorage = new HashMap<String, String>();
    /**
     * Both helpers are built in the static initializer, so DYEngine.getContext() must already be
     * usable when this class is first loaded.
     */
    private static DYPreferencesHelper mLocalStorage = new DYPreferencesHelper(DYEngine.getContext(), DY_LOCAL_STORAGE);
    private static DYPreferencesHelper mCookieStorage = new DYPreferencesHelper(DYEngine.getContext(), DY_COOKIE_STORAGE);

    /**
     * Both preference clears always run because they are separate statements. The result is true
     * only when both succeed, and the session map is emptied by swapping in a new map.
     */
    public static boolean clearData ()
    {
        mSessionsStorage = new HashMap<String, String>();
        boolean res = mLocalStorage.clearAll();
        DYLogger.d("Switch sections, clearData LocalStorage result: ", res);
        boolean resCookies = mCookieStorage.clearAll();
        DYLogger.d("Switch sections, clearData CookieStorage result: ", resCookies);

        return (resCookies && res);
    }

    /**
     * Returns false for a null array or a null tag. Entries must be non-null, because each entry
     * is compared with equals.
     */
    private static boolean contains(String[] storage, String storageTag)
    {
        boolean res = false;

        if (storage == null || storageTag == null)
            return res;

        for (int i = 0; i < storage.length; i++)
        {
            if (storage[i].equals(storageTag))
            {
                res = true;
                break;
            }
        }

        return res;
    }

    public static void forceCookies(boolean value){

    }


    /**
     * Returns null when the storage array is null or when no listed store holds the name. Unknown
     * tags are skipped. The options argument is not read.
     */
    public static String get(String name, String[] storage, Object options)
    {
        String res = null;

        if (storage == null)
            return res;

        for (int i = 0; i < storage.length; i++)
        {
            switch (storage[i])
            {
                case DY_SESSION_STORAGE:
                    res = mSessionsStorage.get(name);
                    break;

                case DY_LOCAL_STORAGE:
                    res = mLocalStorage.getString(name, null);
                    break;

                case DY_COOKIE_STORAGE:
                    res = mCookieStorage.getString(name, null);
                    break;
            }

            // Stopping at the first hit gives earlier tags priority. For example, with
            // {"cookieStorage", "localStorage"} and the name saved only locally, the cookie lookup
            // yields null and the loop moves on to return the local value.
            if (res != null)
                break;
        }

        DYLogger.v("name=", name, ", res=", res, ", storage=", storage);
        return res;
    }

    public static String getSecondLevelDomain(){
        return "android";
    }

    /**
     * Deletes the name from each listed store and leaves stores that are not listed untouched.
     */
    public static void remove(String name, String[] storage, Object options)
    {
        // update of the cookie storage
        if (contains(storage, DY_COOKIE_STORAGE))
            mCookieStorage.remove(name);

        // update of the local storage
        if (contains(storage, DY_LOCAL_STORAGE))
            mLocalStorage.remove(name);

        // update of the session storage
        if (contains(storage, DY_SESSION_STORAGE))
            mSessionsStorage.remove(name);

        DYLogger.v("name=", name, ", storage=", storage);
    }

    /**
     * Delegates to the four-argument overload with null options.
     */
    public static void set(String name, String value, String[] storage)
    {
        set (name, value, storage, null);
    }


    /**
     * Writes the same value to every listed store. A null storage array writes nothing, because
     * contains returns false.
     */
    public static void set(String name, String value, String[] storage, Object options)
    {
        // update of the local storage
        if (contains(storage, DY_LOCAL_STORAGE))
            mLocalStorage.saveString(name, value);

        // update of the cookie storage
        if (contains(storage, DY_COOKIE_STORAGE))
            mCookieStorage.saveString(name, value);

        // update of the session storage
        if (contains(storage, DY_SESSION_STORAGE))
            mSessionsStorage.put(name, value);

        DYLogger.v("name=", name, ", value=", value, ", storage=", storage);
    }


}
