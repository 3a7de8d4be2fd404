/*
 * Downloads an APK from the stored origin, checks that it is a newer build of this package signed
 * by the same certificates, and streams it into a PackageInstaller session that is then committed.
 * onStartCommand publishes the first progress state and runs download on a single-thread executor.
 * The worker reports back only by posting to the main handler, where display updates the static
 * fields, the open UpdateActivity and the ongoing notification. Every failure goes through fail,
 * which clears the session keys, records an error and stops the service. After commit, cancel and
 * stage do nothing, and the service stops through installationPending or a delayed timeout.
 */
package com.telrimex.rift;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// The download outlives the UI by design: Android entrusts it to a user-visible progress notification.
public final class UpdateService extends Service {
    static final String CHANNEL = "rift_updates";
    /**
     * NOTICE is the ongoing progress notification, replaced in place. RESULT is a separate id, so
     * the outcome survives the removal of NOTICE by stopForeground.
     */
    static final int NOTICE = 123;
    static final int RESULT = 124;
    static final Handler main = new Handler(Looper.getMainLooper());

    // Process-wide state: the unique worker outlives every Activity/View instance. Accessed from
    // the UI thread only (the worker posts back exclusively through `main`).
    static UpdateService running;
    static UpdateActivity screen;
    /**
     * These mirror the last displayed state so a newly opened screen can render it. A percent of
     * -1 means no known progress.
     */
    static String title = "", detail = "";
    static int percent = -1;
    static Intent confirmation;
    static boolean failed;

