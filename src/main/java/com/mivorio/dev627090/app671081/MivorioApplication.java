/*
 * Application class that installs MultiDex before anything else runs, then at creation stores the
 * resources and application context in static fields and obtains the registry, ad and purchase
 * singletons so they exist from startup.
 */
package com.mivorio.dev627090.app671081;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {
	private static Resources resources;
	private static Context appContext;
	private a sdkInstance;
	
	@Override
	protected void attachBaseContext(Context base) {
	    super.attachBaseContext(base);
	    // This must run in attachBaseContext, before any class in a secondary dex file is loaded.
	    MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		sdkInstance = a.a;
		resources = getResources();
		appContext = getApplicationContext();

		// Touch the singletons so they are created at startup
		UtilityRegistry registry1 = UtilityRegistry.Holder.INSTANCE;
		UtilityRegistry registry2 = UtilityRegistry.Holder.INSTANCE;
		UtilityRegistry registry3 = UtilityRegistry.Holder.INSTANCE;
		UtilityRegistry registry4 = UtilityRegistry.Holder.INSTANCE;
		AdManager.initialize();
		PurchaseManager purchases1 = PurchaseManager.Holder.INSTANCE;
		PurchaseManager purchases2 = PurchaseManager.Holder.INSTANCE;
	}
}
