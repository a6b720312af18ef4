package com.cyritix.dpl;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Shows the local notifications that DPLibrary.registerLocalNotification schedules. Each one is its
 * own alarm, with its own request code, so several can wait at once. The codes handed out are
 * counted in preferences, so cancelLocalNotifications finds every alarm still pending.
 */
public class AlarmService extends IntentService {
    private static final String EXTRA_MESSAGE = "message";
    private static final String PREFS = "com.cyritix.dpl.AlarmService";
    private static final String KEY_COUNT = "count";

    public AlarmService() {
        super("AlarmService");
    }

    /**
     * Delay in seconds from now.
     */
    public static void scheduleLocalNotification(Context context, int delay, String message) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int requestCode = prefs.getInt(KEY_COUNT, 0);
        prefs.edit().putInt(KEY_COUNT, requestCode + 1).apply();

        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra(EXTRA_MESSAGE, message);
        PendingIntent operation = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay * 1000L, operation);
    }

    public static void cancelLocalNotifications(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        int count = prefs.getInt(KEY_COUNT, 0);
        for (int requestCode = 0; requestCode < count; requestCode++) {
            // Extras play no part in matching, so a bare intent finds the alarm of that code.
            PendingIntent operation = PendingIntent.getService(context, requestCode,
                    new Intent(context, AlarmService.class), PendingIntent.FLAG_NO_CREATE);
            if (operation != null) {
                alarmManager.cancel(operation);
                operation.cancel();
            }
        }
        prefs.edit().remove(KEY_COUNT).apply();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DPLibrary.showNotification(this, intent.getStringExtra(EXTRA_MESSAGE));
    }
}
