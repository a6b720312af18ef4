/*
 * Checks LzFacebook against the Facebook SDK without a network. FakeGraphServer answers the Graph
 * requests, the SDK's executor runs tasks inline, and the login screen's result is built by hand
 * and delivered to the host. What LzFacebook passes to the game's native side is read from
 * ShadowLzFacebook.calls, which openSession clears so each test checks only the calls caused by
 * its own step. The active session and the SDK's static context are reset after each test.
 */
package com.milevo.SKLEGIONZ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LzFacebookTest {
    private static final String FRIEND = "{\"id\":\"11\",\"name\":\"Ann\",\"picture\":{\"data\":{\"url\":\"https://img/11.jpg\"}}}";

    private ActivityController<GameActivity> host;
    private GameActivity game;

    @Before
    public void setUp() {
        // Clears the answers and recorded requests; the handler factory itself is set only once
        // per JVM.
        FakeGraphServer.install();
        // SDK background work runs on the calling thread, so a request has finished by the time
        // the call that started it returns.
        Settings.setExecutor(Runnable::run);
        host = TestHost.launch();
        game = host.get();
    }

    @After
    public void tearDown() {
        // Facebook's statics outlive the test in Robolectric's sandbox.
        Session.setActiveSession(null);
        ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AccessToken token() {
        // Valid for an hour from now and carrying the two permissions Login asks for, so the
        // session opens without a login screen.
        return AccessToken.createFromExistingAccessToken("token-1", new Date(System.currentTimeMillis() + 3600000),
                null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList("user_friends", "public_profile"));
    }

    /** The session as Facebook's login leaves it. */
    private void openSession() {
        Session.openActiveSessionWithAccessToken(game, token(), null);
        idle();
        // Clearing leaves only the native calls caused by the test's own next step.
        ShadowLzFacebook.calls.clear();
    }

    /** Facebook's login screen answers the request it was started with: a token, or a cancel. */
    private void loginScreenAnswers(boolean accepted) {
        IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
        Intent data = null;
        if (accepted) {
            Object request = login.intent.getSerializableExtra("request");
            // Calls the SDK's own result factory through reflection, producing the Result a
            // successful login puts in its answer intent.
            Serializable result = ReflectionHelpers.callStaticMethod(request.getClass().getClassLoader(),
                    "com.facebook.AuthorizationClient$Result", "createTokenResult",
                    ClassParameter.from(request.getClass(), request), ClassParameter.from(AccessToken.class, token()));
            data = new Intent().putExtra("com.facebook.LoginActivity:Result", result);
        }
        // A cancel answers with no data at all.
        shadowOf(game).receiveResult(login.intent, accepted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        idle();
    }

    @Test
    public void initAndLifecycleKeepTheSessionAcrossRecreation() {
        openSession();
        Bundle saved = new Bundle();
        // The saved bundle carries the session. Dropping the active session shows that the
        // recreated activity restores it from the bundle.
        host.saveInstanceState(saved).pause().stop().destroy();
        Session.setActiveSession(null);

        Robolectric.buildActivity(GameActivity.class).setup(saved);

        assertTrue(Session.getActiveSession().isOpened());
        assertEquals("token-1", Session.getActiveSession().getAccessToken());
    }

    @Test
    public void loginOpensTheLoginScreenAndTellsOnlySuccess() {
        game.facebook.Login();
        idle();

        // Peeked rather than taken, so loginScreenAnswers can still take this screen.
        IntentForResult login = shadowOf(game).peekNextStartedActivityForResult();
        assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());
        Object request = login.intent.getSerializableExtra("request");
        assertEquals(Arrays.asList("user_friends", "public_profile"), ReflectionHelpers.callInstanceMethod(request, "getPermissions"));
        // Nothing reaches the native side while the login screen is open, nor after it is
        // canceled.
        assertEquals(Collections.emptyList(), ShadowLzFacebook.calls);
        loginScreenAnswers(false);
        assertEquals(Collections.emptyList(), ShadowLzFacebook.calls);

        game.facebook.Login();
        idle();
        loginScreenAnswers(true);
        // Only a successful login is passed on, and only once.
        assertEquals(Arrays.asList("nativeLoginSuccess"), ShadowLzFacebook.calls);
    }

    private List<String> nativeSideAfterFriends(boolean invitable, String path, String answer) {
        openSession();
        FakeGraphServer.answers.put(path, answer);
        game.facebook.FacebookGetFriend(invitable);
        idle();
        // Returns the live calls list, which callers check after the request has run.
        return ShadowLzFacebook.calls;
    }

    @Test
    public void friendsReachTheNativeSide() {
        assertEquals(Arrays.asList("nativeFriendListSet(false,11,Ann,https://img/11.jpg)", "nativeEndTry"),
                nativeSideAfterFriends(false, "/me/friends", "{\"data\":[" + FRIEND + "]}"));
        // The friends query asks for id, name and picture, with the commas URL-encoded.
        assertTrue(FakeGraphServer.requested.get(0).getQuery().contains("fields=id%2Cname%2Cpicture"));
    }

    @Test
    public void invitableFriendsReachTheNativeSide() {
        assertEquals(Arrays.asList("nativeFriendListSet(true,11,Ann,https://img/11.jpg)", "nativeEndTry"),
                nativeSideAfterFriends(true, "/me/invitable_friends", "{\"data\":[" + FRIEND + "]}"));
    }

    @Test
    public void malformedFriendListKeepsEntriesSentAndEndsOnce() {
        // The second friend has no picture: the first friend is still sent, the second is not, and
        // nativeEndTry comes once.
        assertEquals(Arrays.asList("nativeFriendListSet(false,11,Ann,https://img/11.jpg)", "nativeEndTry"),
                nativeSideAfterFriends(false, "/me/friends", "{\"data\":[" + FRIEND + ",{\"id\":\"12\",\"name\":\"Bo\"}]}"));
    }

    @Test
    public void friendQueryWaitsForTheLoginScreenAndEndsOnce() {
        FakeGraphServer.answers.put("/me/friends", "{\"data\":[" + FRIEND + "]}");
        // With no session yet, the query waits for the login screen instead of going to the
        // server.
        game.facebook.FacebookGetFriend(false);
        idle();
        assertEquals(Collections.emptyList(), ShadowLzFacebook.calls);
        loginScreenAnswers(false);
        assertEquals(Arrays.asList("nativeEndTry"), ShadowLzFacebook.calls);
        // After a canceled login the query ends without any /me/ request reaching the server.
        assertTrue(FakeGraphServer.requested.isEmpty());

        // Dropping the session makes the second query go through the login screen again.
        Session.setActiveSession(null);
        ShadowLzFacebook.calls.clear();
        game.facebook.FacebookGetFriend(false);
        idle();
        loginScreenAnswers(true);
        assertEquals(Arrays.asList("nativeFriendListSet(false,11,Ann,https://img/11.jpg)", "nativeEndTry"), ShadowLzFacebook.calls);
    }

    private WebView requestsDialog() {
        openSession();
        game.facebook.SendMessageFriend("Help!", "Send me energy", new String[] {"11", "22", "33"});
        idle();
        // The requests dialog is the latest dialog shown; its web view is a private field read
        // through reflection.
        WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
        return ReflectionHelpers.getField(dialog, "webView");
    }

    @Test
    public void sendMessageFriendSucceedsOnlyWithRequestId() {
        WebView view = requestsDialog();
        String url = shadowOf(view).getLastLoadedUrl();
        // The three ids are joined with URL-encoded commas into one "to" parameter.
        assertTrue(url, url.contains("apprequests") && url.contains("to=11%2C22%2C33"));
        assertTrue(url, url.contains("title=Help!") && url.contains("message=Send%20me%20energy"));

        // The dialog's client handles the fbconnect redirect; a request id in it means the send
        // succeeded.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "fbconnect://success?request=987");

        assertEquals(Arrays.asList("nativeEndSend(true)"), ShadowLzFacebook.calls);
    }

    @Test
    public void sendMessageFriendCancelled() {
        WebView view = requestsDialog();

        // A cancel redirect ends the send as failed.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "fbconnect://cancel");

        assertEquals(Arrays.asList("nativeEndSend(false)"), ShadowLzFacebook.calls);
    }
}
