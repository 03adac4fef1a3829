/*
 * Opens a serial device file through a native open that returns a FileDescriptor, then wraps that
 * descriptor in one input stream and one output stream for callers. Before opening, the
 * constructor tries to grant access through an su shell when the process cannot read or write the
 * file. The descriptor stays in mFd for the native close, so a caller constructs the port, uses
 * the two streams, then calls close.
 */
package com.hc.so;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private static final String TAG = SerialPort.class.getSimpleName();

    static {
        System.loadLibrary("SerialPortTwo");
    }

    /** Read by the native close. */
    private FileDescriptor mFd;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    /**
     * Makes the device readable and writable through chmod777 when it is not, then opens it.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        // Both read and write access are required; missing either one triggers the su attempt, and
        // a failed attempt ends construction with SecurityException.
        if (!device.canRead() || !device.canWrite()) {
            if (!chmod777(device)) {
                throw new SecurityException("no access to " + device);
            }
        }
        mFd = open(device.getAbsolutePath(), baudrate, flags);
        // A null descriptor from the native open is the only failure signal checked here.
        if (mFd == null) {
            throw new IOException("cannot open " + device);
        }
        mFileInputStream = new FileInputStream(mFd);
        mFileOutputStream = new FileOutputStream(mFd);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    protected native FileDescriptor open(String path, int baudrate, int flags);

    public native void close();


    boolean chmod777(File device) {

        Process su = null;
        if (null == device || !device.exists()) {
            return false;
        }
        try {
            su = Runtime.getRuntime().exec("/system/bin/su");
            String cmd = "chmod 777 " + device.getAbsolutePath() + "\n"
                    + "exit\n";
            su.getOutputStream().write(cmd.getBytes());
            // Closing sends the buffered command to su.
            su.getOutputStream().close();
            // Success needs su to exit with 0 and the file to be readable, writable and executable
            // afterwards; anything else, including an IO or interrupt exception, falls through to
            // false.
            if ((su.waitFor() == 0) && device.canRead() && device.canWrite()
                    && device.canExecute()) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (su != null) {
                su.destroy();
            }
        }
        return false;
    }
}
