package com.bosch.kitchenexperience.droid.auth;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker;
import com.bosch.kitchenexperience.droid.chrome.ChromeAlertDialog;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.chrome.ChromeStyleDescriptor;
import com.bosch.kitchenexperience.droid.chrome.ChromeTextView;
import com.bosch.kitchenexperience.droid.chrome.ChromeViewType;
import com.bosch.kitchenexperience.droid.collectionview.CollectionActivity;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.FontUtils;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.web.WebViewUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Dialog hosting the web authentication flow in a WebView.
 */
public class WebViewAuthenticationFragment extends DialogFragment {

  @Inject
  EntitlementService _entitlementService;

  @Inject
  AnalyticsTracker _analyticsTracker;

  @Inject
  DeviceUtils _deviceUtils;

  @Inject
  WebViewUtils _webViewUtils;

  @Inject
  BackgroundExecutor _executor;

  @Inject
  HttpUtils _httpUtils;

  @Inject
  ChromeCustomization _chromeCustomization;

  @Inject
  FontUtils _fontUtils;

  protected WebView _webViewAuth = null;
  private ChromeTextView _closeButton = null;
  private LinearLayout _view = null;
  private ChromeStyleDescriptor _ccsd = null;

  public WebViewAuthenticationFragment() {
    // The injected fields must be set here, before the style descriptor lookup below uses
    // _chromeCustomization; a field initializer or later lifecycle callback would be too late for
    // that line.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.WebAuthenticationDialog);

    // May be null, in which case the background stays as the layout defines it and the alert
    // dialog gets a null descriptor.
    _ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    //The main layout wrapping the WebView and close button
    _view = (LinearLayout) inflater.inflate(
        R.layout.view_authentication_web_view, container);

    //The dialog style
    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.WebAuthenticationDialog);

    //Customize the background
    if (_ccsd != null) {
      if (_ccsd.backgroundColor != null) {
        _view.setBackgroundColor(_ccsd.backgroundColor);
      }

      if (_ccsd.backgroundOpacity != null) {
        _view.setAlpha(_ccsd.backgroundOpacity);
      }
    }

    //The WebView for logging the user in
    _webViewAuth = (WebView) _view.findViewById(R.id.authentication_view);

    //Enable the needed settings of the WebView for hosted web authentication
    _webViewUtils.applyViewerConfig(_webViewAuth);

