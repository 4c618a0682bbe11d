/*
 * Hosts a single-page web app in a full-screen WebView and gives its script two native bridges.
 * Pages come from the APK's assets, which are served through request interception on a fixed https
 * host. Navigation anywhere else is refused, except that the setup portal address is handed to an
 * external viewer. The local-control bridge takes page requests and finds a device on the Wi-Fi
 * network by UDP broadcast or by probing the subnet. It relays one HTTP call over a raw socket on
 * a single background thread, then posts the outcome back into the page as a JavaScript callback.
 * The secure-store bridge keeps a device list in SharedPreferences, encrypted with an Android
 * Keystore AES-GCM key, and falls back to plain private storage when that key cannot be used.
 */
package com.garrevex.monitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Owns the WebView and the executor that the local-control bridge borrows; both bridges keep a
 * reference to this activity and reach webView and localExecutor directly.
 */
public class MainActivity extends Activity {
  /**
   * Requests to this host that pass isAppAsset are answered from APK assets in
   * shouldInterceptRequest, so the page gets an https origin without any server.
   */
  private static final String APP_HOST = "appassets.androidplatform.net";
  private static final String APP_URL = "https://" + APP_HOST + "/assets/index.html";
  /**
   * Only plain http to this address on the default port counts as the setup portal, and the user
   * is always sent to its root path.
   */
  private static final String SETUP_HOST = "192.168.4.1";

