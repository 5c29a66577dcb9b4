package com.gprinter.utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns a printer's reply to a status query into a status number. 0 means ready; -1 means the
 * reply is not a status reply of that command set, so the caller may try another set.
 */
public class PrinterState {
    public static final int PAPER_OUT = 1;
    public static final int PAUSE = 2;
    public static final int HEAD_OPEN = 4;
    public static final int RIBBON_OUT = 8;

    public static int resolveData(byte[] data, Command command) {
        if (command == Command.ZPL) {
            return resolveZpl(data);
        }
        // ESC, TSC and CPCL reply with a single status byte.
        return data[0] & 0xFF;
    }

    /**
     * A ~HS reply is three STX...ETX strings. The first holds the paper out and pause flags as its
     * second and third fields, the second holds head up and ribbon out as its third and fourth.
     */
    private static int resolveZpl(byte[] data) {
        List<String[]> strings = new ArrayList<>();
        for (String part : new String(data, StandardCharsets.US_ASCII).split("\u0002")) {
            int end = part.indexOf('\u0003');
            if (end >= 0) {
                strings.add(part.substring(0, end).split(","));
            }
        }
        if (strings.size() < 2 || strings.get(0).length < 3 || strings.get(1).length < 4) {
            return -1;
        }
        int status = 0;
        if (isSet(strings.get(0)[1])) {
            status |= PAPER_OUT;
        }
        if (isSet(strings.get(0)[2])) {
            status |= PAUSE;
        }
        if (isSet(strings.get(1)[2])) {
            status |= HEAD_OPEN;
        }
        if (isSet(strings.get(1)[3])) {
            status |= RIBBON_OUT;
        }
        return status;
    }

    private static boolean isSet(String flag) {
        return "1".equals(flag.trim());
    }
}
