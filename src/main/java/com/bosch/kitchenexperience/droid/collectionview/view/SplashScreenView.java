/*
 * Full-screen loading overlay that shows a title, a centred progress wheel, a circular thumbnail
 * and a retry button while an Operation runs, then animates itself away. Its dependencies are
 * injected in the constructor, and postConstruct, run by the first setOperation or onLayout, looks
 * up the child views and applies the loading chrome style. setOperation must be called on the main
 * thread; it moves the listeners from the old operation to the new one. Those listeners post to
 * the UI thread to update the progress text, the retry button and the image highlight, turning
 * failure exceptions into user-facing messages. onMeasure and onLayout centre the wheel, image and
 * button and stack the remaining children above and below the wheel, and layout also starts a
 * one-time background lookup of the thumbnail URL that Glide loads into the image view.
 */
package com.bosch.kitchenexperience.droid.collectionview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.ViewerExceptionCode;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.chrome.ChromeStyleDescriptor;
import com.bosch.kitchenexperience.droid.chrome.ChromeTextView;
import com.bosch.kitchenexperience.droid.chrome.ChromeViewType;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnDoubleTapListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.glide.DpsGlideUrl;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationBucket;
import com.bosch.kitchenexperience.droid.operation.OperationChildItemListener;
import com.bosch.kitchenexperience.droid.operation.OperationList;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.operation.OperationState;
import com.bosch.kitchenexperience.droid.operation.exceptions.DistributionException;
import com.bosch.kitchenexperience.droid.operation.exceptions.ModelObjectException;
import com.bosch.kitchenexperience.droid.operation.refresh.SearchRefreshOperation;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.CalledFromWrongThreadException;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class SplashScreenView extends ViewGroup implements HasOnDoubleTapListener, HasOnGestureListener {

	/**
	 * Chosen by callers of animate(AnimationType); every type ends with the view set to GONE.
	 */
	public enum AnimationType {
		REVEAL_AND_HIDE,
		FADE_AND_HIDE,
		TWO_STAGE_FADE_AND_HIDE;
	}
	
	private ChromeTextView _operationProgressView = null;
	private ChromeTextView _titleView = null;
	private Context _context;
    @Inject SettingsService _settingsService;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject DeviceUtils _deviceUtils;
    @Inject BackgroundExecutor _backgroundExecutor;
    @Inject ThreadUtils _threadUtils;
	private OperationProgressWheel _progressWheel = null;
	private CircularImageView _imageView = null;
	private TextView _downloadThrowableView = null;
	private InvalidateLifecycleButton _retryButton = null;
	private AlertDialog _previewHintDialog = null;
	private ContentElement _contentElement = null;
	/**
	 * Set by loadImage so the thumbnail fetch starts at most once across all layout passes.
	 */
	private AtomicBoolean _isImageLoaded = new AtomicBoolean(false);

	/**
	 * Guards postConstruct, which both setOperation and onLayout may trigger.
	 */
	private boolean _hasPostConstructed = false;
	
	private Operation _operation = null;
	/**
	 * Maps operation states to the text shown for them. When null, state changes leave the message
	 * untouched.
	 */
	private Map<OperationState, String> _operationStateTextMap = null;
	/**
	 * Last message spoken to accessibility services, so the same error is not announced twice in a
	 * row. The retry button clears it.
	 */
	private String _previousAccessibilityMessage = null;
	/**
	 * Once set, pause and resume updates no longer overwrite the error message. setOperation
	 * resets it.
	 */
	private boolean _hasOperationFailed = false;
	/**
	 * Child operations currently paused. This set is only changed on the UI thread.
	 */
	private final Set<Operation> _pausedOperations = new HashSet<Operation>();
	/**
	 * A single listener object serves as both the gesture listener and the double-tap listener
	 * returned below.
	 */
	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent event) {
			// Consume the touch event so that the views below do not get the event 
			return true;
		}
	};
	
	/**
	 * Registered only on OperationList or OperationBucket operations to hear about their children.
	 * Only PAUSED and ACTIVE states are acted on.
	 */
	private final OperationChildItemListener _operationChildItemStateListener = new OperationChildItemListener() {
		@Override
		public void onOperationChildItemStateChange(final Operation<OperationProgress> operation, final OperationState state) {
			switch (state) {
			case PAUSED:
			case ACTIVE:
				// The paused set and the progress text are changed only on the UI thread.
				_threadUtils.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (state == OperationState.PAUSED) {
							_pausedOperations.add(operation);
						} else {
							// With two children paused, resuming the first still leaves one in the
							// set, so the method returns. Resuming the second empties the set, and
							// the ACTIVE text is shown.
							_pausedOperations.remove(operation);
							if (!_pausedOperations.isEmpty()) {
								// Only update the status once no operation is paused any more
								return;
							}
						}
						if (_operationStateTextMap != null && !_hasOperationFailed) {
							setProgressMessage(_operationStateTextMap.get(state), false);
						}
					}
				});
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Reveals the progress text as soon as the wheel starts drawing determinate progress.
	 */
	private final ProgressWheel.ProgressCallback _progressCallback = new ProgressWheel.ProgressCallback() {
		@Override
		public void onStartedDrawingDeterminateProgress() {
			_operationProgressView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onProgressUpdate(float progress) {
			
		}
	};
	
	/**
	 * Dispatched by the operation's removed signal, and also called once directly from
	 * setOperation, so an operation that has already ended shows its final state at once.
	 */
	private final Signal.Handler<Operation<OperationProgress>> _operationRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {

		@Override
		public void onDispatch(final Operation<OperationProgress> operation) {
			_threadUtils.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					OperationState state = operation.getState();

					switch (state) {
						case FAILED:
							_hasOperationFailed = true;
							_operationProgressView.setVisibility(View.VISIBLE);
							
							// A determinate wheel stays visible to show how far the operation got;
							// an indeterminate one is hidden.
							if (!_progressWheel.isDeterminate()) {
								_progressWheel.setVisibility(View.INVISIBLE);
							}
							
							_retryButton.setVisibility(View.VISIBLE);
							_imageView.setHightlightEnabled(true);

							// The cause is checked in order: unknown host, distribution error,
							// model error from a search refresh, then a generic message.
							Throwable throwable = operation.getThrowable();

							// Handle no network connection
							if (throwable instanceof UnknownHostException) {
								setProgressMessage(MainApplication.getResourceString(R.string.loading_no_internet), true);
							} else if (throwable instanceof DistributionException) {
								DistributionException distributionException = (DistributionException) throwable;
								// A preview asking for a publication that does not exist also gets
								// a hint dialog, on top of the error text set below.
								if (isErrorFromNonExistingPreviewPublication(distributionException)) {
									showPreviewHintDialog();
								}

								if (distributionException.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
									setProgressMessage(MainApplication.getResourceString(R.string.loading_no_internet), true);
								} else {
									setProgressMessage(distributionException.getUserFacingErrorMessage(), true);
								}

							} else if ((throwable instanceof ModelObjectException) && operation instanceof SearchRefreshOperation) {
								setProgressMessage(((ModelObjectException)throwable).getUserFacingErrorMessage(), true);
								_retryButton.setVisibility(View.INVISIBLE);
								_imageView.setHightlightEnabled(false);
							} else {
								// Generic error
								setProgressMessage(MainApplication.getResourceString(R.string.download_failed), true);
							}
							break;
						case COMPLETED:
						case CANCELLED:
							// Completion and cancellation show the mapped text without an
							// accessibility announcement.
							if (_operationStateTextMap != null) {
								setProgressMessage(_operationStateTextMap.get(state), false);
							}
							break;
						default:
							break;
					}
				}
			});
		}
	};
	
	public SplashScreenView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// Fills the @Inject fields through the application graph, so they can be used from here
		// on.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_context = context;
	}

	/**
	 * Looks up child views, so the layout's children must already be inflated. After the first
	 * full run it returns at once.
	 */
	public void postConstruct() {
		if (_hasPostConstructed) {
			return;
		}

		// The background colour and the opacity from the loading style are each optional.
		ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.LOADING_STYLE);

		if(ccsd != null) {
			if(ccsd.backgroundColor != null) {
				this.setBackgroundColor(ccsd.backgroundColor);
			}
			if(ccsd.backgroundOpacity != null) {
				this.setAlpha(ccsd.backgroundOpacity);
			}
		}
		_titleView = (ChromeTextView) dpsFindViewById(R.id.splash_screen_title);
		_progressWheel = (OperationProgressWheel) dpsFindViewById(R.id.splash_screen_progress_wheel);
		_imageView = (CircularImageView) dpsFindViewById(R.id.splash_screen_circular_image_view);
		_operationProgressView = (ChromeTextView) dpsFindViewById(R.id.splash_screen_operation_progress);
		_operationProgressView.setTextType(ChromeTextView.TYPE_HIGHLIGHT);
		// Lets the chrome customization style the title, the wheel and the progress text.
		_chromeCustomization.registerViews(ChromeViewType.LOADING_STYLE, 
				_titleView, _progressWheel, _operationProgressView);
		_retryButton = (InvalidateLifecycleButton) dpsFindViewById(R.id.splash_screen_retry_button);
		
		// Null when no custom retry image is configured, which keeps the layout's own image.
		Drawable customRetry = _chromeCustomization.getCustomDrawable(ChromeViewType.LOADING_STYLE, R.drawable.loading_retry, false);
		if (customRetry != null) {
			_retryButton.setImageDrawable(customRetry);
		}

		_retryButton.addOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View view) {
				// Clearing the last announced message lets the next failure be spoken again, even
				// if its text has not changed.
				_previousAccessibilityMessage = null;
			}
		});

		_hasPostConstructed = true;
	}
	
	View dpsFindViewById(int id) {
		return findViewById(id);
	}

	public void setTitle(String title) {
		_titleView.setText(title);
	}
	
	public void setContentElement(final ContentElement contentElement) {
		_contentElement = contentElement;
	}
	
	public void setThrowable(Throwable throwable) {
	}
	
	/**
	 * Throws CalledFromWrongThreadException when called off the main thread. Passing null detaches
	 * from the current operation and hands null to the wheel.
	 */
	public void setOperation(final Operation operation, final Map<OperationState, String> operationStateTextMap) {
		if (_threadUtils.isMainThread()) {
			postConstruct();
			
			_operationStateTextMap = operationStateTextMap;
			// Failure and pause tracking from the previous operation must not carry over.
			_hasOperationFailed = false;
			_pausedOperations.clear();
			// Both the child listener and the removed handler are detached from the old operation,
			// so its later callbacks no longer touch this view.
			if (_operation != null) {
				if (_operation instanceof OperationList) {
					((OperationList)_operation).removeOperationChildItemListener(this);
				} else if (_operation instanceof OperationBucket) {
					((OperationBucket)_operation).removeOperationChildItemListener(this);
				}
				_operation.getRemovedSignal().remove(_operationRemovedHandler);
			}

			_operation = operation;

			if (_operation != null) {
				// Resets to a running state: empty text, visible wheel, hidden retry button and no
				// highlight.
				setProgressMessage(null, false);
				_progressWheel.setVisibility(View.VISIBLE);
				_retryButton.setVisibility(View.INVISIBLE);
				_imageView.setHightlightEnabled(false);
				if (_operation instanceof OperationList) {
					((OperationList)_operation).addOperationChildItemListener(this, _operationChildItemStateListener);
				} else if (_operation instanceof OperationBucket) {
					((OperationBucket)_operation).addOperationChildItemListener(this, _operationChildItemStateListener);
				}
				_operation.getRemovedSignal().add(_operationRemovedHandler);
				// Applies the new operation's current state now rather than waiting for a signal.
				_operationRemovedHandler.onDispatch(_operation);
			}

			// The wheel gets the callback and the operation even when the operation is null.
			_progressWheel.setCallback(_progressCallback);
			_progressWheel.setOperation(_operation);
		} else {
			throw new CalledFromWrongThreadException("Must set Operation from main thread.");
		}
	}

	/**
	 * A null message always clears the text. A non-null message is skipped when it equals the text
	 * already shown. It is announced only when requested and when it differs from the last
	 * announced message, so the same failure text posted twice is spoken once.
	 */
	private void setProgressMessage(final String message, final boolean announceForAccessibility) {
		if (message == null || !message.equals(_operationProgressView.getText())) {
			_operationProgressView.setText(message);
			if (message != null && announceForAccessibility && !message.equals(_previousAccessibilityMessage)) {
				_previousAccessibilityMessage = message;
				_operationProgressView.announceForAccessibility(message);
			}
		}
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	/**
	 * The SuppressLint covers the circular reveal, which is only reached on Lollipop or later.
	 */
	@SuppressLint("NewApi")
	public void animate(AnimationType type)
	{
		switch (type)
		{
			case FADE_AND_HIDE:
				ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0f);
				// Fades the whole view over 150 ms, then removes it from layout with GONE.
				objectAnimator.setDuration(150);
				objectAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(final Animator animation) {
						setVisibility(GONE);
					}
				});
				objectAnimator.start();
				break;
			case REVEAL_AND_HIDE:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// The circle shrinks from the centre. For a 1080 × 1920 view the radius starts
					// at 960 and ends at 0.
					int radius = Math.max(getMeasuredWidth(), getMeasuredHeight()) / 2;
					Animator animator = ViewAnimationUtils.createCircularReveal(this, getMeasuredWidth() / 2, getMeasuredHeight() / 2, radius, 0f);
					animator.addListener(new AnimatorListenerAdapter() {

						@Override
						public void onAnimationEnd(final Animator animation) {
							super.onAnimationEnd(animation);
							setVisibility(View.GONE);
						}
					});
					animator.start();
				} else {
					// Platforms without circular reveal use the two-stage fade instead.
					animate(AnimationType.TWO_STAGE_FADE_AND_HIDE);
				}
				break;
			case TWO_STAGE_FADE_AND_HIDE:
				// Stage one fades only the children over 150 ms and leaves the background. Stage
				// two fades the whole view, about 300 ms in all.
				ValueAnimator contentFadeOut = ValueAnimator.ofFloat(1f, 0f);
				contentFadeOut.setDuration(150);
				contentFadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(final ValueAnimator animation) {
						float alphaFloat = (float)animation.getAnimatedValue();

						for (int i = 0; i < getChildCount(); i++) {
							View child = getChildAt(i);
							child.setAlpha(alphaFloat);
						}
					}
				});
				contentFadeOut.addListener(new Animator.AnimatorListener(){

					@Override
					public void onAnimationCancel(final Animator animation) {
					}

					@Override
					public void onAnimationEnd(final Animator animation) {
						// Starts the second stage only after the children have faded.
						animate(AnimationType.FADE_AND_HIDE);
					}

					@Override
					public void onAnimationRepeat(final Animator animation) {
					}

					@Override
					public void onAnimationStart(final Animator animation) {
					}
				});
				contentFadeOut.start();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Margin-aware params let onLayout cast each child's params to MarginLayoutParams when
	 * stacking.
	 */
	@Override
	public ViewGroup.LayoutParams generateLayoutParams(final AttributeSet attrs) {
		return new ViewGroup.MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Takes the parent's sizes whatever their mode, so the view fills the space it is offered.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		setMeasuredDimension(width, height);

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				LayoutParams params = child.getLayoutParams();

				// MATCH_PARENT children get the parent size as an AT_MOST limit, and WRAP_CONTENT
				// children are measured UNSPECIFIED. A fixed size such as 200 is passed as EXACTLY
				// 200. GONE children are skipped.
				int childWidth;
				int childHeight;
				int childWidthMeasureSpec;
				int childHeightMeasureSpec;
				
				if (params.width == LayoutParams.MATCH_PARENT) {
					childWidth = width;
				} else {
					childWidth = params.width;
				}

				if (params.height == LayoutParams.MATCH_PARENT) {
					childHeight = height;
				} else {
					childHeight = params.height;
				}

				if (params.width == LayoutParams.MATCH_PARENT) {
					childWidthMeasureSpec = MeasureSpec.AT_MOST;
				} else if (params.width == LayoutParams.WRAP_CONTENT){
					childWidthMeasureSpec = MeasureSpec.UNSPECIFIED;
				} else {
					childWidthMeasureSpec = MeasureSpec.EXACTLY;
				}

				if (params.height == LayoutParams.MATCH_PARENT) {
					childHeightMeasureSpec = MeasureSpec.AT_MOST;
				} else if (params.height == LayoutParams.WRAP_CONTENT) {
					childHeightMeasureSpec = MeasureSpec.UNSPECIFIED;
				} else {
					childHeightMeasureSpec = MeasureSpec.EXACTLY;
				}
				
				child.measure(MeasureSpec.makeMeasureSpec(childWidth, childWidthMeasureSpec), MeasureSpec.makeMeasureSpec(childHeight, childHeightMeasureSpec));
			}			
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		// Layout can happen before any setOperation call, so the child references are resolved
		// here if needed.
		if (!_hasPostConstructed) {
			postConstruct();
		}

		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		int childLeft;
		int childTop;
		int childWidth;
		int childHeight;
		int childBottom;


		// The wheel, the image and the retry button are each centred. In a 1080-wide view a
		// 200-wide wheel gets its left edge at 440.
		childWidth = _progressWheel.getMeasuredWidth();
		childHeight = _progressWheel.getMeasuredHeight();
		childLeft = Math.round((width - childWidth) / 2);
		childTop = Math.round((height - childHeight) / 2);
		childBottom = childTop + childHeight;
		_progressWheel.layout(childLeft, childTop, childLeft + childWidth, childBottom);
		// The wheel's edges are the anchors for stacking the other children.
		int progressWheelTop = childTop;
		int progressWheelBottom = childBottom;

		childWidth = _imageView.getMeasuredWidth();
		childHeight = _imageView.getMeasuredHeight();
		childLeft = Math.round((width - childWidth) / 2);
		childTop = Math.round((height - childHeight) / 2);
		childBottom = childTop + childHeight;
		_imageView.layout(childLeft, childTop, childLeft + childWidth, childBottom);
		// The retry button's box adds its padding on top of its measured size.
		childWidth = _retryButton.getMeasuredWidth() + _retryButton.getPaddingLeft() + _retryButton.getPaddingRight();
		childHeight = _retryButton.getMeasuredHeight() + _retryButton.getPaddingTop() + _retryButton.getPaddingBottom();
		childLeft = Math.round((width - childWidth) / 2);
		childTop = Math.round((height - childHeight) / 2);
		childBottom = childTop + childHeight;
		_retryButton.layout(childLeft, childTop, childLeft + childWidth, childBottom);

		// Children before the progress wheel are stacked upwards from its top edge
		int lastChildIndex = indexOfChild(_progressWheel) - 1;
		// Only children before the wheel and after the retry button are placed by these loops.
		// Children between them, other than the image view, are not laid out here. Example: with
		// the wheel top at 860, a 60-high title with a 20 bottom margin gets the box 780 to 860,
		// and the next child stacks above 780.
		int topAnchor = progressWheelTop;
		for (int i = lastChildIndex; i >= 0; i--) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				ViewGroup.MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
				childWidth = child.getMeasuredWidth();
				childHeight = child.getMeasuredHeight();
				childLeft = Math.round((width - childWidth) / 2);
				int childAnchor = childHeight + params.bottomMargin;
				topAnchor = topAnchor - childAnchor;
				child.layout(childLeft, topAnchor, childLeft + childWidth, topAnchor + childAnchor);
			}
		}

		// Children after the retry button are stacked downwards from the progress wheel's bottom edge
		int bottomAnchor = progressWheelBottom;

		// Example: with the wheel bottom at 1060, a 40-high label with a 16 top margin spans 1076
		// to 1116, and the anchor moves to 1116.
		lastChildIndex = indexOfChild(_retryButton) + 1;
		for (int i = lastChildIndex; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				ViewGroup.MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
				childWidth = child.getMeasuredWidth();
				childHeight = child.getMeasuredHeight();
				childLeft = Math.round((width - childWidth) / 2);
				child.layout(childLeft, bottomAnchor + params.topMargin, childLeft + childWidth, bottomAnchor + childHeight + params.topMargin);
				bottomAnchor = bottomAnchor + childHeight + params.topMargin;
			}

		}
		
		// Runs on every layout pass, but the image is loaded only once.
		loadImage();
	}

	/**
	 * True only in preview mode, for a 404 whose URL ends with the configured publication href,
	 * while the current publication is a shell.
	 */
	private boolean isErrorFromNonExistingPreviewPublication(final DistributionException de)
	{
		return _settingsService.isPreview() && de.getResponseCode() == 404
			  && de.getUrl().endsWith(_settingsService.getPublicationHref())
				&& MainApplication.getPublication().getCurrent().isShell();
	}

	private void showPreviewHintDialog()
	{
		// Relies on the view having been created with an Activity context. No dialog is shown for
		// a destroyed activity.
		Activity activity = (Activity)_context;
		if (!activity.isDestroyed()) {
			// The dialog is built once and reused, and one already on screen is not shown again.
			if (_previewHintDialog == null) {
				_previewHintDialog = new AlertDialog.Builder(_context)
						.setTitle(R.string.alert_no_preview_content_found_title)
						.setMessage(R.string.alert_no_preview_content_found)
						.setPositiveButton(android.R.string.yes, null)
						.create();
			}
			if (!_previewHintDialog.isShowing()) {
				_previewHintDialog.show();
			}
		}
	}

	
	/**
	 * Only Articles with a dynamic thumbnail get an image.
	 */
	private void loadImage() {
		if (_contentElement instanceof Article && _contentElement.getDynamicThumbnailHref() != null) {
			if (_isImageLoaded.compareAndSet(false, true)) {
				_backgroundExecutor.execute(new Runnable() {

					@Override
					public void run() {
						try {
							// The size comes from the image view's width and height after layout,
							// scaled by the device's image size percent.
							final String downSampledUrl = _settingsService.createDeliveryUrl(_contentElement.getSelfHref(), _contentElement.getDynamicThumbnailHref().getHrefForSize(_imageView.getWidth(), _imageView.getHeight(), _deviceUtils.getImageSizePercent()));
							DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "splashscreen size %s x %s url: %s", _imageView.getWidth(), _imageView.getHeight(), downSampledUrl);
							String defaultSizeUrl = _settingsService.createDeliveryUrl(_contentElement.getSelfHref(),_contentElement.getDynamicThumbnailHref().getDefaultHref());
							// The default-size URL is passed as a fallback only when it differs
							// from the down-sampled one; otherwise the fallback is null.
							final String originalUrl = defaultSizeUrl.equals(downSampledUrl) ? null : defaultSizeUrl;

							// Glide loads are started back on the UI thread.
							_threadUtils.runOnUiThread(new Runnable() {

								@Override
								public void run() {

									DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Fetching splash screen icon %s", downSampledUrl);
									if (downSampledUrl != null) {
										Activity activity = (Activity)_context;
										// Skips the load if the activity was destroyed while the
										// URL was being built.
										if (!activity.isDestroyed()) {
											Glide
													.with(activity)
													.load(new DpsGlideUrl(_contentElement, null, downSampledUrl, originalUrl))
													.centerCrop().crossFade()
													.diskCacheStrategy(DiskCacheStrategy.SOURCE)
													.into(_imageView);
										}
									}
								}
							});
						} catch (IOException e) {
							// A failed URL lookup is only logged, and no image is loaded.
							DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Failed to get splashscreen thumbnail url");
						}
					}
				});
			}
		}
	}
}
