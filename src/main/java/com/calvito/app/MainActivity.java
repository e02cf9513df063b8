/*
 * Hosts the app in one WebView. On start it checks the network and either shows an offline page
 * with a closing dialog or loads the site with JavaScript and DOM storage on. CustomWebViewClient
 * handles every navigation. It rechecks the network, reads a user id from a cookie when the home
 * page is current, and passes that id to OneSignal. It also hands app, share and intent links to
 * other activities. The back key walks WebView history first, and at the root needs a second press
 * within two seconds to exit.
 */
package com.calvito.app;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.onesignal.OneSignal;

import java.net.URISyntaxException;

public class MainActivity extends AppCompatActivity {
    /**
     * Epoch milliseconds of the press that showed the exit toast; zero until then, so the first
     * press at the root never exits.
     */
    private long BackToExitTime;
    private Toast ExitPop;
    private WebView mainWebView;
    /**
     * Set by the home page check, either from the cookie or to "0"; it is null until that check
     * first runs.
     */
    private String userID;

    @Override
    @SuppressLint({"SetJavascriptEnabled"})
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        // A missing key reads as true, so a fresh install counts as the first start; the offline
        // path leaves the flag untouched, so the welcome shows on a later online start.
        boolean firstStart = getSharedPreferences("wsdpref", MODE_PRIVATE).getBoolean("firstStart", true);
        this.mainWebView = findViewById(R.id.mainsite);
        // Returning early skips the client and settings setup, so the bundled error page loads
        // with default settings and the dialog's button ends the activity.
        if (!DetectConnection.checkInternetConnection(this)) {
            buildnoconnDialog();
            this.mainWebView.loadUrl("file:///android_asset/error.html");
            return;
        }
        if (firstStart) {
            welcomeStartDialog();
        }
        this.mainWebView.loadUrl("https://app.site.example/");
        this.mainWebView.setWebViewClient(new CustomWebViewClient());
        WebSettings settings = this.mainWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
    }

    /**
     * The flag is written when the dialog is shown, not when Continue is tapped, so it counts as
     * seen either way; apply() saves in the background.
     */
    private void welcomeStartDialog() {
        new AlertDialog.Builder(this).setTitle("Welcome").setMessage("Register an account or Login to get started with Calvito").setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).create().show();
        SharedPreferences.Editor edit = getSharedPreferences("wsdpref", MODE_PRIVATE).edit();
        edit.putBoolean("firstStart", false);
        edit.apply();
    }

    /**
     * Tapping Ok finishes the activity, whichever path showed the dialog: start, back navigation
     * or link handling.
     */
    private void buildnoconnDialog() {
        new AlertDialog.Builder(this).setTitle("No Internet Connection").setMessage("You need to have an active internet connection to use this app").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                MainActivity.this.finish();
            }
        }).create().show();
    }

    @Override
    public void onBackPressed() {
        // The network is rechecked before going back, so an offline user gets the error page
        // instead of a failed load.
        if (this.mainWebView.canGoBack()) {
            if (!DetectConnection.checkInternetConnection(this)) {
                buildnoconnDialog();
                this.mainWebView.loadUrl("file:///android_asset/error.html");
                return;
            }
            this.mainWebView.goBack();
        } else if (this.BackToExitTime + 2000 > System.currentTimeMillis()) {
            this.ExitPop.cancel();
            super.onBackPressed();
        } else {
            this.ExitPop = Toast.makeText(getBaseContext(), "Press Again to Exit", Toast.LENGTH_SHORT);
            this.ExitPop.show();
            this.BackToExitTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the bridge added on the home page; the name must match the one given to
        // addJavascriptInterface.
        this.mainWebView.removeJavascriptInterface("javascript_object");
        super.onDestroy();
    }

    /**
     * Every path returns true, so the WebView never follows a link itself; each branch calls
     * loadUrl or starts an activity.
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (!DetectConnection.checkInternetConnection(MainActivity.this)) {
                MainActivity.this.buildnoconnDialog();
                webView.loadUrl("file:///android_asset/error.html");
                return true;
            }
            webView.loadUrl(url);
            String loadedUrl = webView.getUrl();
            // Only an exact match with the home page address adds the bridge and refreshes the
            // user id.
            if (loadedUrl.equals("https://app.site.example/home.php")) {
                MainActivity.this.mainWebView.addJavascriptInterface(new JavascriptInterface(), "javascript_object");
                String cookie = CookieManager.getInstance().getCookie(loadedUrl);
                // the user id is the 9 characters following "xk=" in the cookie
                if (cookie != null && cookie.contains("xk=")) {
                    // Skips the three characters of "xk=": for "a=1; xk=123456789; b=2", indexOf
                    // gives 5, i is 8, and substring(8, 17) is "123456789".
                    int i = cookie.indexOf("xk=") + 3;
                    MainActivity.this.userID = cookie.substring(i, i + 9);
                    Log.d("CALVITO", "Needle is there in the Haystack: " + MainActivity.this.userID);
                } else {
                    MainActivity.this.userID = "0";
                    Log.d("CALVITO", "No Needle in the Haystack: " + MainActivity.this.userID);
                }
            }
            // Runs for every link that passes the network check, not just the home page, so
            // OneSignal gets whichever id was stored last.
            OneSignal.setExternalUserId(MainActivity.this.userID);
            // app links are handed to their apps; if the app is missing, its store page is opened
            if (url.startsWith("whatsapp://")) {
                try {
                    webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    webView.loadUrl("https://app.site.example/home.php");
                    return true;
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this.getApplicationContext(), "WhatsApp is not installed", Toast.LENGTH_LONG).show();
                    webView.loadUrl("https://app.site.example/home.php");
                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp")));
                    return true;
                }
            }
            if (url.startsWith("fb-messenger://")) {
                try {
                    webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    webView.loadUrl("https://app.site.example/home.php");
                    return true;
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this.getApplicationContext(), "Messenger is not installed", Toast.LENGTH_LONG).show();
                    webView.loadUrl("https://app.site.example/home.php");
                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca")));
                    return true;
                }
            }
            // Matches the text anywhere in the URL, not only in the host.
            if (url.contains("facebook.com")) {
                try {
                    webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    webView.loadUrl("https://app.site.example/home.php");
                    return true;
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this.getApplicationContext(), "Facebook is not installed", Toast.LENGTH_LONG).show();
                    webView.loadUrl("https://app.site.example/home.php");
                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.katana")));
                    return true;
                }
            }
            // Share links go to an outside app, and the WebView moves to the messages page rather
            // than home.
            if (url.contains("share.site.example")) {
                try {
                    webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    webView.loadUrl("https://app.site.example/messages.php");
                    return true;
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this.getApplicationContext(), "Calvito is not installed", Toast.LENGTH_LONG).show();
                    webView.loadUrl("https://app.site.example/messages.php");
                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.calvito.app")));
                    return true;
                }
            }
            if (url.startsWith("intent://")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // Home is loaded before the launch, so the WebView leaves the link whether or
                    // not an app takes it.
                    webView.loadUrl("https://app.site.example/home.php");
                    try {
                        MainActivity.this.startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        // no app takes it: its web fallback, if it has one, is loaded
                    }
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    // Only an http or https fallback is loaded; otherwise control falls through to
                    // return true and the WebView stays on home.
                    if (fallbackUrl != null && isWebUrl(fallbackUrl)) {
                        MainActivity.this.mainWebView.loadUrl(fallbackUrl);
                        return true;
                    }
                } catch (URISyntaxException e) {
                    webView.loadUrl(url);
                }
            }
            return true;
        }

        /**
         * The scheme comparison ignores case, so "HTTPS" passes; a URL without a scheme gives null
         * and returns false.
         */
        private boolean isWebUrl(String url) {
            String scheme = Uri.parse(url).getScheme();
            return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
        }
    }

    /**
     * Exposed to page script as javascript_object; only annotated methods can be called from the
     * page.
     */
    public class JavascriptInterface {
        @android.webkit.JavascriptInterface
        public void showToast(final String title) {
            // Bridge calls arrive off the UI thread, so the dialog is built on it; the title comes
            // from the page and the message is fixed.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(MainActivity.this).setTitle(title).setMessage("Now share the link with your friends <3").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create().show();
                }
            });
        }
    }
}
