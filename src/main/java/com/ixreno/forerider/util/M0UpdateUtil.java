package com.ixreno.forerider.util;

/**
 * Helpers for the frames of the M0 bootloader (01 F1 / 01 03 / 01 05 / 01 07 / 01 09). The frames
 * follow the Modbus layout: address 01, a function byte, fields high byte first, and a
 * CRC-16/MODBUS (polynomial 0xA001 reflected, initial value 0xFFFF) at the end.
 */
public class M0UpdateUtil {

    /**
     * CRC-16/MODBUS of the first len bytes of data, as 4 lowercase hex characters to append to the
     * frame's hex text. Mode 1 puts the low byte first, as Modbus sends it; any other mode puts the
     * high byte first.
     */
    public static String CRC_16(byte[] data, int len, int mode) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x0001) != 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        int low = crc & 0xFF;
        int high = (crc >> 8) & 0xFF;
        if (mode == 1) {
            return String.format("%02x%02x", low, high);
        }
        return String.format("%02x%02x", high, low);
    }

    /**
     * A 32-bit value as 8 hex characters, high byte first: 0x08002000 gives "08002000".
     */
    public static String convert16HL4(int value) {
        return String.format("%08x", value);
    }

    /**
     * The low 16 bits of a value as 4 hex characters, high byte first: 1024 gives "0400".
     */
    public static String convert16HL2(int value) {
        return String.format("%04x", value & 0xFFFF);
    }
}
