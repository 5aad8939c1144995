/*
 * Shows a rating prompt that sends users either to the app store or to a feedback screen, and the
 * constructor picks one of two modes. In star mode the first star tap fills and animates the
 * stars, then after a short delay shows either the store prompt (five stars) or an OK button that
 * later sends lower ratings to the feedback prompt. Simple mode hides the stars and offers two
 * buttons leading to those same destinations. Each screen reuses one inflated layout by toggling
 * visibility and rebinding the two buttons, and choices are stored in the "settings" preferences.
 */
package xperia.live.wallpaper.themes.wallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.a_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import xperia.live.wallpaper.themes.R;

public class RateDialog extends Dialog {
    private static final String TAG = RateDialog.class.getSimpleName();
    private TextView descText;
    private Activity activity;
    private TextView yesButton, noButton;
    private View buttonGroup, starBar, buttonGroupMarginTop;
    /**
     * Bound to the looper of the thread that constructs the dialog; staggered star animations and
     * the delayed follow-up screen are posted to it.
     */
    private Handler handler = new Handler();
    private List<ImageView> stars = new ArrayList<>();
    /**
     * -1 means no star has been tapped yet, which setRating uses to schedule the follow-up screen
     * only once; afterwards it holds the tapped count, 1 to 5.
     */
    private int rating = -1;
    /**
     * Used by sendFeedback; requests are enqueued, so their callbacks run on OkHttp's background
     * threads, not the thread that built the dialog.
     */
    private OkHttpClient client = new OkHttpClient();
    private EditText feedbackInput;
    /**
     * The "settings" preferences file; rate_clicked and should_request_rate are written here with
     * commit(), which writes synchronously before returning.
     */
    private SharedPreferences prefs;
    /**
     * Fixed at construction; true hides the stars in favour of two buttons and also makes
     * openAppStore add the floating guide overlay.
     */
    private boolean simpleMode = false;

    public RateDialog(Activity activity, boolean simple) {
        super(activity, R.style.base_dialog_theme);
        // Only outside taps are disabled here; initViews runs next, so every view field is set
        // before any other method can use it.
        setCanceledOnTouchOutside(false);
        simpleMode = simple;
        this.activity = activity;
        prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        initViews();
    }