  private WebView webView;
  /**
   * A single worker, so bridge requests run one at a time in arrival order, and a slow discovery
   * or subnet scan delays every request queued behind it.
   */
  private final ExecutorService localExecutor = Executors.newSingleThreadExecutor();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    webView = new WebView(this);
    // The same dark color on both system bars and the WebView background keeps the window uniform
    // before the page paints.
    getWindow().setStatusBarColor(Color.rgb(7, 21, 24));
    getWindow().setNavigationBarColor(Color.rgb(7, 21, 24));
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    webView.setBackgroundColor(Color.rgb(7, 21, 24));
    setContentView(webView);

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setGeolocationEnabled(false);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setSaveFormData(false);
    settings.setSupportMultipleWindows(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // setSafeBrowsingEnabled is looked up by reflection, so an absent method or any failure is
    // ignored and startup continues.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        WebSettings.class.getMethod("setSafeBrowsingEnabled", boolean.class).invoke(settings, true);
      } catch (Exception ignored) {}
    }
    // Cookies are refused and any existing ones cleared; third-party cookies are turned off by
    // reflection, with failures ignored as above.
    CookieManager.getInstance().setAcceptCookie(false);
    CookieManager.getInstance().removeAllCookies(null);
    try {
      CookieManager.class.getMethod("setAcceptThirdPartyCookies", WebView.class, boolean.class)
          .invoke(CookieManager.getInstance(), webView, false);
    } catch (Exception ignored) {}

    // Both bridges are added before the first loadUrl, so the initial page already sees them under
    // these window names.
    webView.addJavascriptInterface(new SecureStoreBridge(this), "KhazzaniSecure");
    webView.addJavascriptInterface(new LocalControlBridge(this), "KhazzaniLocal");
    webView.setWebViewClient(new WebViewClient() {
      // Only bundled assets under /assets/ without encoded or traversal segments are served locally.
      private boolean isAppAsset(Uri uri) {
        // Rejecting any percent sign in the raw path means the decoded path equals the encoded
        // one, so the checks below see the same text the asset lookup will use; /assets/app.js
        // passes, while /assets/%2e%2e/x, /assets/../x and /assets//x all fail.
        String encodedPath = uri == null ? null : uri.getEncodedPath();
        String decodedPath = encodedPath == null ? null : Uri.decode(encodedPath);
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) &&
            APP_HOST.equalsIgnoreCase(uri.getHost()) &&
            encodedPath != null && !encodedPath.contains("%") &&
            decodedPath != null && decodedPath.startsWith("/assets/") &&
            !decodedPath.contains("..") && !decodedPath.contains("\\") && !decodedPath.contains("//");
      }

      private boolean isSetupPortal(Uri uri) {
        return uri != null && "http".equalsIgnoreCase(uri.getScheme()) &&
            SETUP_HOST.equals(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 80);
      }

      // Any navigation away from the bundled app is blocked; the setup portal opens in the browser.
      private boolean routeNavigation(Uri uri) {
        // Returning false lets the WebView load the asset itself; true cancels the load.
        if (isAppAsset(uri)) return false;
        if (isSetupPortal(uri)) {
          try {
            // The portal opens at its root whatever path was requested; if no app handles the
            // intent, the exception is swallowed and the load is still cancelled.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + SETUP_HOST + "/")));
          } catch (Exception ignored) {}
        }
        // Every URL that is neither an app asset nor the portal is cancelled with no other action.
        return true;
      }

      private WebResourceResponse localAsset(Uri uri) {
        if (!isAppAsset(uri)) return null;
        // Example: /assets/css/app.css on the asset host gives relative css/app.css, extension
        // css, MIME text/css and UTF-8 encoding, while an image gets a null encoding.
        String relative = uri.getPath().substring("/assets/".length());
        try {
          // A missing file throws IOException and returns null, so the request falls through to
          // default handling and a failed page load can then reach onReceivedError.
          InputStream input = getAssets().open(relative);
          String extension = MimeTypeMap.getFileExtensionFromUrl(relative);
          String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
          // woff2 is forced to font/woff2 whatever MimeTypeMap returns, and anything still unknown
          // is served as generic binary.
          if ("woff2".equalsIgnoreCase(extension)) mime = "font/woff2";
          if (mime == null) mime = "application/octet-stream";
          String encoding = mime.startsWith("text/") || mime.contains("javascript") ? "UTF-8" : null;
          return new WebResourceResponse(mime, encoding, input);
        } catch (IOException ignored) {
          return null;
        }
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Non-asset subresource requests get default handling here; only top-level navigation is
        // filtered, by the two overrides below.
        WebResourceResponse local = localAsset(request.getUrl());
        return local == null ? super.shouldInterceptRequest(view, request) : local;
      }

      // Both overloads share routeNavigation, so behaviour is the same whichever one the platform
      // calls.
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return routeNavigation(Uri.parse(url));
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return routeNavigation(request.getUrl());
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Only a failed load under the asset path swaps in the offline page; failures for other
        // URLs are left as they are.
        if (failingUrl != null && failingUrl.startsWith("https://" + APP_HOST + "/assets/")) {
          view.loadUrl("https://" + APP_HOST + "/assets/offline.html");
        }
      }
    });

    // A fresh start loads the entry page; after recreation, the history saved by
    // onSaveInstanceState is restored instead.
    if (savedInstanceState == null) {
      webView.loadUrl(APP_URL);
    } else {
      webView.restoreState(savedInstanceState);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    webView.saveState(outState);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onBackPressed() {
    // Back steps through the page history first and only leaves the activity when there is none.
    if (webView.canGoBack()) webView.goBack();
    else super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    // shutdownNow drops queued bridge requests and interrupts the running one, so their callbacks
    // may never reach the page.
    webView.removeJavascriptInterface("KhazzaniSecure");
    webView.removeJavascriptInterface("KhazzaniLocal");
    localExecutor.shutdownNow();
    webView.destroy();
    super.onDestroy();
  }

  /**
   * The page hook is called only if it exists, and both strings are JSON-quoted so quotes or
   * newlines in them stay inside string literals; post runs the script on the WebView's thread, so
   * callers may be on any thread.
   */
  void reportUpdateStatus(String status, String detail) {
    webView.post(() -> webView.evaluateJavascript(
        "window.KhazzaniUpdateStatus&&window.KhazzaniUpdateStatus(" +
            JSONObject.quote(status) + "," + JSONObject.quote(detail) + ")", null));
  }

  /**
   * Relays validated page requests to a device identified by deviceId on the local Wi-Fi, caching
   * each device's last working address.
   */
  private static final class LocalControlBridge {
    private static final int DISCOVERY_PORT = 40404;
    /**
     * Byte cap handed to the response reader, covering status line, headers and body together.
     */
    private static final int MAX_RESPONSE = 16 * 1024;
    private final MainActivity activity;
    /**
     * Maps deviceId to its last working address; entries are written only after a successful
     * exchange and removed when one fails.
     */
    private final Map<String, InetSocketAddress> addresses = new ConcurrentHashMap<>();

    LocalControlBridge(MainActivity activity) {
      this.activity = activity;
    }

    @JavascriptInterface
    public void request(final String requestId, final String deviceId, final String method,
        final String path, final String body) {
      // Anything outside this narrow shape gets status 400 with no network use: restricted id
      // characters and lengths, GET or POST only, one of two paths, and a non-null body of at most
      // 8192 chars. A null requestId gets no callback, since complete returns early.
      if (requestId == null || !requestId.matches("[A-Za-z0-9_-]{4,64}") || deviceId == null ||
          !deviceId.matches("[A-Za-z0-9_-]{3,32}") || (!"GET".equals(method) && !"POST".equals(method)) ||
          (!"/api/local/state".equals(path) && !"/api/local/settings".equals(path)) ||
          body == null || body.length() > 8192) {
        complete(requestId, false, 400, "", "");
        return;
      }
      activity.localExecutor.execute(() -> {
        InetSocketAddress cached = addresses.get(deviceId);
        try {
          // The cached address is tried first; with nothing cached, discovery runs now.
          InetSocketAddress address = cached == null ? resolve(deviceId) : cached;
          LocalResponse response = http(address, deviceId, method, path, body);
          // The address is cached only once a full HTTP exchange has succeeded.
          addresses.put(deviceId, address);
          // ok is true only for 2xx; other statuses still report the body and the device IP.
          complete(requestId, response.status >= 200 && response.status < 300, response.status,
              response.body, address.getAddress().getHostAddress());
        } catch (Exception first) {
          // The cached address may be stale; resolve again once before giving up.
          addresses.remove(deviceId);
          try {
            // When nothing was cached, this is a second full resolve, so a failing request can
            // cost two discovery-plus-scan rounds.
            InetSocketAddress address = resolve(deviceId);
            LocalResponse response = http(address, deviceId, method, path, body);
            addresses.put(deviceId, address);
            complete(requestId, response.status >= 200 && response.status < 300, response.status,
                response.body, address.getAddress().getHostAddress());
          } catch (Exception ignored) {
            // Status 0 with empty body and IP means no device could be reached, which is distinct
            // from the 400 for a rejected request.
            complete(requestId, false, 0, "", "");
          }
        }
      });
    }

    private InetSocketAddress resolve(String deviceId) throws Exception {
      try {
        // Any discovery failure falls back to the slower subnet scan. This includes a matching
        // reply whose port is not a number, because parseInt throws.
        return discover(deviceId);
      } catch (Exception ignored) {
        return scanWifiSubnet(deviceId);
      }
    }

    private InetSocketAddress discover(String deviceId) throws Exception {
      byte[] query = ("KHAZZANI_DISCOVER " + deviceId).getBytes(StandardCharsets.US_ASCII);
      try (DatagramSocket socket = new DatagramSocket()) {
        Network network = findWifiNetwork();
        if (network == null) throw new IOException("wifi unavailable");
        // Binding sends the broadcast over the Wi-Fi network, and storing that network lets later
        // http calls bind to it without searching again.
        network.bindSocket(socket);
        wifiNetwork = network;
        socket.setBroadcast(true);
        // Each receive waits at most 700 ms before throwing SocketTimeoutException.
        socket.setSoTimeout(700);
        Set<InetAddress> targets = new HashSet<>();
        // Targets are the limited broadcast plus the directed broadcast of each interface that is
        // up and not loopback; the set drops duplicates.
        targets.add(InetAddress.getByName("255.255.255.255"));
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces != null && interfaces.hasMoreElements()) {
          NetworkInterface networkInterface = interfaces.nextElement();
          if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
          for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
            if (address.getBroadcast() != null) targets.add(address.getBroadcast());
          }
        }
        // There are two rounds. Each sends the query to every target, then listens for up to 700
        // ms, and a receive timeout ends the round early. Replies with other text or for another
        // deviceId are skipped and listening continues.
        for (int attempt = 0; attempt < 2; attempt++) {
          for (InetAddress target : targets) {
            socket.send(new DatagramPacket(query, query.length, target, DISCOVERY_PORT));
          }
          long until = System.currentTimeMillis() + 700;
          while (System.currentTimeMillis() < until) {
            // A datagram longer than 160 bytes is truncated to fit the buffer.
            byte[] buffer = new byte[160];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
              socket.receive(packet);
            } catch (SocketTimeoutException ignored) {
              break;
            }
            // Expected reply: "KHAZZANI_HERE <deviceId> <ip> <port>"
            String[] parts = new String(packet.getData(), packet.getOffset(), packet.getLength(),
                StandardCharsets.US_ASCII).trim().split(" ");
            if (parts.length == 4 && "KHAZZANI_HERE".equals(parts[0]) && deviceId.equals(parts[1])) {
              InetAddress found = InetAddress.getByName(parts[2]);
              int port = Integer.parseInt(parts[3]);
              // Only a private-range address on port 8080 is accepted, since http() refuses
              // anything else; a non-matching reply is ignored and listening goes on.
              if (found.isSiteLocalAddress() && port == 8080) return new InetSocketAddress(found, port);
            }
          }
        }
      }
      throw new IOException("local device not found");
    }

    /**
     * Probes the hosts of the Wi-Fi's private IPv4 subnet in parallel with a GET of the state
     * path, and returns the first host to answer 2xx.
     */
    private InetSocketAddress scanWifiSubnet(String deviceId) throws Exception {
      Network network = findWifiNetwork();
      if (network == null) throw new IOException("wifi unavailable");
      ConnectivityManager connectivity = (ConnectivityManager)
          activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      LinkProperties properties = connectivity == null ? null : connectivity.getLinkProperties(network);
      if (properties == null) throw new IOException("wifi address unavailable");
      Inet4Address local = null;
      int prefix = 24;
      for (LinkAddress link : properties.getLinkAddresses()) {
        // The first private-range IPv4 link address decides both the local address and the prefix.
        if (!(link.getAddress() instanceof Inet4Address) || !link.getAddress().isSiteLocalAddress()) continue;
        local = (Inet4Address) link.getAddress();
        prefix = link.getPrefixLength();
        break;
      }
      if (local == null) throw new IOException("private wifi address unavailable");
      // Stored before the probes start, so each probe's http() binds to this network instead of
      // querying the connectivity service again.
      wifiNetwork = network;
      // Limit the scan to at most a /24 and at least a /30.
      prefix = Math.max(24, Math.min(30, prefix));
      byte[] raw = local.getAddress();
      // Packs the four address bytes big-endian into an int; & 255 stops sign extension of bytes
      // above 127.
      int addressInt = ((raw[0] & 255) << 24) | ((raw[1] & 255) << 16) |
          ((raw[2] & 255) << 8) | (raw[3] & 255);
      // Example masks: prefix 24 gives 0xFFFFFF00 and prefix 30 gives 0xFFFFFFFC.
      int mask = (int) (0xFFFFFFFFL << (32 - prefix));
      int network32 = addressInt & mask;
      int broadcast = network32 | ~mask;
      List<InetSocketAddress> candidates = new ArrayList<>();
      for (int value = network32 + 1; value < broadcast; value++) {
        if (value == addressInt) continue;
        byte[] host = new byte[] {(byte) (value >>> 24), (byte) (value >>> 16),
            (byte) (value >>> 8), (byte) value};
        candidates.add(new InetSocketAddress(InetAddress.getByAddress(host), 8080));
      }
      // 24 probes run at once, each with a 300 ms connect and 800 ms read timeout.
      ExecutorService probes = Executors.newFixedThreadPool(24);
      CompletionService<InetSocketAddress> completion = new ExecutorCompletionService<>(probes);
      try {
        for (InetSocketAddress candidate : candidates) {
          completion.submit(() -> {
            try {
              LocalResponse response = http(candidate, deviceId, "GET", "/api/local/state", "", 300, 800);
              return response.status >= 200 && response.status < 300 ? candidate : null;
            } catch (Exception ignored) {
              return null;
            }
          });
        }
        // A single 4.2 s budget covers collecting results, and probes still pending at the
        // deadline are never awaited. A null result from a failed probe moves on to the next
        // completion.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(4200);
        for (int index = 0; index < candidates.size(); index++) {
          long remaining = deadline - System.nanoTime();
          if (remaining <= 0) break;
          Future<InetSocketAddress> task = completion.poll(remaining, TimeUnit.NANOSECONDS);
          if (task == null) break;
          // get() returns directly, because each probe catches its own exceptions and yields null.
          InetSocketAddress found = task.get();
          if (found != null) return found;
        }
      } finally {
        // Probes still running are interrupted whether or not a device was found.
        probes.shutdownNow();
      }
      throw new IOException("local device not found on wifi subnet");
    }

    private LocalResponse http(InetSocketAddress address, String deviceId, String method,
        String path, String body) throws Exception {
      // Normal requests get 750 ms to connect and 1500 ms per read.
      return http(address, deviceId, method, path, body, 750, 1500);
    }

    private LocalResponse http(InetSocketAddress address, String deviceId, String method,
        String path, String body, int connectTimeout, int readTimeout) throws Exception {
      // Only private addresses on port 8080 are ever dialled, whatever the caller passed in.
      if (address == null || address.getAddress() == null || !address.getAddress().isSiteLocalAddress() ||
          address.getPort() != 8080) throw new IOException("invalid local address");
      byte[] payload = body.getBytes(StandardCharsets.UTF_8);
      try (Socket socket = new Socket()) {
        Network network = wifiNetwork != null ? wifiNetwork : findWifiNetwork();
        if (network == null) throw new IOException("wifi unavailable");
        network.bindSocket(socket);
        socket.connect(address, connectTimeout);
        socket.setSoTimeout(readTimeout);
        OutputStream output = socket.getOutputStream();
        // Content-Length counts the UTF-8 bytes of the body, not its chars, and Connection: close
        // asks the device to end the connection after its one response.
        String request = method + " " + path + " HTTP/1.1\r\n" +
            "Host: " + address.getAddress().getHostAddress() + ":8080\r\n" +
            "X-Device-Id: " + deviceId + "\r\n" +
            "Content-Type: application/json\r\n" +
            "Content-Length: " + payload.length + "\r\n" +
            "Connection: close\r\n\r\n";
        output.write(request.getBytes(StandardCharsets.US_ASCII));
        if (payload.length > 0) output.write(payload);
        output.flush();
        BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
        // One response, sized by its Content-Length; the 16 KiB cap covers headers and body
        // together. The read timeout bounds a device that stops sending.
        String text = LocalHttpReader.read(input, MAX_RESPONSE);
        int separator = text.indexOf("\r\n\r\n");
        // The status is the text between the first two spaces, so HTTP/1.1 200 OK gives firstSpace
        // 8, secondSpace 12 and status 200. A non-numeric status throws NumberFormatException,
        // which the caller treats as a failure.
        int firstSpace = text.indexOf(' ');
        int secondSpace = firstSpace < 0 ? -1 : text.indexOf(' ', firstSpace + 1);
        if (separator < 0 || firstSpace < 0 || secondSpace < 0) throw new IOException("invalid http");
        int status = Integer.parseInt(text.substring(firstSpace + 1, secondSpace));
        // The body is everything after the blank line, and + 4 skips the CRLFCRLF itself.
        return new LocalResponse(status, text.substring(separator + 4));
      }
    }

    /**
     * Volatile because discover and scanWifiSubnet write it on the executor thread, while probe
     * threads in the scan pool read it.
     */
    private volatile Network wifiNetwork;

    /**
     * Returns the first network with Wi-Fi transport in getAllNetworks order, or null when there
     * is none or the service is missing.
     */
    private Network findWifiNetwork() {
      ConnectivityManager manager = (ConnectivityManager)
          activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (manager == null) return null;
      for (Network network : manager.getAllNetworks()) {
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
          return network;
        }
      }
      return null;
    }

    /**
     * The result object is written inline as a JavaScript object literal after a JSON-quoted
     * request id, with body and ip defaulting to empty strings. Posting moves the call off the
     * executor thread, and the page receives nothing if its hook is undefined.
     */
    private void complete(String requestId, boolean ok, int status, String body, String ip) {
      if (requestId == null) return;
      JSONObject result = new JSONObject();
      try {
        result.put("ok", ok);
        result.put("status", status);
        result.put("body", body == null ? "" : body);
        result.put("ip", ip == null ? "" : ip);
      } catch (Exception ignored) {}
      String script = "window.KhazzaniLocalResult&&window.KhazzaniLocalResult(" +
          JSONObject.quote(requestId) + "," + result + ")";
      activity.webView.post(() -> activity.webView.evaluateJavascript(script, null));
    }

    private static final class LocalResponse {
      final int status;
      final String body;

      LocalResponse(int status, String body) {
        this.status = status;
        this.body = body;
      }
    }
  }

  /**
   * Keeps the device list for the page and exposes update hooks. Keystore mode stores Base64 of IV
   * plus ciphertext under VALUE_KEY, with KEY_GENERATION selecting the key alias, while private
   * mode keeps the JSON as-is under FALLBACK_VALUE_KEY.
   */
  private static final class SecureStoreBridge {
    private static final String PREFS = "khazzani_secure_store";
    private static final String VALUE_KEY = "devices_v1";
    private static final String FALLBACK_VALUE_KEY = "devices_private_fallback_v1";
    private static final String STORAGE_MODE_KEY = "devices_storage_mode_v1";
    private static final String KEY_GENERATION = "devices_key_generation_v1";
    private static final String MODE_PRIVATE = "private";
    private static final String MODE_KEYSTORE = "keystore";
    private static final String KEY_ALIAS = "khazzani-device-store-v1";
    /**
     * Bound into every encryption as associated data, so decrypting with a different value fails
     * the GCM tag check.
     */
    private static final byte[] AAD = "com.garrevex.product/devices/v1"
        .getBytes(StandardCharsets.UTF_8);

    private final MainActivity activity;
    private final Context context;
    private final SharedPreferences preferences;

    SecureStoreBridge(MainActivity activity) {
      this.activity = activity;
      this.context = activity.getApplicationContext();
      preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public boolean isSelfUpdateEnabled() { return false; }

    @JavascriptInterface
    public int currentVersionCode() { return MobileUpdateManager.currentVersionCode(activity); }

    @JavascriptInterface
    public String updateChannel() { return "free"; }

    @JavascriptInterface
    public String verifyUpdateAnnouncement(String json) {
      // Any exception, including one from a malformed announcement, reaches the page as null
      // instead of a thrown error.
      try { return MobileUpdateManager.verify(json).toJson(); }
      catch (Exception ignored) { return null; }
    }

    @JavascriptInterface
    public void downloadUpdate(String json) {
      MobileUpdateManager.download(activity, json);
    }

    @JavascriptInterface
    public void installDownloadedUpdate(String json) {
      MobileUpdateManager.install(activity, json);
    }

    @JavascriptInterface
    public void openSetupPortal() {
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + SETUP_HOST + "/"));
        // NEW_TASK is needed because the intent is started from the application context, not an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
      } catch (Exception ignored) {}
    }

    private static String keyAlias(int generation) {
      // Generation 0 or below gives the base alias, while 3 gives the base followed by
      // -recovery-3, so each generation owns a separate key.
      return generation <= 0 ? KEY_ALIAS : KEY_ALIAS + "-recovery-" + generation;
    }

    private SecretKey getOrCreateKey(int generation) throws Exception {
      KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
      // The AndroidKeyStore instance must be loaded, with a null parameter, before any lookup.
      ks.load(null);
      String alias = keyAlias(generation);
      Key existing = ks.getKey(alias, null);
      // An existing key is reused so earlier records stay readable; a new one is generated only
      // when the alias is absent.
      if (existing instanceof SecretKey) return (SecretKey) existing;

      KeyGenerator keyGenerator = KeyGenerator.getInstance(
          KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      // The key is AES-256, for GCM with no padding, encrypt and decrypt only. No
      // user-authentication requirement is set, so it works without an unlock prompt.
      keyGenerator.init(new KeyGenParameterSpec.Builder(alias,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setKeySize(256)
          .build());
      return keyGenerator.generateKey();
    }

    @JavascriptInterface
    public synchronized String loadDevices() {
      // In private mode the fallback copy is returned even if an encrypted record exists, and a
      // missing mode counts as keystore.
      if (MODE_PRIVATE.equals(preferences.getString(STORAGE_MODE_KEY, MODE_KEYSTORE))) {
        String fallback = preferences.getString(FALLBACK_VALUE_KEY, null);
        return fallback == null ? "" : fallback;
      }
      String encoded = preferences.getString(VALUE_KEY, "");
      // With no encrypted record, the fallback is returned if present, otherwise the empty string
      // that means nothing is stored.
      if (encoded == null || encoded.isEmpty()) {
        String fallback = preferences.getString(FALLBACK_VALUE_KEY, null);
        return fallback == null ? "" : fallback;
      }
      try {
        // A negative stored generation is clamped to 0, the base alias.
        int generation = Math.max(0, preferences.getInt(KEY_GENERATION, 0));
        // Stored record layout: 12-byte IV followed by the GCM ciphertext.
        byte[] combined = Base64.decode(encoded, Base64.NO_WRAP);
        // At least one byte must follow the 12-byte IV.
        if (combined.length < 13) throw new IllegalArgumentException("invalid secure record");
        byte[] iv = new byte[12];
        byte[] ciphertext = new byte[combined.length - iv.length];
        System.arraycopy(combined, 0, iv, 0, iv.length);
        System.arraycopy(combined, iv.length, ciphertext, 0, ciphertext.length);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The tag is 128 bits and the AAD must match the value used at save; a wrong key, altered
        // data or different AAD makes doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(generation),
            new GCMParameterSpec(128, iv));
        cipher.updateAAD(AAD);
        byte[] plain = cipher.doFinal(ciphertext);
        return new String(plain, StandardCharsets.UTF_8);
      } catch (Exception exception) {
        // On failure, the plain fallback wins if present; otherwise the result is null, which the
        // page can tell apart from the empty string for nothing stored.
        String fallback = preferences.getString(FALLBACK_VALUE_KEY, null);
        if (fallback != null) return fallback;
        Log.w("KhazzaniSecure", "Could not read the protected device list", exception);
        return null;
      }
    }

    @JavascriptInterface
    public synchronized boolean saveDevices(String json) {
      // A null list or one over 1 MiB chars is rejected without writing anything.
      if (json == null || json.length() > 1024 * 1024) return false;
      int generation = Math.max(0, preferences.getInt(KEY_GENERATION, 0));
      // Two tries use the current key, sleeping 35 ms and then 70 ms after each failure, and a
      // false commit counts as a failure too. An interrupt during a sleep restores the flag and
      // gives up without writing.
      for (int attempt = 0; attempt < 2; attempt++) {
        try {
          if (saveDevicesWithGeneration(json, generation)) return true;
        } catch (Exception ignored) {}
        try {
          Thread.sleep(35L * (attempt + 1));
        } catch (InterruptedException interrupted) {
          Thread.currentThread().interrupt();
          return false;
        }
      }
      // Retry with a fresh key before falling back to unencrypted private storage.
      try {
        // At Integer.MAX_VALUE the generation wraps to 1, skipping 0 and its base alias. On
        // success the new generation is stored, so later loads use the new key.
        int next = generation == Integer.MAX_VALUE ? 1 : generation + 1;
        if (saveDevicesWithGeneration(json, next)) return true;
      } catch (Exception exception) {
        Log.w("KhazzaniSecure", "Android Keystore unavailable; using private app storage", exception);
      }
      // As a last resort, the plain JSON goes to private prefs and the mode flips to private, so
      // loadDevices reads this copy; a later successful encrypted save flips the mode back and
      // removes it.
      return preferences.edit()
          .putString(FALLBACK_VALUE_KEY, json)
          .putString(STORAGE_MODE_KEY, MODE_PRIVATE)
          .commit();
    }

    private boolean saveDevicesWithGeneration(String json, int generation) throws Exception {
      byte[] iv = new byte[12];
      // Each call draws a fresh random 12-byte IV, which is stored in front of the ciphertext for
      // loadDevices to split off.
      new SecureRandom().nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(generation),
          new GCMParameterSpec(128, iv));
      cipher.updateAAD(AAD);
      byte[] ciphertext = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
      byte[] combined = new byte[iv.length + ciphertext.length];
      System.arraycopy(iv, 0, combined, 0, iv.length);
      System.arraycopy(ciphertext, 0, combined, iv.length, ciphertext.length);
      // One commit writes the record, generation and mode and removes the fallback together,
      // returning false if the write fails.
      return preferences.edit()
          .putString(VALUE_KEY, Base64.encodeToString(combined, Base64.NO_WRAP))
          .putInt(KEY_GENERATION, generation)
          .putString(STORAGE_MODE_KEY, MODE_KEYSTORE)
          .remove(FALLBACK_VALUE_KEY)
          .commit();
    }
  }
}
