/*
 * Lets other objects observe this Activity's create, start, stop and destroy callbacks. Each
 * override calls super first, then notifies every registered listener in the order they were
 * added. NoOpLifecycleListener supplies empty methods, so a subclass can override just the events
 * it needs.
 */
package org.belrito.iris.activity;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public abstract class LifecycleActivity extends Activity {
	
	public interface LifecycleListener {
		void onActivityDestroyed(LifecycleActivity activity);
		void onActivityCreated(LifecycleActivity activity);
		void onActivityStopped(LifecycleActivity activity);
		void onActivityStarted(LifecycleActivity activity);
	}
	
	private final ArrayList<LifecycleListener> listeners = new ArrayList<LifecycleListener>();
	
	/**
	 * Duplicates are detected with equals. A listener added twice is therefore notified once, and
	 * one removeListener removes it.
	 */
	public void addListener(LifecycleListener newListener) {
		if (!listeners.contains(newListener)) {
			listeners.add(newListener);
		}
	}
	
	public void removeListener(LifecycleListener listener) {
		listeners.remove(listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Listeners added after super.onCreate returns, such as in a subclass's onCreate, never
		// receive this created event.
		for (LifecycleListener listener : new ArrayList<LifecycleListener>(listeners)) {
			listener.onActivityCreated(this);
		}
	}

	@Override
	protected void onDestroy() {
		// Listeners are told of destruction only after the framework's own onDestroy has finished.
		super.onDestroy();
		// Iterating over a copy lets a listener remove itself from inside a callback without
		// changing the list being iterated.
		for (LifecycleListener listener : new ArrayList<LifecycleListener>(listeners)) {
			listener.onActivityDestroyed(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (LifecycleListener listener : new ArrayList<LifecycleListener>(listeners)) {
			listener.onActivityStarted(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (LifecycleListener listener : new ArrayList<LifecycleListener>(listeners)) {
			listener.onActivityStopped(this);
		}
	}
	
	public static class NoOpLifecycleListener implements LifecycleListener {
		@Override
		public void onActivityDestroyed(LifecycleActivity activity) {
		}

		@Override
		public void onActivityCreated(LifecycleActivity activity) {
		}

		@Override
		public void onActivityStopped(LifecycleActivity activity) {
		}

		@Override
		public void onActivityStarted(LifecycleActivity activity) {
		}
	}

}
