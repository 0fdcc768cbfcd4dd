/*
 * Keeps an opt-in flag and a last-opened timestamp in shared preferences and schedules a single
 * evening broadcast alarm to ReminderReceiver. setEnabled is the switch: turning it on creates the
 * notification channel and arms the next alarm, and turning it off cancels that alarm.
 * scheduleNext and cancel build the same intent and request code, so they address the same pending
 * alarm.
 */
package kz.evvelin.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

final class GuitarReminder {
    static final String PREFS = "guitar_reminder";
    static final String ENABLED = "enabled";
    static final String LAST_OPEN_AT = "last_open_at";
    static final String CHANNEL = "guitar_practice";
    /**
     * Request code shared by scheduleNext and cancel; a PendingIntent matches only when the code,
     * component and action are all the same.
     */
    private static final int REQUEST = 1900;

    private GuitarReminder() {}

    static boolean enabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ENABLED, false);
    }

    static void markAppOpened(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putLong(LAST_OPEN_AT, System.currentTimeMillis()).apply();
    }

    static boolean inactiveForDay(Context context) {
        long lastOpen = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(LAST_OPEN_AT, 0L);
        // Never opened (0) counts as inactive; otherwise at least 86,400,000 ms must have passed,
        // so an open 23 hours ago gives false.
        return lastOpen == 0L || System.currentTimeMillis() - lastOpen >= 24L * 60L * 60L * 1000L;
    }

    static void setEnabled(Context context, boolean value) {
        // apply updates the in-memory value at once, so the enabled() check inside scheduleNext
        // already sees the new flag.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(ENABLED, value).apply();
        if (value) {
            createChannel(context);
            scheduleNext(context);
        } else {
            cancel(context);
        }
    }

    static void createChannel(Context context) {
        // Notification channels exist only from API 26, so nothing is created below that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL,
                UiText.get("Напоминания об игре"),
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription(UiText.get("Добровольное вечернее напоминание позаниматься на гитаре"));
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    static void scheduleNext(Context context) {
        // Keeps an alarm from being armed while the reminder is switched off.
        if (!enabled(context)) return;
        // Next 19:00; tomorrow if today's has passed.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 19);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // At 18:00 the alarm is set for 19:00 today; at 20:30, or at exactly 19:00:00.000, it
        // moves to 19:00 tomorrow.
        if (time.getTimeInMillis() <= System.currentTimeMillis()) {
            time.add(Calendar.DAY_OF_YEAR, 1);
        }

        Intent intent = new Intent(context, ReminderReceiver.class)
                .setAction("kz.evvelin.app.PRACTICE_REMINDER");
        PendingIntent pending = PendingIntent.getBroadcast(
                context, REQUEST, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A one-shot alarm that may fire in Doze; the following day needs another scheduleNext
        // call.
        alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pending
        );
    }

    static void cancel(Context context) {
        Intent intent = new Intent(context, ReminderReceiver.class)
                .setAction("kz.evvelin.app.PRACTICE_REMINDER");
        PendingIntent pending = PendingIntent.getBroadcast(
                context, REQUEST, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
        );
        if (pending != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pending);
        }
    }
}
