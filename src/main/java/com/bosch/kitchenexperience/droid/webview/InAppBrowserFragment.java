/*
 * Builds one WebView on the first onCreateView from the hosting activity's intent extras: the url,
 * an optional article or dynamic banner id, and an array of shared resource ids looked up in the
 * local database. Later onCreateView calls return the same WebView after detaching it from its old
 * parent, and onDestroy destroys it. Lookup failures are logged and leave the content null or the
 * map short, so the page still loads.
 */
package com.bosch.kitchenexperience.droid.webview;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.Entity;
import com.bosch.kitchenexperience.droid.model.SharedResource;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Shows the url handed to InAppBrowserActivity in a WebView. The article or dynamic banner that
 * opened it and its shared resources, when given, let the page load shared resources from local
 * files. The host retains this fragment, so the WebView and its page survive a rotation.
 */
public class InAppBrowserFragment extends Fragment
{
    @Inject WebViewClientFactory _webViewClientFactory;

    private WebView _webView = null;

    public InAppBrowserFragment()
    {
        // Injection runs in the constructor, so _webViewClientFactory is set before onCreateView
        // uses it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A null view means a first creation or one after onDestroy; only then are the extras read
        // and the page loaded.
        if (_webView == null)
        {
            final Intent intent = getActivity().getIntent();
            final String url = intent.getStringExtra("url");
            final DynamicContent dynamicContent = findDynamicContent(intent);
            final Map<String, SharedResource> sharedResources = findSharedResources(intent.getStringArrayExtra("sharedResourceIds"));

            _webView = new WebView(getActivity());
            _webView.getSettings().setJavaScriptEnabled(true);
            _webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient(dynamicContent, sharedResources));

            DpsLog.d(DpsLogCategory.WEBVIEW, "InAppBrowserFragment loading %s", url);
            // Without a url extra the WebView is still returned and shown, just empty.
            if (url != null)
            {
                _webView.loadUrl(url);
            }
        }
        else if (_webView.getParent() instanceof ViewGroup)
        {
            // The retained WebView still sits in the previous activity's container.
            ((ViewGroup) _webView.getParent()).removeView(_webView);
        }

        // A view may have only one parent, which is why the retained WebView is detached above
        // before it is returned for the new container.
        return _webView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (_webView != null)
        {
            // destroy releases the WebView; clearing the field makes a later onCreateView build a
            // new one instead of reusing a destroyed view.
            _webView.destroy();
            _webView = null;
        }
    }

    /**
     * The article named by the articleId extra, else the dynamic banner named by dynamicBannerId,
     * else null.
     */
    private DynamicContent findDynamicContent(final Intent intent)
    {
        final String articleId = intent.getStringExtra("articleId");
        final String dynamicBannerId = intent.getStringExtra("dynamicBannerId");

        try
        {
            // An article id wins when both extras are present; a failed query is logged and yields
            // null like a missing id.
            if (articleId != null)
            {
                return (DynamicContent) Entity.queryForId(articleId, "Article");
            }
            if (dynamicBannerId != null)
            {
                return (DynamicContent) Entity.queryForId(dynamicBannerId, "DynamicBanner");
            }
        }
        catch (final SQLException e)
        {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "InAppBrowserFragment could not load the content that opened the browser");
        }

        return null;
    }

    /**
     * Shared resources keyed by entity id, as SharedResourceUtils looks them up.
     */
    private Map<String, SharedResource> findSharedResources(final String[] sharedResourceIds)
    {
        final Map<String, SharedResource> sharedResources = new HashMap<String, SharedResource>();

        if (sharedResourceIds != null)
        {
            for (final String id : sharedResourceIds)
            {
                try
                {
                    final SharedResource sharedResource = (SharedResource) Entity.queryForId(id, "SharedResource");
                    if (sharedResource != null)
                    {
                        // Keyed by the id the resource reports, not the id passed in. Ids that
                        // find nothing or fail are skipped, so the map may hold fewer entries than
                        // the array, and it is empty when the extra is absent.
                        sharedResources.put(sharedResource.getEntityId(), sharedResource);
                    }
                }
                catch (final SQLException e)
                {
                    DpsLog.e(DpsLogCategory.WEBVIEW, e, "InAppBrowserFragment could not load shared resource %s", id);
                }
            }
        }

        return sharedResources;
    }
}
