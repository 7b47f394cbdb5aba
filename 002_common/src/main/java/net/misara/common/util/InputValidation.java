package net.misara.common.util;

import java.util.regex.Pattern;

/**
 * Format checks for user input. Each returns false for null. The length bounds match the
 * FAIL_EMAIL_LENGTH, FAIL_NAME_LENGTH and FAIL_PASSWORD_LENGTH codes that callers report.
 */
public class InputValidation {

    private static final int EMAIL_MIN_LENGTH = 6;
    private static final int EMAIL_MAX_LENGTH = 100;
    private static final int NAME_MIN_LENGTH = 1;
    private static final int NAME_MAX_LENGTH = 50;
    private static final int PASSWORD_MIN_LENGTH = 6;
    private static final int PASSWORD_MAX_LENGTH = 32;

    // local part @ domain with at least one dot, top-level part of two or more letters
    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");

    /**
     * 6 to 100 characters in the form name@domain.tld, for example "a.b@mail.co.nz".
     */
    public static boolean checkEmail(String email) {
        if (email == null) {
            return false;
        }
        if (email.length() < EMAIL_MIN_LENGTH || email.length() > EMAIL_MAX_LENGTH) {
            return false;
        }
        return EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * 1 to 50 characters once leading and trailing spaces are trimmed; a blank name fails.
     */
    public static boolean checkName(String name) {
        if (name == null) {
            return false;
        }
        int length = name.trim().length();
        return length >= NAME_MIN_LENGTH && length <= NAME_MAX_LENGTH;
    }

    /**
     * 6 to 32 characters.
     */
    public static boolean checkPassword(String password) {
        if (password == null) {
            return false;
        }
        return password.length() >= PASSWORD_MIN_LENGTH && password.length() <= PASSWORD_MAX_LENGTH;
    }
}
