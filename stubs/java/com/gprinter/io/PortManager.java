/*
 * Replacement for the printer maker's SDK port (com.gprinter.io.PortManager), which no registry
 * serves: the Bluetooth RFCOMM link to one printer, through Android's Bluetooth API.
 */
package com.gprinter.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.utils.Command;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;

public class PortManager {
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final PrinterDevices printerDevices;
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    public PortManager(PrinterDevices printerDevices) {
        this.printerDevices = printerDevices;
    }

    public PrinterDevices getPrinterDevices() {
        return printerDevices;
    }

    public Command getCommand() {
        return printerDevices.getCommand();
    }

    /** Connects to the device with the devices' MAC address; false when it cannot. */
    public boolean openPort() {
        try {
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(printerDevices.getMacAddress())
                    .createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            socket.connect();
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            return true;
        } catch (IOException | RuntimeException e) {
            closePort();
            return false;
        }
    }

    public void writeDataImmediately(Vector<Byte> data) throws IOException {
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        outputStream.write(bytes);
        outputStream.flush();
    }

    /** Reads what has arrived, without blocking: 0 when nothing has. */
    public int readData(byte[] buffer) throws IOException {
        int available = inputStream.available();
        return available > 0 ? inputStream.read(buffer, 0, Math.min(available, buffer.length)) : 0;
    }

    public void closePort() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        socket = null;
    }
}
