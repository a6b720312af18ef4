/*
 * Drives the game's web view through GameActivity under Robolectric, starting each test from a
 * freshly launched host with the view shown at 800 by 600. The tests check how the buttons are
 * labelled, that updateURL loads ordinary pages in the view and sends market links out to a store
 * app, and that Back and Close take the layout away.
 */
package com.milevo.SKLEGIONZ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LzWebViewTest {
    private GameActivity game;

    @Before
    public void setUp() {
        // TestHost.launch resets the shared statics before it builds the activity, so state from
        // an earlier test does not carry over into this one.
        game = TestHost.launch().get();
        // ShowWebview takes the Close label before the Back label, and the first test checks that
        // they land on button2 and button1.
        game.webView.ShowWebview(0, 0, 800, 600, "Close", "Back");
    }

    private WebView web() {
        return game.findViewById(R.id.webView1);
    }

    @Test
    public void showWebviewLabelsBackAndClose() {
        assertEquals(0x7f03006d, R.layout.webview);
        assertTrue(web().isShown());
        assertEquals("Back", ((Button) game.findViewById(R.id.button1)).getText().toString());
        assertEquals("Close", ((Button) game.findViewById(R.id.button2)).getText().toString());
    }

    @Test
    public void updateUrlLoadsPagesAndSendsStoreLinksToTheStore() {
        game.webView.updateURL("http://example.com/notice");
        assertEquals("http://example.com/notice", shadowOf(web()).getLastLoadedUrl());

        game.webView.updateURL("market://details?id=none");
        // No app resolves a market intent yet, so no activity starts, but the view is still
        // closed.
        assertNull(shadowOf(game).getNextStartedActivity());
        assertNull(web());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.milevo.SKLEGIONZ"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.android.vending";
        storeApp.activityInfo.name = "Store";
        // Registering a store app makes the market intent resolve, and the view is reopened
        // because the previous link closed it.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        game.webView.ShowWebview(0, 0, 800, 600, "Close", "Back");
        game.webView.updateURL(store.getDataString());
        assertEquals(store.getData(), shadowOf(game).getNextStartedActivity().getData());
        assertNull(web());
    }

    @Test
    public void goBackWalksHistoryThenClosesTheView() {
        for (String page : new String[] {"http://example.com/1", "http://example.com/2"}) {
            game.webView.updateURL(page);
            shadowOf(web()).pushEntryToHistory(page); // the page has loaded
        }

        assertTrue(game.webView.goBack());
        assertEquals("http://example.com/1", web().getUrl());
        // On the first page there is no earlier entry, so button1 closes the view instead of going
        // back.
        game.findViewById(R.id.button1).performClick();
        assertNull(web());
        assertFalse(game.webView.goBack());
    }

    @Test
    public void removeWebViewAndCloseButtonTakeTheLayoutAway() {
        game.findViewById(R.id.button2).performClick();
        assertNull(game.findViewById(R.id.button2));

        game.webView.ShowWebview(0, 0, 800, 600, "Close", "Back");
        game.webView.removeWebView();
        assertNull(game.findViewById(R.id.button1));
        // The test passes as long as updateURL does not throw when there is no layout to remove.
        game.webView.updateURL("market://details?id=none"); // a store link once the view is closed
    }
}
