/*
 * Implements the key-value store on Android SharedPreferences, opening one private preferences
 * file chosen at construction. Reads return null for absent keys; writes and clear use apply, so
 * they reach disk asynchronously.
 */
package io.selvedex.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import io.selvedex.sdk.component.AbxLog;

import java.io.File;

public class SharedPrefsStore implements KeyValueStore {
    public Context context;
    public SharedPreferences sharedPreferences;

    public SharedPrefsStore(Context context) {
        this.context = context;
        // getPreferencesName reads the context field, so context must be assigned first.
        sharedPreferences = context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
    }

    @Override
    public String getString(String key) {
        return sharedPreferences.getString(key, null);
    }

    @Override
    public void clear() {
        sharedPreferences.edit().clear().apply();
    }

    @Override
    public void putString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * Prefers the default file if it exists, then the first "shared_prefs:" file that holds the
     * registry key, then the default name. listFiles gives no guaranteed order, so with several
     * candidates the choice can vary.
     */
    public final String getPreferencesName() {
        String defaultFileName = "shared_prefs:io.selvedex";
        String dir = context.getApplicationInfo().dataDir + "/shared_prefs/";
        AbxLog.d("SharedPreference Path: " + dir, true);

        File directory = new File(dir);
        File[] files = directory.listFiles();
        if (null == files || files.length <= 0) {
            return defaultFileName;
        }

        AbxLog.d("SharedPreference Size: " + files.length, true);

        for (File file : files) {
            if (file.getName().equals(defaultFileName + ".xml")) {
                AbxLog.d("Selected fileName: " + file.getName(), true);
                return defaultFileName;
            }
        }

        for (File file : files) {
            if (file.getName().contains("shared_prefs:")) {
                String fileName = file.getName();
                AbxLog.d("FileName: " + fileName, true);
                // getSharedPreferences expects the name without the .xml suffix the file has on
                // disk.
                fileName = fileName.replace(".xml", "");
                SharedPreferences sf = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
                if (null != sf && null != sf.getString("abx_data_registry_v1", null)) {
                    AbxLog.d("Selected fileName: " + fileName, true);
                    return fileName;
                }
            }
        }

        return defaultFileName;
    }
}
