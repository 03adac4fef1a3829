package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ScansManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;

/**
 * Example host that does the APICloud engine's part: it reads the calls file named by -Dcalls,
 * creates each module once on a real Activity, calls its jsmethod_* methods, and prints every
 * success() payload and *_sync return value as "Module.method: value".
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleHost {
    private final List<String> output = new ArrayList<>();
    private final Map<String, UZModule> modules = new HashMap<>();
    private Activity activity;
    private PrinterStandIn printer;

    @Test
    public void run() throws Exception {
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))),
                StandardCharsets.UTF_8));
        for (int i = 0; i < calls.length(); i++) {
            run(calls.getJSONObject(i));
        }
    }

    /** One entry: {"wait": ms}, {"set": {...}} or {"module", "method", "params"}. */
    public void run(JSONObject entry) throws Exception {
        if (entry.has("wait")) {
            waitFor(entry.getLong("wait"));
        } else if (entry.has("set")) {
            set(entry.getJSONObject("set"));
        } else {
            call(entry.getString("module"), entry.getString("method"), entry.optJSONObject("params"));
        }
    }

    /** Calls jsmethod_&lt;method&gt; of the module, made on first use; returns the lines it printed. */
    public List<String> call(String module, String method, JSONObject params) throws Exception {
        int from = output(0).size();
        UZModule instance = modules.get(module);
        if (instance == null) {
            instance = (UZModule) Class.forName(module).getConstructor(UZWebView.class)
                    .newInstance(new UZWebView(activity()));
            modules.put(module, instance);
        }
        String name = module.substring(module.lastIndexOf('.') + 1) + "." + method;
        UZModuleContext context = new UZModuleContext(params == null ? new JSONObject() : params,
                (result, deleteCallback) -> print(name + ": " + result));
        Object result;
        try {
            result = instance.getClass().getMethod("jsmethod_" + method, UZModuleContext.class)
                    .invoke(instance, context);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
        if (result instanceof ModuleResult) {
            print(name + ": " + ((ModuleResult) result).getValue());
        }
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started != null) {
            print("activity: startActivityForResult " + started.intent.getAction() + " " + started.requestCode);
        }
        return output(from);
    }

    /** Lets the main looper and the background threads run for ms milliseconds. */
    public void waitFor(long ms) throws InterruptedException {
        for (long waited = 0; waited < ms; waited += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Waits at most 3 s until done holds for the lines printed from index from, and returns them. */
    public List<String> awaitOutput(int from, Predicate<List<String>> done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.test(output(from)); i++) {
            waitFor(10);
        }
        return output(from);
    }

    /**
     * The device: brand, bluetooth (on or off), paired [{name, address}], scans (the ROM's
     * "scans" service is there), printer (the printer stand-in answers the link: true or false)
     * and printerStatus (its TSC status byte).
     */
    public void set(JSONObject device) throws JSONException, IOException {
        if (device.has("brand")) {
            ShadowBuild.setBrand(device.getString("brand"));
        }
        if (device.has("bluetooth")) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(device.getBoolean("bluetooth"));
        }
        if (device.has("paired")) {
            Set<BluetoothDevice> paired = new HashSet<>();
            JSONArray list = device.getJSONArray("paired");
            for (int i = 0; i < list.length(); i++) {
                BluetoothDevice bluetoothDevice = ShadowBluetoothDevice.newInstance(list.getJSONObject(i).getString("address"));
                shadowOf(bluetoothDevice).setName(list.getJSONObject(i).getString("name"));
                paired.add(bluetoothDevice);
            }
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
        }
        if (device.optBoolean("scans")) {
            ((ShadowContextImpl) Shadow.extract(activity().getBaseContext())).setSystemService("scans", new ScansManager());
        }
        if (device.has("printer")) {
            printer().setReachable(device.getBoolean("printer"));
        }
        if (device.has("printerStatus")) {
            printer().status = device.getInt("printerStatus");
        }
    }

    private Activity activity() {
        if (activity == null) {
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            ShadowLog.setCaptureLogsEnabled(false);
            ShadowLog.stream = new PrintStream(System.out, true, StandardCharsets.UTF_8) {
                @Override
                public void println(String line) {
                    // The alps reader thread logs every pass.
                    if (!line.startsWith("I/SerialPortReadThread: run:")) {
                        super.println(line);
                    }
                }
            };
            printer();
        }
        return activity;
    }

    private PrinterStandIn printer() {
        if (printer == null) {
            printer = new PrinterStandIn(this::print);
            printer.start();
        }
        return printer;
    }

    /** The lines printed from index from on, for tests. */
    public synchronized List<String> output(int from) {
        return new ArrayList<>(output.subList(from, output.size()));
    }

    private synchronized void print(String line) {
        output.add(line);
        System.out.println(line);
    }
}
