/*
 * Helpers for bank accounts and currencies: a bank label from the first two digits of an account
 * number for one country, a country id from a country code, masking of account numbers, and
 * per-currency decimal places, symbols and DecimalFormat patterns. Each currency helper has
 * overloads taking a code string or a numeric id. These resolve a CurrencyType through
 * CurrencyType.getEnum and fall back to 2 decimals, "$" or "#0.00" when the lookup gives null, the
 * same values the enum switches use for unlisted currencies.
 */
package net.misara.common.util;

import net.misara.common.domain.CountryEnum;
import net.misara.common.domain.CurrencyType;
import net.misara.common.model.BankAccount;

import org.apache.commons.lang3.StringUtils;

public class FinancialUtils {

    /**
     * The country must not be null, since equals is called on it. Any country other than the one
     * matching code gives "Unknown", as do blank or one-character account numbers.
     */
    public static String getBankName(String accountNumber, String country){

        if(!country.equals(CountryEnum.NEW_ZEALAND.getCode())){
            return "Unknown";
        }

        if(StringUtils.isBlank(accountNumber)){
            return "Unknown";
        }

        if(accountNumber.length()<2){
            return "Unknown";
        }

        // Only the first two characters choose the label, whatever separators follow. For example
        // "12-3140-0123456-00" gives prefix "12", and any prefix not listed falls to "Unknown".
        String bankPrefix = accountNumber.substring(0,2);
        switch(bankPrefix){
            case "01":
            case "04":
            case "06":
            case "11":
            case "25":
                return "ANZ";
            case "02":
            case "08":
                return "BNZ";
            case "12":
            case "24":
                return "ASB";
            case "03":
            case "13":
            case "14":
            case "16":
            case "17":
            case "18":
            case "19":
            case "20":
            case "21":
            case "22":
            case "23":
            case "27":
                return "WESTPAC";
            case "15":
                return "TSB";
            case "30":
                return "HSBC";
            case "31":
                return "CITIBANK";
            case "38":
                return "KIWI BANK";
            case "10":
                return "ICBC";
            default:
                return "Unknown";
        }
    }

    /**
     * Returns the matching enum id for the single recognised country code and 0 for any other
     * code. The country must not be null.
     */
    public static int getCountryId(String country){
        if(country.equals(CountryEnum.NEW_ZEALAND.getCode())){
            return CountryEnum.NEW_ZEALAND.getId();
        }

        return 0;
    }

    /**
     * Masking needs the stored country id to match and the number to split into at least four
     * hyphen-separated segments; otherwise the stored number is returned unchanged. For example
     * "12-3456-7891234-00" becomes "**-****-**91234-00". Segments beyond the fourth are kept as
     * they are.
     */
    public static String maskBankAccountNumber(BankAccount bankAccount, String maskCharacter){
        if(StringUtils.isBlank(maskCharacter)){
            // A blank mask defaults to "*". A longer mask string is repeated once per masked
            // digit, so the output then grows longer than the input.
            maskCharacter = "*";
        }
        // only nz bank accounts are masked
        if(bankAccount.getCountry() == CountryEnum.NEW_ZEALAND.getId()){
            // split into 4 segments, nz bank account might be in different format
            String[] bankAccountNumberParts = bankAccount.getAccountNumber().split("-");
            if (bankAccountNumberParts.length < 4) {
                return bankAccount.getAccountNumber();
            }
            // mask first 2 segments completely, third segment has its first 2 digits masked
            bankAccountNumberParts[0] = StringUtils.repeat(maskCharacter, bankAccountNumberParts[0].length());
            bankAccountNumberParts[1] = StringUtils.repeat(maskCharacter, bankAccountNumberParts[1].length());
            // A third segment of two or fewer characters is left unmasked.
            if (bankAccountNumberParts[2].length() > 2) {
                bankAccountNumberParts[2] = StringUtils.repeat(maskCharacter, 2) + bankAccountNumberParts[2].substring(2);
            }

            return String.join("-", bankAccountNumberParts);
        }
        else {
            return bankAccount.getAccountNumber();
        }
    }

    public static String maskBankAccountNumber(BankAccount bankAccount){
        return maskBankAccountNumber(bankAccount, null);
    }

