/*
 * Opens a serial port at the given path and baud rate and keeps the handle, so closeSerialPort can
 * later close it and drop it.
 */
package android_serialport_api;

import com.hc.so.SerialPort;

import java.io.File;
import java.io.IOException;

/**
 * Opens one serial port and keeps it until closeSerialPort.
 */
public class SerialPortTool {
    private SerialPort mSerialPort;

    public SerialPort getSerialPort(String path, int baudrate) throws SecurityException, IOException {
        mSerialPort = new SerialPort(new File(path), baudrate, 0);
        return mSerialPort;
    }

    public void closeSerialPort() {
        if (mSerialPort != null) {
            mSerialPort.close();
            // Cleared so that a second closeSerialPort call does nothing.
            mSerialPort = null;
        }
    }
}
