/*
 * Stand-in for the handheld ROM's "scans" system service (android.app.ScansManager), which no
 * registry serves. While 125k reading is on, it hands each card number to the listener: the
 * numbers are the lines added, while reading is on, to the file named by the system property
 * scans.source (a file or a pipe).
 */
package android.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ScansManager {

    public interface W125KCallBack {
        void on125KStringCodedataCompelete(String s);

        void on125kArrayCodedataCompelete(byte[] bytes);
    }

    private W125KCallBack callBack;
    private Thread reader;

    public void set125kOutputmodule(int module) {
        System.out.println("ScansManager: 125k output module " + module);
    }

    public void set125kOutputmode(int mode) {
        System.out.println("ScansManager: 125k output mode " + mode);
    }

    public void set125kOnCompeleteListenner(W125KCallBack callBack) {
        this.callBack = callBack;
    }

    /** Starts or stops reading card numbers. */
    public synchronized void set125kStatus(boolean on) {
        System.out.println("ScansManager: 125k reading " + (on ? "on" : "off"));
        if (reader != null) {
            reader.interrupt();
            reader = null;
        }
        String source = System.getProperty("scans.source");
        if (on && source != null) {
            long start = new File(source).length();
            reader = new Thread(() -> readCards(source, start));
            reader.start();
        }
    }

    private void readCards(String source, long start) {
        try (BufferedReader in = new BufferedReader(new FileReader(source))) {
            in.skip(start);
            while (!Thread.currentThread().isInterrupted()) {
                String line = in.ready() ? in.readLine() : null;
                if (line == null) {
                    Thread.sleep(20);
                } else if (!line.trim().isEmpty() && callBack != null) {
                    callBack.on125KStringCodedataCompelete(line.trim());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // reading switched off
        }
    }
}
