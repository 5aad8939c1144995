/*
 * A process-wide singleton over the private "settings" SharedPreferences file. It holds the
 * premium flag, the previewed and selected theme numbers, and two unlock flags. Only premium is
 * cached in memory: it is loaded once in the constructor and written through on set. Every other
 * getter reads the file each time. Each setter writes with commit(), which blocks until the value
 * is stored.
 */
package xperia.live.wallpaper.themes.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;

/**
* theme settings
*/
public class ThemeSettings {
    private static final String TAG = ThemeSettings.class.getSimpleName();
    private static ThemeSettings instance;
    private SharedPreferences prefs;
    private Context context;
    private boolean premium;

    /**
     * Only the first call's context creates the instance; contexts passed on later calls are
     * ignored.
     */
    public static ThemeSettings getInstance(Context context) {
        if (instance == null) {
            instance = new ThemeSettings(context);
        }
        return instance;
    }

    public boolean isPremium() {
        return this.premium;
    }

    public void setPremium(boolean value) {
        // Updating the field as well as the file keeps isPremium in line with the stored value
        // without re-reading the file.
        this.premium = value;
        prefs.edit().putBoolean("is_premium", value).commit();
    }

    private ThemeSettings(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        premium = prefs.getBoolean("is_premium", false);
    }

    public int getPreviewTheme() {
        // Returns 0 until a preview theme has been stored; ShareDialog compares this value with 1
        // and 13 to pick which unlock flag to set.
        return prefs.getInt("preview_theme", 0);
    }

    public void setPreviewTheme(int value) {
        prefs.edit().putInt("preview_theme", value).commit();
    }

    public int getSelectTheme() {
        return prefs.getInt("select_theme", 0);
    }

    public void setSelectTheme(int value) {
        prefs.edit().putInt("select_theme", value).commit();
    }

    public void setPurpleUnlocked(boolean value) {
        prefs.edit().putBoolean("unlock_purple", value).commit();
    }

    public boolean isPurpleUnlocked() {
        return prefs.getBoolean("unlock_purple", false);
    }

    public void setDeepGreenUnlocked(boolean value) {
        prefs.edit().putBoolean("unlock_deepgreen", value).commit();
    }

    public boolean isDeepGreenUnlocked() {
        return prefs.getBoolean("unlock_deepgreen", false);
    }
}
