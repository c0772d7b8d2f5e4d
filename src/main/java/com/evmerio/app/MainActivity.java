package com.evmerio.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.lang.reflect.Method;
import java.util.Collections;

public class MainActivity extends BridgeActivity {

  /** Window and WebView background behind the system bars. */
  private static final int BAR_COLOR = 0xFF060606;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The Capacitor bridge exists only after super.onCreate, so getBridge is used after it.
    super.onCreate(savedInstanceState);
    createNoticeChannel();
    bridgeOnThemeSites();

    // These run before the update check, so the previous run's crash report is still sent when the
    // update screen opens.
    CrashReports.install(this, getBridge());

    // The stored release calls for a newer APK: go straight to the update
    // screen without setting up the app UI.
    if (AppUpdate.get(this).required()) {
      // openUpdate finishes this activity, and the return skips the window and inset setup.
      openUpdate();
      return;
    }

    // Edge-to-edge with dark bars and light status-bar icons.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    getWindow().setBackgroundDrawable(new ColorDrawable(BAR_COLOR));
    WindowInsetsControllerCompat barIcons =
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    barIcons.setAppearanceLightStatusBars(false);

    View webView = getBridge().getWebView();
    // With no WebView there is nothing to inset.
    if (webView == null) return;
    webView.setBackgroundColor(BAR_COLOR);
    ViewCompat.setOnApplyWindowInsetsListener(webView, (v, windowInsets) -> {
      // Keep the WebView clear of the system bars and the display cutout.
      Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
          | WindowInsetsCompat.Type.displayCutout());
      // Take the keyboard inset too, so the WebView shrinks above the keyboard.
      int bottom = Math.max(
          bars.bottom, windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom);
      ViewGroup.LayoutParams existing = v.getLayoutParams();
      if (existing instanceof ViewGroup.MarginLayoutParams) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) existing;
        // Layout is only requested when the margins actually change, not on every inset dispatch.
        if (params.topMargin != bars.top || params.bottomMargin != bottom) {
          params.topMargin = bars.top;
          params.bottomMargin = bottom;
          v.setLayoutParams(params);
        }
      }
      // CONSUMED keeps child views from applying the same insets again.
      return WindowInsetsCompat.CONSUMED;
    });
  }

  /**
   * Injects Capacitor's bridge script at document start into https subdomains
   * of the server host. The host is derived from the server URL; the script is
   * read from Capacitor's private JS injector by reflection.
   */
  private void bridgeOnThemeSites() {
    // Without document-start script support, nothing is injected.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
    Bridge bridge = getBridge();
    if (bridge == null || bridge.getWebView() == null || bridge.getServerUrl() == null) return;
    String host = Uri.parse(bridge.getServerUrl()).getHost();
    if (host == null || host.isEmpty()) return;
    try {
      // This calls a non-public Capacitor method by reflection. If it is missing or fails, the
      // catch logs it and the app runs without the script on these sites.
      Method getJSInjector = Bridge.class.getDeclaredMethod("getJSInjector");
      getJSInjector.setAccessible(true);
      Object injector = getJSInjector.invoke(bridge);
      Method getScriptString = injector.getClass().getDeclaredMethod("getScriptString");
      getScriptString.setAccessible(true);
      WebViewCompat.addDocumentStartJavaScript(
          bridge.getWebView(),
          (String) getScriptString.invoke(injector),
          Collections.singleton("https://*." + host));
    } catch (Exception e) {
      Log.w("The100App", "Capacitor bridge not added to the theme sites", e);
    }
  }

  /** High-importance "notices" channel for Android 8+. */
  private void createNoticeChannel() {
    // Notification channels exist only from Android 8 (O).
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel = new NotificationChannel(
        "notices",
        getString(R.string.notify_channel_name),
        NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription(getString(R.string.notify_channel_description));
    NotificationManager manager = getSystemService(NotificationManager.class);
    // Calling this again with the same id does not add a second channel.
    if (manager != null) manager.createNotificationChannel(channel);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Re-check on every foreground; open the update screen when a newer
    // release is required.
    AppUpdate updater = AppUpdate.get(this);
    // check posts this on the main thread. isFinishing keeps it from opening the update screen
    // from an activity that is already closing.
    updater.check(() -> {
      if (updater.required() && !isFinishing()) openUpdate();
    });
  }

  private void openUpdate() {
    startActivity(new Intent(this, UpdateActivity.class));
    // Finishing means back cannot return to the app behind the wall.
    finish();
  }

  /** Flush cookies to disk when going to the background, so a login survives the process being killed. */
  @Override
  public void onPause() {
    super.onPause();
    CookieManager.getInstance().flush();
  }
}
