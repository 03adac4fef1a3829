package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Plain stand-in for the TSC label printer, on the far side of the RFCOMM socket that Robolectric
 * hands out. It prints what it receives (commands as text, bitmap data as its size) and answers
 * the status query ESC ! ? with its status byte. While the run makes it unreachable, the socket is
 * closed, so a connect fails.
 */
public class PrinterStandIn extends Thread {
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    volatile int status = 0;
    private final Consumer<String> out;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BluetoothSocket closedSocket;

    PrinterStandIn(Consumer<String> out) {
        this.out = out;
        setDaemon(true);
    }

    /** The socket that the next connect gets. */
    private static BluetoothSocket nextSocket() throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:00")
                .createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
    }

    /** Unreachable closes the socket that the next connect gets, so that connect fails. */
    synchronized void setReachable(boolean reachable) throws IOException {
        if (!reachable) {
            closedSocket = nextSocket();
            closedSocket.close();
        } else if (closedSocket != null) {
            closedSocket = null;
            ShadowBluetoothDevice.reset();
        }
    }

    @Override
    public void run() {
        // A later test has its own application and its own printer.
        Application application = RuntimeEnvironment.getApplication();
        try {
            while (RuntimeEnvironment.getApplication() == application) {
                BluetoothSocket socket = nextSocket();
                if (socket.isConnected()) {
                    serve(socket);
                } else {
                    sleep(5);
                }
            }
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        }
    }

    private void serve(BluetoothSocket socket) throws IOException, InterruptedException {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        // Later connects get a fresh socket.
        ShadowBluetoothDevice.reset();
        InputStream in = shadow.getOutputStreamSink();
        received.reset();
        while (socket.isConnected()) {
            int available = in.available();
            if (available == 0) {
                sleep(5);
                continue;
            }
            byte[] bytes = new byte[available];
            received.write(bytes, 0, in.read(bytes));
            while (handle(received.toByteArray(), shadow)) {
                // one command handled
            }
        }
    }

    /** Handles the first whole command in data, if any, and drops it from what was received. */
    private boolean handle(byte[] data, ShadowBluetoothSocket shadow) throws IOException {
        int used;
        if (data.length >= 3 && data[0] == 0x1B && data[1] == '!' && data[2] == '?') {
            shadow.getInputStreamFeeder().write(status);
            shadow.getInputStreamFeeder().flush();
            out.accept("printer: status query, answered " + status);
            used = 3;
        } else {
            String text = new String(data, StandardCharsets.ISO_8859_1);
            if (text.startsWith("BITMAP ")) {
                String[] head = text.split(",", 6);
                if (head.length < 6) {
                    return false;
                }
                int size = Integer.parseInt(head[2]) * Integer.parseInt(head[3]);
                int start = text.length() - head[5].length();
                if (data.length < start + size + 2) {
                    return false;
                }
                out.accept("printer: " + text.substring(0, start - 1) + " (" + size + " bytes of bitmap data)");
                used = start + size + 2;
            } else {
                int end = text.indexOf("\r\n");
                if (end < 0) {
                    return false;
                }
                out.accept("printer: " + text.substring(0, end));
                used = end + 2;
            }
        }
        received.reset();
        received.write(data, used, data.length - used);
        return true;
    }
}
