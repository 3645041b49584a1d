package com.zenvitec.tianci_hw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaltalor.engine.controller.LoginHistory;
import com.jaltalor.engine.manager.impl.EventDispatcherImpl;
import com.jaltalor.entity.User;
import com.jaltalor.event.AccountEvent;
import com.jaltalor.event.UserLoginEvent;
import com.jaltalor.event.UserLogoutEvent;
import com.jaltalor.event.handler.AccountEventHandler;
import com.jaltalor.event.handler.UserLoginHandler;
import com.jaltalor.event.handler.UserLogoutHandler;
import com.jaltalor.utils.InputValidator;
import com.jaltalor.utils.TivicloudString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the account jobs rest on: the input checks of the login, register and bind screens,
 * the result codes the handlers route, and the login history behind the drop-down.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Test
    public void usernameIsLettersOrLettersWithDigitsOrAMobileOrAnEmail() {
        assertEquals(TivicloudString.username_blank, InputValidator.validateUsername(null));
        assertEquals(TivicloudString.username_blank, InputValidator.validateUsername("  "));
        for (String valid : new String[] {"hero", "hero7", "7hero", "a1b2", "13812345678", "a.b-c@mail.example.cn"}) {
            assertNull(valid, InputValidator.validateUsername(valid));
        }
        for (String invalid : new String[] {"12345", "23812345678", "1381234567", "he ro", "he_ro", "a@b", "hero!"}) {
            assertEquals(invalid, TivicloudString.username_format_incorrect, InputValidator.validateUsername(invalid));
        }
    }

    @Test
    public void passwordAndItsConfirmationAreSixToThirtyTwoLettersOrDigits() {
        String longest = "abcdefghij0123456789ABCDEFGHIJ12";
        assertEquals(TivicloudString.password_blank, InputValidator.validatePassword(" "));
        assertNull(InputValidator.validatePassword("abc123"));
        assertNull(InputValidator.validatePassword(longest));
        for (String invalid : new String[] {"abc12", longest + "3", "abc 123", "abc123!", " abc123"}) {
            assertEquals(invalid, TivicloudString.password_format_incorrect, InputValidator.validatePassword(invalid));
        }

        assertEquals(TivicloudString.confirm_password_blank, InputValidator.validateConfirmPassword("abc123", ""));
        assertEquals(TivicloudString.confirm_password_differ, InputValidator.validateConfirmPassword("abc123", "abc124"));
        assertEquals(TivicloudString.confirm_password_format_incorrect, InputValidator.validateConfirmPassword("abc", "abc"));
        assertNull(InputValidator.validateConfirmPassword("abc123", "abc123"));
    }

    @Test
    public void emailNeedsAUserAndADottedDomain() {
        assertEquals(TivicloudString.email_blank, InputValidator.validateEmail(""));
        for (String valid : new String[] {"hero@mail.example", "he.ro_x-1@mail.example.cn"}) {
            assertNull(valid, InputValidator.validateEmail(valid));
        }
        for (String invalid : new String[] {"hero", "hero@mail", "@mail.example", "hero@mail.example.", "he..ro@mail.example"}) {
            assertEquals(invalid, TivicloudString.email_format_incorrect, InputValidator.validateEmail(invalid));
        }
        assertFalse(InputValidator.isNotBlank(" "));
        assertTrue(InputValidator.isNotBlank("x"));
    }

    @Test
    public void handlersRouteLoginCodesZeroOneTwoLogoutZeroOneAndAccountChange() {
        EventDispatcherImpl dispatcher = new EventDispatcherImpl();
        List<String> heard = new ArrayList<>();
        dispatcher.registerEventHandler(new UserLoginHandler() {
            @Override
            protected void onLoginSuccess(User user) {
                heard.add("login " + user.getUserId());
            }

            @Override
            protected void onUserCancel() {
                heard.add("cancel");
            }

            @Override
            protected void onLoginFailed() {
                heard.add("failed");
            }

            @Override
            protected void onTPLoginFailed(String errorMsg) {
                heard.add("tp failed");
            }
        });
        dispatcher.registerEventHandler(new UserLogoutHandler() {
            @Override
            protected void onLogoutSuccess(User user) {
                heard.add("logout " + user.getUserId());
            }

            @Override
            protected void onUserNotLogin() {
                heard.add("not logged in");
            }
        });
        dispatcher.registerEventHandler(new AccountEventHandler() {
            @Override
            protected void onAccountLogin() {
                heard.add("account login");
            }

            @Override
            protected void onAccountLogout() {
                heard.add("account logout");
            }

            @Override
            protected void onAccountChange() {
                heard.add("account change");
            }
        });

        User user = new User("42", "Hero", "token", null);
        dispatcher.dispatchEvent(new UserLoginEvent(0, user));
        dispatcher.dispatchEvent(new UserLoginEvent(1, null));
        dispatcher.dispatchEvent(new UserLoginEvent(2, null));
        dispatcher.dispatchEvent(new UserLoginEvent(3, null));
        dispatcher.dispatchEvent(new UserLogoutEvent(0, user));
        dispatcher.dispatchEvent(new UserLogoutEvent(1, null));
        dispatcher.dispatchEvent(new AccountEvent(2));
        assertEquals(Arrays.asList("login 42", "cancel", "failed", "logout 42", "not logged in", "account change"), heard);
    }

    @Test
    public void historyKeepsNewestFirstWithoutBlanksAndARemovedNameStaysGone() {
        LoginHistory history = new LoginHistory(RuntimeEnvironment.getApplication());
        history.addUsername("first@mail.example");
        history.addUsername("13812345678");
        history.addUsername("");
        history.addUsername(null);
        history.addUsername("first@mail.example");
        assertEquals(Arrays.asList("first@mail.example", "13812345678"), history.getUsernames());

        history.getUsernames().clear();
        history.removeUsername("first@mail.example");
        history.removeUsername("nobody@mail.example");
        assertEquals(Arrays.asList("13812345678"), history.getUsernames());
        assertEquals(Arrays.asList("13812345678"), new LoginHistory(RuntimeEnvironment.getApplication()).getUsernames());
    }
}
