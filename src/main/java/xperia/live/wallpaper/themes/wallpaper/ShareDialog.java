/*
 * Shows a full-width dialog listing apps that can receive a plain-text ACTION_SEND, and on a tap
 * sends a fixed message straight to the chosen app. The constructor builds the list once through
 * loadApps: apps whose package name matches a fixed set of substrings, or, if none match, every
 * app that can send text. Picks and list sizes are reported through com.b.a.a_2.a. After a share,
 * the shared ThemeSettings marks the previewed theme as unlocked, and show() only opens the dialog
 * when the list has at least one entry.
 */
package xperia.live.wallpaper.themes.wallpaper;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xperia.live.wallpaper.themes.R;

public class ShareDialog extends Dialog {
    private ListView appListView;
    private List<ShareAppInfo> appInfos;
    private ThemeSettings settings;

    /**
     * The cancelable flag only controls whether a touch outside closes the dialog; the style is
     * always base_dialog_theme.
     */
    protected ShareDialog(Context context, boolean cancelable) {
        super(context,
                R.style.base_dialog_theme);
        setCanceledOnTouchOutside(cancelable);
        setContentView(R.layout.share_dialog);
        // The current window attributes are copied so that only width and height change: the
        // dialog spans the screen width and is as tall as its list.
        WindowManager.LayoutParams lay = new WindowManager.LayoutParams();
        Window w = getWindow();
        lay.copyFrom(w.getAttributes());
        lay.width = WindowManager.LayoutParams.MATCH_PARENT;
        lay.height = WindowManager.LayoutParams.WRAP_CONTENT;
        w.setAttributes(lay);
        settings = ThemeSettings.getInstance(getContext());
        appListView = findViewById(R.id.share_app_list);
        appInfos = new ArrayList<>();
        // appInfos must be filled before the adapter is built, since the adapter keeps this same
        // list and is never told of later changes.
        loadApps();
        appListView.setAdapter(new ShareAppAdapter(appInfos));
        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Map<String, String> event = new HashMap<>();
                // The position indexes appInfos directly because the adapter shows that list in
                // the same order.
                event.put("apk", appInfos.get(position).packageName);
                com.b.a.a_2.a("shared_app", event);
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TITLE, "share with");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?" +
                        "id=xperia.live.wallpaper.themes&referrer=utm_source%3DunlockShare");
                // Setting the package sends the intent to the tapped app rather than through a
                // system chooser.
                sendIntent.setPackage(appInfos.get(position).packageName);
                getContext().startActivity(sendIntent);
                // sharing unlocks the theme currently being previewed
                if (settings.getPreviewTheme() == 1) {
                    settings.setPurpleUnlocked(true);
                } else if (settings.getPreviewTheme() == 13) {
                    settings.setDeepGreenUnlocked(true);
                }
            }
        });
    }

    @Override
    public void show() {
        // The list is built only once, in the constructor, so if it is empty, every call to show()
        // produces the toast instead.
        if (!appInfos.isEmpty()) {
            super.show();
        } else {
            Toast.makeText(getContext(),
                    getContext().getString(R.string.share_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The "count" value sent to com.b.a.a_2.a has three cases: the number of matched apps, "-1"
     * when the fallback to all apps was used, or "0" when no activity handles text/plain at all.
     */
    private void loadApps() {
        PackageManager manager = getContext().getPackageManager();
        Log.d("ShareDialog", "start get app:");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        Map<String, String> logEvent = new HashMap<>();
        List<ResolveInfo> info = manager.queryIntentActivities(intent, 0);
        if (!info.isEmpty()) {
            for (final ResolveInfo app : info) {
                // The name is lowercased only for matching; the stored packageName keeps its
                // original case so setPackage still targets the real app.
                String name = app.activityInfo.packageName.toLowerCase();
                Log.d("ShareDialog", "app: " + name);
                // contains() matches substrings, so one pattern can accept several packages, and
                // an app with several send activities is added once per activity.
                if (name.contains("android.email")
                        || name.contains("com.twitter.android")
                        || name.contains("com.facebook")
                        || name.contains("android.gm")
                        || name.contains("com.instagram.android")
                        || name.contains("com.reddit.frontpage")
                        || name.contains("com.google.android.apps.plus")
                        || name.contains("com.vkontakte.android")
                        || name.contains("com.whatsapp")
                        || name.contains("com.tencent.mm")
                        || name.contains("jp.naver.line.android")
                        || name.contains("com.viber.voip")
                        || name.contains("org.telegram.messenger")
                        || name.contains("com.kakao.talk")
                        || name.contains("com.skype")
                        || name.contains("com.snapchat.android")
                        || name.contains("kik.android")
                        ) {
                    ShareAppInfo shareAppInfo = new ShareAppInfo();
                    shareAppInfo.icon = app.loadIcon(manager);
                    shareAppInfo.label = app.loadLabel(manager).toString();
                    shareAppInfo.packageName = app.activityInfo.packageName;
                    appInfos.add(shareAppInfo);
                }
            }
            if (appInfos.isEmpty()) {
                // no known app found: fall back to every app that can send text
                logEvent.put("count", "-1");
                // An empty appInfos here means the query found activities but none matched, so
                // every resolved activity goes into the list.
                for (ResolveInfo app : info) {
                    ShareAppInfo shareAppInfo = new ShareAppInfo();
                    shareAppInfo.icon = app.loadIcon(manager);
                    shareAppInfo.label = app.loadLabel(manager).toString();
                    shareAppInfo.packageName = app.activityInfo.packageName;
                    appInfos.add(shareAppInfo);
                }
            } else {
                logEvent.put("count", String.valueOf(appInfos.size()));
            }
        } else {
            logEvent.put("count", "0");
            Log.e("ShareDialog", "empty send app list");
        }
        com.b.a.a_2.a("share_list_count", logEvent);
        Log.d("ShareDialog", "end get app: " + appInfos.size());
    }


    /**
     * label and packageName default to empty strings so that binding a row never passes a null
     * label.
     */
    public class ShareAppInfo {
        public Drawable icon;
        public String label = "";
        public String packageName = "";
    }

    private class ShareAppAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * A scratch field reassigned on every getView call; the holder for each row lives in that
         * row's view tag.
         */
        private AppViewHolder holder;
        private List<ShareAppInfo> items;


        public ShareAppAdapter(List<ShareAppInfo> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(getContext());
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId are placeholders; the click listener reads appInfos by
            // position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row already carries its holder in the tag, so inflating and findViewById
            // run only for new rows.
            if (view == null) {
                view = inflater.inflate(R.layout.share_dialog_item, parent, false);
                holder = new AppViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (AppViewHolder) view.getTag();
            }
            holder.bind(items.get(position));
            return view;
        }

        class AppViewHolder {
            public ImageView iconView;
            public TextView nameView;

            public AppViewHolder(View view) {
                iconView = view.findViewById(R.id.icon);
                nameView = view.findViewById(R.id.name);
            }

            public void bind(ShareAppInfo info) {
                iconView.setImageDrawable(info.icon);
                nameView.setText(info.label);
            }
        }
    }
}
