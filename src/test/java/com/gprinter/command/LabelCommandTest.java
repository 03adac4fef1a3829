/*
 * Checks the bytes LabelCommand.drawImage produces for a decoded PNG: an ASCII BITMAP header of x,
 * y, width in bytes, height in rows and mode, then raw bitmap bytes, then CR LF. Dark pixels
 * become 0 bits and light ones 1 bits.
 */
package com.gprinter.command;

import static org.junit.Assert.assertArrayEquals;

import com.dorrobex.PrintApi.HMPrint;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LabelCommandTest {
    /** 16x2 PNG: the left 8 columns black, the right 8 white. */
    static final String HALF_BLACK = "iVBORw0KGgoAAAANSUhEUgAAABAAAAACCAIAAADej8umAAAAEklEQVR42mNgwAH+4wAMpGoAAOnML9G4WP2dAAAAAElFTkSuQmCC";

    /**
     * width is the target width in dots. The vector of boxed bytes is copied into a plain array so
     * assertArrayEquals can compare it.
     */
    private static byte[] bitmapCommand(int width) {
        LabelCommand command = new LabelCommand();
        command.drawImage(0, 0, width, HMPrint.stringToBitmap(HALF_BLACK));
        Vector<Byte> bytes = command.getCommand();
        byte[] out = new byte[bytes.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = bytes.get(i);
        }
        return out;
    }

    /**
     * Expected command: the ASCII head, then each int cut to its low byte, then CR LF.
     */
    private static byte[] concat(String head, int... data) {
        byte[] text = head.getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[text.length + data.length + 2];
        System.arraycopy(text, 0, out, 0, text.length);
        for (int i = 0; i < data.length; i++) {
            out[text.length + i] = (byte) data[i];
        }
        out[out.length - 2] = '\r';
        out[out.length - 1] = '\n';
        return out;
    }

    @Test
    public void darkPixelsBecomeZeroBitsRowByRow() {
        // On each of the 2 rows, the 8 black columns give 0x00 and the 8 white ones 0xFF, so the
        // command is 2 bytes wide and 2 rows high.
        assertArrayEquals(concat("BITMAP 0,0,2,2,0,", 0x00, 0xFF, 0x00, 0xFF), bitmapCommand(16));
    }

    @Test
    public void imageIsScaledToTheWidthInProportion() {
        // 8 dots wide samples every other column, and the height halves to one row.
        assertArrayEquals(concat("BITMAP 0,0,1,1,0,", 0x0F), bitmapCommand(8));
    }
}
