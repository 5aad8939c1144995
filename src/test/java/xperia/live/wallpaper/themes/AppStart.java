/*
 * Runs the app end to end on the JVM. main drives the single test through JUnitCore and turns its
 * outcome into the exit status. start serves the config file and accepts feedback over a local
 * MockWebServer, and points the app's preferences at it. It then starts ThemeActivity and two
 * wallpaper engines, pumps three seconds of frames, prints how many each renderer drew and shuts
 * down.
 */
package xperia.live.wallpaper.themes;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import xperia.live.wallpaper.themes.wallpaper.ThemeActivity;

/**
 * The README's start command: runs the app in Robolectric as Android would start it, with
 * MockWebServer on 127.0.0.1 standing in for the config host and the feedback server. It is the
 * host's part and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status is 0 only when the test passed; failure traces are printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Sends the app's Log output to the console.
        ShadowLog.stream = System.out;
        final String config = new String(Files.readAllBytes(Paths.get("stubs/config.json")), "UTF-8");
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any POST counts as feedback and gets an empty 200 reply; every other request,
                // whatever its path, gets the config file.
                if ("POST".equals(request.getMethod())) {
                    System.out.println("feedback server got: " + request.getBody().readUtf8());
                    return new MockResponse();
                }
                return new MockResponse().setBody(config);
            }
        });
        // Port 0 lets the OS pick a free port on loopback.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so both URLs are in place before the activity's onCreate
        // starts its fetch.
        context.getSharedPreferences("remote_cfg", Context.MODE_PRIVATE).edit()
                .putString("cfg_url", server.url("/config.json").toString()).commit();
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("feedback_url", server.url("/feedback").toString()).commit();

        ActivityController<ThemeActivity> activity = Robolectric.buildActivity(ThemeActivity.class).setup();
        // One home engine and one preview engine, shown below at different surface sizes.
        WallpaperHost home = new WallpaperHost(false);
        WallpaperHost preview = new WallpaperHost(true);
        home.show(1080, 2160);
        preview.show(540, 1080);
        // three seconds of frames, drawn as the GL thread would when the scheduler asks
        for (int ms = 0; ms < 3000; ms += 5) {
            // The real sleep lets background work such as the config request progress. idleFor
            // then advances the main looper's clock by the same 5 ms, so the loop runs 600 times.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            home.drawRequestedFrame();
            preview.drawRequestedFrame();
        }
        System.out.println("frames drawn: home " + home.curve().getFramesRendered()
                + ", preview " + preview.curve().getFramesRendered());
        // Destroying the activity runs its onDestroy, which cancels config work before the server
        // stops.
        activity.pause().stop().destroy();
        server.shutdown();
    }
}
