package com.dorrobex.hmrfid;

import com.hc.so.HcPowerCtrl;

/**
 * Switches the reader's power line, the one the LF reader SDK powers through /dev/uhf_dev.
 */
public class PowerUtil {
    private static final HcPowerCtrl powerCtrl = new HcPowerCtrl();

    /** "1" switches the reader on, "0" off. */
    public static void power(String onoff) {
        powerCtrl.uhfPower(Integer.parseInt(onoff));
    }
}
