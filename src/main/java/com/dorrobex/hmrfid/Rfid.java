/*
 * Connects a JavaScript page to one of several handheld RFID readers, chosen at Init by device
 * brand and by which serial device files or system services exist. Init stores the chosen reader
 * kind in the static iRfidType and opens its port, and for two kinds it installs a Handler that
 * parses raw byte chunks. Read then stores the JS context that receives tags and starts
 * ReadThread, which pulls bytes from the port. ReadThread either posts those chunks to the Handler
 * or, for the iData kind, frames and decodes them itself through dataProcessing and analysisData.
 * Every decoded tag goes through sendJsonCallbackToJs to the last context given to Read, and
 * close_sync stops the thread and releases the port of the current kind, so Init must come before
 * Read, setPower and close_sync.
 */
package com.dorrobex.hmrfid;

import android.app.ScansManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.zyapi.CommonApi;
import android.zyapi.Conversion;

import android_serialport_api.SerialPortTool;

import com.dorrobex.hmrfid.alps.AlpsSerialManager;
import com.hc.so.SerialPort;
import com.cyd.serialport.SerialPortControl;
import com.lorrevan.utils.DataConversionUtils;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Rfid extends UZModule {

    protected SerialPort mSerialPort;
    protected OutputStream mOutputStream;
    private InputStream mInputStream;
    private ReadThread mReadThread;
    public static final String PATH = "/dev/ttyS3";
    CommonApi mCommonApi;
    /**
     * Static, so the context stored by the latest Read is shared by every instance; the handlers
     * and the reader thread send each decoded tag to it, and send nothing while it is null.
     */
    private static UZModuleContext mJsCallback;
    public static final String PATH_HJ = "/dev/ttyS1";
    public static final int BAUTRATE = 9600;
    /**
     * -1 means the type-1 port is not open; Read reopens the port when it sees -1, and close_sync
     * sets it back to -1.
     */
    private int mComFd = -1;
    private ScansManager mScansManager = null;
    /**
     * Reader kind: 0 is the /dev/ttyS3 serial port, 1 the CommonApi port on /dev/ttyS1, 2 the
     * scans service 125k callback, 3 the iData port, 4 the alps manager, and GetPDAType_sync may
     * also set -1. It is static and is re-read by ReadThread on every pass.
     */
    public static int iRfidType = 0;
    protected SerialPortTool serialPortTool;
    /**
     * Serial device of the type-3 reader, reassigned by Init for each brand.
     */
    private String serialPortName = PATH_HJ;
    private String powerName = "/dev/uhf_dev";
    private byte powerOn = 0x01;
    private byte powerOff = 0x00;
    /**
     * State of dataProcessing: 1 waits for a 0x02 start byte, 2 collects bytes up to a 0x03 end
     * byte.
     */
    private int readFlag = 1;
    /**
     * Bytes of the frame being collected, kept across reads so that a frame split between two
     * available() chunks is still joined.
     */
    private List<Byte> currentMsg = new ArrayList<>();
    private AlpsSerialManager manager;
    private FileDescriptor mFd;
    /**
     * Type-3 input stream; null means closed, which both Read and ReadThread check.
     */
    private FileInputStream mInput;

    public Rfid(UZWebView webView) {
        super(webView);
    }

    /**
     * Tries each reader kind in a fixed order: brand iData, brand alps, then /dev/ttyS3, the scans
     * service and /dev/ttyS1. The first match sets iRfidType and opens the port. The JS reply is
     * status true if a branch set data to 1, and false if none matched or an exception was thrown;
     * when none matched, iRfidType keeps its old value.
     */
    public void jsmethod_Init(UZModuleContext moduleContext) {
        int data = -1;
        try {
            if (Build.BRAND.equals("iData")) {
                serialPortName = "/dev/ttyS1";
                iRfidType = 3;
                // A second Init closes the earlier stream and reader first.
                jsmethod_close_sync(moduleContext);
                // Powers the reader through /dev/uhf_dev before the port is opened at 9600 baud, 8
                // data bits, no parity and 1 stop bit.
                SerialPortControl.ioControl(powerName, powerOn);
                mFd = SerialPortControl.getInstance().getMFD(serialPortName, BAUTRATE, 8, 'n', 1);
                mInput = new FileInputStream(mFd);
                mReadThread = new ReadThread();
                // Reset so that dataProcessing starts by looking for a frame start and drops any
                // half frame from an earlier session.
                readFlag = 1;
                mReadThread.start();
                data = 1;
            } else if (Build.BRAND.equals("alps")) {
                serialPortName = "/dev/ttysWK1";
                iRfidType = 4;
                // The alps kind is handled entirely by AlpsSerialManager; nothing in this class
                // reads or closes its port.
                manager = new AlpsSerialManager();
                manager.openSerialPort();
                manager.setOnSerialPortDataListener();
                data = 1;
            } else {
                File file = new File(PATH);
                // The scans service is set up whenever it exists, even when /dev/ttyS3 is chosen
                // next; its presence selects type 2 only when /dev/ttyS3 is missing.
                Object scansService = getContext().getSystemService("scans");
                if (scansService != null) {
                    mScansManager = (ScansManager) scansService;
                    mScansManager.set125kOutputmodule(0);
                    mScansManager.set125kOutputmode(2);
                }
                if (file.exists()) {
                    iRfidType = 0;
                    if (serialPortTool == null) {
                        serialPortTool = new SerialPortTool();
                    }
                    // Only opens the port here; the streams and the reader thread come from Read.
                    mSerialPort = serialPortTool.getSerialPort(PATH, BAUTRATE);
                    // new Handler() binds to the Looper of the thread running Init, so this
                    // parsing runs there and not on ReadThread. It rebuilds ASCII frames that
                    // start with '$' in the shared id buffer, with len as the fill count, and
                    // sends bytes 2 to 16 as a 15-character tag.
                    handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            switch (msg.what) {
                                case 1:
                                    byte[] recBytes = (byte[]) msg.obj;
                                    final int tmp = msg.arg1;
                                    if (tmp > 0) {
                                        // A 12-byte chunk that does not start with 'W' or '4': a
                                        // '$' chunk starts a frame in id, and any other chunk is
                                        // copied after it and completes the frame. For example,
                                        // two 12-byte reads give 24 bytes, of which id[2..16] is
                                        // the tag.
                                        if (tmp == 12 && recBytes[0] != 'W' && recBytes[0] != '4') {
                                            if (recBytes[0] == '$') {
                                                len = 0;
                                                System.arraycopy(recBytes, 0, id, 0, tmp);
                                                len += tmp;
                                            } else {
                                                // len is not advanced here, so the next continuation
                                                // chunk overwrites this one; len goes back to 0 once
                                                // the frame is sent.
                                                System.arraycopy(recBytes, 0, id, len, Math.min(tmp, id.length - len));
                                                if (id[0] == '$') {
                                                    len = 0;
                                                    byte[] bytes = new byte[15];
                                                    System.arraycopy(id, 2, bytes, 0, bytes.length);
                                                    try {
                                                        if (mJsCallback != null) {
                                                            String tagNumber = new String(bytes, "ascii");
                                                            JSONObject tagData = new JSONObject();
                                                            tagData.put("status", true);
                                                            tagData.put("msg", tagNumber);
                                                            sendJsonCallbackToJs(tagData);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        } else if (tmp >= 17 && recBytes[0] == '$'
                                                && (recBytes[1] == 'F' || recBytes[1] == 'E')) {
                                            byte[] bytes = new byte[15];
                                            System.arraycopy(recBytes, 2, bytes, 0, bytes.length);
                                            try {
                                                if (mJsCallback != null) {
                                                    String tagNumber = new String(bytes, "ascii");
                                                    JSONObject tagData = new JSONObject();
                                                    tagData.put("status", true);
                                                    tagData.put("msg", tagNumber);
                                                    sendJsonCallbackToJs(tagData);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else if (tmp > 5) {
                                            if (recBytes[0] == '$') {
                                                len = 0;
                                                System.arraycopy(recBytes, 0, id, 0, tmp);
                                                len += tmp;
                                                return;
                                            }
                                            if (len < 20) {
                                                System.arraycopy(recBytes, 0, id, len, Math.min(tmp, id.length - len));
                                                // Clamped to id.length so that len never points past
                                                // the 64-byte buffer.
                                                len = Math.min(len + tmp, id.length);
                                            }
                                            if (len >= 20) {
                                                if (id[19] == '#') {
                                                    len = 0;
                                                    byte[] bytes = new byte[15];
                                                    System.arraycopy(id, 2, bytes, 0, bytes.length);
                                                    try {
                                                        if (mJsCallback != null) {
                                                            String tagNumber = new String(bytes, "ascii");
                                                            JSONObject tagData = new JSONObject();
                                                            tagData.put("status", true);
                                                            tagData.put("msg", tagNumber);
                                                            sendJsonCallbackToJs(tagData);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                    };
                    data = 1;
                } else if (mScansManager != null) {
                    iRfidType = 2;
                    // Turns the 125k reader on; each decoded string then arrives through the
                    // listener below as a tag result.
                    mScansManager.set125kStatus(true);
                    mScansManager.set125kOnCompeleteListenner(new ScansManager.W125KCallBack() {
                        @Override
                        public void on125KStringCodedataCompelete(String s) {
                            try {
                                if (mJsCallback != null) {
                                    JSONObject tagData = new JSONObject();
                                    tagData.put("status", true);
                                    tagData.put("msg", s);
                                    sendJsonCallbackToJs(tagData);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void on125kArrayCodedataCompelete(byte[] bytes) {

                        }
                    });
                    data = 1;
                } else if (new File(PATH_HJ).exists()) {
                    iRfidType = 1;
                    mCommonApi = new CommonApi();
                    // mComFd keeps the handle for /dev/ttyS1 at 9600 baud 8N1; Read writes to it
                    // and close_sync closes it.
                    mComFd = mCommonApi.openCom(PATH_HJ, BAUTRATE, 8, 'N', 1);
                    // Also bound to the Looper of the Init thread. Chunks are appended to id, and
                    // once 8 or more bytes are buffered the first 8 form one frame, decoded from
                    // reversed hex into two decimal parts.
                    handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            switch (msg.what) {
                                case 1:
                                    byte[] recBytes = (byte[]) msg.obj;
                                    final int tmp = msg.arg1;
                                    if (tmp > 0) {
                                        try {
                                            // There is no bounds check here; if the chunk does not
                                            // fit, the catch below drops the buffered bytes by
                                            // setting len to 0.
                                            System.arraycopy(recBytes, 0, id, len, tmp);
                                            len = len + tmp;
                                            if (len >= 8) {
                                                byte[] byte1 = new byte[8];
                                                // The bytes after the first 8 are moved to the front
                                                // of a new 2048-byte buffer, so a second frame that
                                                // has already arrived is decoded when the next chunk
                                                // comes.
                                                byte[] byte2 = new byte[id.length - 8];
                                                System.arraycopy(id, 0, byte1, 0, byte1.length);
                                                System.arraycopy(id, 8, byte2, 0, byte2.length);
                                                id = new byte[64 * 32];
                                                System.arraycopy(byte2, 0, id, 0, byte2.length);
                                                String[] str = Conversion.BytesHexArry(byte1);
                                                // Bytes 1 and 0 form the first number and bytes 6
                                                // down to 2 form the second, each read in reverse
                                                // order; byte 7 is not used. For example, if bytes 1
                                                // and 0 read 03 and 84, front is 0384, which is 900.
                                                String front = str[1] + str[0];
                                                String end = str[6] + str[5] + str[4] + str[3] + str[2];
                                                String aData = String.valueOf(Long.parseLong(front, 16));
                                                String endData = String.valueOf(Long.parseLong(end, 16));
                                                // Zeros go after the first number so the tag has 15
                                                // digits: with 900 and 1193046, padding is 15-3-7=5
                                                // and the tag is 900000001193046. If the two parts
                                                // already exceed 15 digits, nothing is added.
                                                int padding = 15 - aData.length() - endData.length();
                                                for (int i = 0; i < padding; i++) {
                                                    aData = aData + '0';
                                                }
                                                try {
                                                    if (mJsCallback != null) {
                                                        JSONObject tagData = new JSONObject();
                                                        tagData.put("status", true);
                                                        tagData.put("msg", aData + endData);
                                                        sendJsonCallbackToJs(tagData);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                // Accounts for the 8 bytes just used; the leftover
                                                // bytes already sit at the front of the new id.
                                                len = len - 8;
                                                if (len < 0) {
                                                    len = 0;
                                                }
                                            }
                                        } catch (Exception e) {
                                            len = 0;
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                            }
                        }
                    };
                    Log.d("LHT", String.valueOf(mComFd));
                    data = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject jsObj = new JSONObject();
        try {
            if (data < 0) {
                jsObj.put("status", false);
            } else {
                jsObj.put("status", true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Init answers once and passes true; tag results go through sendJsonCallbackToJs instead.
        moduleContext.success(jsObj, true);
    }

    /**
     * Writes each android.os.Build field to the error log under the tag dsada and changes no
     * state.
     */
    private void getBuild() {
        Log.e("dsada", "MANUFACTURER=" + android.os.Build.MANUFACTURER);  //获取设备厂商
        Log.e("dsada", "BRAND=" + android.os.Build.BRAND);
        Log.e("dsada", "MODEL=" + android.os.Build.MODEL);  //获取手机型号
        Log.e("dsada", "VERSION.RELEASE=" + android.os.Build.VERSION.RELEASE);
        Log.e("dsada", "VERSION.SDK_INT=" + android.os.Build.VERSION.SDK_INT);
        Log.e("dsada", "DEVICE=" + android.os.Build.DEVICE);
        Log.e("dsada", "HOST=" + android.os.Build.HOST);
        Log.e("dsada", "ID=" + android.os.Build.ID);
        Log.e("dsada", "TIME=" + android.os.Build.TIME);
        Log.e("dsada", "TYPE=" + android.os.Build.TYPE);
        Log.e("dsada", "PRODUCT=" + android.os.Build.PRODUCT);  //获取设备产品名
        Log.e("dsada", "BOARD=" + android.os.Build.BOARD);
        Log.e("dsada", "DISPLAY=" + android.os.Build.DISPLAY);
        Log.e("dsada", "FINGERPRINT=" + android.os.Build.FINGERPRINT);
        Log.e("dsada", "HARDWARE=" + android.os.Build.HARDWARE);
        Log.e("dsada", "BOOTLOADER=" + android.os.Build.BOOTLOADER);
        Log.e("dsada", "TAGS=" + android.os.Build.TAGS);
        Log.e("dsada", "UNKNOWN=" + android.os.Build.UNKNOWN);
        Log.e("dsada", "USER=" + android.os.Build.USER);
    }

    /**
     * Turns the reader on when the id argument is 1 and off for any other value, using the method
     * of the current iRfidType; kinds 2 and 4 do nothing. The reply is status true whenever no
     * JSONException occurs, even when nothing was switched.
     */
    public void jsmethod_setPower(UZModuleContext moduleContext) {
        try {
            if (moduleContext.optInt("id") == 1) {
                if (iRfidType == 0) {
                    PowerUtil.power("1");
                } else if (iRfidType == 1) {
                    // GPIO 27 is put in mode 0, set as an output and driven high; power-off makes
                    // it an input and drives it low.
                    mCommonApi.setGpioMode(27, 0);
                    mCommonApi.setGpioDir(27, 1);
                    mCommonApi.setGpioOut(27, 1);

                } else if (iRfidType == 3) {
                    SerialPortControl.ioControl(powerName, powerOn);
                }
            } else {
                if (iRfidType == 0) {
                    PowerUtil.power("0");
                } else if (iRfidType == 1) {
                    mCommonApi.setGpioDir(27, 0);
                    mCommonApi.setGpioOut(27, 0);
                } else if (iRfidType == 3) {
                    SerialPortControl.ioControl(powerName, powerOff);
                }
            }
            JSONObject jsonVal = new JSONObject();
            jsonVal.put("status", true);
            moduleContext.success(jsonVal, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This registers the result callback. Types 0 and 3 reopen the port after close. Types 0, 1 and
     * 3 start a reader thread only if none is running. Type 1 raises GPIO 27 and writes the byte 0xAA.
     * Type 4 has no branch, so mJsCallback is not set for it.
     */
    public void jsmethod_Read(UZModuleContext moduleContext) {
        try {
            if (iRfidType == 0) {
                // close_sync sets mSerialPort to null, so a Read after close reopens /dev/ttyS3;
                // serialPortTool must already exist from Init.
                if (mSerialPort == null)
                    mSerialPort = serialPortTool.getSerialPort(PATH, BAUTRATE);
                // The streams are fetched on every Read so that ReadThread, which reads
                // mInputStream, sees the current port.
                mOutputStream = mSerialPort.getOutputStream();
                mInputStream = mSerialPort.getInputStream();
                if (mReadThread == null) {
                    mReadThread = new ReadThread();
                    mReadThread.start();
                }
                // Stored after the thread starts, so tags decoded before this line go to the
                // earlier context, or nowhere if that was null.
                mJsCallback = moduleContext;
            } else if (iRfidType == 3) {
                // close_sync clears mInput, so the port is opened again as Init does.
                if (mInput == null) {
                    mFd = SerialPortControl.getInstance().getMFD(serialPortName, BAUTRATE, 8, 'n', 1);
                    mInput = new FileInputStream(mFd);
                }
                if (mReadThread == null) {
                    // Reset before a fresh thread so that a frame left half-collected by the
                    // stopped thread is not continued.
                    readFlag = 1;
                    mReadThread = new ReadThread();
                    mReadThread.start();
                }
                mJsCallback = moduleContext;
            } else if (iRfidType == 1) {
                if (mComFd == -1) {
                    mComFd = mCommonApi.openCom(PATH_HJ, BAUTRATE, 8, 'N', 1);
                }
                mCommonApi.setGpioMode(27, 0);
                mCommonApi.setGpioDir(27, 1);
                mCommonApi.setGpioOut(27, 1);
                // Written on every Read, after GPIO 27 is driven high as in the power-on path of
                // setPower.
                byte[] bRfidStart = {(byte) 0xAA};
                mCommonApi.writeCom(mComFd, bRfidStart, bRfidStart.length);

                if (mReadThread == null) {
                    mReadThread = new ReadThread();
                    mReadThread.start();
                }
                mJsCallback = moduleContext;
            } else if (iRfidType == 2) {
                mJsCallback = moduleContext;
            }
        } catch (Exception e) {
            JSONObject jsonVal = new JSONObject();
            try {
                jsonVal.put("status", false);
                jsonVal.put("msg", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            moduleContext.success(jsonVal, true);
        }

    }

    /**
     * Stops and releases whatever the current iRfidType opened; type 4 has no branch. Returns
     * status true, or an empty object if a step threw.
     */
    public ModuleResult jsmethod_close_sync(UZModuleContext moduleContext) {
        JSONObject jsonVal = new JSONObject();
        try {
            if (iRfidType == 0) {
                if (mReadThread != null) {
                    // The reference is dropped at once so that the next Read starts a new thread,
                    // even while this one is still finishing a read.
                    mReadThread.interrupt();
                    mReadThread = null;
                }
                if (null != serialPortTool) {
                    serialPortTool.closeSerialPort();
                }
                mSerialPort = null;
            } else if (iRfidType == 1) {
                if (mReadThread != null) {
                    mReadThread.interrupt();
                    mReadThread = null;
                }
                mCommonApi.closeCom(mComFd);
                mComFd = -1;
            } else if (iRfidType == 2) {
                // Only turns the 125k output off; the listener stays registered, and Read for type
                // 2 only stores the context again.
                mScansManager.set125kStatus(false);
            } else if (iRfidType == 3) {
                if (mReadThread != null) {
                    mReadThread.interrupt();
                    mReadThread = null;
                }
                if (null != mInput) {
                    try {
                        mInput.close();
                        mInput = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Called even when the close from Init finds nothing open.
                SerialPortControl.getInstance().closeUart();
            }
            jsonVal.put("status", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ModuleResult(jsonVal);
    }

    /**
     * Repeats the detection of Init without opening anything and returns the kind number, or -1
     * when nothing matches. It has no alps branch, so on such a device it falls through to the
     * file checks, and it overwrites the static iRfidType that Read, setPower and close_sync act
     * on.
     */
    public ModuleResult jsmethod_GetPDAType_sync(UZModuleContext moduleContext) {
        if (Build.BRAND.equals("iData")) {
            iRfidType = 3;
        } else {
            File file = new File(PATH);
            if (file.exists()) {
                iRfidType = 0;
            } else {
                Object scansService = getContext().getSystemService("scans");
                if (scansService != null) {
                    iRfidType = 2;
                } else if (new File(PATH_HJ).exists()) {
                    iRfidType = 1;
                } else {
                    iRfidType = -1;
                }
            }
        }
        return new ModuleResult(iRfidType);
    }

    /**
     * Set by Init for types 0 and 1; ReadThread posts chunks to it, so those kinds need Init
     * before Read starts the thread.
     */
    private Handler handler;

    /**
     * Passes false as the second argument, where the one-time replies pass true, so each tag goes
     * to the same stored context.
     */
    private void sendJsonCallbackToJs(JSONObject msgJson) {
        if (mJsCallback != null) {
            mJsCallback.success(msgJson, false);
        }
    }

    /**
     * Fill count and buffer shared by the type-0 and type-1 handlers; type 1 replaces id with a
     * 2048-byte array after its first frame.
     */
    int len = 0;
    byte[] id = new byte[64];

    /**
     * Pulls bytes from the port of the current kind until it is interrupted or an I/O error ends
     * it.
     */
    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            // iRfidType is re-read on every pass, so changing it while the thread runs switches
            // which source is polled. interrupt() is only noticed between reads, or in a type-1
            // sleep, which it ends. A blocking type-0 read finishes first.
            while (!isInterrupted()) {
                int size;
                if (iRfidType == 0) {
                    // A new buffer for each read, because the Handler reads msg.obj later on
                    // another thread and a reused buffer could be overwritten first.
                    byte[] buffer = new byte[64];
                    // Ends the thread if Read has not set the stream.
                    if (mInputStream == null) return;
                    try {
                        size = mInputStream.read(buffer);
                        if (size > 0) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.arg1 = size;
                            msg.obj = buffer;
                            handler.sendMessage(msg);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                } else if (iRfidType == 3) {
                    try {
                        // Type 3 polls available() with no sleep and parses directly on this
                        // thread. close_sync may null mInput at any time, so one read of it is used.
                        FileInputStream input = mInput;
                        if (input == null) return;
                        int available = input.available();
                        // Reads only what available() reports, so the read should not block; each
                        // chunk is parsed before the next poll.
                        if (available != 0) {
                            byte temp[] = new byte[available];
                            input.read(temp);
                            dataProcessing(temp);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                } else {
                    try {
                        byte[] buffer = new byte[64];
                        // Type-1 path, also taken for any other kind value. readComEx reads up to
                        // 64 bytes, and a result of 0 or less waits one second before the next
                        // poll.
                        int length = mCommonApi.readComEx(mComFd, buffer, buffer.length, 0, 0);
                        if (length > 0) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.arg1 = length;
                            msg.obj = buffer;
                            handler.sendMessage(msg);
                        } else {
                            try {
                                sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Runs each byte through the readFlag state machine: bytes before a 0x02 are skipped, then
     * everything up to and including 0x03 is collected and passed to analysisData. A second 0x02
     * inside a frame is kept as data and is not treated as a new start.
     */
    private void dataProcessing(byte[] temp) {
        for (int i = 0; i < temp.length; i++) {
            if (readFlag == 1) {
                if (temp[i] == 0x02) {
                    currentMsg.clear();
                    currentMsg.add(temp[i]);
                    readFlag = 2;
                }
            } else if (readFlag == 2) {
                currentMsg.add(temp[i]);
                if (temp[i] == 0x03) {
                    byte[] bData = new byte[currentMsg.size()];
                    for (int j = 0; j < currentMsg.size(); j++) {
                        bData[j] = currentMsg.get(j);
                    }
                    analysisData(bData);
                    readFlag = 1;
                }
            }
        }

    }

    /**
     * Expects 0x02, the ASCII hex text of the tag, two ASCII hex checksum characters, then 0x03.
     * It checks that the XOR of the decoded tag bytes equals the checksum and drops the frame
     * silently if not, then builds the number as a 10-bit prefix followed by a 12-digit value. Any
     * exception, for instance from a frame that is too short, is printed and the frame is dropped.
     */
    private void analysisData(byte[] cache) {
        try {
            // Strips the 0x02 and the 0x03; the last two remaining bytes are the checksum
            // characters.
            byte[] byData = new byte[cache.length - 2];
            byte[] byEPC = new byte[byData.length - 2];
            byte[] byXor = new byte[2];
            System.arraycopy(cache, 1, byData, 0, byData.length);
            System.arraycopy(byData, 0, byEPC, 0, byEPC.length);// EPC 全球通用编码
            System.arraycopy(byData, byEPC.length, byXor, 0, byXor.length);
            String sData = new String(byEPC);
            // sData must be hex text of even length; the XOR of its decoded bytes is turned into
            // hex and compared with the two received characters, ignoring case.
            byte xorDecimal = DataConversionUtils.getXor(DataConversionUtils.hexToByteArray(sData));
            String xorHex = DataConversionUtils.byteToHex(xorDecimal);
            String res = DataConversionUtils.bytesToHexString(byXor);
            res = DataConversionUtils.convertHexToString(res);
            if (!xorHex.toUpperCase().equals(res.toUpperCase())) {
                return;
            }
            byEPC = DataConversionUtils.hexToByteArray(sData);
            StringBuilder resBuilder = new StringBuilder();
            // The low 38 bits come from decoded bytes 0 to 4, using only the low 6 bits of byte 4,
            // and are written most significant first. %02x on a negative byte prints its two
            // unsigned digits, so 0x84 gives 84.
            resBuilder.append(String.format("%02x", (byEPC[4] & 0x3f)));
            resBuilder.append(String.format("%02x", byEPC[3]));
            resBuilder.append(String.format("%02x", byEPC[2]));
            resBuilder.append(String.format("%02x", byEPC[1]));
            resBuilder.append(String.format("%02x", byEPC[0]));
            String sEPC = resBuilder.toString();

            // The top 2 bits of byte 4 and all 8 bits of byte 5 give k: with byte 5 equal to 0x03
            // and byte 4 equal to 0x84, 0x0384 is 900, and 900 >> 6 is 14.
            int k = Integer.parseInt(String.format("%02x", byEPC[5]) + String.format("%02x", byEPC[4]), 16) >> 6;

            long dec = Long.parseLong(sEPC, 16);
            StringBuilder result = new StringBuilder(String.valueOf(dec));
            // This local len hides the field len used by the handlers. The value is left-padded to
            // 12 digits: with bytes 15 cd 5b 07 84, sEPC is 04075bcd15, which is 17303325973,
            // padded to 017303325973, and the tag becomes 14017303325973.
            int len = 12 - result.length();
            for (int i = 0; i < len; i++) {
                result.insert(0, "0");
            }
            result.insert(0, String.valueOf(k));
            if (mJsCallback != null) {
                JSONObject tagData = new JSONObject();
                tagData.put("status", true);
                tagData.put("msg", result.toString());
                sendJsonCallbackToJs(tagData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives upper-case hex pairs separated by single spaces, with no trailing space: {0x0A, 0xFF}
     * gives 0A FF, and an empty array gives an empty string.
     */
    private static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() == 1) {
                stringBuilder.append("0");
            }
            stringBuilder.append(hv);
            stringBuilder.append(" ");
        }
        return stringBuilder.toString().toUpperCase().trim();
    }
}
