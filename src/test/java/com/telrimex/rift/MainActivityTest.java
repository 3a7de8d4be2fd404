package com.telrimex.rift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String SERVER = "http://127.0.0.1:9095";

  private static void engine(String version) {
    PackageInfo info = null;
    if (version != null) {
      info = new PackageInfo();
      info.packageName = "com.google.android.webview";
      info.versionName = version;
    }
    ShadowWebView.setCurrentWebViewPackage(info);
  }

  private static MainActivity launch() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  static WebView game(MainActivity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  @Test
  public void recentEngineLoadsSavedOrDefaultServer() {
    engine("120.0.6099.43");
    assertEquals("https://game-server.example/", shadowOf(game(launch())).getLastLoadedUrl());
    Context context = RuntimeEnvironment.getApplication();
    context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("server", SERVER).commit();
    MainActivity activity = launch();
    assertEquals(SERVER + "/", shadowOf(game(activity)).getLastLoadedUrl());
    assertTrue(shadowOf(activity.getWindow()).getFlag(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
  }

  @Test
  public void oldOrMissingEngineAsksForUpdate() {
    for (String version : new String[] {"109.0.1", null}) {
      engine(version);
      launch();
      AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
      assertEquals("Mise à jour nécessaire", shadowOf(dialog).getTitle().toString());
      dialog.dismiss();
    }
  }
}
