package com.bosch.kitchenexperience.droid.content.overlays;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.webview.DpsSystemWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebOverlaySampleTest {

    private static DpsSystemWebView find(View view) {
        if (view instanceof DpsSystemWebView) {
            return (DpsSystemWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DpsSystemWebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void webOverlayLoadsItsPageInACordovaWebView() throws Exception {
        final SampleArticle sample = new SampleArticle();
        sample.show("programme-table");
        assertTrue(AppDriver.runUntil(5000, () -> {
            DpsSystemWebView webView = find(sample.page);
            String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
            return url != null && url.endsWith("fixed-layout-oven/web/panel.html");
        }));
    }
}
