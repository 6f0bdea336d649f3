package com.bosch.kitchenexperience.droid.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

/**
 * MuPdfWorkerThread
 *
 * Runs a Looper that executes the Runnables posted to it.
 */
public class MuPdfWorkerThread extends Thread
{
	private Handler _handler = null;
	/**
	 * This field is read through the synchronized isReady but written in run without the lock;
	 * only the later synchronized block on _readySignal orders the write for the waiter.
	 */
	private boolean _ready = false;
	private Object _readySignal = null;


	/**
	 * Constructor
	 *
	 * @param readySignal provides a synchronization object to signal the MuPdfLibrary when this thread is initialized.
	 *
	 */
	public MuPdfWorkerThread(Object readySignal)
	{
		super();
		_readySignal = readySignal;
	}


	public synchronized boolean isReady()
	{
		return _ready;
	}


	/**
	 * Post a runnable on the worker's handler to be executed soon.
	 *
	 * @param runnableObj
	 */
	public synchronized void post(Runnable runnableObj)
	{
		// A post made before run has created the handler is only logged, and the runnable is
		// dropped.
		if (_handler == null) {
			DpsLog.e(DpsLogCategory.PDF, "MuPdfWorkerThread._handler is null");
		}
		else {
			Message msg = _handler.obtainMessage();
			msg.what = 0; // RUNNABLE_CALLBACK
			msg.obj = runnableObj;
			_handler.sendMessage(msg);
		}
	}


	/**
	 * Thread run method.
	 */
	@Override
	public void run()
	{
		setName(TAG);
		Looper.prepare();
		{
			// The Handler binds to this thread's Looper, so it has to be created after
			// Looper.prepare.
			_handler = new Handler() {
				@Override
				public void handleMessage(Message msg)
				{
					switch (msg.what) {
					// Messages with any other 'what' value are ignored.
					case 0:
							Runnable r = (Runnable)msg.obj;
							r.run();
							break;
					}
				}
			};

			// Flag the ready semaphore to indicate that the handler is initialized and ready.
			_ready = true;
			synchronized (_readySignal) {
				_readySignal.notify();
			}

			// Blocks here for the life of the thread, handling posted runnables one at a time in
			// order.
			Looper.loop();
		}
	}

	private static final String TAG = MuPdfWorkerThread.class.getSimpleName();
}
