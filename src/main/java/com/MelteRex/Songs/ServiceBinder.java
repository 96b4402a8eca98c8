package com.MelteRex.Songs;

import android.os.Binder;

/**
 * Hands the bound service itself to a client in the same process.
 */
class ServiceBinder<T> extends Binder {
	private final T service;

	ServiceBinder(T service) {
		this.service = service;
	}

	T getService() {
		return service;
	}
}
