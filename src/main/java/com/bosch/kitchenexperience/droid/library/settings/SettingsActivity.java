/*
 * Opens the settings screen. onCreate styles the action bar and status bar from the chrome
 * customization, fixes the orientation through DeviceUtils, then places a SettingsFragment over
 * the whole content area. The fragment is created with new, so it is injected by hand from the
 * application graph before the transaction commits.
 */
package com.bosch.kitchenexperience.droid.library.settings;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.chrome.ChromeStyleDescriptor;
import com.bosch.kitchenexperience.droid.chrome.ChromeTextView;
import com.bosch.kitchenexperience.droid.chrome.ChromeViewType;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.DpsActivity;
import com.bosch.kitchenexperience.droid.utils.FontUtils;

import javax.inject.Inject;

public class SettingsActivity extends DpsActivity
{
	public SettingsActivity()
	{
		// Fills the @Inject fields before onCreate, which reads all three.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		final ChromeStyleDescriptor csd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
		if (csd != null)
		{
			// The bar background is applied whenever it is set, but the custom title view and back
			// arrow also need primaryColor; otherwise only the plain title is set.
			if (csd.backgroundColor != null)
			{
				actionBar.setBackgroundDrawable(new ColorDrawable(csd.backgroundColor));
			}
        	if (csd.primaryColor != null)
        	{
        		actionBar.setDisplayShowCustomEnabled(true);
        		actionBar.setDisplayShowTitleEnabled(false);
        		ChromeTextView titleView = new ChromeTextView(getBaseContext());
        		titleView.setText(R.string.menu_settings);
        		titleView.setCustomStyle(csd, _fontUtils);
        		actionBar.setCustomView(titleView);
        		
    			Drawable backArrow = _chromeCustomization.getCustomDrawable(ChromeViewType.NAVIGATION_BAR_STYLE, R.drawable.ic_action_back_white, false);
    			if (backArrow != null) actionBar.setHomeAsUpIndicator(backArrow);
        	}
        	else
        	{
        		actionBar.setTitle(R.string.menu_settings);
        	}
        	
       		// The status bar colour needs both a descriptor and a background colour, and
       		// setStatusBarColor only runs from Lollipop on.
       		ChromeStyleDescriptor statusBarStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
       		if (statusBarStyleDescriptor != null && statusBarStyleDescriptor.backgroundColor != null)
        	{
        		final Window window = getWindow();
        		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);        		
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
        			window.setStatusBarColor(statusBarStyleDescriptor.backgroundColor);
        	}
		}
		else
		{
			actionBar.setTitle(R.string.menu_settings);
		}

		_deviceUtils.setOrientation(this);

    	// No setContentView is called; the fragment replaces whatever sits in
    	// android.R.id.content.
    	SettingsFragment fragment = new SettingsFragment();
        // Built with new rather than by the graph, so its dependencies are injected here before it
        // is shown.
        MainApplication.getApplication().getApplicationGraph().inject(fragment);

        // commit schedules the transaction; the fragment is attached later on the main thread.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        // The up arrow acts as back; super still runs and its result is returned.
        if (item.getItemId() == android.R.id.home)
        {
        	onBackPressed();
        }
    	return super.onOptionsItemSelected(item);
    }

	@Inject ChromeCustomization _chromeCustomization;
	@Inject FontUtils _fontUtils;
	@Inject DeviceUtils _deviceUtils;
}
