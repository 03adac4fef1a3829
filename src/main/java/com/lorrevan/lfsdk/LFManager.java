/*
 * Runs a reader module over a serial line. powerOn switches the power node on, opens the port and
 * starts a thread that polls the input stream. Each chunk goes to a frame splitter that keeps a
 * partial frame across reads, and each complete frame goes to a parser that checks its XOR
 * checksum and calls the listeners. Callbacks run on the read thread, and nothing arrives until
 * powerOn succeeds.
 */
package com.lorrevan.lfsdk;

import android.util.Log;

import com.cyd.serialport.SerialPortControl;
import com.lorrevan.utils.DataConversionUtils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LFManager {

    /**
     * Only one listener of each kind is held; the add methods overwrite the earlier one, and a
     * null listener just skips that report.
     */
    private ReceiveCustomDataListener receiveCustomDataListener;
    private ReceiveDataListener receiveDataListener;
    private ReadThread mReadThread;
    private FileInputStream mInput;
    private FileDescriptor mFd;
    private final String powerName = "/dev/uhf_dev";
    private final String serialPortName = "/dev/ttyS1";
    private final byte powerOn = 1;
    private final byte powerOff = 0;
    private String TAG = "LFSDK";
    /**
     * Together with currentMsg it carries a partial frame from one chunk to the next.
     */
    private int readFlag = 1;//1:找开始标志2,: 找结束标志
    private List<Byte> currentMsg = new ArrayList<>();

    //打开电源，打开串口
    public boolean powerOn() {
        if (!SerialPortControl.ioControl(powerName, powerOn)) {
            Log.d(TAG, "powerOn: ioControl fail");
            return false;
        }
        // A null descriptor counts as failure; the power already switched on is left on.
        mFd = SerialPortControl.getInstance().getMFD(serialPortName, 9600, 8, 'n', 1);
        if (mFd != null) {
            mInput = new FileInputStream(mFd);
            mReadThread = new ReadThread();
            // Restarting the search means the next 0x02 clears bytes left in currentMsg by an
            // earlier session.
            readFlag = 1;
            mReadThread.start();
            return true;
        } else {
            Log.d(TAG, "powerOn: open serialport fail");
            return false;
        }
    }

    //关闭电源，关闭串口
    public boolean powerOff() {
        if (mReadThread != null) {
            // interrupt only sets the flag checked between polls; closing and nulling mInput below
            // also makes the loop return.
            mReadThread.interrupt();
            mReadThread = null;
        }
        //关闭串口
        if (mInput != null) {
            try {
                mInput.close();
                mInput = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Both steps are attempted even if the first fails, and the result is true only when both
        // succeed.
        boolean b1 = SerialPortControl.getInstance().closeUart();
        //关闭电源
        boolean b2 = SerialPortControl.ioControl(powerName, powerOff);
        return b1 && b2;
    }

    //设置解析数据回调
    public void addReceiveDataListener(ReceiveDataListener receiveDataListener) {
        this.receiveDataListener = receiveDataListener;
    }

    public void addReceiveCustomDataListener(ReceiveCustomDataListener receiveCustomDataListener) {
        this.receiveCustomDataListener = receiveCustomDataListener;
    }

    //读取串口数据
    class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                try {
                    // powerOff may null mInput at any time, so one read of it is used.
                    FileInputStream input = mInput;
                    if (input == null)
                        return;
                    int size = input.available();
                    if (size != 0) {
                        byte[] buffer = new byte[size];
                        input.read(buffer);
                        receiveInputStreamData(buffer);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    //读取
    private void receiveInputStreamData(byte[] data) {
        if (data == null) {
            return;
        }
        // Bytes before a 0x02 are dropped, a 0x02 inside a frame is kept as data, and the first
        // 0x03 ends the frame, so chunks 02 31 32 and 33 03 give one frame.
        for (int i = 0; i < data.length; i++) {
            if (readFlag == 1) {
                if (data[i] == 0x02) {
                    currentMsg.clear();
                    currentMsg.add(data[i]);
                    readFlag = 2;
                }
            } else if (readFlag == 2) {
                currentMsg.add(data[i]);
                if (data[i] == 0x03) {
                    byte[] current = new byte[currentMsg.size()];
                    for (int j = 0; j < currentMsg.size(); j++) {
                        current[j] = currentMsg.get(j);
                    }
                    analysisData(current);
                    readFlag = 1;
                }
            }
        }
    }

    //解析数据
    private void analysisData(byte[] data) {
        try {
            // The frame is STX, ASCII hex payload, two ASCII checksum characters, then ETX.
            // Removing the two markers and then the checksum leaves the payload. Frames under four
            // bytes throw here and are caught below.
            byte[] executeData = new byte[data.length - 2];
            byte[] customData = new byte[executeData.length - 2];
            byte[] xorData = new byte[2];
            System.arraycopy(data, 1, executeData, 0, executeData.length);
            System.arraycopy(executeData, 0, customData, 0, customData.length);
            System.arraycopy(executeData, customData.length, xorData, 0, 2);
            String hexData = new String(customData);
            // Example: payload "1234" XORs 0x12^0x34 to "26", and checksum bytes 32 36 become
            // "3236" then "26", so the frame passes; case is ignored.
            String xor = DataConversionUtils.byteToHex(DataConversionUtils.getXor(DataConversionUtils.hexToByteArray(hexData)));
            String xor2 = DataConversionUtils.convertHexToString(DataConversionUtils.bytesToHexString(xorData));
            if (xor.toUpperCase().equals(xor2.toUpperCase())) {
                if (receiveDataListener != null)
                    receiveDataListener.receiveData(hexData);
                // More than ten hex characters means at least six bytes. Bytes 0 to 4 are read in
                // reverse with two bits of byte 4 masked off, so the number is at most
                // 274877906943 and fits the twelve-digit padding.
                if (hexData.length() > 10) {
                    String finalUII = "";
                    byte[] hexBytes = DataConversionUtils.hexToByteArray(hexData);
                    String hexUII = String.format("%02x%02x%02x%02x%02x", (hexBytes[4] & 63), hexBytes[3], hexBytes[2], hexBytes[1], hexBytes[0]);
                    // This is byte 5 times four plus the top two bits of byte 4, from 0 to 1023.
                    int rssi = Integer.parseInt(String.format("%02x%02x", hexBytes[5], hexBytes[4]), 16) >> 6;
                    long uiiNum = Long.parseLong(hexUII, 16);
                    StringBuilder stringBuilder = new StringBuilder(String.valueOf(uiiNum));
                    int size = stringBuilder.length();
                    for (int i = size; i < 12; i++) {
                        stringBuilder.insert(0, "0");
                    }
                    // Example: bytes 01 00 00 00 40 02 give 9 and 1, so "9000000000001".
                    finalUII = rssi + "" + stringBuilder;
                    if (receiveCustomDataListener != null)
                        receiveCustomDataListener.receiveData(finalUII);
                } else {
                    // Example: "0000FF" drops its first four characters and reports "0000000255".
                    if (receiveCustomDataListener != null)
                        receiveCustomDataListener.receiveData(String.format("%010d", Integer.parseInt(hexData.substring(4), 16)));
                }
            }
        } catch (Exception e) {
            // Only this frame is lost; the read loop keeps going.
            e.printStackTrace();
            Log.e(TAG, "error: " + e.getMessage());
        }
    }

}
