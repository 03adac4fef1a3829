/*
 * Stand-in for the handheld maker's android.zyapi.CommonApi, which no registry serves: serial
 * ports as plain device files, under the folder named by the system property device.root
 * (default "/"), and GPIO lines that only print what they were set to.
 */
package android.zyapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CommonApi {
    private static int nextFd = 3;
    private final Map<Integer, FileInputStream> inputs = new HashMap<>();
    private final Map<Integer, FileOutputStream> outputs = new HashMap<>();

    /** A descriptor for the device, or -1 when it cannot be opened. */
    public synchronized int openCom(String path, int baudrate, int dataBits, char parity, int stopBits) {
        File device = new File(System.getProperty("device.root", "/"), path);
        try {
            FileInputStream in = new FileInputStream(device);
            outputs.put(nextFd, new FileOutputStream(device, true));
            inputs.put(nextFd, in);
            return nextFd++;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public synchronized void closeCom(int fd) {
        try {
            if (inputs.containsKey(fd)) {
                inputs.remove(fd).close();
                outputs.remove(fd).close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized int writeCom(int fd, byte[] buf, int len) {
        FileOutputStream out = outputs.get(fd);
        try {
            if (out == null) {
                return -1;
            }
            out.write(buf, 0, len);
            return len;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Reads what the device holds now: 0 when nothing, -1 on a closed descriptor. */
    public int readComEx(int fd, byte[] buf, int len, int sec, int usec) {
        FileInputStream in;
        synchronized (this) {
            in = inputs.get(fd);
        }
        if (in == null) {
            return -1;
        }
        try {
            int available = in.available();
            return available > 0 ? in.read(buf, 0, Math.min(available, len)) : 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public int setGpioMode(int pin, int mode) {
        System.out.println("CommonApi: GPIO " + pin + " mode " + mode);
        return 0;
    }

    public int setGpioDir(int pin, int dir) {
        System.out.println("CommonApi: GPIO " + pin + " direction " + dir);
        return 0;
    }

    public int setGpioOut(int pin, int value) {
        System.out.println("CommonApi: GPIO " + pin + " out " + value);
        return 0;
    }
}
