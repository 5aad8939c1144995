/*
 * Exercises the rating flow that ThemeActivity's rate button opens, with a MockWebServer receiving
 * feedback posts. Each test resets the app, starts the server, builds the activity and writes the
 * server's URL as feedback_url. openRate stores a config with simple_rate set and clicks the
 * button; one mode shows five stars and the other a love-it or not-great prompt. The tests follow
 * the dialog by clicking buttons and checking texts, preference flags, started intents, toasts and
 * window-manager views.
 */
package xperia.live.wallpaper.themes.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import xperia.live.wallpaper.themes.R;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {
    /**
     * The store's own scheme, tried before WEB, the same page on the web.
     */
    private static final String MARKET = "market://details?id=xperia.live.wallpaper.themes";
    private static final String WEB = "https://play.google.com/store/apps/details?id=xperia.live.wallpaper.themes";
    private ThemeActivity activity;
    private SharedPreferences prefs;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        ThemeActivityTest.resetApp();
        server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Written after setup; the URL is only needed once feedback is sent.
        prefs.edit().putString("feedback_url", server.url("/feedback").toString()).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Opens the rating prompt from the app's "Rate" button, in the mode that the config gives. */
    private RateDialog openRate(boolean simple) {
        // The stored config is a one-key JSON object, so true gives {"simple_rate":true}.
        activity.getSharedPreferences("remote_cfg", Context.MODE_PRIVATE).edit()
                .putString("cfg_data", "{\"simple_rate\":" + simple + "}").commit();
        // Called again once cfg_data is written, before the button reads the config.
        ThemeActivityTest.resetApp();
        activity.findViewById(R.id.rate_btn).performClick();
        // The cast holds because the rate button's dialog is the latest one shown.
        RateDialog dialog = (RateDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(RateDialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // 200 ms of looper time lets the dialog's posted and delayed steps finish before the
        // caller asserts.
        idle(200);
    }

    private static String text(RateDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The feedback prompt's yes opens the form as a new dialog. */
    private RateDialog feedbackForm(String feedback) {
        RateDialog prompt = openRate(true);
        // In simple mode, no turns the prompt into the feedback prompt, whose yes opens the form
        // as a separate dialog.
        click(prompt, R.id.googleplay_cheers_rate_no_btn);
        click(prompt, R.id.googleplay_cheers_rate_yes_btn);
        RateDialog form = (RateDialog) ShadowDialog.getLatestDialog();
        assertTrue(form != prompt && form.isShowing());
        ((EditText) form.findViewById(R.id.feedback)).setText(feedback);
        click(form, R.id.googleplay_cheers_rate_yes_btn);
        return form;
    }

    /**
     * Registers a fake activity whose VIEW filter matches the scheme, so intents with that scheme
     * resolve.
     */
    private void addHandler(String packageName, String scheme) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".View");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void fiveStarsLeadToStorePrompt() {
        RateDialog dialog = openRate(false);
        // Five stars set both flags and turn the yes button into the rate button.
        click(dialog, R.id.star_bar_star5);
        assertTrue(prefs.getBoolean("should_request_rate", false));
        assertTrue(prefs.getBoolean("rate_clicked", false));
        assertEquals(activity.getString(R.string.rate_yes_btn), text(dialog, R.id.googleplay_cheers_rate_yes_btn));

        // Rating opens the market URL pinned to the Play Store package, clears should_request_rate
        // and dismisses the dialog.
        click(dialog, R.id.googleplay_cheers_rate_yes_btn);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(MARKET, market.getDataString());
        assertEquals("com.android.vending", market.getPackage());
        assertFalse(prefs.getBoolean("should_request_rate", true));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void fewerStarsLeadThroughOkToFeedbackPrompt() {
        RateDialog dialog = openRate(false);
        // Three stars hide the no button and label yes as OK without marking the rating as
        // clicked.
        click(dialog, R.id.star_bar_star3);
        assertEquals(View.GONE, dialog.findViewById(R.id.googleplay_cheers_rate_no_btn).getVisibility());
        assertEquals(activity.getString(R.string.ok), text(dialog, R.id.googleplay_cheers_rate_yes_btn));
        assertFalse(prefs.getBoolean("rate_clicked", false));

        // OK moves to the feedback prompt and only then sets rate_clicked; should_request_rate
        // stays unset on this path.
        click(dialog, R.id.googleplay_cheers_rate_yes_btn);
        assertEquals(activity.getString(R.string.feedback_desc), text(dialog, R.id.rate_dialog_desc));
        assertTrue(prefs.getBoolean("rate_clicked", false));
        assertFalse(prefs.getBoolean("should_request_rate", false));
    }

    @Test
    public void loveItOpensStoreWithFloatingGuide() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        // Views are counted first, so the guide overlay shows up as one extra view.
        int before = windowManager.getViews().size();
        RateDialog dialog = openRate(true);
        click(dialog, R.id.googleplay_cheers_rate_yes_btn);
        assertEquals(MARKET, shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());
        // The guide appears within a second of the store opening.
        idle(1000);
        assertEquals(before + 1, windowManager.getViews().size());
        View guide = windowManager.getViews().get(before);
        assertTrue(guide.findViewById(R.id.guide_gif) != null);
        // the placeholder GIF loops once in two 500 ms frames
        idle(1100);
        // Once the loop ends, the guide removes itself.
        assertEquals(before, windowManager.getViews().size());

        dialog = openRate(true);
        click(dialog, R.id.googleplay_cheers_rate_yes_btn);
        idle(1000);
        // The close button removes the guide at once, before the loop ends.
        windowManager.getViews().get(before).findViewById(R.id.close_btn).performClick();
        assertEquals(before, windowManager.getViews().size());
        // Lets the timers still pending after the manual close run inside the test.
        idle(2000);
    }

    @Test
    public void notGreatShowsFeedbackPrompt() {
        RateDialog dialog = openRate(true);
        // Not great sets rate_clicked and relabels yes with the feedback title.
        click(dialog, R.id.googleplay_cheers_rate_no_btn);
        assertEquals(activity.getString(R.string.feedback_desc), text(dialog, R.id.rate_dialog_desc));
        assertEquals(activity.getString(R.string.feedback_title), text(dialog, R.id.googleplay_cheers_rate_yes_btn));
        assertTrue(prefs.getBoolean("rate_clicked", false));
    }

    @Test
    public void feedbackIsPostedWithDeviceInfo() throws Exception {
        // One empty 200 reply for the single feedback post.
        server.enqueue(new MockResponse());
        RateDialog form = feedbackForm("more themes please");
        assertEquals(activity.getString(R.string.feedback_ok), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isShowing());

        // Waits up to ten seconds for the post to reach the server.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("/feedback", request.getPath());
        // The body is form-encoded. Decoded, it holds feedback_email=feedback, the typed text, and
        // a feedback_device block whose last two lines are PhoneModel= and Version=1.0.
        String body = URLDecoder.decode(request.getBody().readUtf8(), "UTF-8");
        assertTrue(body, body.contains("feedback_email=feedback&feedback_content=more themes please&feedback_device="));
        assertTrue(body, body.matches("(?s).*\nPhoneModel=.*\nVersion=1\\.0$"));
    }

    @Test
    public void feedbackWithoutTextOrNetworkStaysOpen() {
        RateDialog form = feedbackForm("");
        // Empty text gives the empty toast and keeps the form open.
        assertEquals(activity.getString(R.string.empty), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());

        // With no active network the send stops with network_failed, keeps the typed text and
        // never reaches the server.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        ((EditText) form.findViewById(R.id.feedback)).setText("kept");
        click(form, R.id.googleplay_cheers_rate_yes_btn);
        assertEquals(activity.getString(R.string.network_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        assertEquals("kept", text(form, R.id.feedback));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void storeOpensAppThenMarketHandlerThenWebPage() throws Exception {
        RateDialog dialog = new RateDialog(activity, false);
        // checkActivities(true) makes startActivity throw when no activity resolves. With no
        // handlers every attempt fails, so the method returns false without starting anything.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(dialog.openStoreWithFallback(activity, MARKET, WEB));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With only an https browser, the market intent fails and the web page opens; an empty
        // market string also ends on the web page.
        addHandler("com.example.browser", "https");
        assertTrue(dialog.openStoreWithFallback(activity, MARKET, WEB));
        assertEquals(WEB, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(dialog.openStoreWithFallback(activity, "", WEB));
        assertEquals(WEB, shadowOf(activity).getNextStartedActivity().getDataString());

        addHandler("com.example.store", "market");
        // A market handler other than the Play Store gets the market URL with no package set.
        assertTrue(dialog.openStoreWithFallback(activity, MARKET, WEB));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(MARKET, market.getDataString());
        assertNull(market.getPackage());

        addHandler("com.android.vending", "market");
        // With the Play Store package installed, the market intent is pinned to it.
        assertTrue(dialog.openStoreWithFallback(activity, MARKET, WEB));
        assertEquals("com.android.vending", shadowOf(activity).getNextStartedActivity().getPackage());
    }
}
