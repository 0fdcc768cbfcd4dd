/*
 * Tests the practice reminder: the switch in the about dialog arms or cancels the alarm, the
 * receiver posts a notice only when the app was last opened more than a day before, and the next
 * alarm falls at the coming 19:00 local time. The local time of day is set by moving the default
 * time zone, and the test restores the old zone at the end.
 */
package kz.evvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private Context context;

    @Before public void allowNotifications() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Counts the alarms scheduled in the shadow AlarmManager.
     */
    private int alarms() { return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().size(); }

    @Test public void aboutDialogSwitchesTheReminderOnAndOff() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.tap(Screens.root(activity), "О приложении");
        AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Аккордыч 1.0", shadowOf(about).getTitle().toString());
        Switch reminder = Screens.first(about.getWindow().getDecorView(), Switch.class);
        reminder.performClick();
        assertTrue(GuitarReminder.enabled(activity));
        assertEquals(1, alarms());
        reminder.performClick();
        assertEquals(false, GuitarReminder.enabled(activity));
        assertEquals(0, alarms());
    }

    /**
     * Opened just now, the receiver posts nothing; moved 25 hours back, it posts one notice and
     * arms the next alarm.
     */
    @Test public void receiverPostsThePracticeNoticeOnlyAfterADayAway() {
        GuitarReminder.setEnabled(context, true);
        GuitarReminder.markAppOpened(context);
        Intent alarm = new Intent(context, ReminderReceiver.class).setAction("kz.evvelin.app.PRACTICE_REMINDER");
        new ReminderReceiver().onReceive(context, alarm);
        NotificationManager notices = context.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(notices).getAllNotifications().size());
        long opened = context.getSharedPreferences(GuitarReminder.PREFS, 0).getLong(GuitarReminder.LAST_OPEN_AT, 0);
        context.getSharedPreferences(GuitarReminder.PREFS, 0).edit()
                .putLong(GuitarReminder.LAST_OPEN_AT, opened - 25L * 60 * 60 * 1000).commit();
        new ReminderReceiver().onReceive(context, alarm);
        assertEquals(1, shadowOf(notices).getAllNotifications().size());
        assertEquals(1, alarms());
    }

    @Test public void nextReminderIsTheComingSevenInTheEvening() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // 18:00 gives 60 minutes, 19:01 gives 1439 and 23:59 gives 1141, each within one
            // minute.
            assertEquals(60, minutesToReminder(18, 0), 1);
            assertEquals(24 * 60 - 1, minutesToReminder(19, 1), 1);
            assertEquals(19 * 60 + 1, minutesToReminder(23, 59), 1);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Sets the local clock to the given time of day through the time zone, then arms the reminder. */
    private double minutesToReminder(int hour, int minute) {
        long day = 24L * 60 * 60 * 1000, now = System.currentTimeMillis();
        // Offset from UTC that makes now read as the wanted time: at 10:00 UTC, 18:00 needs +8
        // hours.
        long offset = Math.floorMod((hour * 60L + minute) * 60_000L - now % day, day);
        // An offset over half a day is turned negative to keep the zone within ±12 hours; +20
        // hours becomes -4.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "reminder test"));
        // Off and on again cancels the old alarm and arms one for the new zone, so the first
        // scheduled alarm is the only one.
        GuitarReminder.setEnabled(context, false);
        GuitarReminder.setEnabled(context, true);
        long trigger = shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().get(0).getTriggerAtMs();
        return (trigger - now) / 60_000.0;
    }
}
