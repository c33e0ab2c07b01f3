/*
 * Copies one channel's section of the cloud config into the SharedPreferences file named by
 * PermissionPrefs.prefsName, one string entry per key, so later reads of that file see the new
 * values. The single instance is created lazily by getInstance.
 */
package com.ss.fire.utils;

import android.content.Context;
import android.content.SharedPreferences;

import app.startup.PermissionPrefs;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Applies the downloaded cloud config. The file is a JSON object keyed by channel id; each channel
 * holds string settings, such as V_NO_AD, that go to the file PermissionPrefs reads.
 */
public final class ControlHelper {
    public static ControlHelper instance;

    public static synchronized ControlHelper getInstance() {
        if (instance == null) {
            instance = new ControlHelper();
        }
        return instance;
    }

    /**
     * Stores the channel's entries and returns how many were stored; a config without the channel,
     * or one that is not JSON, stores nothing.
     */
    public int handleCloudConfig(Context context, String chanId, String json) {
        try {
            // optJSONObject yields null both when the key is absent and when its value is not an
            // object, so a channel that holds a string or an array is treated as missing.
            JSONObject channel = new JSONObject(json).optJSONObject(chanId);
            if (channel == null) {
                Utils.i("cloud config has no channel " + chanId);
                return 0;
            }
            SharedPreferences.Editor editor = context.getSharedPreferences(PermissionPrefs.prefsName, Context.MODE_PRIVATE).edit();
            Iterator<String> keys = channel.keys();
            int count = 0;
            while (keys.hasNext()) {
                String key = keys.next();
                // If getString throws, the catch returns 0 before apply runs, so none of the
                // entries already put in this editor is written.
                editor.putString(key, channel.getString(key));
                count++;
            }
            // apply writes in the background; the count returned is the number of entries put, not
            // a confirmed write.
            editor.apply();
            Utils.i("cloud config stored " + count + " entries for " + chanId);
            return count;
        } catch (JSONException e) {
            Utils.i("cloud config not readable: " + e);
            return 0;
        }
    }
}
