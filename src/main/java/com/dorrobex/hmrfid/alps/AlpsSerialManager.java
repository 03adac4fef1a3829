/*
 * Opens /dev/ttysWK1 at 9600 baud, and once setOnSerialPortDataListener is called, starts a read
 * thread that logs each chunk it receives. openSerialPort must run first, because the listener
 * takes the port's input stream.
 */
package com.dorrobex.hmrfid.alps;

import android.util.Log;

import com.hc.so.SerialPort;
import com.hc.so.thread.SerialPortReadThread;

import java.io.File;
import java.io.IOException;

/**
 * The reader port of alps devices, /dev/ttysWK1 at 9600; what arrives is logged.
 */
public class AlpsSerialManager {
    private static final String TAG = AlpsSerialManager.class.getSimpleName();
    private SerialPort mSerialPort;

    public void openSerialPort() throws SecurityException, IOException {
        mSerialPort = new SerialPort(new File("/dev/ttysWK1"), 9600, 0);
    }

    public void setOnSerialPortDataListener() {
        new SerialPortReadThread(mSerialPort.getInputStream()) {
            @Override
            public void onDataReceived(byte[] buffer) {
                // The bytes are turned into text with the platform's default charset.
                Log.i(TAG, "onDataReceived: " + new String(buffer));
            }
        }.start();
    }
}
