/*
 * A Glide data fetcher. It builds an OkHttp request from a GlideUrl's string form and headers,
 * runs it synchronously in loadData, and returns the response body stream. The call, the response
 * and the stream stay in fields, so cleanup can close them after Glide has read the data and
 * cancel can abort the call. The OkHttpClient is injected from the application graph in the
 * constructor.
 */
package com.bosch.kitchenexperience.droid.glide;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.inject.Inject;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches an image over HTTP with the app's shared OkHttpClient, sending the GlideUrl's headers.
 */
public class DpsOkHttpFetcher implements DataFetcher<InputStream> {
    /**
     * Filled by the injection in the constructor, so it is set before loadData can run.
     */
    @Inject OkHttpClient _httpClient;

    private final GlideUrl _url;
    /**
     * Volatile so that a cancel on another thread sees the call that loadData stored.
     */
    private volatile Call _call = null;
    private Response _response = null;
    private InputStream _stream = null;

    public DpsOkHttpFetcher(GlideUrl url) {
        _url = url;

        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        final Request.Builder requestBuilder = new Request.Builder().url(_url.toStringUrl());
        for (Map.Entry<String, String> header : _url.getHeaders().entrySet()) {
            requestBuilder.addHeader(header.getKey(), header.getValue());
        }

        _call = _httpClient.newCall(requestBuilder.build());
        // Blocks until the response headers arrive. A cancelled call makes OkHttp throw an
        // IOException here.
        _response = _call.execute();
        // A failed response is closed and cleared before the throw, so cleanup has nothing left to
        // close. Example: a 404 is logged and raised as an IOException carrying code 404.
        if (!_response.isSuccessful()) {
            final int code = _response.code();
            _response.close();
            _response = null;
            DpsLog.w(DpsLogCategory.NETWORK, "Image request failed with %d: %s", code, _url);
            throw new IOException("Request failed with code: " + code);
        }

        // The stream is left open for Glide to read. cleanup closes it and then the response.
        _stream = _response.body().byteStream();
        return _stream;
    }

    @Override
    public void cleanup() {
        if (_stream != null) {
            try {
                _stream.close();
            } catch (IOException e) {
                // Do nothing.
            }
            _stream = null;
        }
        if (_response != null) {
            _response.close();
            _response = null;
        }
    }

    @Override
    public String getId() {
        // The id is the URL's cache key, so requests for the same key share cache entries.
        return _url.getCacheKey();
    }

    @Override
    public void cancel() {
        // Reads the volatile field once, so the null check and the cancel use the same call.
        final Call call = _call;
        if (call != null) {
            call.cancel();
        }
    }
}
