/*
 * Checks user-entered account fields against fixed patterns. Each validate method returns null
 * when the input is acceptable and otherwise returns a message string from TivicloudString, so
 * callers test for null and show the text. Checks run blank first, then equality where relevant,
 * then format.
 */
package com.jaltalor.utils;

import java.util.regex.Pattern;

public class InputValidator {

    public static String validateUsername(String username) {
        if (username == null || username.trim().equals(""))
            return TivicloudString.username_blank;

        // This form is matched against the untrimmed name, so surrounding spaces fail it; the two
        // later forms trim first.
        Pattern usernameRegex1 = Pattern.compile("(^[0-9]+[a-zA-Z]+[a-zA-Z0-9]*$)|(^[a-zA-Z]+[0-9]+[a-zA-Z0-9]*$)|^[a-zA-Z]+$");
        boolean matches1 = usernameRegex1.matcher(username).matches();
        if (matches1) {
            return null;
        } else {

            Pattern usernameRegex2 = Pattern.compile("^1[0-9]{10}$");
            boolean matches2 = usernameRegex2.matcher(username.trim()).matches();

            if (matches2)
                return null;
            else {
                Pattern usernameRegex3 = Pattern.compile("^[A-Za-z0-9]+([._-][A-Za-z0-9]+)*@([0-9a-zA-Z]+\\.[a-zA-Z]{2,14}(\\.[a-zA-Z]{2})?)$");
                boolean matches3 = usernameRegex3.matcher(username.trim()).matches();
                if (matches3) {
                    return null;
                } else {
                    return TivicloudString.username_format_incorrect;
                }

            }
        }
    }

    /**
     * password must not be null, since equals is called on it; the format check runs only after
     * the two values match.
     */
    public static String validateConfirmPassword(String password, String confirmPassword) {
        if (confirmPassword == null || confirmPassword.equals(""))
            return TivicloudString.confirm_password_blank;

        if (!password.equals(confirmPassword))
            return TivicloudString.confirm_password_differ;

        Pattern passwordRegex = Pattern.compile("^[0-9A-Za-z]{6,32}$");
        boolean matches = passwordRegex.matcher(confirmPassword).matches();
        if (matches)
            return null;
        else
            return TivicloudString.confirm_password_format_incorrect;
    }

    public static String validateMobile(String mobile) {
        if (mobile == null || mobile.trim().equals(""))
            return TivicloudString.mobile_blank;
        Pattern mobileRegex = Pattern.compile("^1[0-9]{10}$");
        boolean matches = mobileRegex.matcher(mobile.trim()).matches();
        if (matches)
            return null;
        else
            return TivicloudString.mobile_format_incorrect;
    }

    /**
     * Accepts 6 to 32 ASCII letters or digits; the text is trimmed only for the blank test, so "
     * abc123" gets the format message, not the blank one.
     */
    public static String validatePassword(String password) {
        if (password == null || password.trim().equals(""))
            return TivicloudString.password_blank;

        Pattern passwordRegex = Pattern.compile("^[0-9A-Za-z]{6,32}$");
        boolean matches = passwordRegex.matcher(password).matches();
        System.out.println(matches + "verify password : ");
        if (matches)
            return null;
        else
            return TivicloudString.password_format_incorrect;
    }

    public static boolean isNotBlank(String string) {
        return !(string == null || string.trim().equals(""));
    }

    public static String validateEmail(String email) {
        if (email == null || email.trim().equals(""))
            return TivicloudString.email_blank;

        Pattern emailRegex = Pattern.compile("^[A-Za-z0-9]+([._-][A-Za-z0-9]+)*@([0-9a-zA-Z]+\\.[a-zA-Z]{2,14}(\\.[a-zA-Z]{2})?)$");
        boolean matches = emailRegex.matcher(email)
                .matches();
        if (matches)
            return null;
        else
            return TivicloudString.email_format_incorrect;
    }

    public static String validateCode(String code) {
        if (code == null || code.trim().equals(""))
            return TivicloudString.code_blank;

        // Exactly six digits, no more and no fewer.
        Pattern regex = Pattern.compile("^\\d{6}$");
        boolean matches = regex
                .matcher(code).matches();
        if (matches)
            return null;
        else
            return TivicloudString.code_format_incorrect;
    }

}
