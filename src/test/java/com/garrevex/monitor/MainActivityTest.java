/*
 * Builds MainActivity under Robolectric in each test and checks how it sets up and drives its
 * WebView. The checks cover the first page and both bridges, disabled file access and cookies, the
 * manifest label, theme and icon, and history across recreation. They also cover which requests
 * the WebViewClient serves from bundled assets, which navigations stay in the WebView or go to the
 * browser, the fallback to the offline page, and back-button handling. Every WebView and client is
 * reached through Host and the Robolectric shadows.
 */
package com.garrevex.monitor;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Served from the same asset host as the app page, so loading it keeps the page on the app's
   * origin.
   */
  private static final String OFFLINE_URL = "https://appassets.androidplatform.net/assets/offline.html";

  @Test
  public void startsOnTheBundledPageWithBothBridgesAndRestoresItAfterRecreation() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    WebView view = Host.webView(activity);
    ShadowWebView web = shadowOf(view);
    assertEquals(Host.APP_URL, web.getLastLoadedUrl());
    assertNotNull(web.getJavascriptInterface("KhazzaniSecure"));
    assertNotNull(web.getJavascriptInterface("KhazzaniLocal"));
    assertFalse(view.getSettings().getAllowFileAccess());
    assertFalse(CookieManager.getInstance().acceptCookie());

    ApplicationInfo info = activity.getApplicationInfo();
    Resources resources = activity.getResources();
    String name = activity.getPackageName();
    // Label, theme and icon are checked against the values the application info reports, with
    // resource ids looked up by name.
    assertEquals("مراقب الخزان", info.loadLabel(activity.getPackageManager()).toString());
    assertEquals(resources.getIdentifier("Theme.WaterTank", "style", name), info.theme);
    assertEquals(resources.getIdentifier("tank_icon", "drawable", name), info.icon);

    // The WebView's history, as the browser engine keeps it, comes back after recreation.
    web.pushEntryToHistory(Host.APP_URL);
    web.pushEntryToHistory(OFFLINE_URL);
    // recreate destroys the activity and builds a new one from its saved state; the restored
    // WebView must be on the last entry pushed.
    WebView restored = Host.webView(controller.recreate().get());
    assertEquals(OFFLINE_URL, restored.getUrl());
  }

  @Test
  public void servesOnlyBundledAssetsOnTheAppHost() throws Exception {
    WebView web = Host.webView(Robolectric.buildActivity(MainActivity.class).setup().get());
    WebResourceResponse page = Host.serve(web, Host.APP_URL);
    assertEquals("text/html", page.getMimeType());
    assertEquals("UTF-8", page.getEncoding());
    // Checks the served data is the app page itself, which defines the result callback the local
    // bridge calls.
    assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("KhazzaniLocalResult"));
    String assets = "https://appassets.androidplatform.net/assets/";
    // An escaped character, a dot segment, a missing file and a foreign host all get null, so the
    // WebView handles them without bundled content.
    assertNull(Host.serve(web, assets + "%69ndex.html"));
    assertNull(Host.serve(web, assets + "../assets/index.html"));
    assertNull(Host.serve(web, assets + "missing.html"));
    assertNull(Host.serve(web, "https://example.com/assets/index.html"));
  }

  @Test
  public void keepsOnlyTheAppInTheWebViewAndHandsTheSetupPortalToTheBrowser() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = Host.webView(activity);
    WebViewClient client = shadowOf(web).getWebViewClient();
    // False lets the WebView load the app page itself.
    assertFalse(client.shouldOverrideUrlLoading(web, Host.request(Host.APP_URL)));
    // True with no activity started: a foreign site is neither shown nor opened elsewhere.
    assertTrue(client.shouldOverrideUrlLoading(web, Host.request("https://example.com/")));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // The setup portal address is blocked in the WebView and handed to an ACTION_VIEW intent
    // instead.
    assertTrue(client.shouldOverrideUrlLoading(web, Host.request("http://192.168.4.1/")));
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("http://192.168.4.1/", browser.getDataString());
  }

  @Test
  public void switchesToTheOfflinePageOnlyWhenABundledPageFails() {
    WebView web = Host.webView(Robolectric.buildActivity(MainActivity.class).setup().get());
    WebViewClient client = shadowOf(web).getWebViewClient();
    // An error on a page outside the assets leaves the loaded URL unchanged.
    client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "failed", "https://example.com/");
    assertEquals(Host.APP_URL, shadowOf(web).getLastLoadedUrl());
    client.onReceivedError(web, WebViewClient.ERROR_FILE_NOT_FOUND, "failed", Host.APP_URL);
    assertEquals(OFFLINE_URL, shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void backGoesBackInTheWebViewElseLeaves() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = Host.webView(activity);
    shadowOf(web).pushEntryToHistory(Host.APP_URL);
    shadowOf(web).pushEntryToHistory(OFFLINE_URL);
    // With two history entries, back steps to the earlier page and the activity stays open; with
    // one left, back finishes it.
    activity.onBackPressed();
    assertEquals(Host.APP_URL, web.getUrl());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
