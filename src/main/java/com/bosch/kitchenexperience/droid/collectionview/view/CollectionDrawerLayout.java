/*
 * Navigation drawer layout that can be switched off by chrome customization and that takes over
 * swipes starting near the left screen edge. The constructor injects dependencies, reads the
 * disable flag once, and posts updateLayout to the UI thread. setActivity subscribes to the
 * activity's device-flipped signal, which runs updateLayout again. updateLayout sets the toolbar,
 * drawer and app bar margins from the status bar height and the soft navigation bar size and
 * position. It reads _activity, which stays null until setActivity is called.
 */
package com.bosch.kitchenexperience.droid.collectionview.view;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.collectionview.drawer.DrawerAdapter;
import com.bosch.kitchenexperience.droid.collectionview.drawer.DrawerView;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.DpsActivity;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class CollectionDrawerLayout extends DrawerLayout {

    /**
     * Edge width in pixels, rounded from a dimension resource. It is read once, when the class is
     * initialized through the application context.
     */
    public final static int SWIPE_OPEN_THRESHOLD = Math.round(MainApplication.getAppContext().getResources().getDimension(R.dimen.drawer_swipe_open_threshold));

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    ChromeCustomization _chromeCustomization;

    /**
     * Set when a touch goes down inside the edge width and kept for the rest of that gesture.
     * Later moves far from the edge still reach DrawerLayout.
     */
    private boolean _forceConsumeGesture = false;
    /**
     * Read once in the constructor. When true, openDrawer, onTouchEvent and onInterceptTouchEvent
     * all return early.
     */
    private boolean _isDrawerDisabled = false;
    private Activity _activity = null;

    public CollectionDrawerLayout(final Context context) {
        this(context, null);
    }

    public CollectionDrawerLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollectionDrawerLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Must run before _chromeCustomization and _threadUtils are used on the next lines, which
        // would otherwise be null.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _isDrawerDisabled = _chromeCustomization.shouldHideDrawer();

        // Deferred through the UI thread queue because updateLayout looks up children by id.
        // During construction those children may not be attached yet.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateLayout();
            }
        }, 0L, true);
        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "createCollectionDrawerLayout");
    }

    /**
     * The activity must be a DpsActivity, or the cast throws. Each call adds the flip handler to
     * its signal.
     */
    public void setActivity(Activity activity){
        this._activity = activity;
        ((DpsActivity)_activity).getDeviceFlippedSignal().add(_deviceFlippedHandler);
    }

    @Override
    public void openDrawer(int gravity) {
        if(_isDrawerDisabled) return;

        super.openDrawer(gravity);
        DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x openDrawer", hashCode());
        // After opening, refreshes the drawer adapter if needed and scrolls to the selected entry.
        // Either view may be absent.
        DrawerView drawerView = (DrawerView)findViewById(R.id.drawer_list_container);
        if(drawerView != null) {
            DrawerAdapter drawerAdapter = drawerView.getDrawerAdapter();
            if(drawerAdapter != null) {
                drawerAdapter.updateIfNeeded();
            }
            drawerView.scrollToSelectedItem();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(_isDrawerDisabled) return false;

        // a down event near the left edge starts a gesture that is consumed until up or cancel
        if(event.getAction() == MotionEvent.ACTION_DOWN && event.getRawX() < SWIPE_OPEN_THRESHOLD) {
            _forceConsumeGesture = true;
        }
        // While a gesture is forced or the drawer is visible, every event goes to DrawerLayout and
        // is reported as consumed. Example: threshold 20, down at rawX 10 sets the flag, a move at
        // rawX 300 is still passed on, and up is passed on and clears the flag.
        if(_forceConsumeGesture || isDrawerVisible(Gravity.LEFT)) {
            if(event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                _forceConsumeGesture = true;
            }
            else {
                _forceConsumeGesture = false;
            }
            super.onTouchEvent(event);
            return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(_isDrawerDisabled) return false;

        // Focus is requested on every intercept call. Events are intercepted only while the drawer
        // is visible, so touches on a closed drawer reach the content.
        requestFocus();
        if(isDrawerVisible(Gravity.LEFT)) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps the parent's sizes but forces EXACTLY mode, because the support DrawerLayout
        // rejects other measure specs.
        int widthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Held in a field so the same handler instance is registered with the signal in setActivity.
     */
    private final Signal.Handler<Void> _deviceFlippedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(final Void value) {
            updateLayout();
        }
    };

    private void updateLayout() {
        // The toolbar is cast to AppBarLayout params, so it must sit inside an AppBarLayout. Its
        // top margin always equals the status bar height.
        View statusBar = findViewById(R.id.toolbar);
        AppBarLayout.LayoutParams statusBarParams = (AppBarLayout.LayoutParams) statusBar.getLayoutParams();
        statusBarParams.topMargin = _deviceUtils.getStatusBarHeight();

        // When the HUD is always off, the drawer and app bar margins are left untouched.
        if (_chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.ALWAYS_OFF) {
            View drawer = findViewById(R.id.drawer);
            LayoutParams drawerParams = (LayoutParams) drawer.getLayoutParams();
            View appBarLayout = findViewById(R.id.app_bar_layout);
            FrameLayout.LayoutParams appBarLayoutParams = (FrameLayout.LayoutParams) appBarLayout.getLayoutParams();
            drawerParams.topMargin = _deviceUtils.getStatusBarHeight();
            int softNavWidth = _deviceUtils.getSoftNavigationBarWidthInActivity(_activity);

            // BOTTOM sets the drawer's bottom margin. RIGHT moves the app bar margin to the right
            // and clears the drawer padding. LEFT sets the app bar's left margin and pads the
            // drawer by the navigation bar width. Other positions change nothing.
            switch (_deviceUtils.getSoftNavigationBarPosition(_activity)) {
                case BOTTOM:
                    drawerParams.bottomMargin = _deviceUtils.getSoftNavigationBarHeightInActivity(_activity);
                    break;
                case RIGHT:
                    appBarLayoutParams.leftMargin = 0;
                    appBarLayoutParams.rightMargin = softNavWidth;
                    drawer.setPadding(0, 0, 0, 0);
                    break;
                case LEFT:
                    appBarLayoutParams.leftMargin = softNavWidth;
                    appBarLayoutParams.rightMargin = 0;
                    drawer.setPadding(softNavWidth, 0, 0, 0);
                    break;
                default:
                    break;
            }
        }
    }
}
