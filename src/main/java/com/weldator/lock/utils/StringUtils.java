package com.weldator.lock.utils;

import android.content.Context;

import com.weldator.lock.R;

import java.nio.charset.StandardCharsets;

public class StringUtils {

    /**
     * Longest lock or user name in UTF-8 bytes: a 16-byte frame holds 4 header bytes besides it,
     * and t_lock's name column is varchar(12).
     */
    private static final int NAME_MAX_BYTES = 12;

    /**
     * "0001e240" gives {0x00, 0x01, 0xE2, 0x40}.
     */
    public static byte[] toBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Two upper-case hex digits a byte, no separators.
     */
    public static String byte2HexStr(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The text whose bytes the hex string gives.
     */
    public static String hexStr2Str(String hex) {
        return new String(toBytes(hex));
    }

    /**
     * The 8 bits of b as 0 or 1, index 0 = most significant bit.
     */
    public static byte[] getBooleanArray(byte b) {
        byte[] array = new byte[8];
        for (int i = 7; i >= 0; i--) {
            array[i] = (byte) (b & 1);
            b = (byte) (b >> 1);
        }
        return array;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Null when the password is 6 digits, else the message to show.
     */
    public static String checkPassword(Context context, String password) {
        if (password == null || !password.matches("[0-9]{6}")) {
            return context.getString(R.string.password_rule);
        }
        return null;
    }

    /**
     * Null when the name is not empty and at most 12 bytes of UTF-8, else the message to show.
     */
    public static String checkName(Context context, String name) {
        if (isEmpty(name)) {
            return context.getString(R.string.name_empty);
        }
        if (name.getBytes(StandardCharsets.UTF_8).length > NAME_MAX_BYTES) {
            return context.getString(R.string.name_too_long);
        }
        return null;
    }
}
