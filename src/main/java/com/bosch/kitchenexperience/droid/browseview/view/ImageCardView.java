/*
 * A browse-page card that shows a content element's thumbnail and up to three text fields, laid
 * out at the pixel sizes given by a distilled card template. setDistilledTemplate caches the child
 * views, and setCard fills the text and resets thumbnail state. Each later onMeasure applies the
 * template, sizes the children and starts one thumbnail load per card binding. If the template is
 * not yet distilled, the card waits for it and lays itself out again. Taps arrive through the
 * gesture listener and run the click listener, which either navigates (articles, collections) or
 * opens a banner link. When the thumbnail finishes, or the view detaches, a card prefetch is
 * requested or cancelled.
 */
package com.bosch.kitchenexperience.droid.browseview.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.analytics.ArticleEvents;
import com.bosch.kitchenexperience.droid.analytics.BannerEvents;
import com.bosch.kitchenexperience.droid.analytics.CollectionEvents;
import com.bosch.kitchenexperience.droid.browseview.utils.ReplacementTokenParser;
import com.bosch.kitchenexperience.droid.collectionview.controller.LoadAt;
import com.bosch.kitchenexperience.droid.collectionview.controller.NavigationController;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.glide.DpsGlideUrl;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Banner;
import com.bosch.kitchenexperience.droid.model.Card;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.CollectionScrollPosition;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.DistilledCardTemplate;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.model.vo.CardTemplateDescriptor;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationManager;
import com.bosch.kitchenexperience.droid.operation.OperationTaskType;
import com.bosch.kitchenexperience.droid.operation.download.ApplicationDownloadManager;
import com.bosch.kitchenexperience.droid.operation.prefetch.PrefetchOperationCreator;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.FontUtils;
import com.bosch.kitchenexperience.droid.utils.PerformanceLogger;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;
import com.bosch.kitchenexperience.droid.utils.UriUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Relies on inherited state from CardView: _card, _distilledTemplate, _parentCollectionElement,
 * _collectionContext and _context.
 */
public class ImageCardView extends CardView implements HasOnGestureListener {

	/**
	 * Filled by the application graph in the constructor, before any other method can run.
	 */
	@Inject PreferencesService _preferencesService;
	@Inject SettingsService _settingsService;
	@Inject BackgroundExecutor _executor;
	@Inject ThreadUtils _threadUtils;
	@Inject CollectionEvents _collectionEvents;
	@Inject ArticleEvents _articleEvents;
	@Inject BannerEvents _bannerEvents;
	@Inject FontUtils _fontUtils;
	@Inject OperationManager _operationManager;
	@Inject ApplicationDownloadManager _downloadManager;
	@Inject DeviceUtils _deviceUtils;
	@Inject OperationFactory _operationFactory;

	/**
	 * Theme's selectableItemBackground, drawn on top of the card's content to show the press and
	 * ripple state.
	 */
	private Drawable _foregroundDrawable;
	private OnGestureListener _gestureListener;

	// UI Components
	private ImageView _thumbnail;
	private View _thumbnailBackground;
	private LinearLayout _metadataGroup;
	private TextView _field1;
	private TextView _field2;
	private TextView _field3;
	private View _transitionView;

	/**
	 * Guards loadImage so a bound card starts its thumbnail work only once; setCard resets it to
	 * false for each new card.
	 */
	private AtomicBoolean _thumbnailImageLoaded = new AtomicBoolean(false);

