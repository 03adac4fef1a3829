/*
 * Replacement for the printer maker's SDK (com.gprinter.utils.CallbackListener), which no registry
 * serves: the connection events that a connect reports.
 */
package com.gprinter.utils;

import com.gprinter.bean.PrinterDevices;

public interface CallbackListener {
    void onReceive(byte[] response);

    void onConnecting();

    void onCheckCommand();

    void onSuccess(PrinterDevices printerDevices);

    void onFailure();

    void onDisconnect();
}
