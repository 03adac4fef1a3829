package com.hc.so;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

public class SerialPort {
    private static final String TAG = SerialPort.class.getSimpleName();

    static {
        System.loadLibrary("SerialPortTwo");
    }

    protected native FileDescriptor open(String path, int baudrate, int flags);

    protected native void close();


    /**
     * Returns true only if su exits with 0 and the device is then readable, writable and
     * executable; a null or missing device gives false.
     */
    boolean chmod777(File device) {

        Process su;
        if (null == device || !device.exists()) {
            return false;
        }
        try {
            su = Runtime.getRuntime().exec("/system/bin/su");
            // The trailing exit ends the su shell, so waitFor returns.
            String cmd = "chmod 777 " + device.getAbsolutePath() + "\n"
                    + "exit\n";
            su.getOutputStream().write(cmd.getBytes());
            if ((su.waitFor() == 0) && device.canRead() && device.canWrite()
                    && device.canExecute()) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }
}
