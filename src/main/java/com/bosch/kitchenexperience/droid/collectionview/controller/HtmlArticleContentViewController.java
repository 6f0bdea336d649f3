/*
 * Runs one HTML article page inside a collection view: it owns a container view and creates an
 * HtmlAssetView from the content factory the first time a lifecycle state other than EXIT_FAR
 * arrives. EXIT_FAR, or a direct call to unloadController, releases that view. The constructor
 * injects dependencies, resolves the article URI and subscribes handlers for fragment start,
 * element change and named-anchor change; unloadController removes them. Reaching focus distance 0
 * tracks open and view analytics, and leaving 0 persists the collection element in the background.
 * Readiness, scroll restoring and instance state all go through the current HtmlAssetView and are
 * skipped while it is null.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.analytics.ArticleEvents;
import com.bosch.kitchenexperience.droid.analytics.CollectionEvents;
import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.content.ContentFactory;
import com.bosch.kitchenexperience.droid.content.HtmlAssetView;
import com.bosch.kitchenexperience.droid.content.IContent;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.signal.ChangeSignalMessage;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.webview.DpsAbstractWebView;

import java.util.List;

import javax.inject.Inject;

/**
 * View controller for controlling HTML web views.
 */
public class HtmlArticleContentViewController extends AbstractArticleContentViewController implements DpsAbstractWebView.ScrollListener
{
	/**
	 * Instance of {@link ContentFactory} (injected)
	 */
	@Inject ContentFactory _contentFactory;

	/**
	 * Instance of {@link ArticleViewUtils} (injected)
	 */
	@Inject ArticleViewUtils _articleViewUtils;

	private final DynamicContentContext _contentContext;

	/**
	 * 0 marks the focused article; the other values matter only when the distance changes to or
	 * from 0.
	 */
	protected int _distanceFromFocusArticle = Integer.MAX_VALUE;

	/**
	 * Resolved once in the constructor, and every HtmlAssetView created later loads this URI.
	 */
	private final Uri _webViewUri;

	private final HtmlAssetViewContainer _webViewContainer;
	/**
	 * Null until setContentLifecycle gets a state other than EXIT_FAR, and set back to null by
	 * unloadController; other code checks it for null before use.
	 */
	private HtmlAssetView _htmlAssetView = null;

	private final ArticleEvents _articleEvents;
	private final CollectionEvents _collectionEvents;

	/**
	 * Kept in a field so that unloadController can remove the same instance from the fragment's
	 * started signal.
	 */
	private final Signal.Handler<Void> _fragmentStartedHandler;

	/**
	 * Creates and initializes a new instance of {@link HtmlArticleContentViewController}
	 *
	 * @param collectionContext reference to parent {@link CollectionContext}
	 * @param contentContext reference to current {@link DynamicContentContext}
	 * @param distanceFromFocusArticle initial distance from focused/displayed article.
	 */
	public HtmlArticleContentViewController(CollectionContext collectionContext, DynamicContentContext contentContext, 
			int distanceFromFocusArticle, SignalFactory signalFactory, CollectionEvents collectionEvents, ArticleEvents articleEvents)
	{
		super(collectionContext, signalFactory);

		// Injection has to happen here, before _articleViewUtils is used below to compute the URI.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		// assign members
		_contentContext = contentContext;

		_distanceFromFocusArticle = distanceFromFocusArticle;
		_webViewUri = _articleViewUtils.getDynamicContentHtmlUri(_contentContext.getDynamicContent());

		// The container is created eagerly so that getView has a view to return before any web
		// content exists.
		_webViewContainer = new HtmlAssetViewContainer(collectionContext.getActivity());

		_collectionEvents = collectionEvents;
		_articleEvents = articleEvents;
		// When the fragment starts again while this article is focused, the open and view events
		// are tracked again.
		_fragmentStartedHandler = new Signal.Handler<Void>()
		{
			@Override
			public void onDispatch(Void data)
			{
				if (_distanceFromFocusArticle == 0)
				{
					onFocus();
				}
			}
		};
		_collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);

