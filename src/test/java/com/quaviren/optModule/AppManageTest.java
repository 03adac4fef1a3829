/*
 * Drives the appManage module through ModuleHost. isInstalled_sync is checked against the test
 * application's package manager, and setPower against the wake lock seen through Robolectric's
 * shadow. setInterval must print one success line per tick until clearInterval stops it, with time
 * moved on by waitFor, which sleeps and idles the main looper in 10 ms steps.
 */
package com.quaviren.optModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.ModuleHost;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AppManageTest {
    private static final String APP_MANAGE = "com.quaviren.optModule.appManage";
    private final ModuleHost host = new ModuleHost();

    private List<String> call(String method, String params) throws Exception {
        return host.call(APP_MANAGE, method, new JSONObject(params));
    }

    @Test
    public void isInstalledFindsOnlyInstalledPackages() throws Exception {
        // The test application's own package is the one name sure to be installed under
        // Robolectric.
        String own = RuntimeEnvironment.getApplication().getPackageName();
        assertEquals(List.of("appManage.isInstalled_sync: true"), call("isInstalled_sync", "{pkgName: '" + own + "'}"));
        assertEquals(List.of("appManage.isInstalled_sync: false"), call("isInstalled_sync", "{pkgName: 'com.example.other'}"));
    }

    @Test
    public void setPowerAcquiresAndReleasesTheWakeLock() throws Exception {
        assertEquals(List.of("appManage.setPower: {\"status\":true}"), call("setPower", "{bkeep: true}"));
        // getLatestWakeLock returns the most recently created lock, so these checks look at
        // whichever lock the module made last.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(List.of("appManage.setPower: {\"status\":true}"), call("setPower", "{bkeep: false}"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void setIntervalTicksUntilClearInterval() throws Exception {
        call("setInterval", "{time: 100}");
        // 350 ms at a 100 ms period leaves room for ticks at 100, 200 and 300 ms, which is three
        // lines.
        host.waitFor(350);
        List<String> ticks = host.output(0);
        assertEquals(Collections.nCopies(3, "appManage.setInterval: {\"status\":true}"), ticks);
        call("clearInterval", "{}");
        host.waitFor(300);
        // After clearInterval, a further 300 ms adds no line, so the output still equals the three
        // ticks.
        assertEquals(ticks, host.output(0));
    }
}
