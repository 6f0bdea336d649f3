package com.bosch.kitchenexperience.droid.content.delegates;

import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.content.LoadPriority;
import com.bosch.kitchenexperience.droid.content.overlays.web.WebOverlayView;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.webview.DpsAbstractWebView;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory to create {@link ContentLifecycleDelegate ContentLifecycleDelegate} instances, itself provided through
 * Dependency Injection.
 */
@Singleton
public class ContentLifecycleDelegateFactory {

    /**
     * Constructor
     */
    @Inject
    public ContentLifecycleDelegateFactory() {}

    /**
     * Instantiates a {@link HtmlAssetLifecycleDelegate HtmlAssetLifecycleDelegate}
     * @param dpsAbstractWebView Content to be lifecycle managed
     * @param contentType        Type of content
     * @param signalFactory      Signal factory for constructing signals
     * @param threadUtils        Thread utils for posting work to the UI thread
     * @return New instance of a {@link HtmlAssetLifecycleDelegate HtmlAssetLifecycleDelegate}
     */
    public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(
                                    DpsAbstractWebView dpsAbstractWebView,
                                    LoadPriority.ContentType contentType,
                                    SignalFactory signalFactory,
                                    ThreadUtils threadUtils) {
        // Each call returns a new delegate; the factory keeps no reference to it.
        return new HtmlAssetLifecycleDelegate(dpsAbstractWebView, contentType, signalFactory, threadUtils);
    }

    /**
     * Instantiates a {@link WebOverlayLifecycleDelegate WebOverlayLifecycleDelegate}
     * @param webOverlayView         Content to be lifecycle managed
     * @param shouldAutoStart        Indicates whether or not the overlay should start automatically
     * @param autoStartDelay         Delay before the automatic start
     * @param context                Collection context for getting panel/collection information
     * @param executor               Executor for running work off the UI thread
     * @param signalFactory          Signal factory for constructing signals
     * @param threadUtils            Thread utils for posting work to the UI thread
     * @return New instance of a {@link WebOverlayLifecycleDelegate WebOverlayLifecycleDelegate}
     */
    public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(
                                    WebOverlayView webOverlayView,
                                    boolean shouldAutoStart,
                                    int autoStartDelay,
                                    CollectionContext context,
                                    Executor executor,
                                    SignalFactory signalFactory,
                                    ThreadUtils threadUtils) {
        // Arguments are passed through unchanged in the same order the constructor expects.
        return new WebOverlayLifecycleDelegate(webOverlayView, shouldAutoStart, autoStartDelay,
                                            context, executor, signalFactory, threadUtils);
    }

}
