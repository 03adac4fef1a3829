/*
 * Polls an InputStream on its own thread and hands each non-empty chunk to the subclass through
 * onDataReceived, until the thread is interrupted, the stream is gone or a read fails.
 */
package com.hc.so.thread;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public abstract class SerialPortReadThread extends Thread {
    private static final String TAG = SerialPortReadThread.class.getSimpleName();
    private InputStream mInputStream;
    private byte[] mReadBuffer;

    public SerialPortReadThread(InputStream stream) {
        this.mInputStream = stream;
    }

    @Override
    public void run() {
        super.run();
        while (!isInterrupted()) {
            try {
                if (mInputStream == null)
                    return;
                Log.i(TAG, "run: ");
                // The buffer is sized to the bytes available before the 20 ms sleep, so bytes that
                // arrive during the sleep wait for the next pass, and with none waiting the read
                // fills nothing and no callback fires.
                mReadBuffer = new byte[mInputStream.available()];
                SystemClock.sleep(20);
                int size = 0;
                if (mInputStream != null) {
                    size = mInputStream.read(mReadBuffer);
                    if (size > 0) {
                        byte[] readBytes = new byte[size];
                        System.arraycopy(mReadBuffer, 0, readBytes, 0, size);
                        onDataReceived(readBytes);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    public abstract void onDataReceived(final byte[] buffer);

    @Override
    public synchronized void start() {
        super.start();
    }

    /**
     * Interrupts the loop, then closes and nulls the stream; a read blocked at that moment ends
     * through IOException, and the null check stops any later pass.
     */
    public void release() {
        interrupt();//中断线程
        if (mInputStream != null) {
            try {
                mInputStream.close();
                mInputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
