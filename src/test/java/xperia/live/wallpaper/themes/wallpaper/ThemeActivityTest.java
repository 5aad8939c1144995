/*
 * Robolectric tests of the theme picker: each test clears the singletons, starts ThemeActivity and
 * keeps ThemeSettings to read results from. Helpers register fake text-sharing apps, click theme
 * rows and fetch the share dialog, so the tests can check that unlocked themes apply and locked
 * ones are only previewed and open sharing. They also check which apps are offered and what a
 * share, or having no app to share to, leads to.
 */
package xperia.live.wallpaper.themes.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import xperia.live.wallpaper.themes.R;

@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {
    private ThemeActivity activity;
    private ThemeSettings settings;

    /** Fresh singletons for each test, and no config fetch: the last one was just now. */
    static void resetApp() {
        // Clearing the static instances drops objects left by an earlier test, so unlocks and
        // picks cannot leak between tests.
        ReflectionHelpers.setStaticField(ThemeSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(RemoteConfig.class, "instance", null);
        // commit() writes at once, so the timestamp is stored before setUp builds the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("remote_cfg", Context.MODE_PRIVATE)
                .edit().putLong("last_update", System.currentTimeMillis()).commit();
    }

    @Before
    public void setUp() {
        resetApp();
        // setup() runs create, start and resume and makes the window visible, so the list is laid
        // out and takes clicks.
        activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        settings = ThemeSettings.getInstance(activity);
    }

    private void addTextSender(String packageName) throws Exception {
        // The component is named after its package, e.g. com.whatsapp.Share; the ACTION_SEND
        // text/plain filter makes it one of the apps that can send text, and the tests show the
        // share list choosing by package.
        ComponentName component = new ComponentName(packageName, packageName + ".Share");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private void pick(int theme) {
        ListView list = activity.findViewById(R.id.theme_list);
        // Passes the theme number as both position and id, with no row view, so it relies on row n
        // being theme n.
        list.performItemClick(null, theme, theme);
    }

    private ListView shareList() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails here, rather than on a null list, when the screen showed a toast or nothing.
        assertTrue(dialog instanceof ShareDialog && dialog.isShowing());
        return dialog.findViewById(R.id.share_app_list);
    }

    @Test
    public void pickerAppliesUnlockedThemesAndOffersShareForLocked() throws Exception {
        addTextSender("com.whatsapp");
        ListView list = activity.findViewById(R.id.theme_list);
        assertEquals(14, list.getCount());
        pick(3);
        assertEquals(3, settings.getSelectTheme());

        // Theme 1 is locked, so it only becomes the preview, keeps 3 selected and opens the share
        // dialog, which needs the sender registered above.
        pick(1);
        assertEquals(1, settings.getPreviewTheme());
        assertEquals(3, settings.getSelectTheme());
        shareList();

        settings.setPurpleUnlocked(true);
        pick(1);
        assertEquals(1, settings.getSelectTheme());
        settings.setPremium(true);
        pick(13);
        assertEquals(13, settings.getSelectTheme());
    }

    @Test
    public void shareListsKnownAppsAndUnlocksPreviewedTheme() throws Exception {
        addTextSender("com.whatsapp");
        addTextSender("com.example.notes");
        pick(13);
        ListView list = shareList();
        // Only com.whatsapp is offered: when a known app is present, other text senders such as
        // com.example.notes are left out; sharing after previewing 13 unlocks deep green, not
        // purple.
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("com.whatsapp", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("id=xperia.live.wallpaper.themes"));
        assertTrue(settings.isDeepGreenUnlocked());
        assertFalse(settings.isPurpleUnlocked());
    }

    @Test
    public void shareFallsBackToEveryTextSender() throws Exception {
        // No known app is present here, so both plain senders are listed, and sharing after
        // previewing theme 1 unlocks purple.
        addTextSender("com.example.notes");
        addTextSender("com.example.mail");
        pick(1);
        ListView list = shareList();
        assertEquals(2, list.getCount());
        list.performItemClick(null, 1, 1);
        assertTrue(settings.isPurpleUnlocked());
    }

    @Test
    public void shareWithNoSenderShowsToast() {
        pick(1);
        // Without any sender no dialog is shown at all, only the share_failed toast.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.share_failed), ShadowToast.getTextOfLatestToast());
    }
}
