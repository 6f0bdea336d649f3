/*
 * Hosts the drawer's RecyclerView and wires it to a DrawerAdapter built from services injected at
 * construction. After inflation, init must run before any other method, because each one reads
 * _list or _layoutManager, which start out null. setCollectionContext and scrollToSelectedItem
 * both go through the adapter returned by getDrawerAdapter. Layout of the children can be paused
 * with setSuppressLayout. Scroll position can be saved and restored through the layout manager's
 * Parcelable state.
 */
package com.bosch.kitchenexperience.droid.collectionview.drawer;

import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.auth.AuthenticationModel;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * This is a view that shows the drawer's list of items.
 */
public class DrawerView extends LinearLayout 
{
	/**
	 * Injected fields are package-private so the injection adapter in this package can assign them
	 * directly; all are set by the constructor's inject call.
	 */
	@Inject
	SettingsService _settingsService;
	
	@Inject
	ThreadUtils _threadUtils;

	@Inject
	BackgroundExecutor _executor;

	@Inject
	SignalFactory _signalFactory;

	@Inject
	AuthenticationModel _authModel;

	@Inject
	ChromeCustomization _chromeCustomization;

	@Inject
	EntitlementHelper _entitlementHelper;
	
	/**
	 * List and layout manager are null until init finds and configures them.
	 */
	RecyclerView _list;
	LinearLayoutManager _layoutManager;
	/**
	 * While true, onLayout skips laying out children, so they keep their previous positions and
	 * sizes.
	 */
	private boolean _suppressLayout = false;
	
	/**
	 * Kept so init can hand the original constructor context to the adapter.
	 */
	private Context _context;

    public DrawerView(Context context, AttributeSet attr) 
    {
        super(context, attr);

        _context = context;
        
        // Injection runs during construction, so every service field is already set by the time
        // init builds the adapter.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Sets up the drawer list with its layout manager and adapter.
     */
    public void init() 
    {
        DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x init", hashCode());

        // findViewById needs the child list to exist already, so init must be called after this
        // view's children are inflated.
        _list = (RecyclerView) findViewById(R.id.drawer_list);
        _layoutManager = new LinearLayoutManager(getContext());
        _layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        _list.setLayoutManager(_layoutManager);

        // Each call builds a new adapter and replaces the previous one, discarding any selection
        // or context it held.
        DrawerAdapter adapter = new DrawerAdapter(_context, 
        											_threadUtils, 
        											_signalFactory, 
        											_authModel, 
        											_settingsService, 
        											_executor, 
        											_chromeCustomization, 
        											_entitlementHelper);
        _list.setAdapter(adapter);
    }
    
    public void setCollectionContext(CollectionContext collectionContext) 
    {
        // Without an adapter the context is dropped and only logged, so the call must be repeated
        // after init.
        if (getDrawerAdapter() != null) 
        {
            getDrawerAdapter().setCollectionContext(collectionContext);
        } 
        else 
        {
            DpsLog.wtf(DpsLogCategory.DRAWER, "DrawerView.setCollectionContext called before drawerView was initialized.");
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
    {
        // Skipping the super call leaves children where the last unsuppressed pass placed them;
        // the flag alone does not request a new layout.
        if (!_suppressLayout) 
        {
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    /**
     * Scrolls so that the selected item, if outside the completely visible range,
     * lands about half a page inside it.
     */
    public void scrollToSelectedItem() 
    {
        // Example: fully visible items 10 to 16 give a half page of (16-10)/2 = 3. Selected item 3
        // scrolls to max(3-3, 0) = 0. Selected item 20 scrolls to min(20+3, count-1).
        // scrollToPosition only makes its target visible, so aiming past the item leaves the
        // selection about half a page inside the view.
        if (getDrawerAdapter() != null) 
        {
            int selectedIndex = getDrawerAdapter().getSelectedIndex();
            // An index of -1 means nothing is selected, so there is nothing to scroll to.
            if (selectedIndex != -1) 
            {
                DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x >>> scrollToSelectedIndex %d", hashCode(), selectedIndex);

                int firstIndex = _layoutManager.findFirstCompletelyVisibleItemPosition();
                int lastIndex = _layoutManager.findLastCompletelyVisibleItemPosition();
                // An item already inside the completely visible range takes neither branch and
                // causes no scroll.
                if (selectedIndex < firstIndex) 
                {
                    selectedIndex = Math.max(selectedIndex - (lastIndex - firstIndex) / 2, 0);
                    _layoutManager.scrollToPosition(selectedIndex);
                } 
                else if (selectedIndex > lastIndex) 
                {
                    selectedIndex = selectedIndex + (lastIndex - firstIndex) / 2;
                    // Clamped to the last adapter position so the scroll target is never past the
                    // end of the list.
                    selectedIndex = Math.min(selectedIndex, getDrawerAdapter().getItemCount() - 1);
                    _layoutManager.scrollToPosition(selectedIndex);
                }
            }
        }
    }
    
    public DrawerAdapter getDrawerAdapter() 
    {
        // The cast assumes the adapter set in init; any other adapter type on the list would throw
        // ClassCastException here.
        return (DrawerAdapter) _list.getAdapter();
    }
    
    public void setSuppressLayout(boolean suppressLayout) 
    {
        DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x suppressLayout=%s", hashCode(), suppressLayout);
        // Only the flag changes; the new value takes effect on the next layout pass.
        _suppressLayout = suppressLayout;
    }
    
    public Parcelable getDrawerState() 
    {
        // Returns the layout manager's scroll state; pass it to setDrawerState after a later init
        // to restore the position.
        return _layoutManager.onSaveInstanceState();
    }
    
    public void setDrawerState(Parcelable drawerState) 
    {
        DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x setDrawerState", hashCode());
        _layoutManager.onRestoreInstanceState(drawerState);
    }
}
