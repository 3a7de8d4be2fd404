/*
 * Tests MainActivity under Robolectric. Each test picks the WebView engine version that
 * ShadowWebView reports, launches the activity, then calls its WebViewClient and WebChromeClient
 * directly with hand-built WebResourceRequests. They cover asset serving, refused requests,
 * navigation, cookie-flush scheduling, the server dialog and back handling. Dialogs are read
 * through ShadowAlertDialog's latest dialog, so each check assumes the dialog under test was the
 * last one created. The "MainActivity" preferences carry the saved server from one launch to the
 * next within a test.
 */
package com.telrimex.rift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Address loaded when no server is saved; asset requests in these tests are sent under it.
   */
  private static final String ORIGIN = "https://game-server.example";
  /**
   * Stored under the "server" key in one test; the next launch loads it with a trailing slash
   * added.
   */
  private static final String SERVER = "http://127.0.0.1:9095";

  /**
   * A null version registers no WebView package at all, which the activity handles like an old
   * engine by showing the update dialog.
   */
  private static void engine(String version) {
    PackageInfo info = null;
    if (version != null) {
      info = new PackageInfo();
      info.packageName = "com.google.android.webview";
      info.versionName = version;
    }
    ShadowWebView.setCurrentWebViewPackage(info);
  }

  @Before
  public void recentEngine() {
    // Version 120 lets the game load; a test that needs another engine calls engine again before
    // launch.
    engine("120.0.6099.43");
  }

  /**
   * setup() drives the activity through create, start and resume, so its WebView and clients exist
   * on return.
   */
  private static MainActivity launch() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
  }

  /**
   * Depends on MainActivity's layout: the content frame's first child is a container whose first
   * child is the WebView.
   */
  private static WebView game(MainActivity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  private static WebViewClient client(MainActivity activity) {
    return shadowOf(game(activity)).getWebViewClient();
  }

  // What the WebView hands its client for each request and navigation.
  private static WebResourceRequest request(String url, String method, boolean mainFrame, boolean gesture) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * A plain subresource GET, not for the main frame and without a gesture; a null result means the
   * client lets the request go to the network.
   */
  private static WebResourceResponse get(MainActivity activity, String url) {
    return client(activity).shouldInterceptRequest(game(activity), request(url, "GET", false, false));
  }

  private static AlertDialog dialog() {
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  // A builder's button listener runs from a message on the main looper.
  private static void click(AlertDialog dialog, int which) {
    dialog.getButton(which).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String title(AlertDialog dialog) {
    return shadowOf(dialog).getTitle().toString();
  }

  @Test
  public void recentEngineLoadsSavedOrDefaultServer() {
    MainActivity activity = launch();
    assertEquals(ORIGIN + "/", shadowOf(game(activity)).getLastLoadedUrl());
    assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    // Immersive flags are checked only after focus is gained.
    activity.onWindowFocusChanged(true);
    assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
    // commit() writes synchronously, so the launch below reads the new address.
    prefs().edit().putString("server", SERVER).commit();
    assertEquals(SERVER + "/", shadowOf(game(launch())).getLastLoadedUrl());
  }

  @Test
  public void oldOrMissingEngineAsksForUpdate() {
    // Versions 109 and null (no engine installed) both get the same dialog on a fresh launch.
    for (String version : new String[] {"109.0.1", null}) {
      engine(version);
      launch();
      assertEquals("Mise à jour nécessaire", title(dialog()));
      dialog().dismiss();
    }
  }

  @Test
  public void servesPageShellFromAssets() throws Exception {
    MainActivity activity = launch();
    // The root and /classic both get the HTML shell, uncached, with a policy that limits scripts
    // to the page's own origin.
    for (String path : new String[] {"/", "/classic"}) {
      WebResourceResponse page = get(activity, ORIGIN + path);
      assertEquals(200, page.getStatusCode());
      assertEquals("text/html", page.getMimeType());
      assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
      assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
      assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("src=\"/rift.js\""));
    }
    assertEquals("text/javascript", get(activity, ORIGIN + "/rift.js").getMimeType());
    // A binary image comes back with no charset.
    WebResourceResponse art = get(activity, ORIGIN + "/classic/frontier/command-art/jenn-map.webp");
    assertEquals("image/webp", art.getMimeType());
    assertNull(art.getEncoding());
  }

  @Test
  public void refusesAnythingButAssetsAndLeavesApiToTheServer() {
    MainActivity activity = launch();
    WebViewClient client = client(activity);
    // In order: a non-default port, a ".." path, a POST, a file that is not an asset, a missing
    // asset, and an API path loaded as a main frame; each gets a 404 instead of reaching the
    // network.
    for (WebResourceRequest refused : new WebResourceRequest[] {
        request(ORIGIN + ":8443/index.html", "GET", false, false),
        request(ORIGIN + "/classic/../index.html", "GET", false, false),
        request(ORIGIN + "/index.html", "POST", false, false),
        request(ORIGIN + "/LICENSE", "GET", false, false),
        request(ORIGIN + "/absent.html", "GET", false, false),
        request(ORIGIN + "/api/state", "GET", true, false)})
      assertEquals(refused.getUrl().toString(), 404, client.shouldInterceptRequest(game(activity), refused).getStatusCode());
    // The same API path as a subresource gets null and goes to the server.
    assertNull(get(activity, ORIGIN + "/api/state"));
  }

  @Test
  public void actionsScheduleOnePairOfCookieFlushes() {
    MainActivity activity = launch();
    WebResourceRequest action = request(ORIGIN + "/api/action", "POST", false, true);
    // The main looper's clock only moves through idleFor, so scheduled times can be compared
    // exactly.
    long start = SystemClock.uptimeMillis();
    assertNull(client(activity).shouldInterceptRequest(game(activity), action));
    // Worked example: the first action comes at start and the second at start+500. The next flush
    // is then due at start+1500 and the last at start+10500, one and ten seconds after the second
    // action.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    client(activity).shouldInterceptRequest(game(activity), action);
    // The second action replaced the first one's flushes: the next runs a second after it.
    assertEquals(start + 1500, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
    assertEquals(start + 10500, shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis());
  }

  @Test
  public void navigationStaysOnOriginAndTappedApkLinkOpensUpdate() {
    MainActivity activity = launch();
    WebViewClient client = client(activity);
    WebView view = game(activity);
    // Another host, and an API path opened as a page, are both kept out of the WebView (true);
    // /classic loads normally (false).
    assertTrue(client.shouldOverrideUrlLoading(view, request("https://other.example/", "GET", true, true)));
    assertTrue(client.shouldOverrideUrlLoading(view, request(ORIGIN + "/api/state", "GET", true, true)));
    assertFalse(client.shouldOverrideUrlLoading(view, request(ORIGIN + "/classic", "GET", true, true)));
    // Without a user gesture the APK link starts nothing.
    client.shouldOverrideUrlLoading(view, request(ORIGIN + "/android.apk", "GET", true, false));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // With a gesture it starts UpdateActivity and passes the page origin along.
    assertTrue(client.shouldOverrideUrlLoading(view, request(ORIGIN + "/android.apk", "GET", true, true)));
    Intent update = shadowOf(activity).getNextStartedActivity();
    assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
    assertEquals(ORIGIN, update.getStringExtra("origin"));
  }

  // Opens the server dialog the way a failed /api/state does.
  private static LinearLayout serverDialog(MainActivity activity) {
    // A null WebResourceError is enough; the failing URL decides that the warning appears.
    client(activity).onReceivedError(game(activity), request(ORIGIN + "/api/state", "GET", false, false), null);
    AlertDialog warning = dialog();
    assertEquals("Serveur inaccessible", title(warning));
    click(warning, AlertDialog.BUTTON_POSITIVE);
    return (LinearLayout) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
  }

  /**
   * No looper idle follows the click, so the address is checked and saved during performClick
   * itself, and an invalid one leaves the dialog open.
   */
  private static EditText connect(LinearLayout content, String address) {
    EditText input = (EditText) content.getChildAt(0);
    input.setText(address);
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    return input;
  }

  @Test
  public void serverDialogStoresValidAddressesAndOffersEarlierOnes() {
    MainActivity activity = launch();
    LinearLayout content = serverDialog(activity);
    assertEquals(2, content.getChildCount());
    connect(content, " HTTPS://Jeu.Example.org/ ");
    assertEquals("https://jeu.example.org", prefs().getString("server", null));
    // The warning shows once per activity.
    client(activity).onReceivedError(game(activity), request(ORIGIN + "/api/state", "GET", false, false), null);
    assertEquals("Serveur de Conquest Protocol", title(dialog()));

    connect(serverDialog(launch()), "192.168.1.20");
    assertEquals("http://192.168.1.20:9095", prefs().getString("server", null));
    content = serverDialog(launch());
    // The third child is a button holding the earlier address; clicking it copies that address
    // into the input.
    assertEquals(3, content.getChildCount());
    assertTrue(((Button) content.getChildAt(2)).getText().toString().endsWith("https://jeu.example.org"));
    content.getChildAt(2).performClick();
    assertEquals("https://jeu.example.org", ((EditText) content.getChildAt(0)).getText().toString());
  }

  @Test
  public void serverDialogRejectsInvalidAddresses() {
    LinearLayout content = serverDialog(launch());
    // Rejected in turn: a plain http host name, an IP octet with a leading zero, a path, and port
    // 0.
    for (String address : new String[] {"http://example.com", "10.0.0.010", "https://jeu.example.org/partie",
        "https://jeu.example.org:0"}) {
      EditText input = connect(content, address);
      assertNotNull(address, input.getError());
      // Cleared so that the next address's error is checked fresh.
      input.setError(null);
      assertTrue(dialog().isShowing());
    }
    assertFalse(prefs().contains("server"));
  }

  @Test
  public void backLeavesFullScreenThenOffersItToThePageThenAsks() {
    MainActivity activity = launch();
    WebChromeClient chrome = shadowOf(game(activity)).getWebChromeClient();
    boolean[] hidden = new boolean[2];
    View video = new View(activity);
    // The second request arrives while a view is already shown; its hide callback runs at once and
    // the first view stays.
    chrome.onShowCustomView(video, () -> hidden[0] = true);
    chrome.onShowCustomView(new View(activity), () -> hidden[1] = true);
    assertTrue(hidden[1]);
    activity.onBackPressed();
    assertTrue(hidden[0]);
    assertNull(video.getParent());

    // With no full-screen view, back asks the page through evaluateJavascript; "true" means the
    // page handled it, so no new dialog appears.
    activity.onBackPressed();
    AlertDialog before = dialog();
    shadowOf(game(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertSame(before, dialog());
    activity.onBackPressed();
    // "false" opens the quit dialog; its negative button finishes the activity.
    shadowOf(game(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    AlertDialog ask = dialog();
    assertEquals("Conquest Protocol", title(ask));
    assertEquals("Continuer", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    assertEquals("Serveur", ask.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    click(ask, AlertDialog.BUTTON_NEGATIVE);
    assertTrue(activity.isFinishing());
  }
}
