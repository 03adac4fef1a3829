/*
 * Declares native calls, each taking an int on/off value, that switch power, reset, wake, trigger
 * or control lines for named peripherals; the static block loads the SerialPortTwo library so the
 * calls can bind.
 */
package com.hc.so;

public class HcPowerCtrl {

    public native void irayPower(int onoff);


    public native void irayReset(int onoff);


    public native void scanPower(int onoff);

    //扫描唤醒
    public native void scanWakeup(int onoff);

    public native void scanTrig(int onoff);

    public native void scanPwrdwn(int onoff);


    public native void psamPower(int onoff);

    public native void identityPower(int onoff);


    public native void fingerPower(int onoff);


    public native void uhfPower(int onoff);


    public native void uhfCtrl(int onoff);

    //身份证控制
    public native void identityCtrl(int onoff);

    //psam 控制引脚
    public native void psamCtrl(int onoff);


    static {
        System.loadLibrary("SerialPortTwo");
    }
}
