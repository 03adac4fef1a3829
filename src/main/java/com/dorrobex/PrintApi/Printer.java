package com.dorrobex.PrintApi;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.io.PortManager;
import com.gprinter.utils.CallbackListener;
import com.gprinter.utils.Command;

import java.io.IOException;
import java.util.Vector;

/**
 * Holds the one open printer port. States from getPrinterState: 0 ready, -2 out of paper, -3
 * cover or head open, -4 overheated, 1 printing, -1 no answer or no port; any other status byte
 * is returned as it came.
 */
public class Printer {
    private static final Printer INSTANCE = new Printer();
    /** TSC status query: ESC ! ? */
    private static final byte[] TSC_STATUS = {0x1B, 0x21, 0x3F};
    private static final int CHECK_TIMEOUT_MS = 2000;
    private static PortManager portManager;

    public static Printer getInstance() {
        return INSTANCE;
    }

    public static PortManager getPortManager() {
        return portManager;
    }

    /**
     * Closes any earlier port, then opens the new one on the pool and reports through the devices'
     * listener: Connecting, CheckCommand, then Success once the printer answers, or Failure.
     */
    public static void connect(final PrinterDevices devices) {
        close();
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                CallbackListener listener = devices.getCallbackListener();
                listener.onConnecting();
                PortManager port = new PortManager(devices);
                if (!port.openPort()) {
                    listener.onFailure();
                    return;
                }
                portManager = port;
                listener.onCheckCommand();
                if (getPrinterState(devices.getCommand(), CHECK_TIMEOUT_MS) == -1) {
                    portManager = null;
                    port.closePort();
                    listener.onFailure();
                    return;
                }
                listener.onSuccess(devices);
            }
        });
    }

    /** Sends the command set's status query and waits at most timeoutMs for the status byte. */
    public static synchronized int getPrinterState(Command command, long timeoutMs) {
        PortManager port = portManager;
        if (port == null || command != Command.TSC) {
            return -1;
        }
        byte[] reply = new byte[64];
        try {
            while (port.readData(reply) > 0) {
                // drops what came before the query
            }
            Vector<Byte> query = new Vector<>();
            for (byte b : TSC_STATUS) {
                query.add(b);
            }
            port.writeDataImmediately(query);
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < deadline) {
                int n = port.readData(reply);
                if (n > 0) {
                    return tscState(reply[n - 1] & 0xFF);
                }
                Thread.sleep(10);
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /** TSC status bits: 0x01 head open, 0x04 out of paper, 0x20 printing, 0x40 cover open, 0x80 temperature. */
    static int tscState(int status) {
        if (status == 0) {
            return 0;
        } else if ((status & 0x41) != 0) {
            return -3;
        } else if ((status & 0x04) != 0) {
            return -2;
        } else if ((status & 0x80) != 0) {
            return -4;
        } else if (status == 0x20) {
            return 1;
        }
        return status;
    }

    /** Closes the open port and reports Disconnect to its listener. */
    public static void close() {
        PortManager port = portManager;
        if (port != null) {
            portManager = null;
            port.closePort();
            port.getPrinterDevices().getCallbackListener().onDisconnect();
        }
    }
}