		// The position and anchor handlers are field initializers, which run before this
		// constructor body, so they already exist here even though they are declared further down.
		_contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);

		_contentContext.getDynamicContent().getNamedAnchorChangedSignal().add(_namedAnchorChangedHandler);

		// A controller that is created already focused tracks focus at once, because
		// setDistanceFromFocusArticle reacts only to a change of distance.
		if (_distanceFromFocusArticle == 0)
		{
			onFocus();
		}
	}

	/**
	 * Navigates the web view to the anchor taken from the Article that sent the message; nothing
	 * happens if the sender is not an Article or no web view exists yet.
	 */
	private Signal.Handler<ChangeSignalMessage<String>> _namedAnchorChangedHandler = new Signal.Handler<ChangeSignalMessage<String>>()
	{
		@Override
		public void onDispatch(ChangeSignalMessage<String> message) 
		{
			Object obj = message.getSender();

			if (obj instanceof Article && _htmlAssetView != null) {
				String anchor = ((Article)obj).getAndResetNamedAnchor();
				_htmlAssetView.navToNamedAnchor(anchor);
			}
		}
	};

	@Override
	public View getView()
	{
		return _webViewContainer;
	}

	@Override
	public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex)
	{
		super.setMaxDimensions(maxDimensions, viewableElementIndex);

		// Jupiter HTML articles fill their parent. Other articles keep their aspect ratio and are
		// scaled by the smaller axis ratio: for a 1080x1920 maximum and a 768x1024 article, the
		// ratios are 1.40625 and 1.875, so the size becomes 1080x1440. A null maxDimensions leaves
		// the layout unchanged.
		if (_articleViewUtils.isJupiterHtmlArticle(_contentContext.getDynamicContent()))
		{
			_webViewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		else
		{
			if (maxDimensions != null)
			{
				// get the scale of the max width and height, and choose the most restrictive (smallest) one
				Dimension articleDimensions = ((Article) _contentContext.getDynamicContent()).getDimensions();
				float widthScale = (float) maxDimensions.width / (float) articleDimensions.width;
				float heightScale = (float) maxDimensions.height / (float) articleDimensions.height;
				float scale = Math.min(widthScale, heightScale);
				// scale our dimensions by scale factor
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) (articleDimensions.width * scale), 
						(int) (articleDimensions.height * scale) );
				_webViewContainer.setLayoutParams(params);
			}
		}
	}

	@Override
	public void unloadController()
	{
		// The collection element is persisted on every unload, even when no web view was ever
		// created.
		_contentContext.getCollectionElement().backgroundPersist();

		if (_htmlAssetView != null)
		{
			// The listener is detached and onExitFar is sent before the WebView is released, and
			// the container is emptied so that the released WebView is no longer attached to it.
			_htmlAssetView.removeScrollListener(HtmlArticleContentViewController.this);
			_htmlAssetView.getLifecycleDelegate().onExitFar();
			_htmlAssetView.releaseWebView();
			_htmlAssetView = null;
			_webViewContainer.removeAllViews();
		}

		// Unsubscribing means later signals no longer reach this controller; this runs for a
		// direct unload and also for EXIT_FAR.
		_collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);

		_contentContext.getCollectionElement().getChangedSignal().remove(_positionChangedHandler);

		_contentContext.getDynamicContent().getNamedAnchorChangedSignal().remove(_namedAnchorChangedHandler);
	}

	@Override
	public void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean isFocusArticleInCurrentSpread)
	{
		// Only transitions act here: going from 0 to another value persists the element, going
		// from another value to 0 tracks focus, and 0 to 0 does nothing. For example, 2 then 0
		// calls onFocus, and 0 then 1 calls backgroundPersist.
		if ((_distanceFromFocusArticle == 0) && (distanceFromFocusArticle != 0))
		{
			_contentContext.getCollectionElement().backgroundPersist();	// was focused, now isn't
		}
		else if ((_distanceFromFocusArticle != distanceFromFocusArticle) && (distanceFromFocusArticle == 0))
		{
			onFocus();
		}

		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = isFocusArticleInCurrentSpread;
	}

	@Override
	public void setImmediateVisibility(boolean isFocusArticleInCurrentSpread)
	{
	}

	@Override
	public void setFragmentAdded(boolean isFragmentAdded)
	{
		// onDisappear is sent only when the fragment goes from added to removed while the article
		// is visible and fully loaded. This test reads the old _isFragmentAdded, so it must run
		// before super updates that flag.
		if (_isFragmentAdded && !isFragmentAdded && _visibleToUser && _htmlAssetView != null && _htmlAssetView.hasLoadCompleted())
		{
			_htmlAssetView.dispatchOnDisappear();
		}
		super.setFragmentAdded(isFragmentAdded);
	}

	/**
	 * To be executed when this article becomes focused/displayed article.
	 */
	private void onFocus()
	{
		// The collection open is tracked only when the context has a parent collection element;
		// the article view is tracked on every call.
		CollectionElement parentCE = _collectionContext.getCollectionElement();
		if (parentCE != null)
		{
			_collectionEvents.trackOpen(parentCE, _collectionContext);
		}

		_articleEvents.trackView(_contentContext.getCollectionElement());
	}

	@Override
	public void onLifecycleUpdateStarting()
	{
	}

	@Override
	public boolean addMemoryEstimate(WindowLocation location)
	{
		// Reports true and adds no estimate of its own.
		return true;
	}

	@Override
	public void updateWindowSize(WindowSize location)
	{
		// Explicitly consume center WindowLocation
		location.consumeCenterLocation();
	}

	@Override
	public void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state)
	{
		// EXIT_FAR unloads everything, including the signal subscriptions. Any other state first
		// creates the web view if it is missing and then passes the state to its lifecycle
		// delegate.
		if (state == IContentLifecycle.LifecycleState.EXIT_FAR)
		{
			unloadController();
		}
		else
		{
			if (_htmlAssetView == null)
			{
				_htmlAssetView = _contentFactory.getContentForHtmlUri(
						_collectionContext, _contentContext, _webViewUri, ((Article)_contentContext.getDynamicContent()).isMigrated()
						);

				WebView webView = (WebView)_htmlAssetView.getView();
				// When caching is disabled, the WebView cache is cleared, and the true argument
				// clears the disk files as well.
				if (!_contentContext.isWebViewCachingEnabled())
				{
					webView.clearCache(true);
				}
				webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

				_htmlAssetView.addScrollListener(this);

				_webViewContainer.addView(webView);

				// The handler is registered and then called once directly, so a view that is
				// already fully ready when it is added is still marked ready.
				_htmlAssetView.getLifecycleDelegate().addReadyToDisplayHandler(_readyHandler);

				_readyHandler.onDispatch(_htmlAssetView);
			}

			switch (state)
			{
			case IN_VIEW:
				_htmlAssetView.getLifecycleDelegate().onInView();
				break;
			case NEAR:
				_htmlAssetView.getLifecycleDelegate().onNear(0, location);
				break;
			case FAR:
				_htmlAssetView.getLifecycleDelegate().onFar(0, location);
				break;
			case OUTSIDE:
				_htmlAssetView.getLifecycleDelegate().onOutside();
				break;
			// Reached by any state that has no case here; EXIT_FAR never gets this far because it
			// is handled above.
			default:
				throw new IllegalStateException("Unhandled lifecycle state: " + state);
			}
		}
	}

	@Override
	public void setContentScaleToDefault()
	{
	}

	private final Signal.Handler<IContent> _readyHandler = new Signal.Handler<IContent>()
	{
		@Override
		public void onDispatch(IContent data)
		{
			// Only FULL readiness marks the controller ready and restores the saved scroll
			// position; partial readiness is ignored.
			if (data.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL)
			{
				setReadyToDisplay(true);

				if(_htmlAssetView!=null)
					_htmlAssetView.scrollToLastSavedPosition();
			}
		}
	};

	private final Signal.Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<CollectionElement>> data)
		{
			for (PropertyChange<CollectionElement> change : data)
			{
				if ("scrollPosition".equals(change.getPropertyName()))
				{
					NavigationController.ScrollDescriptor scrollDescriptor = (NavigationController.ScrollDescriptor) change.getOrigin();
					// A scroll change started by this web view is skipped, so the view does not
					// jump in response to its own scrolling; changes from other callers restore
					// the saved position.
					if (scrollDescriptor.caller != _htmlAssetView && _htmlAssetView != null)
					{
						_htmlAssetView.scrollToLastSavedPosition();
					}
				}
			}
		}
	};

	@Override
	public void onScrollEnd(DpsAbstractWebView.Direction y)
	{
		// Only the end of a vertical scroll is tracked; other directions are ignored.
		if (y == DpsAbstractWebView.Direction.DOWN || y == DpsAbstractWebView.Direction.UP)
		{
			_articleEvents.trackScroll(_contentContext.getCollectionElement());
		}
	}

	/**
	 * Takes the whole size offered by its parent and lays out every child that is not GONE across
	 * its full bounds.
	 */
	private static class HtmlAssetViewContainer extends ViewGroup
	{
		public HtmlAssetViewContainer(Activity activity)
		{
			super(activity);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// This view wants to be as big as possible
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);
			this.setMeasuredDimension(widthSize, heightSize);

			// Size the children to be at most as big as us
			for (int i = 0; i < this.getChildCount(); ++i)
			{
				View child = this.getChildAt(i);
				// Children are measured AT_MOST the container size, but onLayout still stretches
				// each one to the full width and height.
				child.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST));
			}
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			int width = this.getWidth();
			int height = this.getHeight();

			for (int i = 0; i < this.getChildCount(); ++i)
			{
				View child = this.getChildAt(i);
				if (child.getVisibility() != View.GONE)
				{
					child.layout(0, 0, width, height);
				}
			}
		}
	}

	@Override
	public Bundle onSaveInstanceState()
	{
		Bundle outState = super.onSaveInstanceState();

		if (_htmlAssetView != null) 
		{
			// A new bundle is created only when there is web view state to save and super returned
			// null; otherwise super's result, which may be null, is returned.
			if (outState == null) 
			{
				outState = new Bundle();
			}

			_htmlAssetView.saveState(outState);
		}

		DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "HtmlArticleContentViewController(%x).onSaveInstanceState(%x)", hashCode(), (outState != null) ? outState.hashCode() : 0);

		return outState;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "HtmlArticleContentViewController(%x).onRestoreInstanceState(%x)", hashCode(), (savedInstanceState != null) ? savedInstanceState.hashCode() : 0);

		// Saved state is applied only to a web view that already exists; if none has been created
		// yet, the bundle is not used.
		if (_htmlAssetView != null) 
		{
			if (savedInstanceState != null) 
			{
				_htmlAssetView.restoreState(savedInstanceState);
			}
		}
	}
}
