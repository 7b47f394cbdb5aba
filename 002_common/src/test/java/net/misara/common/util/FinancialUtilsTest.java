/*
 * Checks FinancialUtils by pinning exact outputs for sample inputs: masking of bank account
 * numbers, naming New Zealand banks from the number's prefix, and the decimals, number format and
 * symbol chosen for each currency.
 */
package net.misara.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import net.misara.common.domain.CurrencyType;

import org.junit.Test;

public class FinancialUtilsTest {

    @Test
    public void masksTheBankAndBranchAndTheFirstTwoAccountDigits() {
        // The expected mask hides the bank, the branch and the first two of the seven account
        // digits, and keeps the rest and the suffix. The output always uses dashes, even when the
        // input is separated by spaces as on the next line.
        assertEquals("**-****-**34567-00", FinancialUtils.maskBankAccountNumber("12-3456-1234567-00"));
        assertEquals("**-****-**34567-001", FinancialUtils.maskBankAccountNumber("12 3456 1234567 001"));
        // Fifteen bare digits are split 2-4-7-2, and the second argument replaces the default mask
        // character.
        assertEquals("##-####-##34567-00", FinancialUtils.maskBankAccountNumber("123456123456700", "#"));
    }

    @Test
    public void leavesOtherLengthsUnmaskedAndBlankAsNull() {
        // A number with only five digits comes back with its separators dropped and nothing
        // masked.
        assertEquals("12345", FinancialUtils.maskBankAccountNumber("12-345"));
        assertNull(FinancialUtils.maskBankAccountNumber(" "));
    }

    @Test
    public void namesNewZealandBanksByTheirPrefix() {
        assertEquals("BNZ", FinancialUtils.getBankName("02-0100-0000000-00", "NZ"));
        assertEquals("KIWI BANK", FinancialUtils.getBankName("38-9000-0000000-00", "NZ"));
        // Only the "NZ" country is named, so the same BNZ number gives "Unknown" for "AU", as does
        // a one-digit number.
        assertEquals("Unknown", FinancialUtils.getBankName("02-0100-0000000-00", "AU"));
        assertEquals("Unknown", FinancialUtils.getBankName("9", "NZ"));
    }

    @Test
    public void cryptoCurrenciesUseFiveDecimalsAndOthersTwo() {
        // The lower-case code "btc" is accepted, and the unknown id 99 falls back to two decimals.
        assertEquals(5, FinancialUtils.getCurrencyDecimals("btc"));
        assertEquals("#0.00000", FinancialUtils.getCurrencyFormat(CurrencyType.USDT.getId()));
        assertEquals(2, FinancialUtils.getCurrencyDecimals(CurrencyType.NZD));
        assertEquals(2, FinancialUtils.getCurrencyDecimals(99));
        assertEquals("\u00A5", FinancialUtils.getCurrencySymbol("CNY"));
        // An unknown code falls back to "$".
        assertEquals("$", FinancialUtils.getCurrencySymbol("XYZ"));
    }
}
