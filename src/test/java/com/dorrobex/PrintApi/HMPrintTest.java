package com.dorrobex.PrintApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.ModuleHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HMPrintTest {
    private static final String HMPRINT = "com.dorrobex.PrintApi.HMPrint";
    private static final String ADDRESS = "00:11:22:33:44:55";
    /** 8x1 PNG, all white. */
    private static final String WHITE = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAABCAIAAABsYngUAAAADElEQVR42mP4jwMAACr8F+mGA+mEAAAAAElFTkSuQmCC";
    /** 16x2 PNG, half black. */
    private static final String HALF_BLACK = "iVBORw0KGgoAAAANSUhEUgAAABAAAAACCAIAAADej8umAAAAEklEQVR42mNgwAH+4wAMpGoAAOnML9G4WP2dAAAAAElFTkSuQmCC";

    private final ModuleHost host = new ModuleHost();

    @After
    public void tearDown() throws Exception {
        // Printer keeps the open port in a static field that lives across tests, so each test ends
        // by closing it.
        host.call(HMPRINT, "close", null);
    }

    private List<String> call(String method, JSONObject params) throws Exception {
        return host.call(HMPRINT, method, params);
    }

    /**
     * Returns every line printed from index from on, polling for up to about 3 s until one starts
     * with prefix. On timeout it returns whatever is there, so the caller's assertion reports the
     * failure.
     */
    private List<String> awaitLine(int from, String prefix) throws Exception {
        return host.awaitOutput(from, lines -> lines.stream().anyMatch(line -> line.startsWith(prefix)));
    }

    private void set(String device) throws Exception {
        host.set(new JSONObject(device));
    }

    private List<String> connect() throws Exception {
        // Marks where the output ends now, so only the lines of this Connect are returned.
        int from = host.output(0).size();
        call("Connect", new JSONObject().put("address", ADDRESS));
        // The list returned starts with Connecting and CheckCommand, which the connect test checks
        // by index.
        return awaitLine(from, "HMPrint.Connect: {\"type\":\"Success\"");
    }

    @Test
    public void initRequestsBluetoothWhenOffAndGetDevicesListsPairedOnes() throws Exception {
        set("{bluetooth: false, paired: [{name: 'Label printer', address: '" + ADDRESS + "'}]}");
        // With Bluetooth off, init first prints its success and then asks to enable it. ModuleHost
        // prints the started activity's action and request code after the module's own lines.
        assertEquals(List.of("HMPrint.init: {\"status\":true}",
                        "activity: startActivityForResult android.bluetooth.adapter.action.REQUEST_ENABLE 2"),
                call("init", null));
        assertEquals(List.of("HMPrint.getDevices: {\"status\":true,\"list\":[{\"name\":\"Label printer\",\"address\":\"" + ADDRESS + "\"}]}"),
                call("getDevices", null));
    }

    @Test
    public void connectReportsItsEventsAndCloseDisconnects() throws Exception {
        // Before any Connect there is no port, so the check reads false.
        assertEquals(List.of("HMPrint.isConnect_sync: false"), call("isConnect_sync", null));
        List<String> events = connect();
        assertEquals("HMPrint.Connect: {\"type\":\"Connecting\",\"msg\":\"连接中\"}", events.get(0));
        assertEquals("HMPrint.Connect: {\"type\":\"CheckCommand\",\"msg\":\"查询中\"}", events.get(1));
        assertEquals(List.of("HMPrint.isConnect_sync: true"), call("isConnect_sync", null));
        // Printer.close calls onDisconnect on the caller's thread, so the Disconnect event is
        // among the lines of this call itself.
        assertEquals(List.of("HMPrint.Connect: {\"type\":\"Disconnect\",\"msg\":\"断开连接\"}"), call("close", null));
        assertEquals(List.of("HMPrint.isConnect_sync: false"), call("isConnect_sync", null));
    }

    @Test
    public void connectFailsWhenTheSocketCannotConnect() throws Exception {
        set("{printer: false}");
        int from = host.output(0).size();
        call("Connect", new JSONObject().put("address", ADDRESS));
        // Only the Failure line is awaited, and no port is kept afterwards, as the next check
        // shows.
        assertTrue(awaitLine(from, "HMPrint.Connect: {\"type\":\"Failure\"").contains(
                "HMPrint.Connect: {\"type\":\"Failure\",\"msg\":\"连接失败\"}"));
        assertEquals(List.of("HMPrint.isConnect_sync: false"), call("isConnect_sync", null));
    }

    @Test
    public void printerStateNamesTheStatus() throws Exception {
        // With no port, getPrinterState returns -1, which appears here as the failure text.
        assertEquals("HMPrint.getPrinterState_sync: 获取失败", call("getPrinterState_sync", null).get(0));
        connect();
        assertTrue(call("getPrinterState_sync", null).contains("HMPrint.getPrinterState_sync: 正常"));
        set("{printerStatus: 4}");
        // printerStatus 4 is bit 0x04, which tscState maps to -2, out of paper.
        assertTrue(call("getPrinterState_sync", null).contains("HMPrint.getPrinterState_sync: 缺纸"));
        set("{printerStatus: 64}");
        // 64 is 0x40, which the 0x41 mask catches before the paper check, giving -3.
        assertTrue(call("getPrinterState_sync", null).contains("HMPrint.getPrinterState_sync: 开盖"));
    }

    @Test
    public void tscStatusBitsMapToStates() {
        assertEquals(0, Printer.tscState(0x00));
        assertEquals(-3, Printer.tscState(0x01));
        assertEquals(-2, Printer.tscState(0x04));
        // 0x20 gives 1 only as the sole bit set; 0x21 would hit the 0x41 mask first and give -3.
        assertEquals(1, Printer.tscState(0x20));
        // 0x44 has both the cover bit and the paper bit. The 0x41 test comes first, so the result
        // is -3, not -2.
        assertEquals(-3, Printer.tscState(0x44));
        assertEquals(-4, Printer.tscState(0x80));
    }

    /**
     * Keeps only the SIZE, BITMAP and PRINT lines, so each printed label adds exactly three
     * entries.
     */
    private static List<String> labels(List<String> lines) {
        List<String> labels = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("printer: SIZE") || line.startsWith("printer: BITMAP") || line.startsWith("printer: PRINT")) {
                labels.add(line);
            }
        }
        return labels;
    }

    @Test
    public void printConnectsFirstThenPrintsEachImageInOrder() throws Exception {
        int from = host.output(0).size();
        // There is no Connect beforehand, so the print call connects to the address itself. Each
        // image in the Content array becomes its own label.
        call("print", new JSONObject("{type: 'Bitmap', w: 40, h: 30, gap: 2}").put("address", ADDRESS)
                .put("Content", new JSONArray().put(HALF_BLACK).put(WHITE)));
        // Six label lines mean both images went out, with three lines each.
        List<String> lines = host.awaitOutput(from, done -> labels(done).size() == 6);
        assertTrue(lines.contains("HMPrint.print: {\"type\":\"Success\",\"msg\":\"连接成功\"}"));
        assertTrue(lines.contains("HMPrint.print: {\"type\":\"PrintSuccess\",\"msg\":\"打印完成\"}"));
        // BITMAP gives the width in bytes and the height in rows: 2 bytes by 2 rows is 4 bytes for
        // the first image, and 1 by 1 for the second, in Content order.
        assertEquals(List.of("printer: SIZE 40 mm,30 mm", "printer: BITMAP 0,0,2,2,0 (4 bytes of bitmap data)", "printer: PRINT 1,1",
                "printer: SIZE 40 mm,30 mm", "printer: BITMAP 0,0,1,1,0 (1 bytes of bitmap data)", "printer: PRINT 1,1"), labels(lines));
    }

    @Test
    public void queuedPrintsKeepTheirOwnCallsParameters() throws Exception {
        connect();
        // Both pool threads wait, so the two print tasks are still queued when the second call comes.
        CountDownLatch release = new CountDownLatch(1);
        // One blocker for each thread of the fixed pool of two; with fewer, the first print could
        // start before the second call is made.
        for (int i = 0; i < 2; i++) {
            ThreadPoolManager.getInstance().addTask(() -> {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the pool thread instead of swallowing it.
                    Thread.currentThread().interrupt();
                }
            });
        }
        int from = host.output(0).size();
        call("print", new JSONObject("{type: 'Bitmap', w: 40, h: 30}").put("address", ADDRESS).put("Content", HALF_BLACK));
        call("print", new JSONObject("{type: 'Bitmap', w: 50, h: 20}").put("address", ADDRESS).put("Content", WHITE));
        release.countDown();
        // Waits for both PrintSuccess events as well as all six label lines, since either job may
        // finish last.
        List<String> lines = host.awaitOutput(from, done -> labels(done).size() == 6
                && done.stream().filter(line -> line.contains("PrintSuccess")).count() == 2);
        List<String> sizes = new ArrayList<>();
        for (String label : labels(lines)) {
            if (label.startsWith("printer: SIZE")) {
                sizes.add(label);
            }
        }
        // The two jobs can run on both pool threads at once, so the order of the SIZE lines is not
        // fixed. Sorting lets each job be checked against its own w and h.
        sizes.sort(null);
        assertEquals(List.of("printer: SIZE 40 mm,30 mm", "printer: SIZE 50 mm,20 mm"), sizes);
    }

    @Test
    public void nCountPrintsThatManyCopies() throws Exception {
        connect();
        int from = host.output(0).size();
        call("print", new JSONObject("{type: 'Bitmap', w: 40, h: 30, nCount: 3}").put("address", ADDRESS).put("Content", WHITE));
        // nCount 3 gives three SIZE, BITMAP and PRINT triples, nine lines in all. The wait also
        // requires the SOUND line this job sends.
        List<String> lines = host.awaitOutput(from, done -> labels(done).size() == 9 && done.contains("printer: SOUND 2,100"));
        assertEquals(9, labels(lines).size());
        assertTrue(lines.contains("HMPrint.print: {\"type\":\"PrintSuccess\",\"msg\":\"打印完成\"}"));
        // A GAP of 2 mm is sent even though this call passes no gap.
        assertTrue(lines.contains("printer: GAP 2 mm,0 mm"));
    }
}
