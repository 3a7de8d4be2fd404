/*
 * Runs the update screen. On each resume it decides whether to finish, launch a pending install
 * confirmation, show progress from UpdateService, watch an existing PackageInstaller session, or
 * start a new download. It shares state with UpdateService through that class's static fields
 * (running, confirmation, failed, screen, title, detail, percent) and through its preferences
 * (session, waiting, started, origin, error, return). begin requires the
 * install-from-unknown-sources permission and a one-time notification prompt before it starts the
 * foreground service. While a session exists, poll runs every 400 ms on UpdateService.main until
 * the app is updated, the session fails or the activity pauses.
 */
package com.telrimex.rift;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

/** Full-screen update download and install screen. */
public final class UpdateActivity extends Activity {
    /**
     * CLEAR_TOP together with SINGLE_TOP reuses an instance already on top, so a second update
     * screen is not stacked on the first.
     */
    static Intent open(Context context) {
        return new Intent(context, UpdateActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    private UpdateView view;
    /**
     * settings records that the unknown-sources settings page was already opened, so begin does
     * not reopen it on every resume. asking stays true while the notification permission dialog is
     * pending and blocks the download start. launched records that the confirmation intent was
     * started, which changes the install wording.
     */
    private boolean resumed, settings, asking;
    private boolean launched;

    /**
     * Each run either ends the flow or reschedules itself through watch. Once the activity is
     * paused or failed is set, nothing reposts it.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!resumed || UpdateService.failed) return;
            if (InstallResult.updated(UpdateActivity.this)) {
                InstallResult.goHome(UpdateActivity.this);
                return;
            }
            int id = UpdateService.prefs(UpdateActivity.this).getInt("session", -1);
            if (id < 0) return;
            PackageInstaller.SessionInfo session = getPackageManager().getPackageInstaller().getSessionInfo(id);
            // A missing session is treated as still being created for 30 s after "started". For
            // example, at 10 s it keeps polling and at 31 s it fails. If "started" was never
            // written, it defaults to 0, so the session fails at once.
            if (session == null) {
                long since = System.currentTimeMillis()
                    - UpdateService.prefs(UpdateActivity.this).getLong("started", 0);
                if (since > 30_000) UpdateService.fail(UpdateActivity.this,
                    "Android a fermé l’installation. Tu peux réessayer.");
                else watch();
                return;
            }
            // The restart action abandons the session, cancels notification RESULT and clears the
            // session keys with commit, so begin sees a clean state synchronously. Polling stops
            // on this branch until something calls watch again.
            if (UpdateService.prefs(UpdateActivity.this).getBoolean("waiting", false)) {
                view.showState("Confirmation Android",
                    "Touche la notification de Conquest Protocol pour confirmer. Si elle a disparu, recommence le téléchargement.",
                    -1, "Recommencer", () -> {
                        try { getPackageManager().getPackageInstaller().abandonSession(id); }
                        catch (RuntimeException ignored) {}
                        getSystemService(NotificationManager.class).cancel(UpdateService.RESULT);
                        UpdateService.prefs(UpdateActivity.this).edit()
                            .remove("session").remove("token").remove("target").remove("waiting")
                            .commit();
                        begin();
                    });
                return;
            }
            if (session.isCommitted() && UpdateService.confirmation == null) {
                // Progress runs from 0 to 1. For example, 0.42 becomes 42, while 0 and 100 are
                // shown as indeterminate (-1).
                int pct = (int) (session.getProgress() * 100f);
                view.showState("Installation",
                    launched ? "Android installe Conquest Protocol…" : "Validation par Android…",
                    pct > 0 && pct < 100 ? pct : -1, null, null);
            }
            watch();
        }
    };

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        view = new UpdateView(this);
        setContentView(view);
        // Restoring these flags keeps a recreated activity from reopening settings or repeating
        // the permission request.
        if (saved != null) {
            settings = saved.getBoolean("settings");
            asking = saved.getBoolean("asking");
            launched = saved.getBoolean("launched");
        }
        String origin = getIntent().getStringExtra("origin");
        // origin is stored only on a fresh launch with no running service and no stored session,
        // so a recreation or an intent arriving mid-install cannot overwrite it. Clearing error
        // and failed lets the new request start clean.
        if (origin != null && saved == null
            && UpdateService.running == null
            && UpdateService.prefs(this).getInt("session", -1) < 0) {
            UpdateService.prefs(this).edit().putString("origin", origin).remove("error").apply();
            UpdateService.failed = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        out.putBoolean("settings", settings);
        out.putBoolean("asking", asking);
        out.putBoolean("launched", launched);
        super.onSaveInstanceState(out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        UpdateService.screen = this;
        // commit writes "return" synchronously, not in the background.
        UpdateService.prefs(this).edit().putBoolean("return", true).commit();
        // Keep the notification only while Android still waits for a confirmation from it.
        if (!UpdateService.prefs(this).getBoolean("waiting", false)
            || UpdateService.confirmation != null)
            getSystemService(NotificationManager.class).cancel(UpdateService.RESULT);
        // The order matters: finished update first, then a pending confirmation, then a running
        // service, then a stored session, then a saved error, and only then a fresh download.
        if (InstallResult.updated(this)) {
            InstallResult.goHome(this);
            return;
        }
        if (UpdateService.confirmation != null) {
            confirm();
            return;
        }
        if (UpdateService.running != null) {
            render();
            return;
        }
        int id = UpdateService.prefs(this).getInt("session", -1);
        if (id >= 0) {
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            PackageInstaller.SessionInfo session = installer.getSessionInfo(id);
            // With no service running, only a committed session is still worth watching. An
            // uncommitted leftover is abandoned, and both it and a vanished session end in
            // failure.
            if (session != null && session.isCommitted()) {
                UpdateService.display("Installation", "Android termine la mise à jour…", -1);
                watch();
                return;
            }
            if (session != null) {
                try { installer.abandonSession(id); } catch (RuntimeException ignored) {}
            }
            UpdateService.fail(this, "Installation interrompue. Tu peux réessayer.");
            return;
        }
        // A saved error restores the failed screen without restarting the download.
        String saved = UpdateService.prefs(this).getString("error", null);
        if (saved != null) {
            UpdateService.failed = true;
            UpdateService.display("Mise à jour interrompue", saved, -1);
            return;
        }
        begin();
    }

    private void begin() {
        UpdateService.failed = false;
        launched = false;
        UpdateService.prefs(this).edit().remove("error").apply();
        // The button clears settings so that retrying may open the settings page again. Without a
        // button press, the page opens at most once.
        if (!getPackageManager().canRequestPackageInstalls()) {
            view.showState("Autorisation Android",
                "Autorise Conquest Protocol à installer ses mises à jour, puis reviens au jeu.",
                -1, "Autoriser le jeu", () -> { settings = false; begin(); });
            if (!settings) {
                settings = true;
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
                } catch (ActivityNotFoundException error) {
                    UpdateService.fail(this,
                        "Autorise les installations pour Conquest Protocol dans les paramètres Android.");
                }
            }
            return;
        }
        // The flag is written before the permission check, so the prompt appears at most once, and
        // only on API 33 and higher. If the permission is already granted, begin falls through to
        // the download.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && !UpdateService.prefs(this).getBoolean("askedNotifications", false)) {
            UpdateService.prefs(this).edit().putBoolean("askedNotifications", true).apply();
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                view.showState("Suivre la mise à jour",
                    "Les notifications sont facultatives. Elles permettent de rouvrir Conquest Protocol après l’installation.",
                    -1, null, null);
                asking = true;
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7);
                return;
            }
        }
        // An empty origin means there is nothing to download, so the screen closes.
        if (asking || !resumed) return;
        if (UpdateService.prefs(this).getString("origin", "").isEmpty()) {
            finish();
            return;
        }
        view.showState("Téléchargement", "Connexion au serveur…", -1, null, null);
        try {
            // Failures to start the service arrive as RuntimeException and are turned into a
            // failure message.
            startForegroundService(new Intent(this, UpdateService.class));
        } catch (RuntimeException e) {
            UpdateService.fail(this,
                "Android a interrompu le démarrage. Reviens dans Conquest Protocol et réessaie.");
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(code, permissions, grants);
        // 7 matches the request code used in begin. begin is retried only while resumed and with
        // no service running.
        if (code == 7) {
            asking = false;
            if (resumed && UpdateService.running == null) begin();
        }
    }

    @Override
    protected void onPause() {
        // Only a finishing activity resets "return". onUserLeaveHint also resets it when the user
        // leaves.
        if (isFinishing())
            UpdateService.prefs(this).edit().putBoolean("return", false).commit();
        resumed = false;
        // This clears screen only when it still points to this instance, so a newer instance keeps
        // its registration.
        if (UpdateService.screen == this) UpdateService.screen = null;
        UpdateService.main.removeCallbacks(poll);
        super.onPause();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        UpdateService.prefs(this).edit().putBoolean("return", false).commit();
    }

    /**
     * The intent is consumed by nulling it before startActivity, so it launches at most once.
     * While paused it stays pending, and onResume calls confirm again.
     */
    void confirm() {
        if (!resumed || UpdateService.confirmation == null) return;
        Intent intent = UpdateService.confirmation;
        UpdateService.confirmation = null;
        launched = true;
        UpdateService.prefs(this).edit().remove("waiting").apply();
        getSystemService(NotificationManager.class).cancel(UpdateService.RESULT);
        UpdateService.prefs(this).edit().putBoolean("return", true).commit();
        try {
            startActivity(intent);
        } catch (RuntimeException e) {
            UpdateService.fail(this,
                "Ouvre les paramètres Android et autorise l’installation pour Conquest Protocol.");
        }
    }

    void render() {
        if (!resumed) return;
        if (UpdateService.failed) {
            // Failure, cancellable progress and plain progress each get their own view. Only the
            // last one may start session polling.
            view.showState(UpdateService.title, UpdateService.detail, -1, "Réessayer", this::begin);
        } else if (UpdateService.running != null && UpdateService.running.canCancel()) {
            view.showState(UpdateService.title, UpdateService.detail, UpdateService.percent,
                "Annuler", () -> {
                    // This is rechecked at click time because the service may have finished or
                    // stopped allowing cancel since the button was shown.
                    if (UpdateService.running != null && UpdateService.running.canCancel()) {
                        UpdateService.running.cancel();
                        UpdateService.display("Annulation", "Fermeture du téléchargement…", -1);
                    }
                });
        } else {
            view.showState(UpdateService.title, UpdateService.detail, UpdateService.percent, null, null);
            if (UpdateService.prefs(this).getInt("session", -1) >= 0) watch();
        }
    }

    private void watch() {
        // Removing before posting keeps at most one poll pending.
        UpdateService.main.removeCallbacks(poll);
        UpdateService.main.postDelayed(poll, 400);
    }

}
