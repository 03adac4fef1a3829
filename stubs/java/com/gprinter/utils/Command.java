/*
 * Replacement for the printer maker's SDK (com.gprinter.utils.Command), which no registry serves:
 * the printer's command set.
 */
package com.gprinter.utils;

public enum Command {
    TSC
}
