package com.garrevex.monitor;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** The host's view of the app under Robolectric: its WebView and what its WebViewClient serves. */
final class Host {
  static final String APP_URL = "https://appassets.androidplatform.net/assets/index.html";

  private Host() {}

  static WebView webView(Activity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** A main-frame GET of url, as WebView hands it to the WebViewClient. */
  static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /** What the activity's own WebViewClient answers for a GET of url. */
  static WebResourceResponse serve(WebView webView, String url) {
    return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request(url));
  }

  /** Calls a bridge method the way WebView does for the page: by name, through reflection. */
  static Object call(WebView webView, String bridge, String name, Object... arguments) throws Exception {
    Object target = shadowOf(webView).getJavascriptInterface(bridge);
    for (Method method : target.getClass().getMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
        method.setAccessible(true);
        return method.invoke(target, arguments);
      }
    }
    throw new NoSuchMethodException(bridge + "." + name);
  }
}
