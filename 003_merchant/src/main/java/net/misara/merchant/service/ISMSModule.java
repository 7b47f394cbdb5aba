package net.misara.merchant.service;

/**
 * sms service
 */
public interface ISMSModule {

    /**
     * generate a verification code
     *
     * @return new code
     */
    String generateCode();

    /**
     * send code to user
     */
    boolean sendCodeToUser(String userId, String code);

    /**
     * check the sent code was correct
     */
    boolean checkUserCode(String userId, String code);

    /**
     * Mirrors the user ID pair: send a code to a phone, then check that same phone with the code
     * entered.
     */
    boolean sendCodeToPhone(String phone, String code);

    boolean checkPhoneCode(String phone, String code);
}
