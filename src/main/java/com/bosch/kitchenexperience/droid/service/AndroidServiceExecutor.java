package com.bosch.kitchenexperience.droid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

/**
 * Executor which execute tasks outside of the normal application with help of a
 * dedicated service.
 * 
 */
public final class AndroidServiceExecutor implements Executor {

	public static final class AndroidService extends Service {

		private Binder _binder;
		private Executor _executor;

		public class Binder extends android.os.Binder {
		}

		@Override
		public IBinder onBind(Intent intent) {
			return _binder;
		}

		public void execute(Runnable command) {
			_executor.execute(command);
		}
	}

	// Tasks which were started before the connection with the service was
	// established are enqueued here
	private BlockingQueue<Runnable> _queue;
	// Task which were started after the connection with the service was
	// established are managed here.
	private Set<Runnable> _runningTasks;

	private Context _context;
	private AndroidService _service;
	private ServiceConnection _serviceConnection;
	private boolean _connecting;

	@Override
	public synchronized void execute(Runnable runnable) {
		// Once bound, tasks go straight to the service and are tracked as running; before that
		// they wait in the queue.
		if (_service != null) {
			_runningTasks.add(runnable);
			_service.execute(runnable);
		} else {
			_queue.add(runnable);
			// Only the first queued task starts a bind; later ones wait for the same connection
			// attempt.
			if (!_connecting) {
				connectToAndroidService();
			}
		}
	}

	/**
	 * Does nothing when a service is already set. Throws IllegalStateException when the bind
	 * request is refused, leaving _connecting false so the next execute tries again.
	 */
	private synchronized void connectToAndroidService() {
		if (_service == null) {
			boolean result = _context.bindService(new Intent(_context,
					AndroidService.class), _serviceConnection,
					Context.BIND_AUTO_CREATE);
			if (!result) {
				throw new IllegalStateException(
						"Unable to bind to background service!");
			}
			// Set only after a successful bind request, so a failed attempt does not block later
			// tries.
			_connecting = true;
		}
	}
}
