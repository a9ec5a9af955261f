/*
 * Handles the reminder alarms and the broadcasts that clear them. An alarm's fire action posts that
 * reminder, while a device restart or an update of the app re-arms the stored plan.
 */
package org.branetor.hacos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarm sink for Reminders: fires the reminder whose id the alarm carries,
 * and restores the plan after a boot or a package replacement.
 */
public class ReminderReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent == null ? null : intent.getAction();
    if (Reminders.ACTION_FIRE.equals(action)) {
      Reminders.fire(context, intent.getStringExtra(Reminders.EXTRA_ID));
    } else if (
      Intent.ACTION_BOOT_COMPLETED.equals(action) ||
      Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
    ) {
      // Alarms do not survive either, so the plan is armed again and recent misses fire.
      Reminders.restore(context);
    }
  }
}
