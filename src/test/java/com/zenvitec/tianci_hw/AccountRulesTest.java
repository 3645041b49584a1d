/*
 * Pins down, with JUnit under Robolectric, what InputValidator accepts for usernames, passwords,
 * confirmations and emails, and how LoginHistory keeps names. Each validator test feeds blank,
 * valid and invalid samples and expects null for accepted input or a given TivicloudString message
 * constant. The history test changes one LoginHistory, then builds a second one on the same
 * application to show the changes are kept beyond the instance.
 */
package com.zenvitec.tianci_hw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaltalor.engine.controller.LoginHistory;
import com.jaltalor.utils.InputValidator;
import com.jaltalor.utils.TivicloudString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The rules the account jobs rest on: the input checks of the login, register and bind screens,
 * and the login history behind the drop-down. (Each login, logout and account handler code is
 * told apart by the game message the account jobs check.)
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Test
    public void usernameIsLettersOrLettersWithDigitsOrAMobileOrAnEmail() {
        // Null and whitespace-only input both give the blank message, not the format message.
        assertEquals(TivicloudString.username_blank, InputValidator.validateUsername(null));
        assertEquals(TivicloudString.username_blank, InputValidator.validateUsername("  "));
        for (String valid : new String[] {"hero", "hero7", "7hero", "13812345678", "a.b-c@mail.example.cn"}) {
            // The sample is the assertion message, so a failure names the input that broke the
            // rule.
            assertNull(valid, InputValidator.validateUsername(valid));
        }
        // Rejected: all digits that are not a mobile, an 11-digit number starting with 2, a
        // 10-digit one, an underscore, an email with no dotted domain, and punctuation.
        for (String invalid : new String[] {"12345", "23812345678", "1381234567", "he_ro", "a@b", "hero!"}) {
            assertEquals(invalid, TivicloudString.username_format_incorrect, InputValidator.validateUsername(invalid));
        }
    }

    @Test
    public void passwordAndItsConfirmationAreSixToThirtyTwoLettersOrDigits() {
        // Exactly 32 characters, the upper bound; the same string plus one character must fail
        // below.
        String longest = "abcdefghij0123456789ABCDEFGHIJ12";
        assertEquals(TivicloudString.password_blank, InputValidator.validatePassword(" "));
        assertNull(InputValidator.validatePassword("abc123"));
        assertNull(InputValidator.validatePassword(longest));
        // A leading space fails the format rule rather than being trimmed, while a lone space
        // counts as blank.
        for (String invalid : new String[] {"abc12", longest + "3", "abc123!", " abc123"}) {
            assertEquals(invalid, TivicloudString.password_format_incorrect, InputValidator.validatePassword(invalid));
        }

        // An empty confirmation reports blank, not a mismatch.
        assertEquals(TivicloudString.confirm_password_blank, InputValidator.validateConfirmPassword("abc123", ""));
        assertEquals(TivicloudString.confirm_password_differ, InputValidator.validateConfirmPassword("abc123", "abc124"));
        // Equal to the password but three characters long: matching alone is not enough, so the
        // format message comes back.
        assertEquals(TivicloudString.confirm_password_format_incorrect, InputValidator.validateConfirmPassword("abc", "abc"));
        assertNull(InputValidator.validateConfirmPassword("abc123", "abc123"));
    }

    @Test
    public void emailNeedsAUserAndADottedDomain() {
        assertEquals(TivicloudString.email_blank, InputValidator.validateEmail(""));
        for (String valid : new String[] {"hero@mail.example", "he.ro_x-1@mail.example.cn"}) {
            assertNull(valid, InputValidator.validateEmail(valid));
        }
        // Rejected: no @, a domain with no dot, an empty user part, a trailing dot, and two dots
        // in a row.
        for (String invalid : new String[] {"hero", "hero@mail", "@mail.example", "hero@mail.example.", "he..ro@mail.example"}) {
            assertEquals(invalid, TivicloudString.email_format_incorrect, InputValidator.validateEmail(invalid));
        }
        assertFalse(InputValidator.isNotBlank(" "));
        assertTrue(InputValidator.isNotBlank("x"));
    }

    @Test
    public void historyKeepsNewestFirstWithoutBlanksAndARemovedNameStaysGone() {
        // The history is built on the application context; line-end check below shows a fresh
        // instance sees the same names.
        LoginHistory history = new LoginHistory(RuntimeEnvironment.getApplication());
        history.addUsername("first@mail.example");
        history.addUsername("13812345678");
        // Empty and null names are ignored, not stored.
        history.addUsername("");
        history.addUsername(null);
        // Re-adding moves the name to the front instead of duplicating it; without this call the
        // order would be the mobile, then the email.
        history.addUsername("first@mail.example");
        assertEquals(Arrays.asList("first@mail.example", "13812345678"), history.getUsernames());

        // The test expects a copy back: clearing it leaves the stored history intact, as the next
        // assertion shows.
        history.getUsernames().clear();
        history.removeUsername("first@mail.example");
        // Removing a name that was never added is expected to change nothing and throw nothing.
        history.removeUsername("nobody@mail.example");
        assertEquals(Arrays.asList("13812345678"), history.getUsernames());
        // A new LoginHistory on the same application reads the removal, so it was kept.
        assertEquals(Arrays.asList("13812345678"), new LoginHistory(RuntimeEnvironment.getApplication()).getUsernames());
    }
}
