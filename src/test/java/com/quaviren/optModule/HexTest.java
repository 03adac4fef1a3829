/*
 * Calls Hex's sync methods through ModuleHost and strips the "Hex.method: " prefix, so each test
 * compares only the returned value.
 */
package com.quaviren.optModule;

import static org.junit.Assert.assertEquals;

import host.ModuleHost;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HexTest {
    private final ModuleHost host = new ModuleHost();

    private String call(String method, String params) throws Exception {
        List<String> lines = host.call("com.quaviren.optModule.Hex", method, new JSONObject(params));
        return lines.get(0).substring(("Hex." + method + ": ").length());
    }

    @Test
    public void checkSumIsTheNegatedByteSum() throws Exception {
        // Bytes 01 and 02 sum to 3, and the result is its negation, -3.
        assertEquals("-3", call("checkSum_sync", "{hex: '0102'}"));
    }

    @Test
    public void getCrcAppendsTheCrcLowByteFirst() throws Exception {
        // The two CRC bytes, 43 then E9, follow the input bytes 03 and 12.
        assertEquals("031243E9", call("GetCRC_sync", "{hex: '0312'}"));
    }

    @Test
    public void getDataAcceptsOnlyWholeFramesWithAGoodCrc() throws Exception {
        // The frame's bytes come back signed, so 43 is 67 and E9 is -23. A changed last byte or an
        // empty string gives status false.
        assertEquals("{\"temp\":[3,18,67,-23],\"status\":true}", call("GetData_sync", "{Recv: '031243E9'}"));
        assertEquals("{\"status\":false}", call("GetData_sync", "{Recv: '031243EA'}"));
        assertEquals("{\"status\":false}", call("GetData_sync", "{Recv: ''}"));
    }
}
