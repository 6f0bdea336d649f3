package com.bosch.kitchenexperience.droid.extensibility;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.standin.StandInServer;
import com.bosch.kitchenexperience.droid.webview.DpsSystemWebView;
import com.bosch.kitchenexperience.droid.webview.IDpsWebViewSetting;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The Cordova plugins of the HTML article opened from the browse page answer the page script's actions
 * with the JSON they build; an unknown id gets the plugin's not-found code.
 */
@RunWith(RobolectricTestRunner.class)
public class CQMCordovaPluginTest
{
    private static final int ENTITY_NOT_FOUND_ERROR = 61;
    private static final int ENTITY_IMAGE_NOT_FOUND_ERROR = 50;

    @After
    public void stopServer()
    {
        StandInServer.stop();
    }

    @Test
    public void pluginsAnswerTheArticlesPageScript() throws Exception
    {
        StandInServer.start(StandInServer.DEFAULT_PORT);
        View screen = AppDriver.launch(AppDriver.launcherIntent()).get().getWindow().getDecorView();
        assertTrue(AppDriver.runUntil(60000, () -> screen.findViewById(R.id.browse_view) != null && AppDriver.tapText(screen.findViewById(R.id.browse_view), "Steamed salmon with herbs")));
        assertTrue(AppDriver.runUntil(60000, () -> findWebView(screen) != null));
        DpsSystemWebView webView = findWebView(screen);
        PluginManager plugins = webView.getCordovaWebView().getPluginManager();

        JSONObject info = new JSONObject(call(webView, plugins, "context", "getInfo", "[]").getMessage());
        assertEquals("article", info.getString("type"));
        assertEquals("html-recipe", info.getJSONObject("entity").getJSONObject("metadata").getString("entityName"));
        assertEquals("home", info.getJSONObject("collection").getJSONObject("metadata").getString("entityName"));
        JSONObject entity = new JSONObject(call(webView, plugins, "context", "getEntity", "[\"html-recipe\",\"article\",false]").getMessage());
        assertEquals("urn:kitchen-sample:article:html-recipe", entity.getString("id"));
        // An article may have a sharing image; the sample's has none, which is what the script is told.
        PluginResult sharingImage = call(webView, plugins, "context", "getSocialSharingImage", "[100,100,\"urn:kitchen-sample:article:html-recipe\"]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), sharingImage.getStatus());
        assertEquals(String.valueOf(ENTITY_IMAGE_NOT_FOUND_ERROR), sharingImage.getMessage());
        PluginResult unknown = call(webView, plugins, "context", "getChildren", "[\"urn:kitchen-sample:collection:no-such\",\"1\",null]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), unknown.getStatus());
        assertEquals(String.valueOf(ENTITY_NOT_FOUND_ERROR), unknown.getMessage());
        PluginResult noPage = call(webView, plugins, "context", "getNextPage", "[\"urn:kitchen-sample:collection:no-such\",\"1\",null]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), noPage.getStatus());
        assertEquals(String.valueOf(ENTITY_NOT_FOUND_ERROR), noPage.getMessage());

        assertFalse(new JSONObject(call(webView, plugins, "user", "getUserInfo", "[]").getMessage()).getBoolean("isAuthenticated"));
        PluginResult noOffers = call(webView, plugins, "entitlement", "getOffers", "[\"no-such-collection\"]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), noOffers.getStatus());
        assertEquals(String.valueOf(ENTITY_NOT_FOUND_ERROR), noOffers.getMessage());
        JSONObject application = new JSONObject(call(webView, plugins, "application", "getApplicationInfo", "[]").getMessage());
        assertEquals("com.bosch.kitchenexperience.droid", application.getString("id"));
        assertEquals("2016.1.0", application.getString("runtimeVersion"));
        assertTrue(application.getBoolean("isSocialSharingEnabled"));
        assertEquals("Phone", new JSONObject(call(webView, plugins, "device", "getDeviceInfo", "[]").getMessage()).getString("class"));

        // A script watching the user signs in through the plugin's dialog and out again; the watcher is told isAuthenticated false.
        final List<String> watched = new CopyOnWriteArrayList<>();
        assertTrue(plugins.getPlugin("user").execute("watchUserInfo", new JSONArray(), new CallbackContext("user.watchUserInfo", webView.getCordovaWebView())
        {
            @Override
            public void sendPluginResult(PluginResult pluginResult)
            {
                if (pluginResult.getStatus() == PluginResult.Status.OK.ordinal())
                {
                    watched.add(pluginResult.getMessage());
                }
            }
        }));
        call(webView, plugins, "user", "launchSignInUX", "[]");
        Activity activity = MainApplication.getCurrentActivity();
        AppDriver.signInThroughTheDialog(activity);
        assertTrue(AppDriver.runUntil(60000, () -> !watched.isEmpty() && new JSONObject(watched.get(watched.size() - 1)).optBoolean("isAuthenticated")));
        assertEquals(PluginResult.Status.OK.ordinal(), call(webView, plugins, "user", "signOut", "[]").getStatus());
        assertTrue(AppDriver.runUntil(20000, () -> !new JSONObject(watched.get(watched.size() - 1)).optBoolean("isAuthenticated", true)));
        assertEquals(Boolean.FALSE, new JSONObject(watched.get(watched.size() - 1)).get("isAuthenticated"));
    }

    private static PluginResult call(DpsSystemWebView webView, PluginManager plugins, String service, String action, String args) throws Exception
    {
        final PluginResult[] result = new PluginResult[1];
        CallbackContext callbackContext = new CallbackContext(service + "." + action, webView.getCordovaWebView())
        {
            @Override
            public void sendPluginResult(PluginResult pluginResult)
            {
                // As Cordova does, the first reply is the one the script gets.
                if (result[0] == null)
                {
                    result[0] = pluginResult;
                }
            }
        };
        assertTrue(plugins.getPlugin(service).execute(action, new JSONArray(args), callbackContext));
        assertTrue(service + "." + action + " gave no result", AppDriver.runUntil(20000, () -> result[0] != null));
        assertNotNull(result[0]);
        return result[0];
    }

    private static DpsSystemWebView findWebView(View view)
    {
        if (view instanceof DpsSystemWebView && ((DpsSystemWebView) view).getWebViewType() == IDpsWebViewSetting.WebViewType.ARTICLE)
        {
            return (DpsSystemWebView) view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                DpsSystemWebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}
