package com.bosch.kitchenexperience.droid.chrome;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.utils.FontUtils;

/**
 * ChromeAlertDialog is a subclass of the Android AlertDialog.Builder class. This class offers the
 * customization offered by Android {@link AlertDialog} and additional support for custom styling.
 * 
 */
public class ChromeAlertDialog extends AlertDialog.Builder implements ChromeView {
	/**
	 * Chrome Style Chrome Style Descriptor defines the Style properties from our Service Provider
	 * in the form of a Java Bean.
	 */
	private ChromeStyleDescriptor _styleDescriptor;

	/** Font utils class to work with teh fonts. */
	// TODO: Need to see if the FontUtil class will be passed by dagger module
	private FontUtils _fontUtils;

	/** Dialog View to be inflated. */
	private View _dialogView;
	/** Title view in teh dialog. */
	private TextView _title;
	/** Message view work with the Message and custom style. */
	private TextView _message;
	/** Divider below the Title. */
	private View _divider;

	/** Linear Layout which holds Title Component. */
	private LinearLayout _topPanel;
	/** Linear Layout which holds Message Component. */
	private LinearLayout _contentPanel;


	/**
	 * Instantiate the ChromeAlertDialog in the context passed.
	 * 
	 * @param context
	 *            Context for the instantiation.
	 */
	public ChromeAlertDialog(Context context, ChromeStyleDescriptor styleDescriptor, FontUtils fontUtils) {
		// A null style descriptor leaves every override falling back to the stock
		// AlertDialog.Builder behaviour.
		super(context);
		_styleDescriptor = styleDescriptor;
		_fontUtils = fontUtils;
		init(context);
	}

	/**
	 * Initialize components which are used by other functions in the class. This includes creating
	 * the Dialog View from supplied default layout and apply basic custom styles given in style
	 * descriptor.
	 * 
	 * @param context
	 *            Context for the Dialog.
	 */
	private void init(Context context) {
		// The custom layout is inflated only here, at construction. A descriptor set later through
		// setCustomStyle does not inflate it.
		if (_styleDescriptor != null) {
			// TODO:Temporary assigning the view (later need to look for passage as part of the
			// method
			_dialogView = View.inflate(context, R.layout.chrome_alert_dialog, null);
			// Calls the base setView directly so the inflated layout becomes the dialog's whole
			// view, instead of going through the override below.
			super.setView(_dialogView);

			if (_styleDescriptor.backgroundColor != null) {
				_dialogView.setBackgroundColor(_styleDescriptor.backgroundColor);
			}
			if (_styleDescriptor.backgroundOpacity != null) {
				// As a view alpha, this opacity fades the whole dialog view together with all its
				// children.
				_dialogView.setAlpha(_styleDescriptor.backgroundOpacity);
			}
			// These ids must exist in chrome_alert_dialog; the setters below use _title without a
			// null check.
			_title = (TextView) _dialogView.findViewById(R.id.alertTitle);
			_message = (TextView) _dialogView.findViewById(R.id.message);
			_divider = _dialogView.findViewById(R.id.titleDivider);

			_dialogView.bringToFront();
			_dialogView.setVisibility(View.VISIBLE);

			/** Apply style for the divider */
			if (_styleDescriptor.secondaryColor != null) {
				_divider.setBackgroundColor(_styleDescriptor.secondaryColor);
			}
			if (_styleDescriptor.secondaryOpacity != null) {
				_divider.setAlpha(_styleDescriptor.secondaryOpacity);
			}

			_topPanel = (LinearLayout) _dialogView.findViewById(R.id.topPanel);
			_contentPanel = (LinearLayout) _dialogView.findViewById(R.id.contentPanel);
		}
	}

	/**
	 * @see Builder.setTitle(CharSequence).
	 *      {@inheritDoc}.
	 * @see android.app.AlertDialog.Builder#setTitle(CharSequence)
	 */
	@Override
	public ChromeAlertDialog setTitle(CharSequence title) {
		if (_styleDescriptor != null) {
			// The CharSequence variant applies colour, background and opacity but no font. The int
			// variant below applies font face and size but no opacity.
			_title.setText(title);
			/** Apply style for the Title. */
			if (_styleDescriptor.fontColor != null) {
				_title.setTextColor(_styleDescriptor.fontColor);
			}
			if (_styleDescriptor.backgroundColor != null) {
				_title.setBackgroundColor(_styleDescriptor.backgroundColor);
			}
			if (_styleDescriptor.backgroundOpacity != null) {
				_title.setAlpha(_styleDescriptor.backgroundOpacity);
			}
		} else {
			super.setTitle(title);
		}
		return this;
	}

