/*
 * Checks the user lookup calls that UnityProxy forwards, by the replies Unity receives. Tests set
 * up users and friendships with addPeople or login. List replies wrap the users with start, count
 * and total paging values.
 */
package com.ralnevan.android.unity3d;

import static org.junit.Assert.assertEquals;

import com.ralnevan.android.stub.NativeCore;

import org.junit.Test;

public class PeopleProxyTest extends UnityProxyTestBase {

    @Test
    public void getCurrentUserAfterLoginReachesUnity() {
        login("u100");
        UnityProxy.GetCurrentUser("");
        // The test expects "U100" as both display name and nickname for user u100 as logged in by
        // login.
        assertEquals("{\"id\":\"u100\",\"displayName\":\"U100\",\"nickname\":\"U100\",\"hasApp\":true}",
                expect("OnGetUserCompleteSuccess"));
    }

    /** u1 is friends with u2 (Bob, age 20) and u3 (Carol, without the game). */
    private static void addPeople() {
        NativeCore.addUser("u1", "Alice");
        NativeCore.addUser("u2", "Bob");
        NativeCore.addUser("u3", "Carol");
        NativeCore.setUserField("u2", "age", "20");
        NativeCore.setUserField("u2", "ageRestricted", "false");
        NativeCore.setUserField("u3", "hasApp", "false");
        NativeCore.addFriend("u1", "u2");
        NativeCore.addFriend("u1", "u3");
    }

    @Test
    public void getUserSendsTheRequestedFieldsAndAnUnknownUserGetsTheErrorKey() {
        addPeople();
        UnityProxy.GetUser("{userId::u2,nickname,ageRestricted}");
        // Only the requested fields are sent; ageRestricted, stored as the text "false", reaches
        // Unity as a JSON boolean.
        assertEquals("{\"nickname\":\"Bob\",\"ageRestricted\":false}", expect("OnGetUserCompleteSuccess"));
        UnityProxy.GetUser("{userId::u9}");
        assertEquals("{\"code\":404,\"description\":\"unknown user: u9\"}", expect("OnGetUserCompleteError"));
    }

    @Test
    public void getUsersListsEachUserWithPaging() {
        addPeople();
        UnityProxy.GetUsers("{userId::{u1,u3},displayName}");
        // Users come back in the order of the requested ids, and total counts only those two.
        assertEquals("{{Users::{\"displayName\":\"Alice\"},{\"displayName\":\"Carol\"}},{start::0}{count::2}{total::2}}",
                expect("OnGetUsersCompleteSuccess"));
    }

    @Test
    public void getFriendsPagesTheFriends() {
        addPeople();
        UnityProxy.GetFriends("{userId::u1,OptStart::1,OptCount::1,nickname}");
        // u1's friends are u2 and u3. OptStart 1 with OptCount 1 skips u2 and returns Carol, while
        // total still counts both friends.
        assertEquals("{{Users::{\"nickname\":\"Carol\"}},{start::1}{count::1}{total::2}}",
                expect("OnGetUsersCompleteSuccess"));
    }

    @Test
    public void getFriendsWithGameLeavesOutFriendsWithoutTheGame() {
        addPeople();
        UnityProxy.GetFriendsWithGame("{userId::u1,id,hasApp}");
        // u3's hasApp is false, so only u2 is listed and total is 1.
        assertEquals("{{Users::{\"id\":\"u2\",\"hasApp\":true}},{start::0}{count::1}{total::1}}",
                expect("OnGetUsersCompleteSuccess"));
    }
}
