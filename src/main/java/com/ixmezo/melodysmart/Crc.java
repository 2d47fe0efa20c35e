/*
 * Computes the 16-bit CRC of a whole byte array in one call, bit by bit and without a table.
 */
package com.ixmezo.melodysmart;

/**
 * CRC-16/CCITT as the OTAU image headers carry it: polynomial 0x1021, initial value 0xFFFF, no
 * reflection, no final XOR.
 */
class Crc {
    private static final int POLYNOMIAL = 0x1021;

    public static int of(byte[] data) {
        // An empty array skips the loop and returns 0xFFFF.
        int crc = 0xFFFF;
        for (byte b : data) {
            // Each byte enters at the high end of the 16-bit register.
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; ++bit) {
                // Bits shifted above bit 15 build up in the int but never reach the 0x8000 test.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ POLYNOMIAL : crc << 1;
            }
        }
        // The mask drops those higher bits, leaving the 16-bit result.
        return crc & 0xFFFF;
    }
}
