/*
 * Gives scripts three services: checking whether a package is installed, holding or releasing a
 * screen-dim wake lock, and a repeating timer. The timer is one runnable posted on a Handler bound
 * to the looper of the thread that built the module; it reports status true through the context
 * saved by setInterval, then reposts itself after that context's time value until clearInterval
 * removes it and clears the context.
 */
package com.quaviren.optModule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.PowerManager;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class appManage extends UZModule {
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (mJsCallback != null) {
				JSONObject ret = new JSONObject();
				try {
					ret.put("status", true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mJsCallback.success(ret, false);
				long loop = mJsCallback.optLong("time");
				// The delay is reread each tick from the saved context, and a time of 0 reposts
				// immediately.
				handler.postDelayed(this, loop);
			}
		}
	};
	private UZModuleContext mJsCallback;
	// kept across calls so a later call can release the lock acquired earlier
	private PowerManager.WakeLock mWakeLock;

	public appManage(UZWebView webview) {
		super(webview);
	}

	public ModuleResult jsmethod_isInstalled_sync(UZModuleContext moduleContext) {
		String packageName = moduleContext.optString("pkgName");
		PackageManager pm = getContext().getPackageManager();
		// Flag 0 lists the installed packages; the requested name is matched by a linear scan.
		List<PackageInfo> pkgList = pm.getInstalledPackages(0);
		boolean ret = false;
		if (pkgList != null) {
			for (int i = 0; i < pkgList.size(); i++) {
				PackageInfo packageInfo = pkgList.get(i);
				if (packageInfo.packageName.equals(packageName)) {
					ret = true;
					break;
				}
			}
		}
		return new ModuleResult(ret);
	}

	@SuppressLint("InvalidWakeLockTag")
	public void jsmethod_setPower(UZModuleContext moduleContext) {
		JSONObject ret = new JSONObject();
		try {
			if (mWakeLock == null) {
				PowerManager pm = (PowerManager) this.getContext().getSystemService(
						Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(
						PowerManager.SCREEN_DIM_WAKE_LOCK,
						"HM");
				// Not reference counted, so one release drops the lock however many times bkeep
				// true acquired it.
				mWakeLock.setReferenceCounted(false);
			}
			if (moduleContext.optBoolean("bkeep")) {
				mWakeLock.acquire();
			} else if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			ret.put("status", true);
		} catch (Exception e) {
			try {
				ret.put("status", false);
				ret.put("msg", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		// The reply, status true, or false with msg, is sent on every path.
		moduleContext.success(ret, true);
	}

	public void jsmethod_setInterval(UZModuleContext moduleContext) {
		mJsCallback = moduleContext;
		long loop = mJsCallback.optLong("time");
		// A second call replaces the running chain instead of starting another one.
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, loop);
	}

	public void jsmethod_clearInterval(UZModuleContext moduleContext) {
		handler.removeCallbacks(runnable);
		mJsCallback = null;
	}
}
