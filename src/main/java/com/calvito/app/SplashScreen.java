/*
 * Shows a full-screen splash with a logo, a dark background and white footer text for 1000 ms,
 * then the splash library opens the main activity. The logo and text color are set before create()
 * builds the view.
 */
package com.calvito.app;

import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import gr.net.maroulis.library.EasySplashScreen;

public class SplashScreen extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        EasySplashScreen splash = new EasySplashScreen(this).withFullScreen().withTargetActivity(MainActivity.class).withSplashTimeOut(1000).withBackgroundColor(Color.parseColor("#1a1b29")).withFooterText("Copyright © 2019 - Calvito Web");
        splash.withLogo(R.drawable.logo);
        splash.getFooterTextView().setTextColor(Color.WHITE);
        setContentView(splash.create());
    }
}
