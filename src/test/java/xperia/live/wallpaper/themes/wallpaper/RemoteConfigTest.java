/*
 * Tests RemoteConfig against a MockWebServer. Before each test the singleton is cleared by
 * reflection and the server's URL is written as cfg_url, so every test starts from a fresh
 * instance. Replies arrive while the test thread sleeps, so awaitReply polls the Robolectric log.
 * The cases are a newer version being stored, an equal version changing nothing but the update
 * time, a failed request reaching onFailed, and a recent update suppressing the request.
 */
package xperia.live.wallpaper.themes.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    /**
     * Version 3 with one string and one boolean, read back through the getters below.
     */
    private static final String CONFIG = "{\"version\":3,\"more_link_market\":\"market://more\",\"simple_rate\":true}";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences cfg = context.getSharedPreferences("remote_cfg", Context.MODE_PRIVATE);
    private final SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    private MockWebServer server;
    private int updated;
    private int failed;
    private final RemoteConfig.UpdateCallback callback = new RemoteConfig.UpdateCallback() {
        @Override
        public void onUpdated() {
            updated++;
        }

        @Override
        public void onFailed() {
            failed++;
        }
    };

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(RemoteConfig.class, "instance", null);
        server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        cfg.edit().putString("cfg_url", server.url("/config.json").toString()).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Waits for the reply handler's last step, its timing event. */
    private static void awaitReply() throws InterruptedException {
        // 500 polls of 20 ms give the reply up to about ten seconds.
        for (int i = 0; i < 500 && !logged("get_cfg_time"); i++) {
            Thread.sleep(20);
        }
        assertTrue(logged("get_cfg_time"));
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matched by prefix, so a message carrying text after the key still counts.
            if (item.msg.startsWith(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void appStartStoresNewerConfig() throws Exception {
        server.enqueue(new MockResponse().setBody(CONFIG));
        // Starting the activity is enough; its onCreate begins the fetch.
        Robolectric.buildActivity(ThemeActivity.class).setup();
        awaitReply();

        assertEquals("/config.json", server.takeRequest().getPath());
        // A newer version stores its number and raw body, sets show_new_promote_icon in the
        // settings file and reaches onUpdated, which the activity logs.
        assertEquals(3, cfg.getInt("cfg_version", -1));
        assertEquals(CONFIG, cfg.getString("cfg_data", ""));
        assertTrue(settings.getBoolean("show_new_promote_icon", false));
        assertTrue(logged("remote config updated"));
        RemoteConfig config = RemoteConfig.getInstance(context);
        assertTrue(config.getBoolean("simple_rate", false));
        assertEquals("market://more", config.getString("more_link_market", ""));
        // Keys absent from the stored JSON return the given default.
        assertEquals("none", config.getString("missing", "none"));
        assertTrue(config.getBoolean("missing", true));
    }

    @Test
    public void sameVersionChangesNothing() throws Exception {
        String stored = "{\"version\":3,\"more_link_market\":\"market://old\"}";
        // The stored version already equals the served 3, so the body is not replaced.
        cfg.edit().putInt("cfg_version", 3).putString("cfg_data", stored).commit();
        server.enqueue(new MockResponse().setBody(CONFIG));
        RemoteConfig.getInstance(context).fetchUpdate(callback);
        awaitReply();

        // Neither callback runs. last_update is still stamped, and reads keep coming from the old
        // data, which lacks simple_rate.
        assertEquals(0, updated + failed);
        assertEquals(stored, cfg.getString("cfg_data", ""));
        assertFalse(settings.getBoolean("show_new_promote_icon", false));
        assertTrue(cfg.getLong("last_update", 0) > 0);
        assertFalse(RemoteConfig.getInstance(context).getBoolean("simple_rate", false));
    }

    @Test
    public void failedRequestCallsOnFailed() throws Exception {
        // The server is shut down before the fetch so the connection fails; awaitReply still
        // returning shows the timing event is logged on failure too.
        server.shutdown();
        RemoteConfig.getInstance(context).fetchUpdate(callback);
        awaitReply();
        assertEquals(1, failed);
        assertEquals(0, updated);
    }

    @Test
    public void fetchWithinADaySendsNoRequest() {
        // The last update was one hour (3,600,000 ms) ago, under a day, so fetchUpdate returns
        // without a request or callback and no waiting is needed.
        cfg.edit().putLong("last_update", System.currentTimeMillis() - 60 * 60 * 1000).commit();
        RemoteConfig.getInstance(context).fetchUpdate(callback);
        assertEquals(0, server.getRequestCount());
        assertEquals(0, updated + failed);
    }
}
