/*
 * Activity that hosts an InAppBrowserFragment in a single container and colors its window from
 * injected chrome style settings. The constructor injects fields from the application graph, so
 * the application must have finished init before this activity is created. onCreate adds the
 * fragment on a fresh start. On re-creation it recovers the fragment from the saved bundle by the
 * "browser_fragment" key and adds a new one only when none is found. onSaveInstanceState stores
 * the fragment under the same key, and customizeChrome runs after the fragment is in place on
 * every creation.
 */
package com.bosch.kitchenexperience.droid;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.chrome.ChromeStyleDescriptor;
import com.bosch.kitchenexperience.droid.chrome.ChromeViewType;
import com.bosch.kitchenexperience.droid.utils.DpsActivity;
import com.bosch.kitchenexperience.droid.webview.InAppBrowserFragment;

import javax.inject.Inject;

public class InAppBrowserActivity extends DpsActivity
{
    @Inject
    ChromeCustomization _chromeCustomization;

    private Fragment _fragment = null;

    public InAppBrowserActivity()
    {
        // Injection happens at construction, before onCreate, so _chromeCustomization is already
        // set when customizeChrome reads it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_browser);

        if (savedInstanceState == null)
        {
            addFragment();
        }
        else
        {
            // Reads back the reference that onSaveInstanceState put into the bundle under the same
            // key; a null result falls through to adding a fresh fragment.
            _fragment = getSupportFragmentManager().getFragment(savedInstanceState, "browser_fragment");

            if (_fragment == null)
            {
                addFragment();
            }
        }

        customizeChrome();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private void addFragment()
    {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        _fragment = new InAppBrowserFragment();
        // Retaining the instance keeps the same fragment object across configuration changes
        // instead of recreating it with the activity.
        _fragment.setRetainInstance(true);
        t.add(R.id.in_app_webview_container, _fragment, "browser_fragment");
        t.commit();
    }

    private void customizeChrome()
    {
        ChromeStyleDescriptor baseStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(
                ChromeViewType.LOADING_STYLE);

        // If the loading style or its color is absent, the window keeps the background from its
        // theme.
        if ((baseStyleDescriptor != null) && (baseStyleDescriptor.backgroundColor != null))
        {
            ColorDrawable colorDrawable = new ColorDrawable(baseStyleDescriptor.backgroundColor);
            getWindow().setBackgroundDrawable(colorDrawable);
        }

        // Customize status bar color if possible
        ChromeStyleDescriptor statusBarStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);

        if ((statusBarStyleDescriptor != null) && (statusBarStyleDescriptor.backgroundColor != null))
        {
            Window window = getWindow();
            // The flag lets the window draw the system bar background itself; setStatusBarColor
            // exists only from API 21 (Lollipop), which is why the color call is version-guarded
            // while the flag is not.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                window.setStatusBarColor(statusBarStyleDescriptor.backgroundColor);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (_fragment != null)
        {
            getSupportFragmentManager().putFragment(outState, "browser_fragment", _fragment);
        }
    }
}
