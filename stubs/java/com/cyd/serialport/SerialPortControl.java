/*
 * Stand-in for the handheld maker's com.cyd.serialport.SerialPortControl, which no registry
 * serves: the power switch only prints what it was set to, and the UART is the plain device file
 * under the folder named by the system property device.root (default "/").
 */
package com.cyd.serialport;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SerialPortControl {
    private static final SerialPortControl INSTANCE = new SerialPortControl();
    private RandomAccessFile uart;

    public static SerialPortControl getInstance() {
        return INSTANCE;
    }

    public static boolean ioControl(String device, byte value) {
        System.out.println("SerialPortControl: " + device + " power " + value);
        return true;
    }

    /** The opened device's descriptor, or null when it cannot be opened. */
    public synchronized FileDescriptor getMFD(String path, int baudrate, int dataBits, char parity, int stopBits) {
        try {
            uart = new RandomAccessFile(new File(System.getProperty("device.root", "/"), path), "rw");
            return uart.getFD();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized boolean closeUart() {
        try {
            if (uart != null) {
                uart.close();
                uart = null;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
