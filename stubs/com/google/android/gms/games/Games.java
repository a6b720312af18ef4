/*
 * Stand-in for Google Play Games' Games entry points (play-services-games is not served here, and
 * there is no Play Games server). Achievements and Leaderboards keep each player's progress and best
 * scores in this process; the intents of their screens carry what those screens would show.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class Games {
    public static final AchievementsApi Achievements = new AchievementsApi();
    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();

    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
    public static final String ACTION_VIEW_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";

    private Games() {
    }

    private static String player(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return client.getAccountName();
    }

    public static final class AchievementsApi {
        // player -> achievement id -> steps reached
        private final Map<String, Map<String, Integer>> mSteps = new HashMap<String, Map<String, Integer>>();
        private final Map<String, ArrayList<String>> mUnlocked = new HashMap<String, ArrayList<String>>();

        private Map<String, Integer> steps(GoogleApiClient client) {
            String player = player(client);
            if (!mSteps.containsKey(player)) {
                mSteps.put(player, new HashMap<String, Integer>());
            }
            return mSteps.get(player);
        }

        /** Steps never go down: the achievement keeps the larger count. */
        public void setSteps(GoogleApiClient client, String id, int numSteps) {
            Map<String, Integer> steps = steps(client);
            Integer now = steps.get(id);
            steps.put(id, now == null ? numSteps : Math.max(now, numSteps));
        }

        public void increment(GoogleApiClient client, String id, int numSteps) {
            Map<String, Integer> steps = steps(client);
            Integer now = steps.get(id);
            steps.put(id, (now == null ? 0 : now) + numSteps);
        }

        public void unlock(GoogleApiClient client, String id) {
            String player = player(client);
            if (!mUnlocked.containsKey(player)) {
                mUnlocked.put(player, new ArrayList<String>());
            }
            if (!mUnlocked.get(player).contains(id)) {
                mUnlocked.get(player).add(id);
            }
        }

        /** Extras: "steps", a Bundle of achievement id to steps, and "unlocked", the ids unlocked. */
        public Intent getAchievementsIntent(GoogleApiClient client) {
            Bundle steps = new Bundle();
            for (Map.Entry<String, Integer> entry : steps(client).entrySet()) {
                steps.putInt(entry.getKey(), entry.getValue());
            }
            ArrayList<String> unlocked = mUnlocked.get(player(client));
            return new Intent(ACTION_VIEW_ACHIEVEMENTS)
                    .putExtra("steps", steps)
                    .putStringArrayListExtra("unlocked", unlocked == null ? new ArrayList<String>() : unlocked);
        }
    }

    public static final class LeaderboardsApi {
        // player + leaderboard id -> best score
        private final Map<String, Long> mBest = new HashMap<String, Long>();

        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            String key = player(client) + "/" + leaderboardId;
            Long best = mBest.get(key);
            if (best == null || score > best) {
                mBest.put(key, score);
            }
        }

        /** Extras: "leaderboard_id", and "score", the player's best there when there is one. */
        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            Intent intent = new Intent(ACTION_VIEW_LEADERBOARD).putExtra("leaderboard_id", leaderboardId);
            Long best = mBest.get(player(client) + "/" + leaderboardId);
            if (best != null) {
                intent.putExtra("score", best.longValue());
            }
            return intent;
        }
    }
}
