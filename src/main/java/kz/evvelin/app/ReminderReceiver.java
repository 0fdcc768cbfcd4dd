/*
 * Handles reminder alarms and device boot. After boot it only re-arms the reminder. On an alarm it
 * posts a practice notification when reminders are on, the user was inactive for a day and
 * notifications are allowed, then schedules the next alarm.
 */
package kz.evvelin.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/** Проверяет активность и перепланирует напоминание после каждого срабатывания. */
public final class ReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            GuitarReminder.scheduleNext(context);
            return;
        }
        // A disabled reminder returns before scheduleNext, so the alarm chain stops here.
        if (!GuitarReminder.enabled(context)) return;
        GuitarReminder.createChannel(context);
        // From API 33 posting needs POST_NOTIFICATIONS; without it the notice is skipped, but the
        // next alarm is still scheduled.
        if (GuitarReminder.inactiveForDay(context)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)) {
            PendingIntent open = PendingIntent.getActivity(
                    context,
                    0,
                    new Intent(context, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, GuitarReminder.CHANNEL)
                    : new Notification.Builder(context);
            // The fixed id 1900 makes each reminder replace the previous one. Tapping brings
            // MainActivity forward and removes the notice.
            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(UiText.get("Пора немного поиграть 🎸"))
                    .setContentText(UiText.get("Как насчёт одной простой песни сегодня?"))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_REMINDER);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(1900, builder.build());
        }
        GuitarReminder.scheduleNext(context);
    }
}
