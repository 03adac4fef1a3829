package com.lorrevan.lfsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LFManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        System.clearProperty("device.root");
    }

    @Test
    public void powerOnFailsWithoutTheSerialPort() {
        System.setProperty("device.root", folder.getRoot().getPath());
        assertFalse(new LFManager().powerOn());
    }

    @Test
    public void listenersGetEachFrameWithAGoodChecksum() throws Exception {
        File port = new File(folder.newFolder("dev"), "ttyS1");
        port.createNewFile();
        System.setProperty("device.root", folder.getRoot().getPath());
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        LFManager manager = new LFManager();
        manager.addReceiveDataListener(data -> received.add("hex " + data));
        manager.addReceiveCustomDataListener(data -> received.add("number " + data));
        assertTrue(manager.powerOn());
        // A long payload, the same with a wrong checksum, noise, then a payload of 10 hex digits.
        Files.write(port.toPath(), "\u00020102030405C507C3\u0003\u00020102030405C507C2\u0003xx\u0002AB00012345CC\u0003"
                .getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.APPEND);
        for (int i = 0; i < 300 && received.size() < 4; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        assertTrue(manager.powerOff());
        assertEquals(List.of("hex 0102030405C507", "number 788021542142465", "hex AB00012345", "number 0000074565"), received);
    }
}
