/*
 * Cordova plugin that lets web content list offers, buy a product and read subscription state.
 * execute maps each action name to work queued on the injected BackgroundExecutor, so it returns
 * at once, and the Runnable later answers through the CallbackContext with a JSON result or one of
 * the integer error codes declared below. getOffers and getSubscriptionInfo each have their own
 * RateLimiter, which guards only the path that reaches the service. restorePurchases fails at once
 * as not supported. Injection happens in initialize, so every action needs initialize to have run
 * first.
 */
package com.bosch.kitchenexperience.droid.extensibility.entitlement;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.ViewerExceptionCode;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementException;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.entitlement.Offer;
import com.bosch.kitchenexperience.droid.extensibility.CQMCordovaPlugin;
import com.bosch.kitchenexperience.droid.extensibility.RateLimiter;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.operation.OperationState;
import com.bosch.kitchenexperience.droid.operation.PurchaseOperation;
import com.bosch.kitchenexperience.droid.operation.RefreshOffersOperation;
import com.bosch.kitchenexperience.droid.operation.exceptions.OperationException;
import com.bosch.kitchenexperience.droid.purchasing.PurchasingService;
import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMEntitlement extends CQMCordovaPlugin
{
	// Package-private so the generated Dagger adapter can set them; injected fields can not be "final".
	@Inject EntitlementService _entitlementService;
	@Inject PurchasingService _purchasingService;
	@Inject BackgroundExecutor _executor;
	@Inject DatabaseUtils _databaseUtils;
	
	/**
	 * These numeric codes are sent to callbackContext.error; changing a value changes what the
	 * JavaScript caller receives.
	 */
	private static final int UNKNOWN_ERROR = 0;
	private static final int NOT_SUPPORTED_ERROR = 1;
	private static final int INVALID_ARGUMENT_ERROR = 10;

	private static final int STORE_ERROR = 70;
	private static final int STORE_PAYMENT_CANCELLED_ERROR = 71;
	private static final int STORE_PRODUCT_NOT_AVAILABLE_ERROR = 72;
	private static final int PROJECT_CONFIGURATION_ERROR = 81;

	private static final int ENTITY_NOT_FOUND_ERROR = 61;

	private static final int NETWORK_ERROR = 41;
	private static final int NETWORK_RATE_LIMIT_EXCEEDED = 42;

	/**
	 * At most 60 recorded calls per 60 seconds per action: a 61st call within a minute of the
	 * oldest recorded one is refused with NETWORK_RATE_LIMIT_EXCEEDED.
	 */
	private RateLimiter _getOffersLimiter = new RateLimiter(60, 60);
	private RateLimiter _getSubscriptionInfoLimiter = new RateLimiter(60, 60);

	private static final String PURCHASE_OFFER = "purchaseOffer";
	private static final String GET_OFFERS = "getOffers";
	private static final String GET_SUBSCRIPTION_INFO = "getSubscriptionInfo";
	private static final String RESTORE_PURCHASES = "restorePurchases";
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView)
	{
		super.initialize(cordova, webView);
		// This fills the @Inject fields; until it runs, the services used by execute are null.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext)
			throws JSONException
	{
		boolean handled = true;
		
		if (GET_OFFERS.equals(action))
		{
			// Runs off the calling thread because the refresh waits for completion; args and
			// callbackContext are final so the Runnable can capture them.
			_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Argument 0 is the collection name; a missing argument throws
						// JSONException, which is reported as UNKNOWN_ERROR.
						String collectionName = args.getString(0);					
						Collection collection = _databaseUtils.getLatestCollectionByName(collectionName);
						
						if (collection != null)
						{
							List<Offer> offers = _entitlementService.getExistingOffers(collection);
							
							// Null means no offers are stored yet, so a refresh is needed; an
							// empty list skips the refresh and yields an empty array.
							if (offers == null)
							{
								// The limiter is consulted only before a refresh, so answers from
								// stored offers never count against it.
								if (_getOffersLimiter.isLimited())
								{
									callbackContext.error(NETWORK_RATE_LIMIT_EXCEEDED);
									return;
								}
								
								RefreshOffersOperation op = collection.refreshOffers();
								// Blocks this background thread until the refresh ends; an
								// interrupt lands in the catch as UNKNOWN_ERROR.
								op.waitForCompletion();
								if (op.getState() != OperationState.COMPLETED)
								{
									if (op.getThrowable() instanceof IOException)
									{
										callbackContext.error(NETWORK_ERROR);
									}
									else
									{
										callbackContext.error(UNKNOWN_ERROR);
									}
									return;
								}

								// Re-read after the refresh has stored the offers; a result that
								// is still null is treated as an unexpected state.
								offers = _entitlementService.getExistingOffers(collection);
								
								if (offers == null)
								{
									callbackContext.error(UNKNOWN_ERROR);
									DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "Successful refresh but no offers?");
									return;
								}
							}
							JSONArray results = new JSONArray();
							
							for (Offer offer: offers)
							{
								results.put(offerToJSON(offer));
							}
					
							callbackContext.success(results);
						}
						else {
							// When no stored collection has that name, this yields
							// ENTITY_NOT_FOUND_ERROR without attempting a refresh.
							callbackContext.error(ENTITY_NOT_FOUND_ERROR);
							DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "Collection '%s' not found in database", collectionName);
						}
						
					}
					catch (JSONException | InterruptedException | OperationException e)
					{
						callbackContext.error(UNKNOWN_ERROR);
						DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, e);
					}
				}
			});
		}
		else if (PURCHASE_OFFER.equals(action))
		{
			_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Checks run in order: purchasing must be configured (else STORE_ERROR),
						// the web view context must be present (else UNKNOWN_ERROR), and the
						// product id must be non-empty (else INVALID_ARGUMENT_ERROR); the purchase
						// is started with the activity from that context.
						if (_purchasingService != null)
						{
							if (_dpsWebViewContext != null)
							{
								String productId = args.getString(0);								
								if (Strings.isNullOrEmpty(productId))
								{
									callbackContext.error(INVALID_ARGUMENT_ERROR);
								}
								else
								{
									PurchaseOperation op = _purchasingService.purchase(_dpsWebViewContext.getDpsActivity(), productId);
									// Waits for the store flow to finish; only COMPLETED counts as
									// success, and every other end state is mapped from the
									// throwable.
									op.waitForCompletion();
									if (op.getState() == OperationState.COMPLETED)
									{
										callbackContext.success();
									}
									else
									{
										Throwable throwable = op.getThrowable();
										
										if (throwable instanceof IOException)
										{
											callbackContext.error(NETWORK_ERROR);
										}
										else if (throwable instanceof EntitlementException)
										{
											// Each known ViewerExceptionCode maps to its plugin
											// code; NETWORK_UNAVAILABLE shares NETWORK_ERROR with
											// IOException, and unlisted codes become
											// UNKNOWN_ERROR.
											EntitlementException entitlementException = (EntitlementException) throwable;										
											
											if (entitlementException.getErrorCode() == ViewerExceptionCode.PAYMENT_CANCELLED)
											{
												callbackContext.error(STORE_PAYMENT_CANCELLED_ERROR);
											}
											else if (entitlementException.getErrorCode() == ViewerExceptionCode.PRODUCT_NOT_AVAILABLE)
											{
												callbackContext.error(STORE_PRODUCT_NOT_AVAILABLE_ERROR);
											}
											else if (entitlementException.getErrorCode() == ViewerExceptionCode.STORE_ERROR)
											{
												callbackContext.error(STORE_ERROR);
											}
											else if (entitlementException.getErrorCode() == ViewerExceptionCode.PROJECT_CONFIGURATION)
											{
												callbackContext.error(PROJECT_CONFIGURATION_ERROR);
											}
											else if (entitlementException.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE)
											{
												callbackContext.error(NETWORK_ERROR);
											}
											else
											{
												callbackContext.error(UNKNOWN_ERROR);
											}
										}
										else
										{
											callbackContext.error(UNKNOWN_ERROR);
										}
									}
								}
							}
							else
							{
								DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "_dpsWebViewContext is NULL");
								callbackContext.error(UNKNOWN_ERROR);
							}
						}
						else
						{
							DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "No purchasing configured");
							callbackContext.error(STORE_ERROR);
						}
					}
					catch (JSONException | InterruptedException | OperationException e)
					{
						callbackContext.error(UNKNOWN_ERROR);
						DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, e);
					}
				}
			});
		}
		else if (GET_SUBSCRIPTION_INFO.equals(action))
		{
			_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Checked before the service call, so a refused request never calls the
						// entitlement service; this limiter is separate from the one for offers.
						if (_getSubscriptionInfoLimiter.isLimited())
						{
							callbackContext.error(NETWORK_RATE_LIMIT_EXCEEDED);
							return;
						}

						// The service returns the state as a JSON string; null becomes
						// JSONObject.NULL, and a string that is not a JSON object throws
						// JSONException, which is answered as UNKNOWN_ERROR.
						String stateString = _entitlementService.getSubscriptionInfo();
						
						JSONObject result = new JSONObject();
						// subscriptionOffers is always an empty array here.
						result.put("subscriptionOffers", new JSONArray());
						result.put("subscriptionState", stateString != null ? new JSONObject(stateString) : JSONObject.NULL);
						
						callbackContext.success(result);
					}
					catch (JSONException | EntitlementException e)
					{
						callbackContext.error(UNKNOWN_ERROR);
						DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, e);
					}
					catch (IOException e)
					{
						// An IOException from the service reports NETWORK_ERROR rather than
						// UNKNOWN_ERROR.
						callbackContext.error(NETWORK_ERROR);
						DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, e);
					}
				}
			});
		}
		else if (RESTORE_PURCHASES.equals(action))
		{
			// Answered synchronously with NOT_SUPPORTED_ERROR while execute still returns true, so
			// Cordova sees the action as handled.
			callbackContext.error(NOT_SUPPORTED_ERROR);
		}
		else
		{
			DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "Unsupported method: %s", action);
			// Returning false lets Cordova report the action as unknown to the caller.
			handled = false;
		}

		return handled;
	}

	/**
	 * Builds the JSON shape for one offer; a null offer yields null.
	 */
	private JSONObject offerToJSON(Offer offer) throws JSONException
	{
		JSONObject result;
		
		if (offer == null)
		{
			result = null;
		}
		else
		{
			result = new JSONObject();
			result.put("productId", offer.id);
			// Null fields are stored as JSONObject.NULL so the key stays present, since put with a
			// plain null would remove it; id is put as it is, so a null id leaves productId out.
			result.put("label", offer.label != null ? offer.label : JSONObject.NULL);
			result.put("description", offer.description != null ? offer.description : JSONObject.NULL);
			result.put("price", offer.price != null ? offer.price : JSONObject.NULL);
			result.put("offerType", offer.type != null ? offer.type : JSONObject.NULL);
			// subscriptionType is always sent as JSON null.
			result.put("subscriptionType", JSONObject.NULL);
			result.put("isFree", offer.isFree);
		}

		return result;
	}
}