    /**
     * These are volatile because cancel writes cancelled on the UI thread while check reads it on
     * the worker, and committed is written on the worker and read by canCancel.
     */
    private volatile boolean cancelled, committed;
    /**
     * This is kept so cancel can break a read that is blocked on the network.
     */
    private volatile HttpURLConnection connection;
    /**
     * A value of -1 means no installer session exists yet, so the catch block abandons nothing.
     */
    private int sessionId = -1;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("rift_update", MODE_PRIVATE);
    }

    static void channel(Context context) {
        context.getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel(CHANNEL, "Mises à jour de Conquest Protocol", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * FLAG_UPDATE_CURRENT with request code 0 makes every call reuse one activity PendingIntent
     * and refresh its extras. Non-ongoing notifications show no bar and auto-cancel.
     */
    static Notification notice(Context context, String title, String text, int progress, boolean ongoing, Intent intent) {
        var pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        var builder = new Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.rift).setContentTitle(title).setContentText(text).setContentIntent(pending)
            .setOnlyAlertOnce(true).setOngoing(ongoing).setAutoCancel(!ongoing);
        // A progress of 42 gives a determinate bar at 42/100. A progress of -1 gives an
        // indeterminate bar at 0.
        if (ongoing) builder.setProgress(100, Math.max(0, progress), progress < 0);
        return builder.build();
    }

    // Updates the shared state, then the visible screen and the progress notification.
    static void display(String title, String detail, int percent) {
        UpdateService.title = title;
        UpdateService.detail = detail;
        UpdateService.percent = percent;
        if (screen != null) screen.render();
        // running is null after finishWork, so a stopped service never re-posts the ongoing
        // notification.
        if (running != null) running.notifyProgress();
    }

    private void notifyProgress() {
        getSystemService(NotificationManager.class).notify(NOTICE,
            notice(this, title, detail, percent, true, UpdateActivity.open(this)));
    }

    static void fail(Context context, String message) {
        // These removals come before the call to finishWork below.
        prefs(context).edit().remove("session").remove("target").remove("token").remove("waiting")
            .putString("error", message).commit();
        confirmation = null;
        failed = true;
        // finishWork runs before display so running is already null and display posts no ongoing
        // notice. The result is then posted as a separate dismissible notification.
        if (running != null) running.finishWork();
        display("Mise à jour interrompue", message, -1);
        channel(context);
        context.getSystemService(NotificationManager.class).notify(RESULT,
            notice(context, title, message, -1, false, UpdateActivity.open(context)));
    }

    private void finishWork() {
        // Removing the foreground notification and clearing running turns every pending `running
        // == this` post from this worker into a no-op.
        stopForeground(STOP_FOREGROUND_REMOVE);
        running = null;
        stopSelf();
    }

    void cancel() {
        // After commit the installer owns the session, so cancelling is refused.
        if (committed) return;
        cancelled = true;
        var http = connection;
        // The connection is disconnected on its own thread, away from the UI thread. The worker
        // then fails either at the next check or in the broken read, and the catch block reports a
        // cancellation because it tests cancelled first.
        if (http != null) new Thread(http::disconnect).start();
    }

    private void check() throws IOException {
        // The InterruptedIOException travels to download's catch block like any other failure.
        if (cancelled) throw new InterruptedIOException();
    }

    @Override public void onTimeout(int startId, int fgsType) {
        // cancel stops the worker. fail then clears running, so the worker's own failure post is
        // dropped.
        cancel();
        fail(this, "Délai Android dépassé. Relance la mise à jour.");
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A start request that arrives while a download is active is ignored.
        if (running != null) return START_NOT_STICKY;
        running = this; failed = false; confirmation = null;
        channel(this);
        prefs(this).edit().remove("waiting").apply();
        title = "Téléchargement"; detail = "Connexion au serveur…"; percent = -1;
        startForeground(NOTICE, notice(this, title, detail, percent, true, UpdateActivity.open(this)));
        if (screen != null) screen.render();
        var origin = prefs(this).getString("origin", "");
        worker.execute(() -> download(origin));
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onDestroy() { worker.shutdown(); super.onDestroy(); }

    private void stage(String title, String detail, int percent) {
        // Updates are dropped once the service has stopped or been replaced, and after commit, so
        // the installing message is not overwritten.
        main.post(() -> { if (running == this && !committed) display(title, detail, percent); });
    }

    private static String size(long bytes) {
        // For example, 5,242,880 bytes is formatted as "5,0", using a comma as the decimal
        // separator.
        return String.format(Locale.CANADA_FRENCH, "%.1f", bytes / (1024.0 * 1024));
    }

    private void download(String origin) {
        var file = new File(getCacheDir(), "rift-update.apk");
        var installer = getPackageManager().getPackageInstaller();
        try {
            check();
            // Abandon leftover uncommitted sessions from earlier attempts.
            for (var session : installer.getMySessions())
                if (!session.isCommitted()) installer.abandonSession(session.getSessionId());

            var http = (HttpURLConnection) new URL(origin + "/android.apk").openConnection();
            connection = http;
            // A redirect is not followed, so any 3xx response fails the check against 200. Asking
            // for identity encoding keeps the content length equal to the bytes written.
            http.setInstanceFollowRedirects(false);
            http.setUseCaches(false); http.setConnectTimeout(15000); http.setReadTimeout(30000);
            http.setRequestProperty("Accept-Encoding", "identity");
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
            var total = http.getContentLengthLong();
            // A length of -1 (unknown) is allowed. A length of 0, or more than 512 MiB
            // (536,870,912 bytes), is rejected.
            if (total > 512L << 20 || total == 0) throw new IOException();
            // The cached file and its copy in the session exist together, so twice the size plus
            // 16 MiB is required. For example, 100 MiB needs 216 MiB free.
            if (total > 0 && getCacheDir().getUsableSpace() < total * 2 + (16L << 20))
                throw new Problem("Libère de l’espace sur ton appareil, puis réessaie.");

            var received = 0L;
            var reported = 0L;
            var buffer = new byte[1 << 16];
            try (var network = http.getInputStream();
                 var output = new FileOutputStream(file)) {
                for (int read; (read = network.read(buffer)) != -1; ) {
                    check();
                    received += read;
                    // This cap also bounds downloads whose length was unknown.
                    if (received > 512L << 20) throw new IOException();
                    output.write(buffer, 0, read);
                    long now = SystemClock.elapsedRealtime();
                    // Reports are throttled to one every 160 ms, but the final chunk is always
                    // reported. For example, 5 MiB of 10 MiB gives 50%.
                    if (now - reported < 160 && received != total) continue;
                    stage("Téléchargement", size(received) + (total > 0 ? " / " + size(total) : "") + " Mo",
                        total > 0 ? (int) (received * 100 / total) : -1);
                    reported = now;
                }
            }
            // A truncated or empty body is rejected.
            if (received == 0 || total > 0 && received != total) throw new IOException();

            check();
            stage("Vérification", "Contrôle de la signature de Conquest Protocol…", -1);
            var packages = getPackageManager();
            var update = packages.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
            var installed = packages.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            // The archive must name this package and carry exactly the installed signer set. The
            // version code must also be strictly greater.
            if (update == null || !getPackageName().equals(update.packageName) || update.signingInfo == null
                    || !Arrays.equals(installed.signingInfo.getApkContentsSigners(), update.signingInfo.getApkContentsSigners()))
                throw new Problem("La signature ou le fichier ne correspond pas à Conquest Protocol. Installation refusée.");
            if (update.getLongVersionCode() <= installed.getLongVersionCode())
                throw new Problem("Le serveur ne propose aucune version plus récente.");

            check();
            var parameters = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            parameters.setAppPackageName(getPackageName());
            parameters.setSize(received);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            sessionId = installer.createSession(parameters);
            var token = UUID.randomUUID().toString();
            // The session id, target version and token are committed synchronously before any
            // bytes are written. If storing them fails, the attempt aborts and the new session is
            // abandoned.
            if (!prefs(this).edit().putLong("started", System.currentTimeMillis())
                    .putInt("session", sessionId).putLong("target", update.getLongVersionCode())
                    .putString("token", token).commit()) throw new IOException();
            try (var session = installer.openSession(sessionId)) {
                try (var source = new FileInputStream(file);
                     var sink = session.openWrite("base.apk", 0, received)) {
                    // The throttle continues from the last download report rather than restarting
                    // at zero.
                    long copied = 0, lastReport = reported;
                    for (int read; (read = source.read(buffer)) != -1; ) {
                        check(); sink.write(buffer, 0, read); copied += read;
                        if (copied == received || SystemClock.elapsedRealtime() - lastReport > 160) {
                            lastReport = SystemClock.elapsedRealtime();
                            stage("Préparation", "Conquest Protocol " + update.versionName, (int) (copied * 100 / received));
                        }
                    }
                    // fsync flushes the session file before commit.
                    session.fsync(sink);
                }
                check();
                // A per-attempt action tied to the token, together with sessionId as the request
                // code, keeps each attempt's result broadcast distinct.
                var intent = new Intent(this, InstallResult.class).setAction("com.telrimex.rift.INSTALL." + token);
                // The intent is made mutable on API 31+ because the installer adds status extras
                // to it.
                var mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
                var result = PendingIntent.getBroadcast(this, sessionId, intent,
                    mutable | PendingIntent.FLAG_UPDATE_CURRENT);
                file.delete();
                // committed is set before the post below, so from here on stage and cancel do
                // nothing.
                committed = true;
                // Stop the foreground service if the installer has not reported back within two minutes.
                main.post(() -> {
                    if (running != this) return;
                    display("Installation", "Android prépare la mise à jour…", -1);
                    // The service stops after 120,000 ms if it is still this instance.
                    main.postDelayed(() -> { if (running == this) finishWork(); }, 120_000);
                });
                session.commit(result.getIntentSender());
            }
        } catch (Exception exception) {
            // A created session is abandoned on any failure. An abandon error is ignored so that
            // the failure is still reported.
            try { if (sessionId >= 0) installer.abandonSession(sessionId); }
            catch (RuntimeException ignored) { }
            var message = cancelled ? "Téléchargement annulé." : exception instanceof Problem
                ? exception.getMessage()
                : "Vérifie ta connexion et l’espace disponible. Ton jeu actuel reste installé.";
            main.post(() -> { if (running == this) fail(this, message); });
        } finally {
            // This runs on every path, so the cached APK and the connection never outlive the
            // attempt.
            file.delete();
            if (connection != null) connection.disconnect();
        }
    }

    boolean canCancel() { return !committed && !cancelled; }

    static void installationPending() {
        // The service is stopped without reporting a failure.
        if (running != null) running.finishWork();
    }

    /**
     * A Problem's message is shown to the user as is. Every other exception gets the generic
     * connection-and-space message.
     */
    private static final class Problem extends Exception {
        Problem(String message) { super(message); }
    }
}
