/*
 * Replacement for the printer maker's SDK (com.gprinter.utils.ConnMethod), which no registry
 * serves: how the printer is reached.
 */
package com.gprinter.utils;

public enum ConnMethod {
    BLUETOOTH
}
