package com.mivorio.dev627090.app671081;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service hands the screens that bind to it: a weak reference to the service itself.
 */
public class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service) {
		serviceReference = new WeakReference<S>(service);
	}
}
