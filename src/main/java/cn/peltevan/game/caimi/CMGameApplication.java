/*
 * Loads a native library before the rest of application startup runs.
 */
package cn.peltevan.game.caimi;

import android.app.Application;

public class CMGameApplication extends Application {

	@Override
	public void onCreate() {
		System.loadLibrary("megjb");
		super.onCreate();
	}

}
