/*
 * Sends events to the event-log server and turns its answers into cached state and callbacks. init
 * builds the device JSON and posts the start event. Later events wait in queue until manualPost
 * drains it, and each one goes out through OkHttp's asynchronous enqueue. answer moves every reply
 * onto the main thread, stores ascribe and ad_cfg on success, and calls back. All state is static,
 * and post reads device and url, so init must run first.
 */
package com.ss.statistics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.startup.SharedPrefs;

import com.ss.fire.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of the event-log server. Each event is posted as JSON, together with the device's ids,
 * channel, version and user agent. The server's answer tells whether the install is attributed to
 * an ad source ("ascribe") and gives the ad config ("ad_cfg"); both are cached in SharedPrefs.
 * pb_app_install is posted on each start until one post of it succeeds, pb_app_launch after that.
 */
public final class EventLog {
    public static final String EVENT_INSTALL = "pb_app_install";
    public static final String EVENT_LAUNCH = "pb_app_launch";
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * url also serves as the initialized flag: manualPost does nothing while it is null.
     */
    public static String url;
    public static JSONObject device;
    public static IFinishPostCallback callback;
    /**
     * Every access in this class synchronizes on the list itself, because answer re-adds events
     * from the main thread.
     */
    public static final List<JSONObject> queue = new ArrayList<>();
    public static final OkHttpClient client = new OkHttpClient();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void init(Context context, String url, String channel, String androidId, String imei, String mac,
                            String oaid, String deviceId, String version, String userAgent, IFinishPostCallback callback) {
        EventLog.url = url;
        EventLog.callback = callback;
        try {
            device = new JSONObject()
                    .put("android_id", androidId)
                    .put("imei", imei)
                    .put("mac", mac)
                    .put("oaid", oaid)
                    .put("device_id", deviceId)
                    .put("channel", channel)
                    .put("version", version)
                    .put("user_agent", userAgent);
            // The start post skips the queue. Its outcome arrives only through onInitResult, which
            // gets the cached ad config as its argument on failure.
            post(event(isInstallPostSuccess() ? EVENT_LAUNCH : EVENT_INSTALL, 0, null));
        } catch (JSONException e) {
            Utils.i("EventLog init:" + e);
        }
    }

    public static boolean isAscribeDevice() {
        return SharedPrefs.getInstance().getBoolean("event_log_ascribe", false);
    }

    public static boolean isInstallPostSuccess() {
        return SharedPrefs.getInstance().getBoolean("event_log_install_posted", false);
    }

    public static String getAdCfg() {
        return SharedPrefs.getInstance().getString("event_log_ad_cfg", "");
    }

    /**
     * A null extra becomes an empty object, so every event carries an extra field. For example,
     * event("pb_ad_banner_show", 123, null) gives
     * {"event":"pb_ad_banner_show","value":123,"extra":{}}.
     */
    public static JSONObject event(String name, long value, Map<String, Object> extra) throws JSONException {
        return new JSONObject()
                .put("event", name)
                .put("value", value)
                .put("extra", new JSONObject(extra == null ? new HashMap<String, Object>() : extra));
    }

    /**
     * Queues an event for the next manualPost.
     */
    public static void addPostbackLogEvent(String name, long value, Map<String, Object> extra) {
        try {
            synchronized (queue) {
                queue.add(event(name, value, extra));
            }
        } catch (JSONException e) {
            Utils.i("addPostbackLogEvent:" + e);
        }
    }

    /**
     * Posts every queued event. Before init there is no server yet, so the events stay queued.
     */
    public static void manualPost(Context context) {
        if (url == null) {
            return;
        }
        List<JSONObject> events;
        synchronized (queue) {
            // The list is copied and cleared under the lock, so the posts run outside it. An event
            // that a failed answer re-queues waits for the next manualPost rather than being
            // retried in this loop.
            events = new ArrayList<>(queue);
            queue.clear();
        }
        for (JSONObject event : events) {
            post(event);
        }
    }

    public static void post(final JSONObject event) {
        final String name = event.optString("event");
        try {
            // Reparsing device's text gives each request its own object, so adding the event
            // fields never alters the shared template.
            JSONObject body = new JSONObject(device.toString());
            // getLong throws if value is missing or not numeric; the catch then logs and drops the
            // event without queuing it.
            body.put("event", name).put("value", event.getLong("value")).put("extra", event.get("extra"));
            Request request = new Request.Builder().url(url).post(RequestBody.create(body.toString(), JSON)).build();
            // The call runs on OkHttp's threads, so both callbacks arrive off the main thread and
            // hand over to answer.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    answer(event, null, e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Only a 2xx response passes its text on. For any other status the answer is
                    // null and the logged error is the status, such as HTTP 500.
                    String text = response.body().string();
                    answer(event, response.isSuccessful() ? text : null, "HTTP " + response.code());
                }
            });
        } catch (JSONException e) {
            Utils.i("EventLog post " + name + ":" + e);
        }
    }

    /**
     * Handles a server answer on the main thread; a null answer is a failure.
     */
    public static void answer(final JSONObject event, final String answer, final String error) {
        // Posting to the main handler puts all answer handling and every callback call on one
        // thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String name = event.optString("event");
                // Start posts report through onInitResult and are not re-queued; any other event
                // goes back to the queue on failure.
                boolean startPost = EVENT_INSTALL.equals(name) || EVENT_LAUNCH.equals(name);
                JSONObject result = null;
                try {
                    result = answer == null ? null : new JSONObject(answer);
                } catch (JSONException e) {
                    Utils.i("EventLog answer " + name + ":" + e);
                }
                // Success needs parseable JSON whose code is 0. A missing code reads as -1, so an
                // answer of {"ascribe":true} with no code counts as a failure.
                if (result == null || result.optInt("code", -1) != 0) {
                    Utils.i("EventLog post failed " + name + ":" + (answer == null ? error : answer));
                    if (startPost) {
                        // callback is used without a null check, so init must have set it before
                        // any answer arrives.
                        callback.onInitResult(false, getAdCfg());
                    } else {
                        synchronized (queue) {
                            queue.add(event);
                        }
                    }
                    return;
                }
                SharedPrefs prefs = SharedPrefs.getInstance();
                // Every successful answer overwrites both values. A reply without ascribe resets
                // the flag to false, and a reply without ad_cfg stores an empty string.
                prefs.putBoolean("event_log_ascribe", result.optBoolean("ascribe"));
                String adCfg = result.optString("ad_cfg");
                // The comparison reads the cached value before it is overwritten, so
                // onAdConfigChange fires only when the text differs, including a change to empty.
                boolean adCfgChanged = !adCfg.equals(getAdCfg());
                prefs.putString("event_log_ad_cfg", adCfg);
                if (EVENT_INSTALL.equals(name)) {
                    prefs.putBoolean("event_log_install_posted", true);
                }
                // On success the calls come in this order: onInitResult for a start post, then
                // onAdConfigChange if the config changed, then onPostSuccess with the event's
                // value.
                if (startPost) {
                    callback.onInitResult(true, adCfg);
                }
                if (adCfgChanged) {
                    callback.onAdConfigChange(adCfg);
                }
                callback.onPostSuccess(name, event.optLong("value"));
            }
        });
    }
}
