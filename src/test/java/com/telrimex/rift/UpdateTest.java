/*
 * Tests the in-app update path, in which UpdateActivity shows the screen, UpdateService downloads,
 * checks and commits the APK, and InstallResult receives PackageInstaller's reports. State is
 * shared through UpdateService's static fields and the preferences from UpdateService.prefs, using
 * the keys origin, error, session, target, token, started and waiting. Downloads use real loopback
 * sockets on a worker thread, so tests poll with await. Installer results are simulated by
 * broadcasting the intent InstallResult expects, keyed by the saved token. Static fields are reset
 * before each test and the HTTP server is stopped after it.
 */
package com.telrimex.rift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  // The update APK that the build makes and the stand-in game server serves (version code 2).
  private static final Path UPDATE = Path.of(System.getProperty("update.apk", "target/update.apk"));
  /**
   * OURS signs the installed app and, by default, the downloaded archive; OTHER drives the
   * signature-mismatch case.
   */
  private static final Signature OURS = new Signature(new byte[] {1, 2, 3});
  private static final Signature OTHER = new Signature(new byte[] {4, 5, 6});
  /**
   * Expected both for a missing APK (the server answers 404) and for an empty one.
   */
  private static final String GENERIC = "Vérifie ta connexion et l’espace disponible. Ton jeu actuel reste installé.";

  private Application app;
  private ShadowPackageManager packages;
  private GameServer server;

  private static SigningInfo signedBy(Signature signer) {
    SigningInfo info = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {signer});
    return info;
  }

  @Before
  public void androidKnowsThisApp() {
    // Static state in UpdateService outlives a test.
    UpdateService.running = null;
    UpdateService.screen = null;
    UpdateService.confirmation = null;
    UpdateService.failed = false;
    app = RuntimeEnvironment.getApplication();
    packages = shadowOf(app.getPackageManager());
    // Install permission starts granted; only the permission test turns it off.
    packages.setCanRequestPackageInstalls(true);
    // The PackageInfo is the shadow's mutable copy, so later changes such as the version code are
    // seen by the code under test through PackageManager.
    installed().signingInfo = signedBy(OURS);
  }

  @After
  public void stopServer() {
    if (server != null) server.stop();
  }

  private PackageInfo installed() {
    return packages.getInternalMutablePackageInfo(app.getPackageName());
  }

  private SharedPreferences prefs() {
    return UpdateService.prefs(app);
  }

  private String serve(Path apk) throws Exception {
    server = new GameServer(0, apk);
    return "http://127.0.0.1:" + server.port();
  }

  // Robolectric's parser can't verify signatures: the package and version come from the real
  // update APK, the signer from the case.
  private void downloadHolds(Consumer<PackageInfo> change) {
    PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(UPDATE.toString(), 0);
    archive.signingInfo = signedBy(OURS);
    change.accept(archive);
    packages.setPackageArchiveInfo(new File(app.getCacheDir(), "rift-update.apk").getPath(), archive);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  // Waits for the download worker, running the main looper only when asked to.
  private static void await(BooleanSupplier done, boolean idling) throws InterruptedException {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      if (idling) idle();
    }
    assertTrue("the download worker did not finish", done.getAsBoolean());
  }

  private ActivityController<UpdateActivity> updateScreen(String origin) {
    // Without an origin extra the screen works from the saved preferences alone.
    Intent intent = UpdateActivity.open(app);
    if (origin != null) intent.putExtra("origin", origin);
    return Robolectric.buildActivity(UpdateActivity.class, intent).setup();
  }

  /**
   * Consumes the started-service intent and checks that it targets UpdateService.
   */
  private Intent requestedService() {
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
    return start;
  }

  // onStartCommand is called directly: the controller's idling after it would race the worker.
  private void startRequestedService() {
    Intent start = requestedService();
    Robolectric.buildService(UpdateService.class, start).create().get().onStartCommand(start, 0, 1);
  }

  /**
   * The screen's box holds the heading at index 2, a row with the progress bar and percentage at
   * 3, the detail at 4 and the button at 5.
   */
  private static ViewGroup box(Activity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    ViewGroup screen = (ViewGroup) content.getChildAt(0);
    return (ViewGroup) ((ViewGroup) screen.getChildAt(1)).getChildAt(0);
  }

  private static String heading(Activity activity) {
    return ((TextView) box(activity).getChildAt(2)).getText().toString();
  }

  private static String detail(Activity activity) {
    return ((TextView) box(activity).getChildAt(4)).getText().toString();
  }

  private static Button button(Activity activity) {
    return (Button) box(activity).getChildAt(5);
  }

  private Notification notification(int id) {
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
  }

  @Test
  public void updateScreenAsksForPermissionsThenStartsTheDownload() {
    packages.setCanRequestPackageInstalls(false);
    ActivityController<UpdateActivity> controller = updateScreen("http://127.0.0.1:9");
    UpdateActivity activity = controller.get();
    assertEquals("Autorisation Android", heading(activity));
    assertEquals("Autoriser le jeu", button(activity).getText().toString());
    // Settings opens as soon as the screen appears while install requests are refused.
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
    // Resuming while still refused neither reopens settings nor starts the download.
    controller.pause().resume();
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertNull(shadowOf(app).getNextStartedService());

    packages.setCanRequestPackageInstalls(true);
    button(activity).performClick();
    // After install permission is granted, the click asks for notification permission before any
    // service starts.
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    assertNull(shadowOf(app).getNextStartedService());
    // Notifications are optional: a refusal still starts the download.
    activity.onRequestPermissionsResult(7, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {-1});
    assertEquals("Connexion au serveur…", detail(activity));
    requestedService();
  }

  @Test
  public void savedErrorIsShownAgainWithoutNewDownload() {
    // A saved error with its origin makes the screen show the failure again with a retry button.
    prefs().edit().putString("origin", "http://127.0.0.1:9").putString("error", "Espace insuffisant.").commit();
    UpdateActivity activity = updateScreen(null).get();
    assertEquals("Mise à jour interrompue", heading(activity));
    assertEquals("Espace insuffisant.", detail(activity));
    assertEquals("Réessayer", button(activity).getText().toString());
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void committedSessionIsWatchedAndFailsThirtySecondsAfterItVanishes() throws Exception {
    PackageInstaller installer = app.getPackageManager().getPackageInstaller();
    int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
    // A committed session at 0.42 progress, with its target and token saved, stands for an install
    // handed to Android.
    installer.getSessionInfo(id).isCommitted = true;
    installer.getSessionInfo(id).progress = 0.42f;
    prefs().edit().putInt("session", id).putLong("target", 2).putString("token", "t")
        .commit();
    UpdateActivity activity = updateScreen(null).get();
    assertEquals("Android termine la mise à jour…", detail(activity));
    // After 400 ms of polling the screen shows the session's progress: 0.42 appears as "42"
    // followed by a no-break space and "%".
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    assertEquals("Validation par Android…", detail(activity));
    assertEquals("42\u00a0%", ((TextView) ((ViewGroup) box(activity).getChildAt(3)).getChildAt(1)).getText().toString());

    // The session vanished; the wall clock says when the service created it.
    installer.abandonSession(id);
    // The age check uses the wall clock, so "started" is moved back in real time. Ten seconds is
    // too young to fail, while 31 seconds passes the thirty-second limit and drops the saved
    // session.
    prefs().edit().putLong("started", System.currentTimeMillis() - 10_000).commit();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    assertFalse(UpdateService.failed);
    prefs().edit().putLong("started", System.currentTimeMillis() - 31_000).commit();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    assertTrue(UpdateService.failed);
    assertEquals("Android a fermé l’installation. Tu peux réessayer.", detail(activity));
    assertFalse(prefs().contains("session"));
  }

  @Test
  public void downloadIsCheckedCommittedAndInstalledThenAcknowledged() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    String origin = serve(UPDATE);
    downloadHolds(archive -> {});
    UpdateActivity activity = updateScreen(origin).get();
    startRequestedService();
    // No idling here, so the worker reaches the commit before the main looper runs anything it
    // posted.
    await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> intent.getAction() != null
        && intent.getAction().startsWith("com.telrimex.rift.INSTALL.")), false);
    Intent result = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
    assertEquals(InstallResult.class.getName(), result.getComponent().getClassName());
    // The commit's result goes to InstallResult under the token saved for this attempt, and the
    // target is the APK's version code 2.
    assertEquals("com.telrimex.rift.INSTALL." + prefs().getString("token", null), result.getAction());
    assertEquals(2, prefs().getLong("target", 0));
    assertNotNull(app.getPackageManager().getPackageInstaller().getSessionInfo(prefs().getInt("session", -1)));

    // Android installs the new version, then reports to InstallResult.
    installed().setLongVersionCode(2);
    idle();
    assertEquals("Installation", heading(activity));
    assertEquals("Installation", notification(UpdateService.NOTICE).extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Conquest Protocol est à jour", notification(UpdateService.RESULT).extras.getString(Notification.EXTRA_TITLE));
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    // Launching the game acknowledges the update and removes the target and token.
    Robolectric.buildActivity(MainActivity.class).setup();
    assertFalse(prefs().contains("target"));
    assertFalse(prefs().contains("token"));
  }

  // Starts the service as UpdateActivity does, then runs its posts until it fails.
  private String failureOf(String origin) throws Exception {
    prefs().edit().putString("origin", origin).commit();
    Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
    await(() -> UpdateService.failed, true);
    assertNull(UpdateService.running);
    assertFalse(prefs().contains("session"));
    return prefs().getString("error", null);
  }

  @Test
  public void refusedDownloadsEachGiveTheirMessage() throws Exception {
    Path empty = Files.createTempFile("empty", ".apk");
    // The file does not exist, so the server answers 404.
    assertEquals(GENERIC, failureOf(serve(empty.resolveSibling("absent.apk"))));
    server.stop();
    assertEquals(GENERIC, failureOf(serve(empty)));
    server.stop();
    String origin = serve(UPDATE);
    // An archive with version code 1 is refused as not newer than the installed app.
    downloadHolds(archive -> archive.setLongVersionCode(1));
    assertEquals("Le serveur ne propose aucune version plus récente.", failureOf(origin));
    downloadHolds(archive -> archive.signingInfo = signedBy(OTHER));
    assertEquals("La signature ou le fichier ne correspond pas à Conquest Protocol. Installation refusée.", failureOf(origin));
    assertEquals("Mise à jour interrompue", notification(UpdateService.RESULT).extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void cancelAndTimeoutStopADownloadBeforeCommit() throws Exception {
    // A server that accepts the connection and never answers keeps the download running.
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      String origin = "http://127.0.0.1:" + silent.getLocalPort();
      shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
      UpdateActivity activity = updateScreen(origin).get();
      startRequestedService();
      // While the download runs, the button offers to cancel it.
      assertEquals("Annuler", button(activity).getText().toString());
      button(activity).performClick();
      await(() -> UpdateService.failed, true);
      assertEquals("Téléchargement annulé.", detail(activity));

      // The old error is removed so that only the timeout's message can be found.
      prefs().edit().remove("error").commit();
      UpdateService service = Robolectric.buildService(UpdateService.class).create().startCommand(0, 2).get();
      service.onTimeout(2, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      assertEquals("Délai Android dépassé. Relance la mise à jour.", prefs().getString("error", null));
      // After the worker's late posts run, the timeout message must still be the saved error.
      Thread.sleep(200);
      idle();
      assertEquals("Délai Android dépassé. Relance la mise à jour.", prefs().getString("error", null));
    }
  }

  /**
   * Builds the broadcast PackageInstaller would send: an action carrying the token, the status
   * and, if given, the confirmation intent. Idling then runs the receiver's posts.
   */
  private void installerReports(String token, int status, Intent confirmation) {
    Intent result = new Intent(app, InstallResult.class).setAction("com.telrimex.rift.INSTALL." + token)
        .putExtra(PackageInstaller.EXTRA_STATUS, status);
    if (confirmation != null) result.putExtra(Intent.EXTRA_INTENT, confirmation);
    app.sendBroadcast(result);
    idle();
  }

  @Test
  public void pendingConfirmationGoesToTheOpenScreenOrToANotification() {
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    prefs().edit().putString("token", "t").putLong("target", 2).commit();
    // With no screen open, a pending confirmation is kept behind the waiting flag and a
    // notification.
    installerReports("t", PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
    assertTrue(prefs().getBoolean("waiting", false));
    assertEquals("Confirmation requise", notification(UpdateService.RESULT).extras.getString(Notification.EXTRA_TITLE));

    prefs().edit().remove("waiting").commit();
    UpdateActivity activity = updateScreen(null).get();
    // Opening the screen starts the kept confirmation; a later report while the screen is open
    // starts it at once, leaving no waiting flag and no stored confirmation.
    assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    installerReports("t", PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
    assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    assertFalse(prefs().getBoolean("waiting", false));
    assertNull(UpdateService.confirmation);
  }

  @Test
  public void failedInstallsGiveTheirMessageAndStaleResultsAreIgnored() {
    prefs().edit().putString("token", "t").putLong("target", 2).commit();
    // A report carrying any other token is ignored.
    installerReports("old", PackageInstaller.STATUS_FAILURE_ABORTED, null);
    assertFalse(UpdateService.failed);
    int[] statuses = {PackageInstaller.STATUS_FAILURE_ABORTED, PackageInstaller.STATUS_FAILURE_STORAGE,
        PackageInstaller.STATUS_FAILURE_BLOCKED, PackageInstaller.STATUS_FAILURE_INVALID};
    String[] messages = {"Installation annulée. Ta version actuelle reste disponible.",
        "Espace insuffisant. Libère de la place et réessaie.",
        "Android bloque l’installation. Si Play Protect affiche une alerte, annule la mise à jour.",
        "Android n’a pas installé cette version. Réessaie ou vérifie les mises à jour du système."};
    for (int i = 0; i < statuses.length; i++) {
      // Each failure removes the token, so it is saved again before every report.
      prefs().edit().putString("token", "t").putLong("target", 2).commit();
      installerReports("t", statuses[i], null);
      assertEquals(messages[i], prefs().getString("error", null));
      assertFalse(prefs().contains("token"));
    }
  }

  @Test
  public void updateViewShowsProgressAndButtonOnlyWhenComplete() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    UpdateView view = new UpdateView(activity);
    activity.setContentView(view);
    ViewGroup row = (ViewGroup) box(activity).getChildAt(3);
    ProgressBar bar = (ProgressBar) row.getChildAt(0);
    // Progress -1 makes the bar indeterminate and hides the percentage. The button stays hidden
    // unless both a label and an action are given.
    view.showState("Téléchargement", "", -1, "Annuler", null);
    assertTrue(bar.isIndeterminate());
    assertEquals(View.GONE, row.getChildAt(1).getVisibility());
    assertEquals(View.GONE, button(activity).getVisibility());
    // 140 is clamped to 100, both on the bar and in the text.
    view.showState("Téléchargement", "", 140, null, () -> {});
    assertFalse(bar.isIndeterminate());
    assertEquals(100, bar.getProgress());
    assertEquals("100\u00a0%", ((TextView) row.getChildAt(1)).getText().toString());
    assertEquals(View.GONE, button(activity).getVisibility());
    boolean[] clicked = {false};
    view.showState("Téléchargement", "", 40, "Annuler", () -> clicked[0] = true);
    assertEquals(View.VISIBLE, button(activity).getVisibility());
    button(activity).performClick();
    assertTrue(clicked[0]);
  }
}
