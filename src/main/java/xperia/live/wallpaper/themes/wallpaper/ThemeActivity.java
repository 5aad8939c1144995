/*
 * Shows the theme list and a rate button, and starts a remote config fetch when created. A tap on
 * a list row stores the row position as the preview theme. It then opens the share dialog when
 * that position is a locked one and the user is not premium; otherwise it stores the position as
 * the selected theme. The config is read again at every rate tap, and config work is cancelled in
 * onDestroy.
 */
package xperia.live.wallpaper.themes.wallpaper;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import xperia.live.wallpaper.themes.R;

/**
 * Theme picker: picking a theme previews it and applies it when unlocked, otherwise offers the
 * share dialog that unlocks it.
 */
public class ThemeActivity extends Activity {
    private static final String TAG = ThemeActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);
        final ThemeSettings settings = ThemeSettings.getInstance(this);
        ((ListView) findViewById(R.id.theme_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int theme, long id) {
                // The preview is set before the lock check, so even a locked theme is previewed
                // while the share dialog is up.
                settings.setPreviewTheme(theme);
                // Only positions 1 and 13 can be locked, each by its own unlock flag; every other
                // position is always free.
                boolean locked = (theme == 1 && !settings.isPurpleUnlocked())
                        || (theme == 13 && !settings.isDeepGreenUnlocked());
                // Premium overrides both locks.
                if (locked && !settings.isPremium()) {
                    new ShareDialog(ThemeActivity.this, true).show();
                } else {
                    settings.setSelectTheme(theme);
                }
            }
        });
        findViewById(R.id.rate_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog mode is read from the config at each tap and is false when the key is
                // absent.
                new RateDialog(ThemeActivity.this,
                        RemoteConfig.getInstance(ThemeActivity.this).getBoolean("simple_rate", false)).show();
            }
        });
        RemoteConfig.getInstance(this).fetchUpdate(new RemoteConfig.UpdateCallback() {
            @Override
            public void onUpdated() {
                Log.d(TAG, "remote config updated");
            }

            @Override
            public void onFailed() {
                Log.w(TAG, "remote config update failed");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RemoteConfig.getInstance(this).cancelAll();
    }
}
