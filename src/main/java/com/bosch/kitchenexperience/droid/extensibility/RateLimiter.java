/*
 * Sliding-window limiter: isLimited records the time of each allowed call and refuses a call once
 * _limit calls already fall within the last _timespan seconds. Refused calls are not recorded, so
 * the buffer never holds more than _limit entries.
 */
package com.bosch.kitchenexperience.droid.extensibility;

import android.support.v4.util.CircularArray;

public class RateLimiter
{
	public final int _limit;
	public final int _timespan;
	public final CircularArray<Long> _timestamps = new CircularArray<Long>();

	public RateLimiter(int limit, int timespan)
	{
		_limit = limit;
		_timespan = timespan;
	}

	public boolean isLimited()
	{
		long timestamp = System.nanoTime();

		if (_timestamps.size() >= _limit)
		{
			long oldestTimestamp = _timestamps.getLast();

			// Multiplying by a long literal converts seconds to nanoseconds without int overflow.
			if (timestamp - oldestTimestamp < _timespan * 1000000000L)
			{
				return true;
			}
			else
			{
				_timestamps.popLast();
			}
		}

		_timestamps.addFirst(timestamp);
		return false;
	}
}
