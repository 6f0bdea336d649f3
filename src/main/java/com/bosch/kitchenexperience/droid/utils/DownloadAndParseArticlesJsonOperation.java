/*
 * Downloads "articles.json" from the given host over plain HTTP on the background executor and
 * parses it into article descriptors. The calling thread blocks on a latch until that task ends,
 * then returns whatever the task stored.
 */
package com.bosch.kitchenexperience.droid.utils;

import com.bosch.kitchenexperience.droid.model.vo.ArticleDescriptor;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadAndParseArticlesJsonOperation {

    @Inject
    HttpUtils _httpUtils;
    @Inject
    ArticlesJsonParser _articlesJsonParser;
    @Inject
    BackgroundExecutor _executor;
    /**
     * Written by the background task and read by the caller after the latch opens. It is never
     * reset, so a reused instance whose later download fails returns the earlier list.
     */
    private ArrayList<ArticleDescriptor> _articleDescriptors;

    public ArrayList<ArticleDescriptor> execute(final String server) {
        final CountDownLatch _latch = new CountDownLatch(1);

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                String articlesJsonUrl = "http://" + server + "/articles.json";

                try {
                    Request request = _httpUtils.createRequestBuilder().url(articlesJsonUrl).build();
                    OkHttpClient client = _httpUtils.getHttpClient();

                    Response response = client.newCall(request).execute();
                    ResponseBody body = response.body();

                    try {
                        if (response.isSuccessful()) {
                            _articleDescriptors = _articlesJsonParser.parse(body.byteStream());
                        }

                    } finally {
                        if (body != null) {
                            body.close();
                        }
                    }
                } catch (IOException e) {} finally {

                    // Counting down in finally wakes the caller after success, a non-2xx response,
                    // an IOException or a runtime exception.
                    _latch.countDown();
                }
            }
        });
        try {
            // If interrupted, it returns at once with the current field value, which may still be
            // null.
            _latch.await();
        } catch (InterruptedException ignored) {
        }


        return _articleDescriptors;
    }

}
