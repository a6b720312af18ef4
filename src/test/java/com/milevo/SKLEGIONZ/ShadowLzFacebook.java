/*
 * A Robolectric shadow replaces LzFacebook's native methods, so tests can read which native
 * callbacks ran and in what order.
 */
package com.milevo.SKLEGIONZ;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the game's native side: receives LzFacebook's native calls, logs them (tag Native)
 * and keeps them, in order, in calls.
 */
@Implements(LzFacebook.class)
public class ShadowLzFacebook {
    /**
     * The list is static, so it outlives a test, and TestHost.launch clears it. It is
     * synchronized, so callbacks made from a worker thread append without losing entries.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private static void hear(String call) {
        Log.i("Native", call);
        calls.add(call);
    }

    @Implementation
    protected static void nativeEndTry() {
        hear("nativeEndTry");
    }

    @Implementation
    protected static void nativeFriendListSet(boolean isInvitable, String id, String name, String url) {
        // This records, for example, nativeFriendListSet(false,7,a,null), and a null argument
        // prints as null.
        hear("nativeFriendListSet(" + isInvitable + "," + id + "," + name + "," + url + ")");
    }

    @Implementation
    protected static void nativeEndSend(boolean isSuccess) {
        hear("nativeEndSend(" + isSuccess + ")");
    }

    @Implementation
    protected static void nativeLoginSuccess() {
        hear("nativeLoginSuccess");
    }
}
