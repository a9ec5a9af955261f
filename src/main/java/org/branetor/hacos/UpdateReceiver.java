/*
 * Handles the status broadcast of a package installer session. A pending-user-action status
 * launches the system confirmation intent, success shows nothing, an abort shows a cancellation
 * toast, and any other status shows a not-installed toast.
 */
package org.branetor.hacos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/**
 * Result sink for in-app installer sessions: starts the system confirmation
 * when user action is needed and reports cancellations and failures.
 */
public class UpdateReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (
      intent == null || !Updater.ACTION_STATUS.equals(intent.getAction())
    ) {
      return;
    }
    // When the status extra is missing, the value defaults to failure, which ends in the
    // not-installed toast.
    int status = intent.getIntExtra(
      PackageInstaller.EXTRA_STATUS,
      PackageInstaller.STATUS_FAILURE
    );
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirm == null) return;
      try {
        // NEW_TASK is required because a receiver's context is not an activity; if the launch
        // throws, a failure toast is shown instead.
        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (RuntimeException blocked) {
        Toast.makeText(context, R.string.update_failed, Toast.LENGTH_LONG).show();
      }
    } else if (status == PackageInstaller.STATUS_SUCCESS) {
      // Installed: nothing needs to be shown.
    } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
      // The user declined the system prompt or left it: a cancellation.
      Toast.makeText(context, R.string.update_cancelled, Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(context, R.string.update_not_installed, Toast.LENGTH_LONG).show();
    }
  }
}
