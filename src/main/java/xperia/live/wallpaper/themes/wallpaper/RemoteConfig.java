/*
 * Keeps a JSON configuration cached in the "remote_cfg" preferences and refreshes it from the
 * network at most once a day. The single instance loads the cached version, timestamp and JSON
 * text when it is built; getBoolean and getString read the in-memory object, and fetchUpdate
 * downloads a new document, replacing the cache only when its version number is higher. When
 * more_link_market changes, show_new_promote_icon is also set in the "settings" preferences.
 */
package xperia.live.wallpaper.themes.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.b.a.a_2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {
    /**
     * Created on first use by getInstance; it holds the application context, not the caller's
     * context.
     */
    private static RemoteConfig instance;
    private Context appContext;
    private SharedPreferences prefs;
    private JSONObject config;
    /**
     * -1 when nothing is cached, so any downloaded version of 0 or higher counts as newer.
     */
    private int version;
    private long lastUpdate;

    private long requestStartTime = 0L;

    private RemoteConfig(Context ctx) {
        config = new JSONObject();
        appContext = ctx.getApplicationContext();
        prefs = appContext.getSharedPreferences("remote_cfg", Context.MODE_PRIVATE);
        version = prefs.getInt("cfg_version", -1);
        lastUpdate = prefs.getLong("last_update", 0);
        String cfgData = prefs.getString("cfg_data", "");
        // An empty or invalid cached string throws here, and the empty JSONObject assigned first
        // stays in place, so the getters return their defaults.
        try {
            config = new JSONObject(cfgData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("RemoteCfgHelper", "local " + config.toString());
    }

    public static RemoteConfig getInstance(Context ctx) {
        // Later calls ignore ctx and return the first instance.
        if (instance == null) {
            instance = new RemoteConfig(ctx);
        }
        return instance;
    }

    public void fetchUpdate(final UpdateCallback callback) {
        //一天更新一次
        if (System.currentTimeMillis() - lastUpdate > 24 * 60 * 60 * 1000) {
            Log.d("RemoteCfgHelper", "start update data...");
            requestStartTime = System.currentTimeMillis();
            Request request = new Request.Builder()
                    .url(prefs.getString("cfg_url", "https://www.dropbox.com/s/ra2wh09nz4nwvl1/xperia3.json?raw=1")).build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onFailed();
                    Log.e("RemoteCfgHelper", "update failed");
                    Map<String, String> params = new HashMap<>();
                    // Elapsed time in seconds, so 1500 ms becomes "1.5".
                    params.put("time", String.valueOf((System.currentTimeMillis() - requestStartTime) / 1000.0f));
                    params.put("status", "fail");
                    a_2.a("get_cfg_time", params);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String res = response.body().string();
                    Log.d("RemoteCfgHelper", "response..." + res);
                    try {
                        JSONObject json = new JSONObject(res);
                        int newVersion = json.optInt("version", -1);
                        // Stamped for any response that parses as JSON, even when its version is
                        // not newer, so the next download waits a full day.
                        lastUpdate = System.currentTimeMillis();
                        Log.d("RemoteCfgHelper", "current version: " + version + " newVersion: " + newVersion);
                        prefs.edit().putLong("last_update", lastUpdate).commit();
                        if (newVersion > version) {
                            version = newVersion;
                            prefs.edit().putInt("cfg_version", version).commit();
                            // The raw response text is cached so the constructor can parse it
                            // again on the next start.
                            prefs.edit().putString("cfg_data", res).commit();
                            String lastMarket = config.optString("more_link_market", "");
                            String newMarket = json.optString("more_link_market", "");
                            Log.d("RemoteCfgHelper", "old " + lastMarket + " new " + newMarket);
                            // Compares against the config still in memory, before it is replaced
                            // two lines below.
                            if (!lastMarket.equals(newMarket)) {
                                appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
                                        .edit().putBoolean("show_new_promote_icon", true).commit();
                            }
                            config = json;
                            callback.onUpdated();
                        }
                    } catch (JSONException e) {
                        callback.onFailed();
                        e.printStackTrace();
                        a_2.a("read_cfg_err");
                    }
                    // The "succ" timing is sent for every response that arrives, including ones
                    // that fail to parse.
                    Map<String, String> params = new HashMap<>();
                    params.put("time", String.valueOf((System.currentTimeMillis() - requestStartTime) / 1000.0f));
                    params.put("status", "succ");
                    a_2.a("get_cfg_time", params);
                }
            });
        } else {
            Log.d("RemoteCfgHelper", "less than one day, don't request update");
        }
    }

    /**
     * Returns defVal when the key is missing or its value is neither a boolean nor a
     * "true"/"false" string.
     */
    public boolean getBoolean(String key, Boolean defVal) {
        if (config != null) {
            return config.optBoolean(key, defVal);
        } else {
            return defVal;
        }
    }

    public String getString(String key, String defVal) {
        if (config != null) {
            return config.optString(key, defVal);
        } else {
            return defVal;
        }
    }

    /*** 关闭取消所有联网请求 */
    public void cancelAll() {
        // Queued calls are cancelled before running ones; OkHttp reports a cancelled enqueued call
        // through onFailure, so fetchUpdate's onFailed can still fire.
        for (Call call : httpClient.dispatcher().queuedCalls()) {
            call.cancel();
        }
        for (Call call : httpClient.dispatcher().runningCalls()) {
            call.cancel();
        }
    }

    /**
     * Although declared after the methods, it is initialized before the constructor body runs,
     * like any instance field initializer.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    /**
     * onUpdated fires only after a newer version is stored, and onFailed fires on a network
     * failure or unparseable JSON. Both are called from OkHttp's background thread.
     */
    public interface UpdateCallback {
        void onUpdated();

        void onFailed();
    }
}
