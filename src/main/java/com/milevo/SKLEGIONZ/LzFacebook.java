/*
 * Connects an Android activity to the Facebook SDK and reports every outcome to native code
 * through four static native methods. Init must run first, because it stores the activity and
 * creates the UiLifecycleHelper, and the host activity then forwards its lifecycle calls. Login
 * opens a session and calls nativeLoginSuccess when it opens. FacebookGetFriend opens the active
 * session with statusCallback, which on opening runs one of two Graph requests chosen by the
 * shared bIsInvitable flag. Each request sends every friend to nativeFriendListSet and then calls
 * nativeEndTry. SendMessageFriend shows a requests dialog on the UI thread and reports the result
 * through nativeEndSend.
 */
package com.milevo.SKLEGIONZ;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LzFacebook {

    /**
     * Passed as the requested permissions to every openActiveSession call in this class.
     */
    private static final ArrayList<String> PERMISSIONS =
            new ArrayList<String>() {{
                add("user_friends");
                add("public_profile");
            }};

    private static final String TAG = "FACEBOOK";

    /**
     * Written by FacebookGetFriend and read later from callbacks. It picks the query in
     * SessionStatusCallback and is passed to nativeFriendListSet, so the callbacks see the value
     * stored by the most recent call.
     */
    private boolean bIsInvitable;

    private UiLifecycleHelper uiHelper;
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
    /**
     * Used only by FacebookGetFriend. After logging the state it starts a friend query once the
     * session is open; a session that closes instead only ends the try.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChanged(session, state, exception);
            if (state.isOpened()) {
                if(bIsInvitable){
                    _get_friends_invitable();
                }
                else{
                    _get_friends();
                }
            } else if (state.isClosed()) {
                nativeEndTry();
            }
        }
    }

    /**
     * Handed to UiLifecycleHelper in Init; it only logs state changes and starts no queries.
     */
    private Session.StatusCallback lifecycleStatusCallback = new LifecycleStatusCallback();
    private class LifecycleStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChanged(session, state, exception);
        }
    }

    private Activity actInstance = null;

    List<String> friendList;

    /**
     * Must be called before any other method: actInstance is needed by openActiveSession,
     * runOnUiThread and the dialog builder, and uiHelper by the lifecycle methods.
     */
    public void Init(Activity act, Bundle savedInstanceState){
        actInstance = act;
        uiHelper = new UiLifecycleHelper(actInstance, lifecycleStatusCallback);
        uiHelper.onCreate(savedInstanceState);
    }

    public void onResume(){
        Session session = Session.getActiveSession();
        // Only opened or closed sessions are logged here; a session in any other state is skipped,
        // and uiHelper still gets onResume.
        if (session != null &&
                (session.isOpened() || session.isClosed()) ) {
            onSessionStateChanged(session, session.getState(), null);
        }
        uiHelper.onResume();
    }

    public void onPause(){
        uiHelper.onPause();
    }

    public void onDestroy(){
        uiHelper.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState){
        uiHelper.onSaveInstanceState(outState);
    }

    /**
     * The return value of ensureOpenSession is dropped; if a session is already open nothing
     * happens and nativeLoginSuccess is not called again.
     */
    public void Login(){
        ensureOpenSession();
    }

    private void onSessionStateChanged(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
            Log.i(TAG, "Logged in...");
        } else if (state.isClosed()) {
            Log.i(TAG, "Logged out...");
        }
        Log.d(TAG, "session state is " + state + ", isOpend:"+session.isOpened() + ", isClosed:"+session.isClosed());
    }

    /**
     * Returns true when the active session is already open and nothing is done, or false after it
     * has started opening one with the login UI allowed. The callback may run more than once, and
     * nativeLoginSuccess fires on each opened state it sees.
     */
    private boolean ensureOpenSession() {
        boolean bResult = true;
        if (Session.getActiveSession() == null ||
                !Session.getActiveSession().isOpened()) {
            Session.openActiveSession(actInstance, true, PERMISSIONS, new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    onSessionStateChanged(session, state, exception);
                    // The native side is told only when the session has opened.
                    if (state.isOpened()) {
                        nativeLoginSuccess();
                    }
                }
            });
            bResult = false;
        }
        return bResult;
    }

    /**
     * Always returns true; the friend query itself starts later in statusCallback once the session
     * reports opened, or the attempt ends there through nativeEndTry if the session closes.
     */
    public boolean FacebookGetFriend(boolean isInvitable) {

        bIsInvitable = isInvitable;
        boolean bResult = true;

        Session session = Session.getActiveSession();

        Log.d(TAG, "session start");
        if( session == null ) {

            Log.d(TAG, "session null");

            // A missing active session is replaced by a new one, so the branches below always have
            // a session.
            session = new Session(actInstance);
            Session.setActiveSession(session);
        }

        if( session != null ) {

            Log.d(TAG, "session state is " + session.getState() + ", isOpend:"+session.isOpened() + ", isClosed:"+session.isClosed());

            // A new session from above is neither opened nor closed, so it takes this branch and
            // may show the login UI; both other branches reopen without UI.
            if (!session.isOpened() && !session.isClosed()) {
                Log.d(TAG, "session PERMISSIONS");
                Session.openActiveSession(actInstance, true, PERMISSIONS, statusCallback);
            } else if (session.isOpened()) {
                Log.i(TAG, "session opened");
                Session.openActiveSession(actInstance, false, PERMISSIONS, statusCallback);
            } else {
                Log.i(TAG, "session not opened");
                Session.openActiveSession(actInstance, false, PERMISSIONS, statusCallback);
            }
        }

        return  bResult;
    }

    /**
     * Moves the work to the UI thread because _sendMessageFriend builds and shows a dialog.
     */
    public void SendMessageFriend(final String title, final String desc, final String[] friendIds)
    {
        actInstance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _sendMessageFriend(title, desc, friendIds);
            }
        });
    }

    /**
     * Queries /me/invitable_friends without a fields parameter, yet each entry is read for id,
     * name and picture.data.url. A missing key throws JSONException and ends the loop: entries
     * already sent stay delivered and the rest are dropped.
     */
    public void _get_friends_invitable()
    {
        Request.Callback callback = new Request.Callback() {
            public void onCompleted(Response response) {
                Log.i("Result: ", "Result: " + response.toString());
                try {
                    GraphObject graphObject = response.getGraphObject();
                    // A response with no graph object, such as a failed request, delivers no
                    // friends, but nativeEndTry below still runs.
                    if(graphObject != null){
                        JSONObject jsonObject = graphObject.getInnerJSONObject();
                        if(jsonObject != null){
                            JSONArray frinedArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < frinedArray.length(); i++) {
                                JSONObject object = frinedArray.getJSONObject(i);
                                JSONObject picObject = object.getJSONObject("picture");
                                JSONObject dataObject = picObject.getJSONObject("data");

                                nativeFriendListSet(bIsInvitable, object.getString("id"), object.getString("name"), dataObject.getString("url"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                nativeEndTry();
            }
        };

        // Uses whichever session is active when the request is created, which is the one just
        // opened by statusCallback.
        Request request = new Request(Session.getActiveSession(), "/me/invitable_friends", null, HttpMethod.GET, callback);
        request.executeAsync();

        Log.i(TAG, "_get_friends_invitable");
    }

    /**
     * Same flow as _get_friends_invitable but against /me/friends, with id, name and picture
     * requested explicitly.
     */
    public void _get_friends()
    {

        Bundle params = new Bundle();
        params.putString("fields", "id,name,picture");

        Request.Callback callback = new Request.Callback() {
            public void onCompleted(Response response) {
                Log.i("Result: ", "Result: " + response.toString());
                try {
                    GraphObject graphObject = response.getGraphObject();
                    if(graphObject != null){
                        JSONObject jsonObject = graphObject.getInnerJSONObject();
                        if(jsonObject != null){
                            // getJSONArray throws when "data" is absent; the catch below swallows
                            // it so the end signal is still sent.
                            JSONArray frinedArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < frinedArray.length(); i++) {
                                JSONObject object = frinedArray.getJSONObject(i);
                                Log.d("id",object.getString("id"));
                                Log.d("name",object.getString("name"));
                                JSONObject picObject = object.getJSONObject("picture");
                                JSONObject dataObject = picObject.getJSONObject("data");

                                nativeFriendListSet(bIsInvitable, object.getString("id"), object.getString("name"), dataObject.getString("url"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs once per completed request whether parsing succeeded, failed part way or
                // found nothing, so the native side can always finish its wait.
                nativeEndTry();
            }
        };

        Request request = new Request(Session.getActiveSession(), "/me/friends", params, HttpMethod.GET, callback);
        request.executeAsync();

        Log.i(TAG, "_get_friends");
    }

    // 메시지 보내기.
    public void _sendMessageFriend(String title, String desc, String[] friendIds)
    {
        // Builds the request parameters "to", "title" and "message" from the arguments.
        Bundle params = new Bundle();

        // comma-separated list of friend ids
        String toFriends = new String();

        // Joins the ids with commas and breaks before adding one after the last: ["a","b","c"]
        // gives "a,b,c", and an empty array leaves the string empty.
        for(int i=0; i<friendIds.length; i++)
        {
            toFriends += friendIds[i];

            if(i+1 == friendIds.length) break;
            toFriends += ",";
        }

        Log.d(TAG, "toFriends: "+ toFriends);
        params.putString("to", toFriends);
        params.putString("title", title);
        params.putString("message", desc);

        // The requests dialog is tied to the current active session, so a session should already
        // be open.
        WebDialog requestsDialog = (
                new WebDialog.RequestsDialogBuilder(actInstance,
                        Session.getActiveSession(),
                        params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        // Cancellation and any other error are both reported to native code as a
                        // failed send.
                        if (error != null) {
                            if (error instanceof FacebookOperationCanceledException) {
                                Log.v("message", "Request cancelled");
                                nativeEndSend(false);
                            } else {
                                Log.v("message", "Netwrok error");
                                nativeEndSend(false);
                            }
                        } else {
                            // A completion with no error but no "request" id is treated as a
                            // cancel and reported as failure; only a present id counts as sent.
                            final String requestId = values.getString("request");
                            if (requestId != null) {
                                Log.v("message", "Request sent");
                                nativeEndSend(true);
                            } else {
                                Log.v("message", "Request cancelled");
                                nativeEndSend(false);
                            }
                        }
                    }

                })
                .build();
        requestsDialog.show();

        Log.i(TAG, "_SendMessageFriend");
    }

    /**
     * These four static methods are the only way results leave this class; each is called from SDK
     * callbacks, not from the caller's thread.
     */
    public native static void nativeEndTry();
    public native static void nativeFriendListSet(boolean isInvitable, String id, String name, String url);
    public native static void nativeEndSend(boolean isSuccess);
    public native static void nativeLoginSuccess();

}
