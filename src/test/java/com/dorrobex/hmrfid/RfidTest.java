package com.dorrobex.hmrfid;

import static org.junit.Assert.assertEquals;

import android_serialport_api.SerialPortTool;

import host.ModuleHost;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The backends that need no /dev: iData and the scans service through device files that the test
 * makes, and none at all. /dev/ttyS3, /dev/ttyS1 alone and alps are run from the README's start.
 */
@RunWith(RobolectricTestRunner.class)
public class RfidTest {
    private static final String RFID = "com.dorrobex.hmrfid.Rfid";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final ModuleHost host = new ModuleHost();

    @After
    public void tearDown() {
        System.clearProperty("device.root");
        System.clearProperty("scans.source");
    }

    private List<String> call(String method, String params) throws Exception {
        return host.call(RFID, method, new JSONObject(params));
    }

    private static void append(File file, String data) throws IOException {
        Files.write(file.toPath(), data.getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.APPEND);
    }

    private List<String> readResults(int from, int count) throws InterruptedException {
        return host.awaitOutput(from, lines -> lines.size() >= count);
    }

    @Test
    public void withoutAReaderInitFails() throws Exception {
        assertEquals(List.of("Rfid.GetPDAType_sync: -1"), call("GetPDAType_sync", "{}"));
        assertEquals(List.of("Rfid.Init: {\"status\":false}"), call("Init", "{}"));
    }

    @Test
    public void iDataDeliversFramesWithAGoodXorChecksum() throws Exception {
        File port = new File(folder.newFolder("dev"), "ttyS1");
        port.createNewFile();
        System.setProperty("device.root", folder.getRoot().getPath());
        host.set(new JSONObject("{brand: 'iData'}"));
        assertEquals(List.of("Rfid.Init: {\"status\":true}"), call("Init", "{}"));
        assertEquals(List.of("Rfid.GetPDAType_sync: 3"), call("GetPDAType_sync", "{}"));
        assertEquals(List.of("Rfid.setPower: {\"status\":true}"), call("setPower", "{id: 1}"));
        call("Read", "{}");
        int from = host.output(0).size();
        // XOR of 01 00 00 00 40 00 is 41; the second frame's 40 is wrong.
        append(port, "\u000201000000400041\u0003\u000201000000400040\u0003noise\u0002FFFF");
        Thread.sleep(100);
        append(port, "FFFFFF07F8\u0003");
        readResults(from, 2);
        Thread.sleep(100);
        assertEquals(List.of("Rfid.Read: {\"status\":true,\"msg\":\"1000000000001\"}",
                "Rfid.Read: {\"status\":true,\"msg\":\"31274877906943\"}"), host.output(from));
        assertEquals(List.of("Rfid.close_sync: {\"status\":true}"), call("close_sync", "{}"));
        // Read after close opens the port again; the device holds only what comes after.
        Files.write(port.toPath(), new byte[0]);
        call("Read", "{}");
        from = host.output(0).size();
        append(port, "\u000201000000400041\u0003");
        assertEquals(List.of("Rfid.Read: {\"status\":true,\"msg\":\"1000000000001\"}"), readResults(from, 1));
        call("close_sync", "{}");
    }

    @Test
    public void scansServiceDeliversCardNumbersWhileReading() throws Exception {
        File cards = folder.newFile("cards");
        System.setProperty("scans.source", cards.getPath());
        host.set(new JSONObject("{scans: true}"));
        assertEquals(List.of("Rfid.Init: {\"status\":true}"), call("Init", "{}"));
        assertEquals(List.of("Rfid.GetPDAType_sync: 2"), call("GetPDAType_sync", "{}"));
        call("Read", "{}");
        int from = host.output(0).size();
        append(cards, "0001234567\n");
        assertEquals(List.of("Rfid.Read: {\"status\":true,\"msg\":\"0001234567\"}"), readResults(from, 1));
        assertEquals(List.of("Rfid.close_sync: {\"status\":true}"), call("close_sync", "{}"));
        append(cards, "0007654321\n");
        host.waitFor(200);
        assertEquals(2, host.output(from).size());
    }

    @Test
    public void serialPortReadsTheDeviceUntilClosed() throws Exception {
        File device = folder.newFile("ttyS3");
        append(device, "$0123456789A");
        SerialPortTool tool = new SerialPortTool();
        InputStream in = tool.getSerialPort(device.getPath(), 9600).getInputStream();
        byte[] buffer = new byte[64];
        assertEquals("$0123456789A", new String(buffer, 0, in.read(buffer), StandardCharsets.US_ASCII));
        tool.closeSerialPort();
        try {
            in.read(buffer);
            throw new AssertionError("read after close");
        } catch (IOException expected) {
            // the native close closed the descriptor
        }
    }
}
