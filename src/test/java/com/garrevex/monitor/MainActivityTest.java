package com.garrevex.monitor;

import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String OFFLINE_URL = "https://appassets.androidplatform.net/assets/offline.html";

  @Test
  public void startsOnTheBundledPageWithBothBridgesAndRestoresItAfterRecreation() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    ShadowWebView web = shadowOf(Host.webView(activity));
    assertEquals(Host.APP_URL, web.getLastLoadedUrl());
    assertNotNull(web.getJavascriptInterface("KhazzaniSecure"));
    assertNotNull(web.getJavascriptInterface("KhazzaniLocal"));

    ApplicationInfo info = activity.getApplicationInfo();
    Resources resources = activity.getResources();
    String name = activity.getPackageName();
    assertEquals("مراقب الخزان", info.loadLabel(activity.getPackageManager()).toString());
    assertEquals(resources.getIdentifier("Theme.WaterTank", "style", name), info.theme);
    assertEquals(resources.getIdentifier("tank_icon", "drawable", name), info.icon);

    // The WebView's history, as the browser engine keeps it, comes back after recreation.
    web.pushEntryToHistory(Host.APP_URL);
    web.pushEntryToHistory(OFFLINE_URL);
    WebView restored = Host.webView(controller.recreate().get());
    assertEquals(OFFLINE_URL, restored.getUrl());
  }
}
