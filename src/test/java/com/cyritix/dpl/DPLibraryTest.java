/*
 * Exercises DPLibrary's non-billing features through a launched GameActivity under Robolectric:
 * push registration at init, device info, local notifications through AlarmService, toasts, Play
 * Games sign-in, achievements, leaderboards and alerts. Answers from the library are read from the
 * host's heard list with the polling heard() helper, which the billing tests also use. Screens the
 * library starts are captured as activity-for-result intents, and alarms, notifications, toasts
 * and dialogs are read through Robolectric shadows. Each test launches its own host before it uses
 * DPLibrary.getInstance().
 */
package com.cyritix.dpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.games.GamesActivityResultCodes;
import com.milevo.SKLEGIONZ.GameActivity;
import com.milevo.SKLEGIONZ.TestHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DPLibraryTest {

    /** The payload of the first answer the game heard for that call, waiting for it a while. */
    static String heard(GameActivity game, String call) throws InterruptedException {
        // Polls up to 100 rounds 50 ms apart, about five seconds in all, idling the main looper
        // each round so posted answers reach the list; returns null if none came.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The list is synchronized, but iterating it still needs the lock, because answers may
            // be added from another thread meanwhile.
            synchronized (game.heard) {
                for (String line : game.heard) {
                    if (line.startsWith(call + ": ")) {
                        // Skips the call name and the ": " separator. For example, onSignInFail
                        // has 12 characters, so its payload starts at index 14.
                        return line.substring(call.length() + 2);
                    }
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void addGoogleAccount() {
        // An account of type com.google, which sign-in at launch needs in order to succeed.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("player@example.com", "com.google"));
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    private static List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** As the system does when an alarm goes off: the AlarmService it starts handles its intent. */
    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // fireAlarm only sends the PendingIntent and no service runs, so the started intent is
        // fetched and handed to a built AlarmService, whose onHandleIntent shows the notification.
        alarms().fireAlarm(alarm);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(AlarmService.class, started).create().handleIntent();
    }

    @Test
    public void initWithPlayServicesRegistersForPush() throws Exception {
        // The test relies on this package being installed for the library to find Play services.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);

        GameActivity game = TestHost.launch().get();

        // Registration answers from a background thread, so heard() polls for it.
        String regId = heard(game, "onGcmRegister");
        assertNotNull(game.heard.toString(), regId);
        assertFalse(regId.isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void initWithoutPlayServicesShowsRecoveryDialogAndSkipsPush() throws Exception {
        GameActivity game = TestHost.launch().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Google Play services"));
        // Gives any background registration time to answer before checking that none did.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(game.heard.toString().contains("onGcmRegister"));
    }

    @Test
    public void bundleVersionAndAndroidId() {
        GameActivity game = TestHost.launch().get();
        // Set after launch, so a match shows that getAndroidID reads the id when it is called.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

        assertEquals("1.0", DPLibrary.getInstance().getBundleVersion());
        assertEquals("a1b2c3", DPLibrary.getInstance().getAndroidID());
    }

    @Test
    public void localNotificationShowsMessageUnderAppLabel() {
        TestHost.launch();
        long now = System.currentTimeMillis();
        DPLibrary.getInstance().registerLocalNotification(60, "Energy is full!");

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // 60 s becomes 60000 ms past the time read before scheduling; 2000 ms of slack covers the
        // gap between the two clock reads.
        assertEquals(now + 60000, alarm.getTriggerAtMs(), 2000);
        fire(alarm);

        Notification shown = notifications().get(0);
        // The title is the application's label and the text is the scheduled message.
        assertEquals("SK Legionz", shadowOf(shown).getContentTitle());
        assertEquals("Energy is full!", shadowOf(shown).getContentText());
    }

    @Test
    public void cancelLocalNotificationsCancelsPendingAndClearsShown() {
        TestHost.launch();
        // Each scheduling takes a new request code, so the three alarms exist side by side and
        // none replaces another.
        DPLibrary.getInstance().registerLocalNotification(1, "first");
        DPLibrary.getInstance().registerLocalNotification(3600, "second");
        DPLibrary.getInstance().registerLocalNotification(7200, "third");
        assertEquals(3, alarms().getScheduledAlarms().size());
        // The 1-second alarm is the earliest, so firing it shows one notification while two stay
        // pending.
        fire(alarms().peekNextScheduledAlarm());
        assertEquals(1, notifications().size());

        // Expected to cancel both pending alarms and also remove the notification already shown.
        DPLibrary.getInstance().cancelLocalNotifications();

        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void toastMessageReplacesTheTextOfOneToast() {
        TestHost.launch();
        // A built AlarmService gives a non-Activity context to show the toasts from.
        AlarmService service = Robolectric.buildIntentService(AlarmService.class).create().get();
        Handler handler = new Handler(Looper.getMainLooper());

        DPLibrary.showToastMessage(service, handler, "Saving...");
        DPLibrary.showToastMessage(service, handler, "Saved");
        // Toasts are posted to the handler, so nothing shows before idling.
        shadowOf(Looper.getMainLooper()).idle();

        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        assertEquals(2, shown.size());
        // Both shows are the same Toast object with its text replaced, ending with the second
        // message.
        assertSame(shown.get(0), shown.get(1));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInAtStartThenSignOutAndUserInitiatedSignIn() throws Exception {
        addGoogleAccount();
        ActivityController<GameActivity> host = TestHost.launch();
        GameActivity game = host.get();
        DPLibrary dpl = DPLibrary.getInstance();

        // With an account present, sign-in runs at launch and answers with the user id and a
        // token.
        JSONObject info = new JSONObject(heard(game, "onSignInComplete"));
        assertEquals("player@example.com", info.getString("user_id"));
        assertFalse(info.getString("token").isEmpty());

        dpl.signOut();
        assertFalse(dpl.isSignedIn());
        game.heard.clear();
        // A stop and start cycle after signOut must not sign in again by itself, so nothing is
        // heard.
        host.pause().stop().start().resume();
        assertTrue(game.heard.isEmpty());

        dpl.beginUserInitiatedSignIn();
        // User-initiated sign-in is complete by the time the call returns.
        assertTrue(dpl.isSignedIn());
        assertNotNull(heard(game, "onSignInComplete"));
    }

    @Test
    public void signInWithoutGoogleAccountFailsWithReason() throws Exception {
        GameActivity game = TestHost.launch().get();

        // With no account, sign-in fails with this reason and the player stays signed out.
        assertEquals("No Google account on this device.", heard(game, "onSignInFail"));
        assertFalse(DPLibrary.getInstance().isSignedIn());
    }

    @Test
    public void achievementsAndLeaderboardsReachTheGamesScreens() {
        addGoogleAccount();
        GameActivity game = TestHost.launch().get();
        DPLibrary dpl = DPLibrary.getInstance();

        dpl.setAchievement("ach_collector", 3);
        dpl.incrAchievement("ach_collector", 2);
        dpl.unlockAchievement("ach_first_win");
        dpl.showAchievements();
        IntentForResult achievements = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(DPLibrary.SHOW_ACHIEVEMENT_REQUEST, achievements.requestCode);
        // Set to 3 and then incremented by 2, the achievement's steps on the screen read 5.
        assertEquals(5, achievements.intent.getBundleExtra("steps").getInt("ach_collector"));
        assertEquals(Arrays.asList("ach_first_win"), achievements.intent.getStringArrayListExtra("unlocked"));

        dpl.reportLeaderboard("lb_stage", 120);
        dpl.reportLeaderboard("lb_stage", 90);
        dpl.showLeaderboard("lb_stage");
        IntentForResult leaderboard = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(DPLibrary.SHOW_LEADERBOARD_REQUEST, leaderboard.requestCode);
        // Of the scores 120 and 90, the screen shows 120; the later, lower score does not replace
        // it.
        assertEquals(120, leaderboard.intent.getLongExtra("score", 0));
    }

    @Test
    public void signedOutGamesCallsSendAndStartNothing() {
        addGoogleAccount();
        GameActivity game = TestHost.launch().get();
        DPLibrary dpl = DPLibrary.getInstance();
        dpl.signOut();

        dpl.setAchievement("ach_signed_out", 4);
        dpl.reportLeaderboard("lb_signed_out", 50);
        dpl.showAchievements();
        dpl.showLeaderboard("lb_signed_out");
        // While signed out, neither show call starts a screen.
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        dpl.beginUserInitiatedSignIn();
        dpl.showAchievements();
        // After signing in, the screens show nothing that was set or reported while signed out.
        assertFalse(shadowOf(game).getNextStartedActivityForResult().intent.getBundleExtra("steps").containsKey("ach_signed_out"));
        dpl.showLeaderboard("lb_signed_out");
        assertFalse(shadowOf(game).getNextStartedActivityForResult().intent.hasExtra("score"));
    }

    @Test
    public void gamesScreenAskingToReconnectDisconnects() {
        addGoogleAccount();
        GameActivity game = TestHost.launch().get();
        DPLibrary.getInstance().showLeaderboard("lb_stage");
        IntentForResult leaderboard = shadowOf(game).getNextStartedActivityForResult();

        // RESULT_RECONNECT_REQUIRED from a games screen goes through onActivityResult and signs
        // the player out.
        shadowOf(game).receiveResult(leaderboard.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);

        assertFalse(DPLibrary.getInstance().isSignedIn());
    }

    @Test
    public void showAlertWithMessageAndWithTitle() {
        TestHost.launch();
        DPLibrary.getInstance().showAlert("Network error");
        // The one-argument form sets only the message.
        assertEquals("Network error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        DPLibrary.getInstance().showAlert("Notice", "Server maintenance");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notice", shadowOf(dialog).getTitle().toString());
        assertEquals("Server maintenance", shadowOf(dialog).getMessage().toString());
    }
}
