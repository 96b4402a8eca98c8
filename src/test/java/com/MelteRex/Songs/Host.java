package com.MelteRex.Songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * Plays the part of the system for the app's services under Robolectric.
 */
final class Host {
	private Host() {
	}

	/** Runs each service that the app has started, in order, until none is left. */
	static void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			run(intent);
		}
	}

	/** Creates the service that the intent names and hands it the intent, then lets it work. */
	@SuppressWarnings("unchecked")
	static <T extends Service> ServiceController<T> run(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
			idle(controller);
			return controller;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets an IntentService's worker finish its queue, then delivers what it broadcast. */
	static void idle(ServiceController<?> controller) {
		if (controller.get() instanceof IntentService) {
			shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work that runs on threads of its own. */
	static void await(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
