/*
 * Extends the ActiveAndroid application so that super.onCreate sets up its database layer, then
 * starts Crashlytics crash reporting through Fabric and reads the first-launch flag from the Model
 * singleton. It also registers lifecycle callbacks that count started activities. When that count
 * drops to zero, meaning the app has gone to the background, every available bulb in the connected
 * state is disconnected through LightBulbManager.
 */
package cc.megaman.led;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import cc.megaman.led.database.LightBulb;
import cc.megaman.led.model.Model;
import cc.megaman.led.service.LightBulbManager;

import com.crashlytics.android.Crashlytics;
import com.google.common.collect.Lists;

import io.fabric.sdk.android.Fabric;

import java.util.List;

public class Application extends com.activeandroid.app.Application {
	public static String TAG = "MegamanApplication";
	
	public Application() {
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Fabric.with(this, new Crashlytics());
		
		if (Model.getInstance().appFirstLaunch.get(this)) {
			// make sure the model singleton exists on first launch
			Model.getInstance();
		}
		
		registerActivityLifecycleCallbacks(mCallback);
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * activeAct counts activities that have started but not yet stopped. When switching screens,
	 * Android starts the next activity before stopping the previous one, so the count goes 1 → 2 →
	 * 1 and only reaches zero when the whole app leaves the foreground.
	 */
	ActivityLifecycleCallbacks mCallback = new ActivityLifecycleCallbacks() {
		private boolean firstRun = true; 
		private int createdAct = 0;
		private int activeAct = 0;
		@Override
		public void onActivityCreated(Activity activity, Bundle bundle) {
			createdAct ++;
			if (firstRun && createdAct == 1) {
			}
		}
		@Override
		public void onActivityDestroyed(Activity activity) {}
		@Override
		public void onActivityPaused(Activity activity) {}
		@Override
		public void onActivityResumed(Activity activity) {}
		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
		@Override
		public void onActivityStarted(Activity activity) {
			activeAct ++;
			if (activeAct == 1) {
			}
		}
		@Override
		public void onActivityStopped(Activity activity) {
			activeAct --;
			if (activeAct == 0) {
				Log.d(TAG, "app did enter background");
				// On entering background, every available bulb that is connected is disconnected
				// one at a time, each wrapped in its own single-item list.
				List<LightBulb> lightBulbList = LightBulb.getAllAvailableLightBulbs();
				for (LightBulb bulb : lightBulbList) {
					if (bulb.state == LightBulb.STATE_CONNECTED) {
						LightBulbManager.getInstance().disconnectLightBulbs(Lists.newArrayList(bulb));
					}
				}
			}
		}
	}; 
}