    /**
     * Unlike the BankAccount overload, this one ignores country and the input's own separators. It
     * keeps digits only and, for 15 or 16 digits, cuts fixed 2/4/7/rest segments. For example
     * "12-3456-7891234-000" becomes "1234567891234000" and then "**-****-**91234-000". Blank input
     * gives null, and any other length returns the bare digit string unmasked.
     */
    public static String maskBankAccountNumber(String bankAccountNumber, String maskCharacter) {
        if (StringUtils.isBlank(maskCharacter)) {
            maskCharacter = "*";
        }
        if (StringUtils.isBlank(bankAccountNumber)) {
            return null;
        }

        // remove everything not number
        String bankAccountNumberClean = bankAccountNumber.replaceAll("[^0-9]", "");

        // only numbers with 15 or 16 digits are masked
        if (bankAccountNumberClean.length() == 15 || bankAccountNumberClean.length() == 16) {
            String[] bankAccountNumberParts = new String[4];
            // segment bank code
            bankAccountNumberParts[0] = bankAccountNumberClean.substring(0, 2);
            // segment branch code
            bankAccountNumberParts[1] = bankAccountNumberClean.substring(2, 6);
            // segment account number
            bankAccountNumberParts[2] = bankAccountNumberClean.substring(6, 13);
            // segment account suffix
            bankAccountNumberParts[3] = bankAccountNumberClean.substring(13);

            // mask first 2 segments completely, third segment has its first 2 digits masked
            bankAccountNumberParts[0] = StringUtils.repeat(maskCharacter, bankAccountNumberParts[0].length());
            bankAccountNumberParts[1] = StringUtils.repeat(maskCharacter, bankAccountNumberParts[1].length());
            // Always true here, because substring(6, 13) yields exactly seven digits.
            if (bankAccountNumberParts[2].length() > 2) {
                bankAccountNumberParts[2] = StringUtils.repeat(maskCharacter, 2) + bankAccountNumberParts[2].substring(2);
            }

            return String.join("-", bankAccountNumberParts);
        }
        return bankAccountNumberClean;
    }

    public static String maskBankAccountNumber(String bankAccountNumber) {
        return maskBankAccountNumber(bankAccountNumber, null);
    }

    /**
     * Get number of decimal digits
     */
    public static int getCurrencyDecimals(CurrencyType currency) {
        // The four listed crypto currencies get 5 decimal places and everything else gets 2. Keep
        // this in step with getCurrencyFormat.
        int decimals = 2;
        // Switching on a null enum throws NullPointerException, which is why the string and id
        // overloads check for null before calling this.
        switch (currency) {
            case LTC:
            case BTC:
            case USDT:
            case LTCT:
                decimals = 5;
                break;
            default:
        }
        return decimals;
    }

    public static int getCurrencyDecimals(String currencyStr){
        // An unknown code returns 2, the same value the switch gives for unlisted currencies.
        CurrencyType currency = CurrencyType.getEnum(currencyStr);
        if(currency == null){
            return 2;
        }
        else {
            return getCurrencyDecimals(currency);
        }
    }

    public static int getCurrencyDecimals(int currencyId){
        // An unknown id returns 2, matching the default branch of the enum overload.
        CurrencyType currency = CurrencyType.getEnum(currencyId);
        if(currency == null){
            return 2;
        }
        else {
            return getCurrencyDecimals(currency);
        }
    }

    /**
     * Get currency symbol
     */
    public static String getCurrencySymbol(CurrencyType currency){
        // "$" is the fallback for any currency without its own case. The string and id overloads
        // also return it when the lookup fails.
        String symbol = "$";
        switch (currency) {
            case BTC:
                symbol = "\u20BF";
                break;
            case LTC:
            case LTCT:
                symbol = "\u0141";
                break;
            case USDT:
                symbol = "\u20AE";
                break;
            case CNY:
                symbol = "\u00A5";
                break;
            case EUR:
                symbol = "\u20AC";
                break;
            case GBP:
                symbol = "\u00A3";
                break;
            default:
        }
        return symbol;
    }

    public static String getCurrencySymbol(String currencyStr){
        CurrencyType currency = CurrencyType.getEnum(currencyStr);
        if(currency == null){
            return "$";
        }
        else {
            return getCurrencySymbol(currency);
        }
    }

    public static String getCurrencySymbol(int currencyId){
        CurrencyType currency = CurrencyType.getEnum(currencyId);
        if(currency == null){
            return "$";
        }
        else {
            return getCurrencySymbol(currency);
        }
    }

    /**
     * Get format string to be used with DecimalFormat
     */
    public static String getCurrencyFormat(CurrencyType currency){
        // The number of zeros after the point must match getCurrencyDecimals: "#0.00" gives 2
        // places and "#0.00000" gives 5. For example DecimalFormat("#0.00") formats 0.5 as "0.50".
        String format = "#0.00";
        switch (currency) {
            case LTC:
            case BTC:
            case USDT:
            case LTCT:
                format = "#0.00000";
                break;
            default:
        }
        return format;
    }

    public static String getCurrencyFormat(String currencyStr){
        // An unresolved code falls back to the two-decimal pattern.
        CurrencyType currency = CurrencyType.getEnum(currencyStr);
        if(currency == null){
            return "#0.00";
        }
        else {
            return getCurrencyFormat(currency);
        }
    }

    public static String getCurrencyFormat(int currencyId){
        // An unresolved id falls back to the two-decimal pattern.
        CurrencyType currency = CurrencyType.getEnum(currencyId);
        if(currency == null){
            return "#0.00";
        }
        else {
            return getCurrencyFormat(currency);
        }
    }
}
