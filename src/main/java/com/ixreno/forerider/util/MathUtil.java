package com.ixreno.forerider.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;

/**
 * Number formatting for the displays and small conversions of received data.
 */
public class MathUtil {

    /**
     * One decimal, e.g. 25 gives "25.0".
     */
    public static String formatDouble(double value) {
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * Three decimals, e.g. 0.2 gives "0.200".
     */
    public static String formatThreeDouble(double value) {
        return String.format(Locale.US, "%.3f", value);
    }

    /**
     * Rounds half up to one decimal.
     */
    public static double formatDoubleValue(double value) {
        return new BigDecimal(Double.toString(value)).setScale(1, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * The whole part, zero-padded to six digits for the six odometer cells, e.g. 123.9 gives
     * "000123".
     */
    public static String formatDoubleLong(double value) {
        return String.format(Locale.US, "%06d", (long) value);
    }

    public static byte[] listToByte(List<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }

    /**
     * Left-pads a binary string with zeros to eight digits, e.g. "101" gives "00000101".
     */
    public static String intTo8Bin(String binary) {
        StringBuilder sb = new StringBuilder(binary);
        while (sb.length() < 8) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /**
     * Rounds to the nearest int.
     */
    public static int Double2Int(double value) {
        return (int) Math.round(value);
    }

    /**
     * Hex pairs to ASCII text, e.g. "414243" gives "ABC". Zero bytes (padding) are skipped.
     */
    public static String convertHexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            int c = Integer.parseInt(hex.substring(i, i + 2), 16);
            if (c != 0) {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }
}
