/*
 * Checks GenerateTransactionOrderId's byte reader and its order-id layout, building today's UTC
 * yyyyMMdd the same way the ids embed it.
 */
package net.misara.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GenerateTransactionOrderIdTest {

    @Test
    public void readsEightBytesLeastSignificantFirstWithoutSignExtension() {
        byte[] data = {9, (byte) 0xFF, 0x01, 0, 0, 0, 0, 0, (byte) 0x80};
        // Read from offset 1, lowest byte first, FF,01,0,0,0,0,0,80 gives 0x80000000000001FF.
        // Index 0 is skipped, and 0xFF stays FF instead of sign-extending.
        assertEquals(0x8000000000_0001FFL, GenerateTransactionOrderId.toInt64(data, 1));
    }

    @Test
    public void prefixesTheOrderIdByEnvironment() {
        String day = UTCTime.getUTCTime("UTC", "yyyyMMdd");
        // local adds L, staging S, dev D and prod no prefix before the day and serial; with the
        // flag false, a merchant like "P1" is ignored.
        assertEquals("L" + day + "000042", GenerateTransactionOrderId.getTransactionOrderId(null, false, "000042", "local"));
        assertEquals("S" + day + "7", GenerateTransactionOrderId.getTransactionOrderId("P1", false, "7", "staging"));
        assertEquals(day + "7", GenerateTransactionOrderId.getTransactionOrderId(null, false, "7", "prod"));
    }

    @Test
    public void payeaseOrdersCarryTheMerchantNumber() {
        String day = UTCTime.getUTCTime("UTC", "yyyyMMdd");
        // With the flag true and a merchant number, the id is day-number-serial with no
        // environment prefix; an empty number falls back to the plain form.
        assertEquals(day + "-1234-7", GenerateTransactionOrderId.getTransactionOrderId("1234", true, "7", "local"));
        assertEquals("D" + day + "7", GenerateTransactionOrderId.getTransactionOrderId("", true, "7", "dev"));
    }
}
