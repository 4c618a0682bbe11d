package com.garrevex.monitor;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;

import standin.AndroidKeyStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host's part, with Robolectric as the Android host. It registers the keystore
 * provider as the platform would, builds MainActivity and prints the URL that its WebView loaded
 * and the size of the page its WebViewClient serves.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void start() throws Exception {
    Security.addProvider(new AndroidKeyStoreProvider());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = Host.webView(activity);
    String url = shadowOf(webView).getLastLoadedUrl();
    WebResourceResponse page = Host.serve(webView, url);
    System.out.println("loaded: " + url);
    System.out.println("page size: " + (page == null ? 0 : page.getData().readAllBytes().length) + " bytes");
  }
}
