/*
 * Replacement for the printer maker's SDK (com.gprinter.command.LabelCommand), which no registry
 * serves: builds one label as TSC (TSPL) command bytes.
 */
package com.gprinter.command;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class LabelCommand {

    /**
     * Only BACKWARD is defined in this stub, unlike the SDK, which also has FORWARD for value 0.
     */
    public enum DIRECTION {
        BACKWARD(1);

        private final int value;

        DIRECTION(int value) {
            this.value = value;
        }
    }

    /**
     * Only NORMAL is defined in this stub, unlike the SDK, which also has MIRROR for value 1.
     */
    public enum MIRROR {
        NORMAL(0);

        private final int value;

        MIRROR(int value) {
            this.value = value;
        }
    }

    /**
     * Only DNESITY4 is defined in this stub, unlike the SDK, which offers DNESITY0 through
     * DNESITY15.
     */
    public enum DENSITY {
        DNESITY4(4);

        private final int value;

        DENSITY(int value) {
            this.value = value;
        }
    }

    public enum RESPONSE_MODE {
        ON("ON");

        private final String value;

        RESPONSE_MODE(String value) {
            this.value = value;
        }
    }

    private final Vector<Byte> command = new Vector<>();

    private void addStrToCommand(String str) {
        for (byte b : str.getBytes(StandardCharsets.US_ASCII)) {
            command.add(b);
        }
    }

    /** Label width and height in millimetres. */
    public void addSize(int width, int height) {
        addStrToCommand("SIZE " + width + " mm," + height + " mm\r\n");
    }

    /** Gap between labels in millimetres. */
    public void addGap(int gap) {
        addStrToCommand("GAP " + gap + " mm,0 mm\r\n");
    }

    public void addDirection(DIRECTION direction, MIRROR mirror) {
        addStrToCommand("DIRECTION " + direction.value + "," + mirror.value + "\r\n");
    }

    public void addReference(int x, int y) {
        addStrToCommand("REFERENCE " + x + "," + y + "\r\n");
    }

    public void addDensity(DENSITY density) {
        addStrToCommand("DENSITY " + density.value + "\r\n");
    }

    public void addTear(RESPONSE_MODE mode) {
        addStrToCommand("SET TEAR " + mode.value + "\r\n");
    }

    public void addCls() {
        addStrToCommand("CLS\r\n");
    }

    /**
     * The bitmap scaled to width dots (height in proportion) as a 1-bit BITMAP command: a set bit
     * leaves the dot white, so dark opaque pixels become 0 bits.
     */
    public void drawImage(int x, int y, int width, Bitmap bitmap) {
        int height = bitmap.getHeight() * width / bitmap.getWidth();
        int widthBytes = (width + 7) / 8;
        addStrToCommand("BITMAP " + x + "," + y + "," + widthBytes + "," + height + ",0,");
        for (int row = 0; row < height; row++) {
            int srcY = row * bitmap.getHeight() / height;
            for (int col = 0; col < widthBytes; col++) {
                int bits = 0xFF;
                for (int bit = 0; bit < 8 && col * 8 + bit < width; bit++) {
                    int pixel = bitmap.getPixel((col * 8 + bit) * bitmap.getWidth() / width, srcY);
                    int gray = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
                    if (Color.alpha(pixel) >= 128 && gray < 128) {
                        bits &= ~(0x80 >> bit);
                    }
                }
                command.add((byte) bits);
            }
        }
        addStrToCommand("\r\n");
    }

    /** m sets of labels, n copies of each. */
    public void addPrint(int m, int n) {
        addStrToCommand("PRINT " + m + "," + n + "\r\n");
    }

    public void addSound(int level, int interval) {
        addStrToCommand("SOUND " + level + "," + interval + "\r\n");
    }

    public Vector<Byte> getCommand() {
        return command;
    }
}
