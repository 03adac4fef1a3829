/*
 * Exposes a Bluetooth label printer to the app's JavaScript through jsmethod_ calls: init fetches
 * the Bluetooth adapter and the Printer instance, getDevices lists bonded devices, and Connect or
 * print open a TSC-command connection to a given MAC address. Connect and print store their call
 * context in mJsCallback, and the shared onCallbackListener reports connection events to whichever
 * context was stored last. print prints at once when the current connection is healthy and on the
 * requested address; otherwise it reconnects, and onSuccess starts printing. Printing runs as a
 * ThreadPoolManager task that decodes Base64 images and writes one label command per image.
 */
package com.dorrobex.PrintApi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.command.LabelCommand;
import com.gprinter.utils.CallbackListener;
import com.gprinter.utils.Command;
import com.gprinter.utils.ConnMethod;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HMPrint extends UZModule {

    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Context of the latest Connect or print call; connection events and print() read it, so a
     * newer call redirects where those events go.
     */
    private UZModuleContext mJsCallback;
    Printer printer = null;
    private static final int REQUEST_ENABLE_BT = 2;//请求开启蓝牙的RequestCode
    public HMPrint(UZWebView webView) {
        super(webView);
    }

    /**
     * Only asks the user to turn Bluetooth on and does not wait for the answer, so status true is
     * replied even if Bluetooth stays off.
     */
    public void jsmethod_init(UZModuleContext moduleContext){
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        JSONObject ret = new JSONObject();
        try {
            ret.put("status",true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        printer = Printer.getInstance();
        moduleContext.success(ret, true);
    }
    /**
     * Reads mBluetoothAdapter, which only init assigns, so init must have run first; the list
     * holds only bonded devices, each as a name and address pair.
     */
    public void jsmethod_getDevices(UZModuleContext moduleContext){
        JSONObject ret = new JSONObject();
        JSONArray list = new JSONArray();
   
      
        Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
        try {
            for (BluetoothDevice device : devices) {
                JSONObject deviceInfo = new JSONObject();
                deviceInfo.put("name",device.getName());
                deviceInfo.put("address",device.getAddress());
                list.put(deviceInfo);
            }
            ret.put("status",true);
            ret.put("list",list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }
    /**
     * Treats a non-null port manager as connected; no status query is sent to the printer.
     */
    public ModuleResult jsmethod_isConnect_sync(UZModuleContext moduleContext){
        if (Printer.getPortManager() == null) {
           return  new ModuleResult(false);
        }else{
            return  new ModuleResult(true);
        }
    }
    /**
     * Replies arrive later through onCallbackListener rather than from this method.
     */
    public void jsmethod_Connect(UZModuleContext moduleContext){
        this.mJsCallback = moduleContext;
        String address = moduleContext.optString("address");
        Printer.connect(new PrinterDevices.Build()
                .setContext(getContext())
                .setConnMethod(ConnMethod.BLUETOOTH)//蓝牙连接
                .setMacAddress(address)//蓝牙的Mac地址
                .setCommand(Command.TSC)
                .setCallbackListener(onCallbackListener)
                .build());
    }
    public ModuleResult jsmethod_getPrinterState_sync(UZModuleContext moduleContext){
      String  state = getPrinterState();
      return  new ModuleResult(state);
    }

    /**
     * Maps the printer's status code to a Chinese message: 0 normal, -2 out of paper, -3 cover
     * open, -4 overheated, 1 feeding paper. Any other code gives an empty string. Any exception,
     * including one from a missing port manager, leaves temp at -1 and returns the fetch-failed
     * text.
     */
    private String getPrinterState(){
        String message = "获取失败";
        int temp = -1;
        try {
            temp = Printer.getPrinterState(Printer.getPortManager().getCommand(),2000);
        }catch (Exception e){
        }
        if (temp != -1) {
            if (temp == 0) {
                message = "正常";
            } else if (temp == -2) {
                message = "缺纸";
            } else if (temp == -3) {
                message = "开盖";
            } else if (temp == -4) {
                message = "过热";
            } else if (temp == 1) {
                message = "走纸打印";
            } else {
                message = "";
            }
        }
        return message;

    }
    /**
     * Prints directly only when all three hold: a port manager exists, the status is exactly the
     * normal message, and the connected MAC equals the requested address. For example, an
     * out-of-paper printer on the same address still takes the reconnect path, and printing then
     * starts from onSuccess.
     */
    public void jsmethod_print(UZModuleContext moduleContext){
        this.mJsCallback = moduleContext;
        String state = "";
        int code = -1;
        String address = moduleContext.optString("address");
        if (Printer.getPortManager() != null){
            state = getPrinterState();
            if (state.equals("正常")){
                String mac = Printer.getPortManager().getPrinterDevices().getMacAddress();
                if (mac.equals(address))
                    code = 0;
            }

        }
        if (code == 0){
            print();
        }else{
            Printer.connect(new PrinterDevices.Build()
                    .setContext(getContext())
                    .setConnMethod(ConnMethod.BLUETOOTH)//蓝牙连接
                    .setMacAddress(address)//蓝牙的Mac地址
                    .setCommand(Command.TSC)
                    .setCallbackListener(onCallbackListener)
                    .build());
        }
       
    }
   /**
    * Does nothing unless the stored context has type "Bitmap"; a Connect call that reaches
    * onSuccess without that type prints nothing.
    */
   private void print(){
        // The task keeps this call's context, so a later call can't change its parameters or reply.
        final UZModuleContext moduleContext = mJsCallback;
        if (moduleContext.optString("type").equals("Bitmap")){
             ThreadPoolManager.getInstance().addTask(new Runnable() {
                 @Override
                 public void run() {
                     JSONObject ret = new JSONObject();
                     try {
                        JSONArray strArray = null;
                        int w = moduleContext.optInt("w");
                        int h = moduleContext.optInt("h");
                        int gap = moduleContext.optInt("gap",2);
                        int maxWidth = moduleContext.optInt("maxwidth",0);
                        int nCount = moduleContext.optInt("nCount",0);
                        Object content = moduleContext.opt("Content");
                        int n = 0;
                        int number;
                        String item;
                        // With nCount below 2, Content is either one Base64 string printed once or
                        // an array printed element by element. With nCount 2 or more, Content as a
                        // whole is printed nCount times.
                        if (nCount<2){
                            if (!(content instanceof JSONArray)){
                                item = content.toString();
                                n = 0;
                                number = 1;      
                            }else{
                                strArray = (JSONArray) content;
                                item = strArray.optString(0);
                                n = 0;
                                number = strArray.length();         
                            }
                        }else{
                            item = content.toString();
                            n = 0;
                            number = nCount;
                        }
                        // Trace for a three-element array with nCount 0: number starts at 3. Each
                        // pass prints item, then loads strArray[n], fetching elements 1 and 2 in
                        // turn. The last pass leaves number at 0 and loads nothing more.
                        while (number > 0){
                            n++;
                            number--;
                            // A null bitmap from undecodable input makes bitmap.getWidth() throw,
                            // and the catch below reports that as PrintFailure.
                            Bitmap bitmap = stringToBitmap(item);
                            LabelCommand labelCommand = new LabelCommand();
                            labelCommand.addSize(w, h); // 设置标签尺寸，按照实际尺寸设置
                            labelCommand.addGap(gap); // 设置标签间隙，按照实际尺寸设置，如果为无间隙纸则设置为0
                            labelCommand.addDirection(LabelCommand.DIRECTION.BACKWARD, LabelCommand.MIRROR.NORMAL);// 设置打印方向
                            labelCommand.addReference(0, 0);// 设置原点坐标
                            labelCommand.addDensity(LabelCommand.DENSITY.DNESITY4); // 设置打印浓度
                            labelCommand.addTear(LabelCommand.RESPONSE_MODE.ON);// 开启撕纸模式
                            // Each label repeats the full setup (size, gap, direction, density,
                            // tear mode), then clears the buffer before drawing, so every image is
                            // a self-contained job.
                            labelCommand.addCls();// 清除打印缓冲区
                            if (maxWidth > 0){
                                labelCommand.drawImage(0,0, bitmap.getWidth(), bitmap);
                            }else{
                                labelCommand.drawImage(0,0, bitmap.getWidth(), bitmap);
                            }
                            labelCommand.addPrint(1, 1);// 打印标签
                            labelCommand.addSound(2, 100);// 打印标签后 蜂鸣器响
                            Vector<Byte> datas = labelCommand.getCommand();
                            // Each label's bytes are written as soon as that label is built, so
                            // labels already written stay printed if a later one fails.
                            printer.getPortManager().writeDataImmediately(datas);
                            // Only the array case advances item; with a single string or nCount
                            // copies, the same item is reprinted.
                            if (nCount<2){
                                if (number>0){
                                    item = strArray.optString(n);
                                }
                            }
                            
                            
                        }
                        ret.put("type", "PrintSuccess");
                        ret.put("msg", "打印完成");
                      
   
                    } catch (Exception e) {
                        try {
                            ret.put("type", "PrintFailure");
                            ret.put("msg",e.getMessage() != null ? e.getMessage() : e.toString());
                            e.printStackTrace();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    // Exactly one PrintSuccess or PrintFailure reply is sent per task, to the
                    // context the task was started with.
                    sendJson(moduleContext, ret);
                 }
             });
        }
   }


    /**
     * Returns null when Base64 or image decoding throws or yields no image; callers must cope with
     * null.
     */
    public static Bitmap stringToBitmap(String string) {
        // 将字符串转换成Bitmap类型
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray;
            bitmapArray = Base64.decode(string, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    /**
     * Sends no reply to the caller.
     */
    public void jsmethod_close(UZModuleContext moduleContext){
        Printer.close();
    }
    /**
     * Passes false, unlike the true used by init and getDevices, because one Connect or print call
     * receives several events through the same context.
     */
    private void  sendJson(UZModuleContext moduleContext,JSONObject jsonObject){
       if(moduleContext!=null){
           moduleContext.success(jsonObject,false);
       }
    }
    /**
     * The callbacks read mJsCallback when they fire, not when the connection was requested.
     */
    private CallbackListener onCallbackListener = new CallbackListener() {

        @Override
        public void onReceive(byte[] response) {

        }

        @Override
        public void onConnecting() {
            JSONObject ret = new JSONObject();
            try {
                ret.put("type", "Connecting");
                ret.put("msg", "连接中");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendJson(mJsCallback, ret);
        }

        @Override
        public void onCheckCommand() {
            JSONObject ret = new JSONObject();
            try {
                ret.put("type", "CheckCommand");
                ret.put("msg", "查询中");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendJson(mJsCallback, ret);
        }

        @Override
        public void onSuccess(PrinterDevices printerDevices) {

            JSONObject ret = new JSONObject();
            try {
                ret.put("type", "Success");
                ret.put("msg", "连接成功");
                // Starts the print task before the Success event is sent; the task reports its own
                // result separately to the context it captured.
                print();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendJson(mJsCallback, ret);
        }

        @Override
        public void onFailure() {
            JSONObject ret = new JSONObject();
            try {
                ret.put("type", "Failure");
                ret.put("msg", "连接失败");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendJson(mJsCallback, ret);
        }

        @Override
        public void onDisconnect() {
            JSONObject ret = new JSONObject();
            try {
                ret.put("type", "Disconnect");
                ret.put("msg", "断开连接");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendJson(mJsCallback, ret);
        }
    };

  

}
