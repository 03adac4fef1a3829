package host;

import com.lorrevan.lfsdk.LFManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example of the LF reader SDK: prints what each listener receives while the reader is on, for
 * -Dseconds seconds (default 10).
 */
@RunWith(RobolectricTestRunner.class)
public class LFExample {

    @Test
    public void run() throws InterruptedException {
        LFManager manager = new LFManager();
        manager.addReceiveDataListener(data -> System.out.println("ReceiveDataListener: " + data));
        manager.addReceiveCustomDataListener(data -> System.out.println("ReceiveCustomDataListener: " + data));
        System.out.println("powerOn: " + manager.powerOn());
        Thread.sleep(Long.getLong("seconds", 10) * 1000);
        System.out.println("powerOff: " + manager.powerOff());
    }
}