	// When template is not initialized, wait for signal and force layout
	private Signal.Handler<Void> _cardRefresherHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void arg) {
			// post runs requestLayout on the view's UI thread, whichever thread dispatches the
			// signal.
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	};

	/**
	 * Rebinds the same card once the unversioned reference it watches reports a new
	 * currentVersion. The rebind refreshes text, clickability and the thumbnail.
	 */
	private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _referenceChangedHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
		@Override
		public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> changes) {
			for (PropertyChange<UnversionedReference<ContentElement>> change : changes) {
				if ("currentVersion".equals(change.getPropertyName())) {
					post(new Runnable() {
						@Override
						public void run() {
							setCard(_card);
						}
					});
					// Stops after the first match, so a batch holding several currentVersion
					// changes still triggers only one rebind.
					return;
				}
			}
		}
	};

	/**
	 * OnClick Listener for ImageCard
	 */

	View.OnClickListener _cardViewOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			ContentElement<?> content = _card.getContentElement();
			if (content instanceof Article || content instanceof Collection) {
				openNewFragment();
			} else if (content instanceof Banner) {
				Banner banner = (Banner)content;
				_bannerEvents.trackClick(_card.getCollectionElement(), _parentCollectionElement);

				Uri uri = Uri.parse(banner.getWebLinkUrl());

				String uriScheme = uri.getScheme();

				// A banner URL with no scheme makes getScheme return null, so the scheme is
				// compared from the literal side. isContentClickable only checks that the URL is non-null.
				if ("navto".equalsIgnoreCase(uriScheme)) {
					_collectionContext.getNavigationController().handleNavToUri(
							uri, ImageCardView.this);
				} else if ("goto".equalsIgnoreCase(uriScheme)) {
					_collectionContext.getNavigationController().handleGoToUri(uri);
				} else {
					// The last argument is true only for http or file URIs; any other scheme is
					// passed with false.
					UriUtils.handleUri(null /*context*/, null /*activity*/, uri,
							UriUtils.isHttpUri(uri) || UriUtils.isFileUri(uri));
				}
				setClickable(true);
			} else {
				setClickable(true);
				// Clickability is restored before throwing, so the card is not left disabled.
				throw new IllegalStateException("Illegal ContentElement card clicked: " + content);
			}
		}
	};

	/**
	 * Both callbacks return false, so Glide still applies its default handling of the result or
	 * error to the target image view.
	 */
	private final RequestListener<DpsGlideUrl, GlideDrawable> _glideListener = new RequestListener<DpsGlideUrl, GlideDrawable>() {
		@Override
		public boolean onException(Exception e, DpsGlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
			onThumbnailDone(true);
			return false;
		}

		@Override
		public boolean onResourceReady(GlideDrawable resource, DpsGlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
			// A null card means the view was unbound while the load was in flight; in that case no
			// prefetch is requested.
			if (_card != null) {
				if (MainApplication.isPerformance()) {
					ContentElement<?> content = _card.getContentElement();
					try {
						// The delivery URL is rebuilt with the same inputs loadImage used, so this
						// end timestamp matches the request's start timestamp.
						String url = _settingsService.createDeliveryUrl(content.getSelfHref(),
								content.getDynamicThumbnailHref().getHrefForSize(
										_distilledTemplate.image.width, _distilledTemplate.image.height,
										_deviceUtils.getImageSizePercent()));
						if (MainApplication.isPerformance()) {
							PerformanceLogger.endTimeStamp("THUMBNAIL_REQUEST", "Thumbnail Loaded for " + DpsLog.getName(_card.getContentElement()) + PerformanceLogger.URL + url);
						}
					} catch (IOException e) {
						DpsLog.e(DpsLogCategory.PERFORMANCE, e, "Failed to load thumbnail url");
					}
				}
				onThumbnailDone(true);
			}
			return false;
		}
	};

	public ImageCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Injection must come first: the click listener and the later setup use the injected
		// services.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		setOnClickListener(_cardViewOnClickListener);

		final int[] attrsArray = {android.R.attr.selectableItemBackground};
		TypedArray ta = context.obtainStyledAttributes(attrsArray);
		_foregroundDrawable = ta.getDrawable(0);
		ta.recycle();

		// The callback lets the drawable's state animations invalidate this view; verifyDrawable
		// below must accept it for those invalidations to take effect.
		_foregroundDrawable.setCallback(this);

		// onDown returns true so the gesture is claimed and later tap, long-press and up events
		// are delivered.
		_gestureListener = new OnGestureListener.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public void onShowPress(MotionEvent e) {
				if (isClickable()) {
					setPressed(true);
				}
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// For a non-clickable card the tap is still reported as handled, so it goes no
				// further.
				boolean result = true;
				if (isClickable()) {
					// Disabling clicks until the handler re-enables them blocks a second tap from
					// opening the content twice.
					setClickable(false);
					setPressed(true);
					// The press highlight is cleared after the platform's pressed-state duration,
					// so even a very short tap shows feedback.
					postDelayed(new Runnable() {

						@Override
						public void run() {
							setPressed(false);
						}
					}, ViewConfiguration.getPressedStateDuration());
					result = performClick();
				}
				return result;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// Unlike a single tap, a long press leaves the card clickable.
				if (isClickable()) {
					setPressed(true);
					postDelayed(new Runnable() {

						@Override
						public void run() {
							setPressed(false);
						}
					}, ViewConfiguration.getPressedStateDuration());
					performLongClick();
				}
			}

			@Override
			public boolean onUp(MotionEvent e) {
				// Only cards that are focusable in touch mode take focus on release; other cards
				// keep the current focus.
				if (isFocusable() && isFocusableInTouchMode() && !isFocused()) {
					requestFocus();
				}
				return true;
			}

			@Override
			public ScrollDescriptor canScroll(Vector2D scrollDelta) {
				// Clears the press highlight once the gesture turns into a scroll; it always
				// returns null.
				setPressed(false);
				return null;
			}
		};
	}

	@Override
	public void setDistilledTemplate(DistilledCardTemplate distilledTemplate) {
		// Compared by identity, so setting the same template object again neither re-finds the
		// views nor reapplies properties.
		if (distilledTemplate != _distilledTemplate) {
			_distilledTemplate = distilledTemplate;

			// Child lookups happen here rather than in the constructor, so a card must get its
			// template before setCard or onMeasure use these fields.
			_thumbnail = (ImageView)findViewById(R.id.card_thumbnail);
			_thumbnailBackground = findViewById(R.id.card_thumbnail_background);
			_metadataGroup = (LinearLayout)findViewById(R.id.card_metadata_group);
			_field1 = (TextView)findViewById(R.id.card_textfield_1);
			_field2 = (TextView)findViewById(R.id.card_textfield_2);
			_field3 = (TextView)findViewById(R.id.card_textfield_3);
			_transitionView = findViewById(R.id.card_transition_screen);

			// Generate unique transition name to be used by card view
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				// A random UUID gives each card's transition view a name distinct from every other
				// card's.
				_transitionView.setTransitionName(UUID.randomUUID().toString());
			}

			updateTemplateProperties();
		}
	}

	/**
	 * Copies template margins, colours and text styling onto the card and its children. It runs
	 * from setDistilledTemplate and again at the start of every initialized measure pass, so text
	 * set by setCard decides which fields are shown.
	 */
	private void updateTemplateProperties() {
		// Nothing is applied until distillation finishes; onMeasure then registers for the
		// completion signal.
		if (!_distilledTemplate.initialized) {
			return;
		}

		// The cast assumes the card's parent is a RecyclerView; any other parent would throw
		// ClassCastException here.
		RecyclerView.LayoutParams lp =
				(RecyclerView.LayoutParams)getLayoutParams();
		lp.setMargins(_distilledTemplate.marginLeft,
				_distilledTemplate.marginTop,
				_distilledTemplate.marginRight,
				_distilledTemplate.marginBottom);
		setLayoutParams(lp);

		setBackgroundColor(_distilledTemplate.backgroundColor);

		// Set the color filter that will be applied to the image source in a different color
		_thumbnail.setColorFilter(_distilledTemplate.image.overlayColor, PorterDuff.Mode.SRC_OVER);
		_thumbnailBackground.setBackgroundColor(_distilledTemplate.image.backgroundColor);

		DistilledCardTemplate.DistilledTextField field;
		LinearLayout.LayoutParams llp;

		field = _distilledTemplate.metadataGroup.field1;
		// A field is shown only when the template defines it and setCard gave it non-empty text,
		// for example a template with field2 but a blank parsed subtitle hides field2.
		if (field != null && _field1.getText().length() != 0) {
			_field1.setVisibility(VISIBLE);

			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(field.marginLeft,
					field.marginTop,
					field.marginRight,
					field.marginBottom);

			_field1.setWidth(field.width);
			_field1.setBackgroundColor(field.backgroundColor);
			_field1.setTextColor(field.fontColor);
			_field1.setTextSize(field.fontSize);
			// Adds the template's extra line height in pixels and keeps the spacing multiplier at
			// 1.
			_field1.setLineSpacing(field.addedLineHeight, 1);
			_field1.setTypeface(_fontUtils.getFontFace(field.fontFace));
			//only apply the setLetterSpacing for API 21+
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				_field1.setLetterSpacing(field.letterSpacing);
			}
			// CENTER maps to horizontal centring, RIGHT to right gravity; any other alignment
			// falls back to left.
			switch (field.align) {
			case CENTER:
				_field1.setGravity(Gravity.CENTER_HORIZONTAL);
				break;
			case RIGHT:
				_field1.setGravity(Gravity.RIGHT);
				break;
			default:
				_field1.setGravity(Gravity.LEFT);
				break;
			}
			_field1.setPadding(field.paddingLeft,
					field.paddingTop,
					field.paddingRight,
					field.paddingBottom);
			_field1.setLayoutParams(llp);
		} else {
			_field1.setVisibility(GONE);
		}

		field = _distilledTemplate.metadataGroup.field2;
		if (field != null && _field2.getText().length() != 0) {
			_field2.setVisibility(VISIBLE);

			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(field.marginLeft,
					field.marginTop,
					field.marginRight,
					field.marginBottom);

			_field2.setWidth(field.width);
			_field2.setBackgroundColor(field.backgroundColor);
			_field2.setTextColor(field.fontColor);
			_field2.setTextSize(field.fontSize);
			_field2.setLineSpacing(field.addedLineHeight, 1);
			//only apply the setLetterSpacing for API 21+
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				_field2.setLetterSpacing(field.letterSpacing);
			}

			switch (field.align) {
			case CENTER:
				_field2.setGravity(Gravity.CENTER_HORIZONTAL);
				break;
			case RIGHT:
				_field2.setGravity(Gravity.RIGHT);
				break;
			default:
				_field2.setGravity(Gravity.LEFT);
				break;
			}
			_field2.setPadding(field.paddingLeft,
					field.paddingTop,
					field.paddingRight,
					field.paddingBottom);
			_field2.setLayoutParams(llp);

			_field2.setTypeface(_fontUtils.getFontFace(field.fontFace));
		} else {
			_field2.setVisibility(GONE);
		}

		field = _distilledTemplate.metadataGroup.field3;
		if (field != null && _field3.getText().length() != 0) {
			_field3.setVisibility(VISIBLE);

			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(field.marginLeft,
					field.marginTop,
					field.marginRight,
					field.marginBottom);

			_field3.setWidth(field.width);
			_field3.setBackgroundColor(field.backgroundColor);
			_field3.setTextColor(field.fontColor);
			_field3.setTextSize(field.fontSize);
			_field3.setLineSpacing(field.addedLineHeight, 1);

			//only apply the setLetterSpacing for API 21+
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				_field3.setLetterSpacing(field.letterSpacing);
			}

			switch (field.align) {
			case CENTER:
				_field3.setGravity(Gravity.CENTER_HORIZONTAL);
				break;
			case RIGHT:
				_field3.setGravity(Gravity.RIGHT);
				break;
			default:
				_field3.setGravity(Gravity.LEFT);
				break;
			}
			_field3.setPadding(field.paddingLeft,
					field.paddingTop,
					field.paddingRight,
					field.paddingBottom);
			_field3.setLayoutParams(llp);

			_field3.setTypeface(_fontUtils.getFontFace(field.fontFace));
		} else {
			_field3.setVisibility(GONE);
		}

		_metadataGroup.setPadding(_distilledTemplate.metadataGroup.paddingLeft,
				_distilledTemplate.metadataGroup.paddingTop,
				_distilledTemplate.metadataGroup.paddingRight,
				_distilledTemplate.metadataGroup.paddingBottom);

		// Vertical alignment of the whole group: BOTTOM and CENTER map directly, and any other
		// value falls back to top.
		switch (_distilledTemplate.metadataGroup.align) {
		case BOTTOM:
			_metadataGroup.setGravity(Gravity.BOTTOM);
			break;
		case CENTER:
			_metadataGroup.setGravity(Gravity.CENTER_VERTICAL);
			break;
		default:
			_metadataGroup.setGravity(Gravity.TOP);
			break;
		}
		_metadataGroup.setBackgroundColor(_distilledTemplate.metadataGroup.backgroundColor);
	}

	/**
	 * Size the view's components based on the template information
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The transition view is measured with the parent's specs in both branches so it always
		// has a size for onLayout.
		_transitionView.measure(widthMeasureSpec, heightMeasureSpec);
		if (_distilledTemplate.initialized) {
			updateTemplateProperties();

			// The card is forced to the template's exact pixel size whatever the parent offers,
			// for example 300x400 even inside a wider column.
			super.onMeasure(MeasureSpec.makeMeasureSpec(_distilledTemplate.width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(_distilledTemplate.height, MeasureSpec.EXACTLY));

			// Children are measured again after super.onMeasure, so the template sizes override
			// whatever super measured for them.
			_thumbnailBackground.measure(MeasureSpec.makeMeasureSpec(_distilledTemplate.image.width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(_distilledTemplate.image.height, MeasureSpec.EXACTLY));

			_thumbnail.measure(MeasureSpec.makeMeasureSpec(_distilledTemplate.image.width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(_distilledTemplate.image.height, MeasureSpec.EXACTLY));

			_metadataGroup.measure(MeasureSpec.makeMeasureSpec(_distilledTemplate.metadataGroup.width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(_distilledTemplate.metadataGroup.height, MeasureSpec.EXACTLY));

			// Measuring happens often, but the flag inside loadImage limits this to one thumbnail
			// request per bound card.
			loadImage();
		} else {
			// addOnce ties one refresh to the completion signal; when it fires, the posted
			// requestLayout brings the view back here with an initialized template.
			_distilledTemplate.distillationComplete.addOnce(_cardRefresherHandler);

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Layout the view's components based on the template information.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Put transition view to same size as layout to be used for card transition
		_transitionView.layout(0, 0, r-l, b-t);

		// Local coordinates: a card laid out from l=100 to r=400 gives a transition view width of
		// 300.
		if (_distilledTemplate.initialized) {
			// The thumbnail and its background are positioned only when the template shows an
			// image; the metadata group is always placed.
			if (_distilledTemplate.image.isVisible) {
				_thumbnailBackground.layout(_distilledTemplate.image.left, _distilledTemplate.image.top,
						_distilledTemplate.image.right, _distilledTemplate.image.bottom);

				_thumbnail.layout(_distilledTemplate.image.left, _distilledTemplate.image.top,
						_distilledTemplate.image.right, _distilledTemplate.image.bottom);
			}

			_metadataGroup.layout(_distilledTemplate.metadataGroup.left, _distilledTemplate.metadataGroup.top,
					_distilledTemplate.metadataGroup.right, _distilledTemplate.metadataGroup.bottom);
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// Copies the view's pressed and focused state onto the foreground drawable, then redraws
		// so the change shows.
		_foregroundDrawable.setState(getDrawableState());
		invalidate();
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
		super.onSizeChanged(width, height, oldwidth, oldheight);

		// The foreground covers the whole card and follows its current size.
		_foregroundDrawable.setBounds(0, 0, width, height);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		// Drawn after super.draw so the highlight sits on top of the thumbnail and text.
		_foregroundDrawable.draw(canvas);
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Without matching the foreground here, invalidations from its callback would be ignored.
		return super.verifyDrawable(who) || who == _foregroundDrawable;
	}

	@TargetApi(11)
	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();

		_foregroundDrawable.jumpToCurrentState();
	}

	@TargetApi(21)
	@Override
	public void drawableHotspotChanged(float x, float y) {
		super.drawableHotspotChanged(x, y);

		// Moves the ripple origin to the touch point.
		_foregroundDrawable.setHotspot(x, y);
	}

	@Override
	public void setCard(Card card) {
		// Detaches the reference-change handler from the previously bound card first, so updates
		// to that card no longer rebind this view.
		if (_card != null && !_card.getCollectionElement().isVersioned()) {
			_card.getCollectionElement().getUnversionedReference().getChangedSignal().remove(_referenceChangedHandler);
		}
		super.setCard(card);
		if (card != null) {
			// A card bound while its content is a shell (a collection element) is bound again once
			// the collection it names replaces the shell.
			if (!card.getCollectionElement().isVersioned()) {
				card.getCollectionElement().getUnversionedReference().getChangedSignal().add(_referenceChangedHandler);
			}

			if (_thumbnail != null) {
				// Clears the previous card's image so a recycled view does not briefly show it
				// while the new thumbnail loads.
				_thumbnail.setImageResource(android.R.color.transparent);
			}
			// Resetting the flag lets the next initialized measure pass start a load for this
			// card.
			_thumbnailImageLoaded.set(false);

			ContentElement<?> content = card.getContentElement();
			CardTemplateDescriptor.MetadataGroup metadataGroup = card.getTemplate().getMetadataGroup();

			// Field texts are joined with single spaces, for example title "Soup" and description
			// "Easy" with no field2 give "Soup Easy", while a missing field1 leaves a leading
			// space.
			String contentDescription = "";
			// Parse Field 1
			if (metadataGroup.field1 != null) {
				String titleText = ReplacementTokenParser.parseTokenString(metadataGroup.field1.text, content, _context);
				_field1.setText(titleText);
				contentDescription = titleText;
			} else {
				_field1.setText("");
			}
			// Parse Field 2
			if (metadataGroup.field2 != null) {
				String subTitleText = ReplacementTokenParser.parseTokenString(metadataGroup.field2.text, content, _context);
				_field2.setText(subTitleText);
				contentDescription = contentDescription + " " + subTitleText;
			} else {
				_field2.setText("");
			}
			// Parse Field 3
			if (metadataGroup.field3 != null) {
				String descriptionText = ReplacementTokenParser.parseTokenString(metadataGroup.field3.text, content, _context);
				_field3.setText(descriptionText);
				contentDescription = contentDescription + " " + descriptionText;
			} else {
				_field3.setText("");
			}

			// With this preference set, field1 gets the parsed version in brackets, for example
			// "Soup (3)".
			if (_preferencesService.getBoolean("ShowBrowseEntityVersion", false)) {
				String parseTokenString = ReplacementTokenParser.parseTokenString("{{version}}", content, _context);
				int version = Integer.parseInt(parseTokenString);
				_field1.setText(_field1.getText().toString() + " (" + version + ")");
			}
			// Set Content Description to support text2speech
			setContentDescriptionForAccessibility(contentDescription);

			setClickable(isContentClickable(content));
		}
	}

	/**
	 * Content other than banners is always clickable; a banner is clickable only when its tap
	 * action is WEB_LINK and it has a link URL.
	 */
	private boolean isContentClickable(ContentElement content) {

		boolean contentClickable = true;
		if (content instanceof Banner) {
			Banner banner = (Banner)content;
			contentClickable = banner.getTapAction() == Banner.TapAction.WEB_LINK && banner.getWebLinkUrl() != null;
		}

		return contentClickable;
	}

	@TargetApi(21)
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the ripple hotspot is updated here; returning false leaves pressing and clicking to
		// the gesture listener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			drawableHotspotChanged(event.getX(), event.getY());
		}

		return false;
	}

	/**
	 * Falls back to the noTitle string resource when the joined field text is null or empty.
	 */
	public void setContentDescriptionForAccessibility(String description) {
		if (!Strings.isNullOrEmpty(description)) {
			setContentDescription(description);
		} else {
			String noTitle = getResources().getString(R.string.noTitle);
			setContentDescription(noTitle);
		}
	}

	/**
	 * True for a collection when the SkipCollectionBrowsePage preference is on or the collection
	 * opens to its content view; false for any non-collection.
	 */
	private boolean shouldSkipLevel(ContentElement<?> content) {
		boolean skipBrowsePageOnClick = _preferencesService.getBoolean(
				"SkipCollectionBrowsePage", false);
		if (content instanceof Collection) {
			Collection c = (Collection)content;
			return (skipBrowsePageOnClick || (Collection.OpenTo.CONTENT_VIEW == c.getOpenTo()));
		} else {
			return false;
		}
	}

	/**
	 * Decides how to load the clicked article or collection, stores the parent's scroll position,
	 * records analytics and starts navigation. The card is made clickable again on every path that
	 * returns normally.
	 */
	private void openNewFragment() {
		Activity currentActivity = MainApplication.getCurrentActivity();
		if (null == currentActivity) {
			DpsLog.w(DpsLogCategory.CARD_VIEW, "Current activity was null when trying to open a new activity.");
			setClickable(true);
			return;
		}

		// Before navigating, make sure we have an up-to-date collection element.
		if (!_card.getCollectionElement().isVersioned()) {
			_card.getCollectionElement().getUnversionedReference().update(false);
		}

		ContentElement<?> clickedContent = _card.getContentElement();
		LoadAt loadAt = null;
		if (_parentCollectionElement != null) {
			// The parent's scroll position is set to the clicked item's name and persisted in the
			// background, so returning later scrolls back to it.
			NavigationController.ScrollDescriptor sd = new NavigationController.ScrollDescriptor(this, false);
			// Set scroll position of the parent/current collection to the clicked content so scroll position will be
			// ready to go when user navigates back
			_parentCollectionElement.setScrollPosition(new CollectionScrollPosition(clickedContent.getName()), sd, false);
			_parentCollectionElement.backgroundPersist();

			// Generate the LoadAt
			ContentElement<?> parentContent = _parentCollectionElement.getContentElement();

			// Inside a search result collection, the load goes by the search keyword and targets a
			// view for collections or an article otherwise.
			if (parentContent instanceof Collection && ((Collection) parentContent).isSearch()) {
				LoadAt.Target childTarget = new LoadAt.Target((clickedContent instanceof Collection ? LoadAt.TargetType.VIEW : LoadAt.TargetType.ARTICLE), clickedContent.getName());
				loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SEARCH_RESULT, ((Collection)parentContent).getSearchKeyword(), childTarget);
			} else if (shouldSkipLevel(clickedContent)) {
				// Skip level
				loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID_INDIRECT, Integer.valueOf(_card.getCollectionElement().getId()), _collectionContext);
				// Update in background to speed loading perceived speed
				_executor.execute(new Runnable() {

					@Override
					public void run() {
						// Shell content is not checked for updates.
						if (!clickedContent.isShell()) { // Only update versioned content elements.
							_card.getCollectionElement().getUnversionedReference().checkForUpdate();
						}
					}
				});
			} else {
				// Normal (not hierarchy skipping nor search. Assume this is inside a view
				loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT, Integer.valueOf(_parentCollectionElement.getId()), _collectionContext);
			}

			// Clicks are tracked only when there is a parent collection element.
			if (clickedContent instanceof Collection) {
				_collectionEvents.trackClick(_card.getCollectionElement(), _parentCollectionElement);
			} else {
				_articleEvents.trackClick(_card.getCollectionElement(), _parentCollectionElement);
			}
		}
		_collectionContext.getActivity().navigateTo(loadAt, this);
		setClickable(true);
	}


	/**
	 * Sets the visibility of the transition view to VISIBLE
	 */
	public void showTransitionView() {
		// Below API 21 the transition view is left untouched.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			_transitionView.setVisibility(VISIBLE);

			// Fades from 10% to full opacity over 200 ms.
			Animation fadeInAnimation = new AlphaAnimation(0.1f, 1.0f);
			fadeInAnimation.setDuration(200);
			_transitionView.startAnimation(fadeInAnimation);
		}
	}

	/**
	 * Sets the visibility of the transition view to INVISIBLE
	 */
	public void hideTransitionView() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeOutAnimation.setDuration(200);
			// The view is hidden only when the fade ends, so it stays visible while fading out.
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					_transitionView.setVisibility(INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			_transitionView.startAnimation(fadeOutAnimation);
		}
	}

	/**
	 * Get this card's transition view, if available (only valid in API 21+)
	 *
	 * @return The transition view used by this card
	 */
	public View getTransitionView() {
		// Null until setDistilledTemplate has run.
		return _transitionView;
	}


	/**
	 * Builds the thumbnail URLs on the background executor, then starts the Glide request on the
	 * UI thread. The request is registered as pending with the download manager, and
	 * onThumbnailDone unregisters it.
	 */
	private void loadImage() {
		final ContentElement<?> content = _card.getContentElement();
		// The flag limits work to one pass per card. Cards without a thumbnail href go straight
		// to the done path.
		if (content.getDynamicThumbnailHref() != null && content.getDynamicThumbnailHref().getDefaultHref() != null && _thumbnailImageLoaded.compareAndSet(false, true)) {
			_executor.execute(new Runnable() {
				public void run() {
					try {
						// Build the down-sampled thumbnail url and load it with Glide
						final String thumbnailPath = _settingsService.createDeliveryUrl(
								content.getSelfHref(),
								content.getDynamicThumbnailHref().getHrefForSize(
										_distilledTemplate.image.width, _distilledTemplate.image.height,
										_deviceUtils.getImageSizePercent()));
						DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "thumbnail size %s x %s url: %s", _distilledTemplate.image.width, _distilledTemplate.image.height, thumbnailPath);
						String s = _settingsService.createDeliveryUrl(
								content.getSelfHref(),
								content.getDynamicThumbnailHref().getDefaultHref());
						// The default-size URL is kept as a fallback only when it differs; if both
						// resolve to the same URL, the fallback is null.
						final String fallbackUrl = s.equals(thumbnailPath) ? null : s;
						if (MainApplication.isPerformance()) {
							PerformanceLogger.startTimeStamp("THUMBNAIL_REQUEST", "Thumbnail Loaded for " + DpsLog.getName(_card.getContentElement()) + PerformanceLogger.URL + thumbnailPath);
						}
						_threadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Assumes the card's context is an Activity; if that activity is
								// already destroyed the load is skipped.
								if (!((Activity) _context).isDestroyed()) {
									_downloadManager.registerPendingGlideView(ImageCardView.this);
									Glide.with(_context)
											.load(new DpsGlideUrl(content, (FilteredCollection) _parentCollectionElement.getContentElement(), thumbnailPath, fallbackUrl))
											.listener(_glideListener)
											.centerCrop()
											.crossFade()
											.diskCacheStrategy(DiskCacheStrategy.SOURCE)
											.into(_thumbnail);
								}
							}
						});
					} catch (IOException e) {
						DpsLog.e(DpsLogCategory.CARD_VIEW, e, "Failed to load thumbnail url");
					}
				}
			});
		} else if (_thumbnailImageLoaded.compareAndSet(false, true)) {
			onThumbnailDone(true);
		}
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing false cancels any pending prefetch for this card instead of requesting one.
		onThumbnailDone(false);
	}

	/**
	 * Ends the pending-view registration and marks the card's download complete. It then requests
	 * a card prefetch (prefetchCard true) or cancels one (false), unless the DisableCardPrefetch
	 * preference is set. With no bound card, only the unregistering happens.
	 */
	private void onThumbnailDone(boolean prefetchCard) {
		_downloadManager.unregisterPendingGlideView(this);
		if (_card != null) {
			setDownloadComplete(true);
			if (!_preferencesService.getBoolean("DisableCardPrefetch", false)) {
				if (prefetchCard) {
					_operationManager.requestOperation(OperationTaskType.CARD_PREFETCH,
							_card,
							new PrefetchOperationCreator(_operationFactory, _card),
							false
					);
				} else {
					_operationManager.cancelOperation(OperationTaskType.CARD_PREFETCH, _card);
				}
			}
		}
	}
}
