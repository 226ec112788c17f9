package com.mivorio.dev531164.app638277;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands to the activities bound to it; they reach the service
 * through it. The reference is weak so that a binder the system keeps does not keep the service.
 */
public class ServiceBinder<T> extends Binder
{
	/**
	 * get() gives null once the service is collected; users must check it.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