    _webViewAuth.setWebViewClient(new WebViewClient(){
      /**
       * The web authentication service may redirect several times before it finally
       * hits the deeplink given as the redirect URL. Once this deeplink is hit we
       * complete the authentication based on the query parameters provided in the deeplink.
       */
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Any URL containing the deeplink prefix ends the flow, including one where it appears
        // only inside a query parameter of another page.
        if(url.contains("aemm://auth")) {
          //This is the deeplink we specified so we are done authenticating.
          finishAuthentication(url);
          // Returning false lets the WebView go on with its own handling of the deeplink; the
          // dialog is already being dismissed by then.
          return false;
        } else {
          //This is not the deep link so load it.
          view.loadUrl(url);
          // Returning true after loading it ourselves keeps every redirect inside this WebView
          // instead of handing it to an outside browser.
          return true;
        }
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request,
          WebResourceError error) {
        // These error callbacks only pass through to the default handling, so a failed page leaves
        // the dialog open until the user closes it.
        super.onReceivedError(view, request, error);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode,
          String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
      }

      @Override
      public void onReceivedHttpError(WebView view,
          WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
      }
    });

    // The URL is built per view creation, so a recreated view starts the flow again from the base
    // URL.
    String url=buildAuthenticationUrl();
    _webViewAuth.loadUrl(url);

    //Construct the close button which will simply dismiss the dialog when clicked
    _closeButton = (ChromeTextView) _view.findViewById(R.id.auth_close);
    _closeButton.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        // Allowing state loss lets the close button work even after the activity has saved its
        // state.
        dismissAllowingStateLoss();
      }
    });

    //Register the close button with the chrome customization and give it
    //the background color of the nav bar
    _chromeCustomization.registerViews(ChromeViewType.NAVIGATION_BAR_STYLE, _closeButton);
    // Looked up again rather than reusing _ccsd, so the close button reflects the descriptor
    // current at view creation.
    ChromeStyleDescriptor nav_ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
    if (nav_ccsd != null && nav_ccsd.backgroundColor != null) {
      _closeButton.setBackgroundColor(nav_ccsd.backgroundColor);
    }

    //KITKAT does not allows the setting of the chrome of the notification bar
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      ChromeStyleDescriptor status_ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
      if (status_ccsd != null && status_ccsd.backgroundColor != null) {
        // getDialog() is only non-null because this fragment is shown as a dialog; calling
        // onCreateView for an embedded fragment would fail here.
        getDialog().getWindow().setStatusBarColor(status_ccsd.backgroundColor);
      }
    }
    return _view;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Runs on every detach, whether the flow succeeded, failed or was closed, so the HUD is reset
    // in all cases.
    Activity activity = getActivity();
    if (activity instanceof CollectionActivity) {
      ((CollectionActivity) activity).getHudViewController().resetState();
    }
  }

  /**
   * Once the authentication is finished this method is meant to cleanup the dialog and
   * refresh the entitlement state.
   * @param url the auth complete url, an aemm://auth URL which should include errorCode
   * and possibly errorMessage query parameters if it was not a successful authentication.
   */
  private void finishAuthentication(String url) {

    //Hide the web view before the dialog closes.
    _webViewAuth.setVisibility(View.INVISIBLE);

    // The deeplink carries its result only in query parameters; an empty or missing errorCode is
    // treated as success.
    Uri uri = Uri.parse(url);
    String errorCode = uri.getQueryParameter("errorCode");
    String requestId = uri.getQueryParameter("requestId");
    if(Strings.isNullOrEmpty(errorCode) == false) {
      String errorMessage = uri.getQueryParameter("errorMessage");

      // A user cancel is logged at info level and shows no alert; every other non-empty code shows
      // the generic error alert.
      if("user_cancelled".equals(errorCode)) {
        DpsLog.i(DpsLogCategory.AUTHENTICATION
            , "Web auth cancelled by user. %s: %s. RequestId: %s)"
            , errorCode
            , errorMessage
            , requestId);
      } else {
        // The current activity is used rather than getActivity(), since the dialog is being
        // dismissed and may already be detached.
        new ChromeAlertDialog(MainApplication.getCurrentActivity(), _ccsd, _fontUtils)
            .setMessage(R.string.authenticationWebError)
            .setPositiveButton(R.string.alert_ok, null)
            .show();

        if("error".equals(errorCode)) {
          DpsLog.e(DpsLogCategory.AUTHENTICATION
              , "Web auth error. %s: %s. RequestId: %s)"
              , errorCode
              , errorMessage
              , requestId);
        } else {
          DpsLog.e(DpsLogCategory.AUTHENTICATION
              , "Unknown web auth error. %s: %s. RequestId: %s)"
              , errorCode
              , errorMessage
              , requestId);
        }
      }
    } else {
      //Success!
      DpsLog.i(DpsLogCategory.AUTHENTICATION
          , "Web auth success. RequestId: %s)"
          , requestId);
    }

    // Dismissed after the alert is shown so the alert belongs to the activity, not to the closing
    // dialog.
    dismissAllowingStateLoss();

    // The entitlement refresh does network work, so it runs off the main thread and outlives the
    // dialog.
    _executor.execute(new Runnable() {
      @Override
      public void run() {
        // Drop any cached non-entitlements before refreshing
        _entitlementService.clearNonEntitlements();

        try {
          // A failed refresh is only logged; the user gets no notice and the cleared
          // non-entitlements stay cleared.
          _entitlementService.refreshProjectInfo();
        } catch (IOException e) {
          DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Integrators refresh failed");
        }
      }
    });
  }

  /**
   * Builds an authentication URL based on {@link EntitlementService#getWebAuthenticationBaseURL()}.
   * The url used as the template may include the following variables which will
   * be replaced with the following values found on the different services:
   * <ul>
   *  <li>{@code uuid} - {@link AnalyticsTracker#getDeviceId()}</li>
   *  <li>{@code bundleId} - {@link EntitlementService#getBundleId()}</li>
   *  <li>{@code bundleVersion} - {@link DeviceUtils#getMarketingVersion()}</li>
   *  <li>{@code redirectUrl} - the aemm://auth deeplink completing the authentication</li>
   * </ul>
   *
   * @return the authentication URL based on the template from {@link EntitlementService#getWebAuthenticationBaseURL()}.
   */
  protected String buildAuthenticationUrl() {
    // Keys must match the variable names in the base URL template; names not present in the
    // template are left unused.
    Map<String, String> vars = new HashMap<>();
    vars.put("uuid", _analyticsTracker.getDeviceId());
    vars.put("bundleVersion", _deviceUtils.getMarketingVersion());
    vars.put("bundleId", _entitlementService.getBundleId());
    vars.put("redirectUrl", "aemm://auth{?errorCode,errorMessage,requestId}");

    String url = _entitlementService.getWebAuthenticationBaseURL();
    url = _httpUtils.expandTemplates(url
        , vars);

    return url;
  }

  /**
   * Displays the first instance of a authentication fragment based on the given
   * {@code act} argument.
   */
  public static void showAuthenticationDialog(Activity act) {

    // A null activity or fragment manager makes the call a silent no-op.
    FragmentManager fm = act == null ? null : act.getFragmentManager();

    if (fm == null) {
      //If our fragment manager is null then something is wrong cuz we need this to show the dialog
      return;
    }

    // The tag lookup keeps at most one dialog per fragment manager; a second call while one is
    // shown does nothing.
    Fragment frag = fm.findFragmentByTag("WebViewAuthenticationFragment");

    if (frag == null) {
      WebViewAuthenticationFragment authFrag = new WebViewAuthenticationFragment();
      authFrag.show(fm, "WebViewAuthenticationFragment");

      //Force the dialog to appear now
      fm.executePendingTransactions();
    }
  }
}
