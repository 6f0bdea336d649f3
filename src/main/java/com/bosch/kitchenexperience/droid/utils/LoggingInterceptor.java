/*
 * OkHttp interceptor that times every request through PerformanceLogger: it opens a timestamp
 * keyed by the URL and logs the headers, passes the request down the chain, then closes the
 * timestamp with the X-Cache header and status code.
 */
package com.bosch.kitchenexperience.droid.utils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LoggingInterceptor implements Interceptor
{

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();

        long t1 = System.nanoTime();

        PerformanceLogger.startTimeStamp("NETWORK_REQUEST", "Network Log"+ PerformanceLogger.URL + request.url());
        PerformanceLogger.addNetworkLog("Sending request " + request.url() + " on " + chain.connection()
         + " " + request.headers() + "\n");

        Response response = chain.proceed(request);

        // Nanoseconds divided by 1e6 give milliseconds, e.g. 2,500,000 ns logs as 2.5.
        long t2 = System.nanoTime();

        PerformanceLogger.endTimeStamp("NETWORK_REQUEST", "Network Log"+PerformanceLogger.URL+request.url(), response.headers().get("X-Cache"), response.code());

        PerformanceLogger.addNetworkLog("Received response for " + response.request().url()
         +  " in " + ((t2 - t1) / 1e6d) + " " + response.headers() +"\n");

	    return response;
	}

}
