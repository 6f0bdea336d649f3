/*
 * Holds an edge auth token with its timestamp, duration and scope, plus a validity flag that can
 * be cleared from any thread and a lazily built header list.
 */
package com.bosch.kitchenexperience.droid.entitlement;

import com.bosch.kitchenexperience.droid.utils.NameValuePair;

import java.util.ArrayList;
import java.util.List;

public class EdgeAuthToken {

	public final String token;
	public final long timestamp;
	public final long duration;
	public final String scope;
	/**
	 * volatile so an invalidate() on one thread is seen by isValid() on others.
	 */
	private volatile boolean _isValid = true;
	
	private List<NameValuePair> _headers = null;

	public EdgeAuthToken(String token, long timestamp, long duration, String scope) {
		this.token = token;
		this.timestamp = timestamp;
		this.duration = duration;
		this.scope = scope;
	}
		
	public boolean isValid() {
		return _isValid;
	}
	
	public void invalidate() {
		_isValid = false;
	}
	
	/**
	 * Built once under the object's lock and then reused on every call; a null token yields an
	 * empty list.
	 */
	public synchronized List<NameValuePair> getHeaders() {
		if (null == _headers) {
			_headers = new ArrayList<NameValuePair>();
			if (null != token) {
				_headers.add(new NameValuePair("x-dps-edgeauth-token", token));
			}
		}
		return _headers;
	}
}