    private void initViews() {
        View container = LayoutInflater.from(activity).inflate(R.layout.dialog_rate, null);
        descText = container.findViewById(R.id.rate_dialog_desc);
        feedbackInput = container.findViewById(R.id.feedback);
        noButton = container.findViewById(R.id.googleplay_cheers_rate_no_btn);
        yesButton = container.findViewById(R.id.googleplay_cheers_rate_yes_btn);
        buttonGroup = container.findViewById(R.id.btn_group);
        starBar = container.findViewById(R.id.star_bar);
        buttonGroupMarginTop = container.findViewById(R.id.btn_group_margin_top);
        // Stars are added in order star1 to star5, so list index i stands for a rating of i + 1.
        stars.add(container.findViewById(R.id.star_bar_star1));
        stars.add(container.findViewById(R.id.star_bar_star2));
        stars.add(container.findViewById(R.id.star_bar_star3));
        stars.add(container.findViewById(R.id.star_bar_star4));
        stars.add(container.findViewById(R.id.star_bar_star5));
        setContentView(container);
        WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        Window window = getWindow();
        // Copies the current window attributes first so the theme's other settings survive; only
        // the width becomes full screen and the height wraps content.
        p.copyFrom(window.getAttributes());
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(p);
        if (simpleMode) {
            showSimpleRateButtons();
        } else {
            for (int i = 0; i < stars.size(); ++i) {
                // Each listener captures its own index, so tapping the third star (index 2) calls
                // setRating(3).
                final int position = i;
                stars.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setRating(position + 1);
                    }
                });
            }
            // The star-mode constructor path calls a_2.a with rate_dig_show here; simple mode
            // makes its a_2.a calls only from its button handlers.
            a_2.a("rate_dig_show");
        }
    }

    /**
     * For each of the first newRating stars, plays a grow from 0.6 to 1.2 scale over 80 ms and
     * then a 40 ms settle back to 1. With animation true, star starts are staggered 120 ms apart,
     * so star 3 starts at 240 ms; otherwise they all start together. setRating, the only caller
     * shown, passes false.
     */
    private void animateStars(boolean animation, int newRating) {
        for (int i = 0; i < newRating; ++i) {
            final ScaleAnimation grow = new ScaleAnimation(0.6f, 1.2f, 0.6f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            // Holding the 1.2 end state keeps the star from snapping back to normal size before
            // settle takes over.
            grow.setFillAfter(true);
            final ScaleAnimation settle = new ScaleAnimation(1.2f, 1f, 1.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            settle.setDuration(40);
            final int starIndex = i;
            grow.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The star becomes visible as its grow starts, so a star that is not yet
                    // visible appears together with the animation.
                    stars.get(starIndex).setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Chains the settle animation onto the end of the grow.
                    stars.get(starIndex).startAnimation(settle);
                }
            });
            grow.setDuration(80);
            if (animation) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stars.get(starIndex).startAnimation(grow);
                    }
                }, i * 120);
            } else {
                stars.get(i).startAnimation(grow);
            }
        }
    }

    /**
     * Fills stars up to position with the solid drawable and the rest with the outline drawable,
     * then pops the filled ones. Callers pass 1 to 5; position 0 would fill none, and anything
     * above 5 would make stars.get throw.
     */
    private void setRating(final int position) {
        int i = 0;
        for (i = 0; i < position; i++) {
            stars.get(i).setImageResource(R.drawable.rate_star);
        }
        // j starts where the first loop stopped, so for position 3 the outline goes on indices 3
        // and 4.
        for (int j = i; j < stars.size(); j++) {
            stars.get(j).setImageResource(R.drawable.rate_star_holo);
        }
        // i equals position here, so exactly the filled stars animate.
        animateStars(false, i);
        // Only the first tap schedules the next screen; later taps just redraw the stars and
        // update rating, which the OK button reads at click time.
        if (rating == -1) {
            final int starCount = i;
            // The 150 ms delay is longer than the 80 ms grow plus the 40 ms settle, so the pop
            // finishes before the layout changes.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A first tap on the fifth star goes straight to the store prompt and records
                    // 5.
                    if (starCount > 4) {
                        showRateOnGooglePlay();
                        logRating(5);
                        prefs.edit().putBoolean("rate_clicked", true).commit();
                    } else {
                        // Lower first ratings show a single OK button. Its handler checks the
                        // rating field when pressed, so raising the stars to five before pressing
                        // OK still leads to the store prompt.
                        buttonGroup.setVisibility(View.VISIBLE);
                        noButton.setVisibility(View.GONE);
                        yesButton.setText(R.string.ok);
                        yesButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (rating > 4) {
                                    showRateOnGooglePlay();
                                    logRating(5);
                                    prefs.edit().putBoolean("rate_clicked", true).commit();
                                } else {
                                    showFeedbackPrompt();
                                    logRating(rating);
                                    prefs.edit().putBoolean("rate_clicked", true).commit();
                                }
                            }
                        });
                    }
                }
            }, 150);
        }
        // Set after the first-tap check above, so the -1 test sees the state before this tap.
        rating = i;
    }

    /**
     * Both buttons set rate_clicked. The yes path launches the store and dismisses, while the no
     * path keeps the dialog open and switches it to the feedback prompt.
     */
    private void showSimpleRateButtons() {
        starBar.setVisibility(View.GONE);
        buttonGroup.setVisibility(View.VISIBLE);
        yesButton.setVisibility(View.VISIBLE);
        buttonGroupMarginTop.setVisibility(View.VISIBLE);
        descText.setText(R.string.rate_simple_desc);
        noButton.setVisibility(View.VISIBLE);
        yesButton.setText(R.string.rate_simple_yes_btn);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> params = new HashMap<>();
                params.put("select", "love_it");
                a_2.a("simple_rate", params);
                // simpleMode is true on this path, so openAppStore also schedules the floating
                // guide overlay.
                openAppStore(getContext(), getContext().getPackageName());
                prefs.edit().putBoolean("rate_clicked", true).commit();
                dismiss();
            }
        });
        noButton.setText(R.string.rate_simple_no_btn);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> params = new HashMap<>();
                params.put("select", "not_great");
                a_2.a("simple_rate", params);
                prefs.edit().putBoolean("rate_clicked", true).commit();
                showFeedbackPrompt();
            }
        });
    }

    /**
     * Rebinding both listeners replaces whatever the previous screen set on the shared buttons;
     * yes opens the feedback form, close only dismisses.
     */
    private void showFeedbackPrompt() {
        starBar.setVisibility(View.GONE);
        buttonGroup.setVisibility(View.VISIBLE);
        yesButton.setVisibility(View.VISIBLE);
        buttonGroupMarginTop.setVisibility(View.VISIBLE);
        descText.setText(R.string.feedback_desc);
        noButton.setVisibility(View.VISIBLE);
        yesButton.setText(R.string.feedback_title);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // openFeedbackEmail builds and shows a separate RateDialog, so dismissing this one
                // afterwards leaves the form open.
                openFeedbackEmail(activity);
                dismiss();
            }
        });
        noButton.setText(R.string.close);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Called by openFeedbackEmail on a new dialog; it switches to the text input screen and calls
     * show itself.
     */
    public void showFeedbackForm() {
        feedbackInput.setVisibility(View.VISIBLE);
        starBar.setVisibility(View.GONE);
        buttonGroup.setVisibility(View.VISIBLE);
        yesButton.setVisibility(View.VISIBLE);
        descText.setText(R.string.feedback_desc2);
        noButton.setVisibility(View.GONE);
        yesButton.setText(R.string.send);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "send");
                String feedback = feedbackInput.getText().toString();
                // An empty entry only shows a toast and keeps the dialog open; text made only of
                // spaces counts as non-empty.
                if (feedback.isEmpty()) {
                    Toast.makeText(getContext(), getContext().getString(R.string.empty), Toast.LENGTH_SHORT).show();
                } else {
                    // Connectivity is checked before sending. The success toast and dismiss follow
                    // right after the request is enqueued, without waiting for the server's reply.
                    if (isNetworkAvailable(getContext())) {
                        sendFeedback(feedback, buildDeviceInfo(getContext()));
                        Toast.makeText(getContext(), getContext().getString(R.string.feedback_ok), Toast.LENGTH_SHORT).show();
                        dismiss();
                    } else {
                        Toast.makeText(getContext(), getContext().getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        show();
        a_2.a("feedback_dig_show");
    }

    /**
     * should_request_rate becomes true when this prompt appears and is set back to false only on
     * the yes path; the no button leaves it true.
     */
    private void showRateOnGooglePlay() {
        prefs.edit().putBoolean("should_request_rate", true).commit();
        // The description string is parsed as HTML, so it may carry markup such as bold text.
        descText.setText(toSpanned(getContext().getString(R.string.rate_gp_desc)));
        buttonGroup.setVisibility(View.VISIBLE);
        starBar.setVisibility(View.GONE);
        buttonGroupMarginTop.setVisibility(View.VISIBLE);
        yesButton.setVisibility(View.VISIBLE);
        noButton.setVisibility(View.VISIBLE);
        yesButton.setText(R.string.rate_yes_btn);
        noButton.setText(R.string.rate_no_btn);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putBoolean("should_request_rate", false).commit();
                openAppStore(getContext(), getContext().getPackageName());
                a_2.a("rate_on_gp");
                dismiss();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Posts three form fields to the URL stored under feedback_url, or to the built-in default
     * when none is stored. Both callbacks only log, and the success path closes the response so
     * its connection is released.
     */
    private void sendFeedback(String feedback, String deviceInfo) {
        FormBody body = new FormBody.Builder()
                .add("feedback_email", "feedback")
                .add("feedback_content", feedback)
                .add("feedback_device", deviceInfo).build();
        Request request = new Request.Builder()
                .url(prefs.getString("feedback_url", "https://203.0.113.10/xperia3fb.php"))
                .post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "send feedback err");
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d(TAG, "send feedback succ");
                response.close();
            }
        });
        // a_2.a is called as soon as the request is enqueued, whatever the outcome.
        a_2.a("feedback_send");
    }

    /**
     * The parameter stars hides the star list field inside this method; callers pass 5 for the
     * store path or the current rating for the feedback path.
     */
    private void logRating(int stars) {
        Map<String, String> params = new HashMap<>();
        params.put("stars", String.valueOf(stars));
        a_2.a("rate", params);
    }

    /**
     * Each key=value entry starts with a newline, so the text opens with an empty line, for
     * example "\nPhoneModel=...\nDensity=2.0". If the package lookup fails, Version stays empty.
     */
    static public String buildDeviceInfo(Context ctx) {
        StringBuffer sb = new StringBuffer();
        sb.append("\nPhoneModel=" + Build.MODEL);
        sb.append("\nROM=" + Build.DISPLAY);
        sb.append("\nDensity=" + String.valueOf(ctx.getResources().getDisplayMetrics().density));
        sb.append("\nAndroidVersion=" + Build.VERSION.RELEASE);
        sb.append("\nCountry=" + getCountryCode(ctx));

        String versionName = "";
        try {
            versionName = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sb.append("\nVersion=" + versionName);
        return sb.toString();
    }

    /**
     * Prefers the lowercased SIM country ISO. Any exception, a missing service or an empty value
     * falls back to the default locale's country, also lowercased, which can itself be empty.
     */
    public static String getCountryCode(Context context) {
        String countryCode = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null)
                countryCode = tm.getSimCountryIso().toLowerCase();
        } catch (Throwable ignored) {
        }

        if (countryCode == null || countryCode.equals(""))
            countryCode = Locale.getDefault().getCountry().toLowerCase();

        return countryCode;
    }

    /**
     * Returns true only when an active network exists and reports itself connected; a null context
     * or a missing service gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for an empty package name and does nothing else. Otherwise, in simple mode it
     * first sets up a floating GIF guide, then returns whatever openStoreWithFallback returns.
     */
    public boolean openAppStore(Context context, String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
            // 简易模式下额外显示悬浮的评分引导动画
            if (simpleMode) {
                try {
                    final WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                    final WindowManager.LayoutParams pp;
                    pp = new WindowManager.LayoutParams();
                    pp.alpha = 1F;
                    pp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    pp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    pp.gravity = Gravity.CENTER;
                    // Touches outside the overlay pass to the windows behind it, and the overlay
                    // never takes input focus.
                    pp.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    pp.format = PixelFormat.TRANSLUCENT;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        pp.type = WindowManager.LayoutParams.TYPE_TOAST;
                    } else {
                        pp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                    }
                    final View guideView = LayoutInflater.from(activity).inflate(R.layout.float_rate_guide_dialog, null);
                    GifImageView gifView = guideView.findViewById(R.id.guide_gif);
                    guideView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            windowManager.removeView(guideView);
                        }
                    });
                    ((GifDrawable) gifView.getDrawable()).addAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationCompleted(int loopNumber) {
                            // The close button or a failed addView may have left the guide
                            // out of the window manager already.
                            if (guideView.getParent() != null) {
                                windowManager.removeView(guideView);
                                Log.e(TAG, "anim end remove view");
                            }
                        }
                    });
                    // The view is added 1000 ms later, after the surrounding try has already
                    // finished, so the add needs its own catch.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                windowManager.addView(guideView, pp);
                            } catch (Exception e1) {
                                a_2.a("dig_per_err3");
                            }
                        }
                    },1000);
                } catch (Exception e) {
                    a_2.a("dig_per_err");
                }
            }
            // The store launch runs whether or not the overlay setup succeeded.
            return openStoreWithFallback(context,
                    "market://details?id=" + pkg,
                    "https://play.google.com/store/apps/details?id=" + pkg);
        } else
            return false;
    }

    /**
     * 用应用市场打开应用页，失败时打开备用链接
     *
     * @return true指已启动页面
     */
    public boolean openStoreWithFallback(Context context, String marketUri, String fallbackUri) {
        // Stops at the first launch that starts: marketUri limited to the Play Store package, then
        // marketUri with any handler, then fallbackUri. Returns false when all of them fail or
        // both strings are empty.
        if (!TextUtils.isEmpty(marketUri)) {
            if (launchIntent(context, Intent.ACTION_VIEW, marketUri, "com.android.vending")) {
                return true;
            }

            if (launchIntent(context, Intent.ACTION_VIEW, marketUri, null)) {
                return true;
            }
        }

        if (!TextUtils.isEmpty(fallbackUri)) {
            if (launchIntent(context, Intent.ACTION_VIEW, fallbackUri, null)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 根据 [action, uriText] 启动页面
     * <p>
     * 可指定[packageName] 目标应用包名
     * </p>
     *
     * @return true表示启动成功
     */
    public static boolean launchIntent(Context context, String action, String uriText, String packageName) {
        // Starts as true and turns false on any Throwable, such as ActivityNotFoundException when
        // no app handles the URI or the named package is absent.
        boolean success = true;

        try {
            Intent intent = null;
            Uri uri = Uri.parse(uriText);
            intent = new Intent(action, uri);
            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so
            // the flag is added only in that case.
            if (!Activity.class.isInstance(context)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    @SuppressWarnings("deprecation")
    private Spanned toSpanned(String content) {
        // Uses the flag-taking fromHtml from Android N onwards and the older one-argument form
        // before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(content);
        }
    }

    /**
     * 打开反馈表单
     */
    public static void openFeedbackEmail(Activity activity) {
        // Builds a fresh star-mode dialog only to host the form, so its constructor also makes the
        // rate_dig_show call before showFeedbackForm hides the stars.
        a_2.a("open_email_feedback");
        RateDialog dialog = new RateDialog(activity, false);
        dialog.showFeedbackForm();
    }
}
