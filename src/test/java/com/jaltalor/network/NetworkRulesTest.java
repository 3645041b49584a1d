/*
 * Checks how the network layer turns transport outcomes into result codes and how request
 * subclasses reach their callbacks when an answer is unusable or never arrives. The answer helper
 * runs a plain BaseRequest against the server URL plus a path and polls through GameHost.await
 * until the callback has stored a Result. Two tests set platform.stub.refuse to make connections
 * fail, and tearDown clears it so later tests connect normally.
 */
package com.jaltalor.network;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaltalor.entity.User;
import com.unity3d.player.UnityPlayer;
import com.zenvitec.tianci_hw.GameHost;
import com.zenvitec.tianci_hw.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** What the network layer makes of answers no job meets, and a request whose callbacks no job reaches. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

    /**
     * Started in setUp; only the user-info test uses it, to log in a guest.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Drops Unity messages recorded by earlier tests so nothing carries over into this one.
        UnityPlayer.sentMessages.clear();
        main = GameHost.startGame();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails midway, so a refused-connection setting never leaks into the
        // next test.
        System.clearProperty("platform.stub.refuse");
    }

    /** The result the network client hands to a request for this server path. */
    private static Response.Result answer(String path) {
        // The callback sets this and the polling loop in await reads it, so the Result crosses
        // safely from whichever thread runs the callback.
        AtomicReference<Response.Result> result = new AtomicReference<>();
        // An anonymous subclass with no overrides, so only BaseRequest's own transport and
        // callback handling is exercised.
        BaseRequest request = new BaseRequest() {
        };
        // setUrl returns the request itself, which lets setCallback chain; the callback simply
        // stores the Result it is handed.
        request.setUrl(NetworkUtil.getServerUrl() + path).setCallback(result::set);
        request.execute();
        GameHost.await("answer from " + path, () -> result.get() != null);
        return result.get();
    }

    @Test
    public void transportOutcomesBecomeTheirCodes() throws Exception {
        // The asserts expect a non-JSON body to come back as code 6, with the raw text kept as a
        // string under the key data.
        Response.Result page = answer("/api/usercenter/profile");
        assertEquals("not JSON", 6, page.getCode());
        assertTrue(page.getData().getString("data").contains("Please log in again."));

        // With the property set the connection fails; the asserts expect code 5 and no data at
        // all.
        System.setProperty("platform.stub.refuse", "true");
        Response.Result refused = answer("/api/usercenter/login");
        assertEquals("unreachable", 5, refused.getCode());
        assertNull(refused.getData());
    }

    /** A success answer short of a field, and no answer at all, still reach the failure callbacks. */
    @Test
    public void loginRequestsReportAnswersTheyCannotUse() throws Exception {
        List<String> answers = new ArrayList<>();
        // The callback is fed directly with code 0 and a body holding only user_id; the expected
        // outcome is onLoginFailure with -122, not onLoginSuccess.
        new LoginRequest("player@example.com", "secret1") {
            @Override
            protected void onLoginFailure(int errorCode, String errorMsg) {
                answers.add("login " + errorCode);
            }

            @Override
            protected void onLoginSuccess(String email, String phone, String password, String userId, String name,
                    String token, Map<String, String> data) {
                answers.add("login success");
            }
        }.getCallback().onResponse(new Response.Result(0, new JSONObject("{\"user_id\":\"1\"}")));

        // The guest request is executed for real, so the refused connection must also reach its
        // failure callback, with the transport code 5.
        System.setProperty("platform.stub.refuse", "true");
        new GuestLoginRequest() {
            @Override
            protected void onGuestLoginSuccess(String userId, String token, String name, Map<String, String> data,
                    boolean isNewUser) {
                answers.add("guest success");
            }

            @Override
            protected void onGuestLoginFailure(int ret, String msg) {
                answers.add("guest " + ret);
            }
        }.execute();
        // Two entries means both callbacks ran; the direct call above comes first, which the order
        // check on the next line relies on.
        GameHost.await("guest login answer", () -> answers.size() == 2);
        assertEquals(asList("login -122", "guest 5"), answers);
    }

    @Test
    public void userInfoRequestReachesBothCallbacks() {
        User guest = GameHost.loginAsGuest(main);

        List<String> answers = new ArrayList<>();
        // First round uses the guest's own token, second the same token with a suffix the server
        // must not accept.
        for (String token : new String[] {guest.getToken(), guest.getToken() + "-stale"}) {
            new UserInfoRequest(guest.getUserId(), token) {
                @Override
                protected void onUserInfo(String name, String mobile, String udid, String uid, String email,
                        String createdTime, String thirdParty) {
                    // The device id changes from run to run, so only its being non-empty is
                    // recorded.
                    answers.add("info " + uid + " " + name + " guest device " + !udid.isEmpty());
                }

                @Override
                protected void onError(int code, String errorMessage) {
                    answers.add("error " + code + " " + errorMessage);
                }
            }.execute();
            // Each round waits for its own answer before the next starts, so answers.get(0) is
            // always the valid token's and get(1) the stale one's.
            GameHost.await("user info", () -> answers.size() == (token.equals(guest.getToken()) ? 1 : 2));
        }
        assertEquals("info " + guest.getUserId() + " " + guest.getDisplayName() + " guest device true", answers.get(0));
        // The expected text comes from NetworkUtil itself rather than being written out here.
        assertEquals("error -16 " + NetworkUtil.getErrorMessage(-16), answers.get(1));
    }
}
