/*
 * Handles package installer results for the app's self-update and clears the stored update state
 * once the new version runs. onReceive first asks updated whether the installed version already
 * reaches the stored target. Otherwise it acts only on broadcasts carrying the current token,
 * sending confirmation requests to the update screen or a notification and failures to
 * UpdateService.fail.
 */
package com.telrimex.rift;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.widget.Toast;

public final class InstallResult extends BroadcastReceiver {
  /**
   * True only when a positive target is stored and the installed long version code reaches it;
   * target 42 with installed 42 gives true, and a missing target (read as 0) gives false.
   */
  static boolean updated(Context context) {
    var target = UpdateService.prefs(context).getLong("target", 0);
    if (target > 0) {
      try {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
            .getLongVersionCode() >= target;
      } catch (PackageManager.NameNotFoundException e) {
        return false;
      }
    }
    return false;
  }

  private static Intent home(Context context) {
    return new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
  }

  static void goHome(Context context) {
    context.startActivity(home(context));
  }

  static void consumeSuccess(Activity activity) {
    if (!updated(activity)) return;
    // One synchronous commit clears every update key, so a restart right after cannot see a stale
    // target.
    UpdateService.prefs(activity).edit().remove("target").remove("session").remove("token").remove("error").remove("return").remove("waiting").commit();
    activity.getSystemService(NotificationManager.class).cancel(UpdateService.RESULT);
    Toast.makeText(activity, "Conquest Protocol est à jour", Toast.LENGTH_LONG).show();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Checked before the action test, so any broadcast arriving once the target version runs posts
    // the success notice.
    if (updated(context)) {
      UpdateService.channel(context);
      context.getSystemService(NotificationManager.class).notify(UpdateService.RESULT, UpdateService.notice(context, "Conquest Protocol est à jour", "Toucher pour reprendre la partie", -1, false, home(context)));
      if (UpdateService.prefs(context).getBoolean("return", false)) {
        // Starting an activity from a receiver can be refused; the notification still offers the
        // same way back.
        try {
          goHome(context);
        } catch (RuntimeException ignored) {
        }
      }
      return;
    }
    var token = UpdateService.prefs(context).getString("token", null);
    // Results from an older session, or arriving with no stored token, are dropped here.
    if (token == null || !("com.telrimex.rift.INSTALL." + token).equals(intent.getAction())) return;
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      // Kept in shared static state so MainActivity.onResume or the update screen can launch it
      // later.
      UpdateService.confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (UpdateService.confirmation == null) {
        UpdateService.fail(context, "Confirmation Android indisponible. Réessaie.");
      } else {
        UpdateService.installationPending();
        UpdateService.display("Confirmation Android",
            "Confirme la mise à jour pour continuer.", -1);
        // With no update screen attached, a notification carries the confirmation and the waiting
        // flag records it.
        if (UpdateService.screen != null) UpdateService.screen.confirm();
        else {
          UpdateService.prefs(context).edit().putBoolean("waiting", true).apply();
          UpdateService.channel(context);
          context.getSystemService(NotificationManager.class).notify(UpdateService.RESULT,
              UpdateService.notice(context, "Confirmation requise",
                  "Toucher pour confirmer la mise à jour de Conquest Protocol.", -1, false,
                  UpdateService.confirmation));
        }
      }
    } else if (status != PackageInstaller.STATUS_SUCCESS) {
      // Other failure statuses become messages; a success status ends here with nothing done.
      UpdateService.fail(context, switch (status) {
        case PackageInstaller.STATUS_FAILURE_ABORTED ->
            "Installation annulée. Ta version actuelle reste disponible.";
        case PackageInstaller.STATUS_FAILURE_STORAGE ->
            "Espace insuffisant. Libère de la place et réessaie.";
        case PackageInstaller.STATUS_FAILURE_BLOCKED ->
            "Android bloque l’installation. Si Play Protect affiche une alerte, annule la mise à jour.";
        default ->
            "Android n’a pas installé cette version. Réessaie ou vérifie les mises à jour du système.";
      });
    }
  }
}
