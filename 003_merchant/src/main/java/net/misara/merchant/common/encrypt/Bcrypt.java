package net.misara.merchant.common.encrypt;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Password hashing with bcrypt. The salt and cost are stored inside the hash.
 */
public class Bcrypt {

    private static final int LOG_ROUNDS = 10;

    public static String hashPassword(String plainPassword) {
        return BCrypt.hashpw(plainPassword, BCrypt.gensalt(LOG_ROUNDS));
    }

    /**
     * True when the plain password matches the stored bcrypt hash; false when no hash is stored
     * (a user invited by e-mail has an empty password until the invite link sets one).
     */
    public static boolean checkPassword(String plainPassword, String hashedPassword) {
        if (hashedPassword == null || !hashedPassword.startsWith("$2")) {
            return false;
        }
        return BCrypt.checkpw(plainPassword, hashedPassword);
    }
}
