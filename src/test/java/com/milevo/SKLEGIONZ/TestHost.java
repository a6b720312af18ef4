package com.milevo.SKLEGIONZ;

import com.cyritix.dpl.DPLibrary;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the example host as a game's process would, on a fresh DPLibrary: Robolectric keeps the
 * classes, so their statics, from one test to the next.
 */
public final class TestHost {
    private TestHost() {
    }

    public static ActivityController<GameActivity> launch() {
        ReflectionHelpers.setStaticField(DPLibrary.class, "_instance", null);
        ShadowLzFacebook.calls.clear();
        return Robolectric.buildActivity(GameActivity.class).setup();
    }
}