	/**
	 * @see Builder.setTitle(int)
	 *      {@inheritDoc}.
	 * @see android.app.AlertDialog.Builder#setTitle(int)
	 */
	@Override
	public ChromeAlertDialog setTitle(int titleId) {
		if (_styleDescriptor != null) {
			_title.setText(titleId);
			/** Apply style for the Title. */
			if (_styleDescriptor.fontColor != null) {
				_title.setTextColor(_styleDescriptor.fontColor);
			}
			if (_styleDescriptor.backgroundColor != null) {
				_title.setBackgroundColor(_styleDescriptor.backgroundColor);
			}
			if (_styleDescriptor.fontFace != null) {
				_title.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));
			}
			if (_styleDescriptor.fontSize != null) {
				_title.setTextSize(_styleDescriptor.fontSize.intValue());
			}
		} else {
			super.setTitle(titleId);
		}
		return this;
	}

	/**
	 * @see Builder.setCustomTitle(View)
	 *      {@inheritDoc}.
	 * @see android.app.AlertDialog.Builder#setCustomTitle(View)
	 * 
	 */
	@Override
	public ChromeAlertDialog setCustomTitle(View customTitleView) {
		// The custom title is added to the top panel next to the layout's own title view; it does
		// not replace it.
		if (_styleDescriptor != null && _topPanel != null) {
			_topPanel.addView(customTitleView);
		} else {
			super.setCustomTitle(customTitleView);
		}
		return this;
	}

	/**
	 * Set Message Text in the Dialog.
	 */
	@Override
	public ChromeAlertDialog setMessage(int messageId) {
		if (_styleDescriptor != null && _message != null) {
			_message.setText(messageId);
			/** Apply style for the Message. */
			if (_styleDescriptor.fontColor != null) {
				_message.setTextColor(_styleDescriptor.fontColor);
			}
			if (_styleDescriptor.backgroundColor != null) {
				_message.setBackgroundColor(_styleDescriptor.backgroundColor);
			}
			if (_styleDescriptor.backgroundOpacity != null) {
				_message.setAlpha(_styleDescriptor.backgroundOpacity);
			}
			if (_styleDescriptor.fontFace != null) {
				_message.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));
			}
			if (_styleDescriptor.fontSize != null) {
				_message.setTextSize(_styleDescriptor.fontSize.intValue());
			}
		} else {
			super.setMessage(messageId);
		}
		return this;
	}

	/**
	 * Sets Message Text in the Dialog.
	 * {@inheritDoc}
	 */
	@Override
	public ChromeAlertDialog setMessage(CharSequence message) {
		if (_styleDescriptor != null && _message != null) {
			_message.setText(message);
			/** Apply style for the Message. */
			if (_styleDescriptor.fontColor != null) {
				_message.setTextColor(_styleDescriptor.fontColor);
			}
			if (_styleDescriptor.backgroundColor != null) {
				_message.setBackgroundColor(_styleDescriptor.backgroundColor);
			}
			if (_styleDescriptor.backgroundOpacity != null) {
				_message.setAlpha(_styleDescriptor.backgroundOpacity);
			}
			if (_styleDescriptor.fontFace != null) {
				_message.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));
			}
			if (_styleDescriptor.fontSize != null) {
				_message.setTextSize(_styleDescriptor.fontSize.intValue());
			}
		} else {
			super.setMessage(message);
		}
		return this;
	}

	/**
	 * Sets the Custom View for the Dialog.
	 * {@inheritDoc}
	 */
	@Override
	public ChromeAlertDialog setView(View customView) {
		// The custom view goes into the content panel and the layout's scrollView is hidden. This
		// requires R.id.scrollView to exist in the layout.
		if (_styleDescriptor != null && _contentPanel != null && _dialogView != null) {
			_contentPanel.addView(customView);
			ScrollView scrollView = (ScrollView) _dialogView.findViewById(R.id.scrollView);
			scrollView.setVisibility(View.GONE);
		} else {
			super.setView(customView);
		}
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AlertDialog show() {
	    // AlertDialog buttons are only available once the dialog has been created and shown, so
	    // styling has to happen after show().
	    AlertDialog dialog=this.create();
        dialog.show();

        if (_styleDescriptor!=null)
        {
            //Button Customization
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            customizeButton(negativeButton);
            customizeButton(positiveButton);
            customizeButton(neutralButton);
        }
        return dialog;
	}

    private void customizeButton(Button button)
    {
        // getButton returns null for a button that was never configured, and such buttons are
        // skipped.
        if (button != null && _styleDescriptor != null) {
            if (_styleDescriptor.primaryColor != null) {
                button.setBackgroundColor(_styleDescriptor.primaryColor);
            }
            if (_styleDescriptor.fontColorHighlighted != null) {
                button.setTextColor(_styleDescriptor.fontColorHighlighted);
            }
            if (_styleDescriptor.backgroundColor != null) {
                // This paints the root view of the whole window, not just the button area. It is
                // repeated once per button with the same colour.
                button.getRootView().setBackgroundColor(_styleDescriptor.backgroundColor);
            }
            if (_styleDescriptor.primaryOpacity != null) {
                button.setAlpha(_styleDescriptor.primaryOpacity);
            }
            if (_styleDescriptor.fontFace != null) {
                button.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));
            }
            if (_styleDescriptor.fontSize != null) {
                button.setTextSize(_styleDescriptor.fontSize.intValue());
            }
        }
    }

	@Override
	public void setCustomStyle(ChromeStyleDescriptor styleDescriptor, FontUtils fontUtils) {
		// Only the stored references are replaced and init is not re-run; views inflated at
		// construction stay, and later setter calls read this descriptor.
		this._styleDescriptor = styleDescriptor;
		// TODO:No Need to initialize the font utils directly from here but the activity through
		// dagger.
		_fontUtils = fontUtils;
	}

}
