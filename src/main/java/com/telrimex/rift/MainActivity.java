/*
 * Hosts the game in a full-screen WebView whose page shell comes from bundled assets, while
 * requests under /api/ go to the chosen server. onCreate checks the WebView engine version, reads
 * the saved server origin and wires a WebViewClient whose shouldInterceptRequest passes every
 * request through local. Navigation is kept on the origin, except a tapped link to the origin's
 * /android.apk, which opens UpdateActivity. configure stores a validated origin in the activity
 * preferences and recreates the activity so onCreate reloads with it. Back presses are offered to
 * the page first, and cookies are flushed on pause and after game actions.
 */
package com.telrimex.rift;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public final class MainActivity extends Activity {
  private static final String DEFAULT = "https://game-server.example";
  private final Handler main = new Handler(Looper.getMainLooper());
  private String origin;
  private WebView game;
  private FrameLayout viewport;
  private View fullscreen;
  private WebChromeClient.CustomViewCallback callback;
  private boolean warned;

  /**
   * Posted from local after each /api/action request and run on the main looper, so session
   * cookies reach storage soon after play.
   */
  private final Runnable persistSession = () -> CookieManager.getInstance().flush();

  // Normalizes a server address; plain HTTP is only accepted for local network hosts.
  private static String address(String text) {
    var value = text.trim().toLowerCase(Locale.ROOT);
    if (!value.contains("://")) value = "http://" + value;
    var uri = URI.create(value);
    var host = uri.getHost();
    // Only scheme, host and an optional port survive; any path other than empty or "/", user info,
    // query, fragment or port 0 rejects the input.
    if (host == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null || !"".equals(uri.getPath()) && !"/".equals(uri.getPath()) || uri.getPort() > 65535 || uri.getPort() == 0) throw new IllegalArgumentException();
    boolean https = "https".equals(uri.getScheme()), lan = false;
    if (!https) {
      if (!"http".equals(uri.getScheme())) throw new IllegalArgumentException();
      lan = host.endsWith(".local");
      // Dotted-quad hosts must have canonical octets: "010" parses to 10, whose string "10"
      // differs, so it is rejected, and 256 fails the range test.
      if (host.matches("[0-9]+(\\.[0-9]+){3}")) {
        for (var octet : host.split("\\."))
          if (!String.valueOf(Integer.parseInt(octet)).equals(octet) || Integer.parseInt(octet) > 255)
            throw new IllegalArgumentException();
        var parts = host.split("\\.");
        var second = Integer.parseInt(parts[1]);
        // Local means 10.x.x.x, 192.168.x.x or 172.16 to 172.31; for a dotted quad this result
        // replaces the .local test.
        lan = parts[0].equals("10") || host.startsWith("192.168.")
            || parts[0].equals("172") && second >= 16 && second <= 31;
      }
      if (!lan) throw new IllegalArgumentException();
    }
    int port = uri.getPort() >= 0 ? uri.getPort() : https ? 443 : 9095;
    return uri.getScheme() + "://" + host + (port == (https ? 443 : 80) ? "" : ":" + port);
  }
  /**
   * Compares scheme and authority exactly with origin, so the same host on another port counts as
   * a different origin.
   */
  private boolean same(Uri uri) { return origin.equals(uri.getScheme() + "://" + uri.getAuthority()); }

  private static WebResourceResponse missing() {
    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
  }
  // Serves the game shell from the bundled assets; API calls go to the server.
  private WebResourceResponse local(WebResourceRequest request) {
    var uri = request.getUrl();
    if (!same(uri)) return missing();
    var path = uri.getPath();
    if (path == null || path.contains("..") || path.contains("\\")) return missing();
    // Returning null lets the WebView fetch subresource API calls from the server itself; a
    // top-level navigation to /api/ falls through and, not being a GET for an asset, gets a 404.
    if (path.startsWith("/api/") && !request.isForMainFrame()) {
      if (path.equals("/api/action")) {
        // Removing first coalesces a burst of actions into one pair of flushes, one second and ten
        // seconds after the last action.
        main.removeCallbacks(persistSession);
        main.postDelayed(persistSession, 1000);
        main.postDelayed(persistSession, 10000);
      }
      return null;
    }
    if (!"GET".equals(request.getMethod()) || !path.startsWith("/")) return missing();
    if (path.equals("/classic")) path += "/";
    if (path.endsWith("/")) path += "index.html";
    // A path without a dot yields the whole path as the extension, finds no MIME type and ends as
    // a 404.
    var extension = path.substring(path.lastIndexOf('.') + 1);
    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    // These types override the platform table, which may lack them or map them differently; every
    // other extension keeps the platform result.
    mime = switch (extension) {
      case "js", "mjs" -> "text/javascript";
      case "wav" -> "audio/wav";
      case "ttf" -> "font/ttf";
      case "webp" -> "image/webp";
      case "svg" -> "image/svg+xml";
      case "webmanifest" -> "application/manifest+json";
      default -> mime;
    };
    if (mime == null) return missing();
    var headers = new HashMap<String, String>();
    headers.put("Cache-Control", "no-store");
    headers.put("X-Content-Type-Options", "nosniff");
    headers.put("Content-Security-Policy", "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; media-src 'self' blob: data:; connect-src 'self' " + origin.replaceFirst("^http", "ws") + "; worker-src 'none'; object-src 'none'; base-uri 'none'; form-action 'self'");
    try {
      // The asset path is the request path without its leading slash, so "/classic" is served from
      // "classic/index.html"; a charset is set only for text types.
      return new WebResourceResponse(mime, mime.startsWith("text/") ? "UTF-8" : null, 200, "OK", headers, getAssets().open(path.substring(1)));
    } catch (IOException e) {
      return missing();
    }
  }
  private void immersive() {
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
  }
  @Override
  public void onWindowFocusChanged(boolean focus) {
    super.onWindowFocusChanged(focus);
    if (focus) immersive();
  }
  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Runs before the engine check so a finished update is acknowledged even if the WebView is too
    // old.
    InstallResult.consumeSuccess(this);
    int engine;
    // The major version is the part of the WebView package version before the first dot; a missing
    // package or an unparsable number gives 0 and so the upgrade dialog.
    try { engine = Integer.parseInt(WebView.getCurrentWebViewPackage().versionName.split("[.]")[0]); }
    catch (RuntimeException e) { engine = 0; }
    if (engine < 110) {
      new AlertDialog.Builder(this).setTitle("Mise à jour nécessaire")
          .setMessage("Installe Android System WebView 110 ou plus récent dans Google Play ou les mises à jour système, puis rouvre Conquest Protocol.")
          .setPositiveButton("Google Play", (dialog, which) -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"))); }
            catch (ActivityNotFoundException ignored) {}
            finish();
          }).setNegativeButton("Fermer", (dialog, which) -> finish())
          .setOnCancelListener(dialog -> finish()).show();
      // Returning here leaves game null, which onPause, onResume, onDestroy and back all test for.
      return;
    }
    origin = getPreferences(MODE_PRIVATE).getString("server", DEFAULT);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    viewport = new FrameLayout(this);
    // Padding the container by the system insets keeps the WebView clear of bars that are still
    // shown.
    viewport.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });
    game = new WebView(this);
    game.setBackgroundColor(0xff101822);
    var settings = game.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(game, false);
    game.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Only a main-frame navigation triggered by a user gesture to exactly origin +
        // "/android.apk" starts the update; the cookie flush first saves the session before
        // leaving.
        if (request.isForMainFrame() && request.hasGesture()
            && (origin + "/android.apk").equals(request.getUrl().toString())) {
          CookieManager.getInstance().flush();
          startActivity(new Intent(MainActivity.this, UpdateActivity.class).putExtra("origin", origin));
          return true;
        }
        // Returning true cancels the navigation, so the page can neither leave the origin nor open
        // an API endpoint as a page.
        return !same(request.getUrl()) || request.getUrl().getPath().startsWith("/api/");
      }
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return local(request);
      }
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only a failed /api/state request raises the dialog, and warned limits it to once per
        // activity instance; recreate after a server change resets it.
        if ("/api/state".equals(request.getUrl().getPath()) && !warned && !isFinishing() && !isDestroyed()) {
          warned = true;
          new AlertDialog.Builder(MainActivity.this).setTitle("Serveur inaccessible")
              .setMessage("Vérifie ta connexion Internet et l’adresse du serveur. Le jeu se reconnecte automatiquement.\n\n"+origin)
              .setPositiveButton("Adresse du serveur", (dialog, which) -> configure())
              .setNegativeButton("Attendre", null).show();
        }
      }
    });
    game.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second full-screen view while one is shown is refused at once through its own
        // callback.
        if (fullscreen != null) {
          callback.onCustomViewHidden();
          return;
        }
        fullscreen = view;
        MainActivity.this.callback = callback;
        viewport.addView(view);
        immersive();
      }
      @Override
      public void onHideCustomView() {
        exitFull();
      }
    });
    viewport.addView(game);
    setContentView(viewport);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    game.loadUrl(origin + "/");
  }

  private void exitFull() {
    if (fullscreen == null) return;
    viewport.removeView(fullscreen);
    fullscreen = null;
    // Fields are cleared before the callback runs, so if it leads back into exitFull through
    // onHideCustomView the null test at the top ends that call.
    var current = callback;
    callback = null;
    current.onCustomViewHidden();
    immersive();
  }
  private void configure() {
    var input = new EditText(this);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    input.setSingleLine(true);
    input.setText(origin);
    input.selectAll();
    var prefs = getPreferences(MODE_PRIVATE);
    var content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.addView(input);
    // The first button is always the default server; saved HTTPS and local entries are offered
    // only if they differ from the default and from the current origin.
    for (var key : new String[] {"default", "https", "local"}) {
      var entry = "default".equals(key) ? DEFAULT : prefs.getString(key, null);
      if (entry == null || !"default".equals(key) && (entry.equals(DEFAULT) || entry.equals(origin))) continue;
      var button = new Button(this);
      button.setAllCaps(false);
      button.setText((switch (key) {
        case "default" -> "Serveur par défaut · Conquest Protocol";
        case "local" -> "Réseau local";
        default -> "Autre serveur HTTPS";
      }) + "\n" + entry);
      button.setOnClickListener(view -> {
        input.setText(entry);
        input.setSelection(entry.length());
      });
      content.addView(button);
    }
    var dialog = new AlertDialog.Builder(this).setTitle("Serveur de Conquest Protocol")
        .setMessage("Le serveur par défaut fonctionne en Wi-Fi et sur le réseau mobile. "
            + "Pour changer de serveur, sélectionne ou saisis son adresse, puis touche Connecter.")
        .setView(content)
        .setPositiveButton("Connecter", null)
        .setNegativeButton("Annuler", (ignored, which) -> {
          if (game == null) finish();
        })
        .setOnCancelListener(ignored -> { if (game == null) finish(); })
        .create();
    dialog.show();
    // The click handler is attached after show so invalid input keeps the dialog open with an
    // error rather than letting the dialog's default handling dismiss it.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
      try {
        var server = address(input.getText().toString());
        var edit = prefs.edit();
        // Once a server has been saved, the outgoing origin is kept under its kind so it appears
        // as a button next time; the new server then takes its kind's slot and becomes the active
        // origin.
        if (prefs.contains("server")) edit.putString(origin.startsWith("https://") ? "https" : "local", origin);
        edit.putString(server.startsWith("https://") ? "https" : "local", server)
            .putString("server", server).apply();
        dialog.dismiss();
        // Recreating reruns onCreate, which reads the new origin and loads it.
        recreate();
      } catch (IllegalArgumentException ignored) {
        input.setError("Entre une adresse HTTPS ou une adresse de réseau local valide.");
      }
    });
  }
  private void back() {
    if (game == null) { finish(); return; }
    if (fullscreen != null) { exitFull(); return; }
    // The result arrives as a JSON string; "true" means the page has a screen set and riftBack
    // reported that it handled the press.
    game.evaluateJavascript("!!document.body?.dataset.screen && !!window.riftBack?.()", result -> {
      if ("true".equals(result) || isFinishing() || isDestroyed()) return;
      new AlertDialog.Builder(this).setTitle("Conquest Protocol").setMessage(origin)
          .setPositiveButton("Continuer", null)
          .setNeutralButton("Serveur", (dialog, which) -> configure())
          .setNegativeButton("Quitter", (dialog, which) -> finish()).show();
    });
  }
  @Override
  public void onBackPressed() { back(); }
  @Override
  protected void onPause() { super.onPause(); if (game != null) { game.onPause(); CookieManager.getInstance().flush(); } }
  @Override
  protected void onResume() { super.onResume(); if (game != null) game.onResume(); if (UpdateService.confirmation != null) startActivity(UpdateActivity.open(this)); }
  @Override
  protected void onDestroy() { main.removeCallbacks(persistSession); if (game != null) { exitFull(); viewport.removeView(game); game.destroy(); } super.onDestroy(); }
}
