/*
 * Checks the launcher screen built by SplashScreen: a full-screen view with a dark background, a
 * centred logo and a white footer. It then pins its time-out to exactly 1000 ms, after which it
 * starts MainActivity and finishes itself.
 */
package com.calvito.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    @Test
    public void splashShowsLogoAndFooterThenOpensMainActivity() {
        // Captured before setup so that main-looper time spent during setup counts toward the
        // time-out.
        long start = SystemClock.uptimeMillis();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The first child of the content frame is the splash view itself, with the logo and footer
        // as its children in that order.
        ViewGroup view = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0xff1a1b29, ((ColorDrawable) view.getBackground()).getColor());
        assertTrue((splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ImageView logo = (ImageView) view.getChildAt(0);
        assertEquals(R.drawable.logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        TextView footer = (TextView) view.getChildAt(1);
        assertEquals("Copyright © 2019 - Calvito Web", footer.getText().toString());
        assertEquals(0xffffffff, footer.getCurrentTextColor());

        // Advances to 999 ms after start, one short of the time-out, so nothing has started yet.
        ShadowLooper.idleMainLooper(start + 999 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertFalse(splash.isFinishing());
        // The final millisecond reaches 1000 ms, running the delayed start of MainActivity and the
        // finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
