/*
 * Stand-in for the EasySplashScreen library, which no reachable registry serves: a working
 * replacement with only the members that SplashScreen calls. It builds the splash view
 * (background colour, logo, footer text), makes the window full screen, and when the time-out
 * has passed starts the target activity and finishes the splash.
 */
package gr.net.maroulis.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class EasySplashScreen {
    private final Activity activity;
    private final FrameLayout view;
    private final ImageView logo;
    private final TextView footerText;
    private Class<?> targetActivity;
    private int splashTimeOut = 2000;

    public EasySplashScreen(Activity activity) {
        this.activity = activity;
        view = new FrameLayout(activity);
        logo = new ImageView(activity);
        footerText = new TextView(activity);
        footerText.setGravity(Gravity.CENTER);
        view.addView(logo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        view.addView(footerText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public EasySplashScreen withFullScreen() {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return this;
    }

    public EasySplashScreen withTargetActivity(Class<?> targetActivity) {
        this.targetActivity = targetActivity;
        return this;
    }

    public EasySplashScreen withSplashTimeOut(int splashTimeOut) {
        this.splashTimeOut = splashTimeOut;
        return this;
    }

    public EasySplashScreen withBackgroundColor(int color) {
        view.setBackgroundColor(color);
        return this;
    }

    public EasySplashScreen withFooterText(String text) {
        footerText.setText(text);
        return this;
    }

    public EasySplashScreen withLogo(int resId) {
        logo.setImageResource(resId);
        return this;
    }

    public TextView getFooterTextView() {
        return footerText;
    }

    public View create() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            activity.startActivity(new Intent(activity, targetActivity));
            activity.finish();
        }, splashTimeOut);
        return view;
    }
}
