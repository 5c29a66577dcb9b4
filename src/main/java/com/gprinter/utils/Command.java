package com.gprinter.utils;

/**
 * The printer command sets a port can detect or be preset to.
 */
public enum Command {
    ESC,
    TSC,
    CPCL,
    ZPL
}
