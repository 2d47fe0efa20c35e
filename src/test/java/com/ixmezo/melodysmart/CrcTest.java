/*
 * Checks that Crc.of gives 0x29B1 for the ASCII bytes of "123456789".
 */
package com.ixmezo.melodysmart;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CrcTest {
    @Test
    public void givesTheCcittCheckValue() {
        assertEquals(0x29B1, Crc.of("123456789".getBytes()));
    }
}
