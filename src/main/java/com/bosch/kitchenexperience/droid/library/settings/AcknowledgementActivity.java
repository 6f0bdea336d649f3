/*
 * Shows the acknowledgements screen: an action bar with an up button, and a scrollable text view
 * filled with HTML read from a raw resource. The action bar is styled from the chrome
 * customization when a navigation bar style is defined. The constructor pulls the chrome, font and
 * device helpers from the application graph, and onCreate uses all three, so that injection must
 * come first. Reading or rendering failures are logged and leave the text view unfilled.
 */
package com.bosch.kitchenexperience.droid.library.settings;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.chrome.ChromeStyleDescriptor;
import com.bosch.kitchenexperience.droid.chrome.ChromeTextView;
import com.bosch.kitchenexperience.droid.chrome.ChromeViewType;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.DpsActivity;
import com.bosch.kitchenexperience.droid.utils.FontUtils;

import java.io.InputStream;

import javax.inject.Inject;

public class AcknowledgementActivity extends DpsActivity
{
    public AcknowledgementActivity()
    {
        // Sets the @Inject fields at construction; without it _chromeCustomization would be null
        // when onCreate dereferences it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById looks up text_view below.
		setContentView(R.layout.activity_acknowledgement);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		final ChromeStyleDescriptor csd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
		// With a navigation bar style, the default title is hidden and replaced by a
		// ChromeTextView styled from it; without one, the else branch sets the plain title.
		if (csd != null)
		{
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			if (csd.backgroundColor != null)
			{
				actionBar.setBackgroundDrawable(new ColorDrawable(csd.backgroundColor));
			}
        	ChromeTextView titleView = new ChromeTextView(getBaseContext());
        	titleView.setText(R.string.acknowledgements);
        	titleView.setCustomStyle(csd, _fontUtils);
			actionBar.setCustomView(titleView);
			
			Drawable backArrow = _chromeCustomization.getCustomDrawable(ChromeViewType.NAVIGATION_BAR_STYLE, R.drawable.ic_action_back_white, false);
			// A null drawable keeps the default up indicator.
			if (backArrow != null) actionBar.setHomeAsUpIndicator(backArrow);
			
       		ChromeStyleDescriptor statusBarStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
       		// The status bar is only tinted when that style has a background colour; the flag is
       		// added on any API level, but the colour is only set from Lollipop on.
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
			actionBar.setTitle(R.string.acknowledgements);
		}

		_deviceUtils.setOrientation(this);

		ChromeStyleDescriptor settingsStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);
		if (settingsStyleDescriptor != null)
		{
			if (settingsStyleDescriptor.backgroundColor != null)
			{
				getWindow().setBackgroundDrawable(new ColorDrawable(settingsStyleDescriptor.backgroundColor));
			}
		}
		
		// Any exception here, whether from a missing view, an unreadable resource or HTML parsing,
		// is caught and logged, so the screen still opens.
		try
		{
			ChromeTextView textView = (ChromeTextView) findViewById(R.id.text_view);
			textView.setMovementMethod(new ScrollingMovementMethod());
			
			_chromeCustomization.registerViews(ChromeViewType.SETTINGS, textView);
	
			Resources res = getResources();
	        InputStream is = res.openRawResource(R.raw.acknowledgement);
	        // The buffer is sized from available() and filled by a single read; the bytes are
	        // decoded with the platform default charset.
	        byte[] b = new byte[is.available()];
	        is.read(b);
	        String acknowledgementHtml = new String(b);
	
			Spanned result;
			// API 24 and later take the mode argument; earlier levels use the one-argument form.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) 
			{
	        	result = Html.fromHtml(acknowledgementHtml, Html.FROM_HTML_MODE_LEGACY);
	    	} else 
	    	{
	        	result = Html.fromHtml(acknowledgementHtml);
	    	}
	
			textView.setText(result);
		}
		catch (Exception e)
		{
			DpsLog.e(DpsLogCategory.ACTIVITY, "Failed to display acknowledgement.");
		}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        // The up arrow behaves like the back button; super still runs and supplies the return
        // value.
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
