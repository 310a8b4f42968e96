/*
 * Checks the leaderboard calls that UnityProxy forwards, by the replies Unity receives. addBoards
 * builds two boards with scores and a friendship, and score renders the expected score JSON. ids
 * reduces a reply listing boards to just their ids, so list order can be compared without every
 * field.
 */
package com.ralnevan.android.unity3d;

import static org.junit.Assert.assertEquals;

import com.ralnevan.android.stub.NativeCore;

import org.junit.Test;

public class LeaderboardProxyTest extends UnityProxyTestBase {

    /** u1 (logged in) is friends with u2; "high" ranks high scores first, "time" (reverse) low ones. */
    private static void addBoards() {
        login("u1");
        NativeCore.addUser("u2", "Bob");
        NativeCore.addUser("u3", "Carol");
        NativeCore.addFriend("u1", "u2");
        NativeCore.addLeaderboard("high", "High score", false, false);
        NativeCore.addLeaderboard("time", "Best time", true, false);
        NativeCore.addScore("high", "u2", 200);
        NativeCore.addScore("high", "u3", 100);
        NativeCore.addScore("time", "u1", 30);
        NativeCore.addScore("time", "u2", 20);
        NativeCore.addScore("time", "u3", 10);
    }

    private static String score(String user, int value, int rank) {
        return "{\"userId\":\"" + user + "\",\"value\":" + value + ",\"displayValue\":\"" + value
                + "\",\"rank\":" + rank + "}";
    }

    /** The ids of a "{..},{..}," list of leaderboards, as "id;id;". */
    private static String ids(String boards) {
        // Each {"id":"X"...}, becomes "X;". The pattern stops at the first "}", so a board's JSON
        // must hold no nested object.
        return boards.replaceAll("\\{\"id\":\"(\\w+)\"[^}]*\\},", "$1;");
    }

    @Test
    public void getLeaderboardSendsEveryField() {
        addBoards();
        UnityProxy.getLeaderboard("{leaderboardId::time}");
        // Every board field is sent; noTime blanks the timestamps to "T".
        assertEquals("{\"id\":\"time\",\"appId\":\"app-1\",\"title\":\"Best time\",\"scoreFormat\":\"numeric\","
                + "\"scorePrecision\":0,\"iconUrl\":\"\",\"allowLowerScore\":false,\"reverse\":true,"
                + "\"archived\":false,\"defaultScore\":0,\"published\":\"T\",\"updated\":\"T\"}",
                noTime(expect("OnGetLeaderBoardCompleteSuccess")));
    }

    @Test
    public void getLeaderboardsAndGetAllLeaderboardsListTheBoards() {
        addBoards();
        NativeCore.addLeaderboard("coins", "Coins", false, false);
        // Only the listed boards come back, in the order of the requested ids: coins before high.
        UnityProxy.getLeaderboards("{leaderboardId::{coins,high},title}");
        assertEquals("coins;high;", ids(expect("OnGetLeaderBoardsCompleteSuccess")));
        UnityProxy.getAllLeaderboards("");
        // All boards come back in the order they were added: high and time by addBoards, then
        // coins by this test.
        assertEquals("high;time;coins;", ids(expect("OnGetAllLeaderBoardsCompleteSuccess")));
    }

    @Test
    public void updatedScoreIsRankedAndDeleted() {
        addBoards();
        UnityProxy.updateCurrentUserScore("{leaderboardId::high,value::150}");
        // On "high", 150 falls between u2's 200 and u3's 100, so u1 takes rank 2.
        assertEquals(score("u1", 150, 2), expect("OnUpdateUserScoreCompleteSuccess"));
        UnityProxy.getScore("{leaderboardId::high,userId::u2}");
        assertEquals(score("u2", 200, 1), expect("OnGetScoreCompleteSuccess"));
        // OptStart 1 skips the first-ranked entry, u2, and OptCount 2 returns the next two: u1 at
        // rank 2 and u3 at rank 3. The list ends with a trailing comma.
        UnityProxy.getTopScoresList("{leaderboardId::high,OptStart::1,OptCount::2}");
        assertEquals(score("u1", 150, 2) + "," + score("u3", 100, 3) + ",", expect("OnGetTopScorelistCompleteSuccess"));
        UnityProxy.deleteCurrentUserScore("high");
        assertEquals("", expect("OnDeleteUserScoreCompleteSuccess"));
        UnityProxy.getScore("{leaderboardId::high,userId::u1}");
        // After the delete u1 has no score on "high", so getScore answers with a 404 error.
        assertEquals("{\"code\":404,\"description\":\"unknown score of user: u1\"}", expect("OnGetScoreCompleteError"));
    }

    @Test
    public void friendsScoresOnAReverseBoardRankTheLowestFirst() {
        addBoards();
        UnityProxy.getFriendsScoresList("{leaderboardId::time}");
        // Only u1 and u1's friend u2 are listed. Ranks are board-wide, so u3's 10 holds rank 1
        // while u2's 20 and u1's 30 get ranks 2 and 3.
        assertEquals(score("u2", 20, 2) + "," + score("u1", 30, 3) + ",", expect("OnGetFriendScorelistCompleteSuccess"));
    }
}
