/*
 * Abstract base for card views that holds a card, its collection context and a distilled template,
 * and tracks whether the card's download has finished. It also draws the template's four borders
 * over its children. Subclasses supply setDistilledTemplate and report completion through
 * setDownloadComplete, which notifies a registered CardViewListener on each change to done.
 * Assigning a different card resets the flag.
 */
package com.bosch.kitchenexperience.droid.browseview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Card;
import com.bosch.kitchenexperience.droid.model.DistilledCardTemplate;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CardView extends ViewGroup
{
	public interface CardViewListener
	{
		public void onDownloadDone();
	}

	protected CollectionElement _parentCollectionElement = null;
	protected CollectionContext _collectionContext = null;
	/**
	 * Null until a subclass sets it; dispatchDraw dereferences it, so it must be set before the
	 * first draw.
	 */
	protected DistilledCardTemplate _distilledTemplate = null;
	protected Card _card;
	protected Context _context;

	/**
	 * volatile, so a listener set on one thread is visible when completion is reported on another.
	 */
	private volatile CardViewListener _cardViewListener = null;
	private final AtomicBoolean _isDownloadDone = new AtomicBoolean(false);

	public CardView(Context context)
	{
		super(context);
		_context = context;
	}

	public CardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_context = context;
	}

	public void setParentCollectionElement(CollectionElement element)
	{
		_parentCollectionElement = element;
	}

	public void setCollectionContext(CollectionContext collectionContext)
	{
		_collectionContext = collectionContext;
	}

	public void setCard(Card card)
	{
		// Compares references: setting the same card again keeps a finished download marked done,
		// while any other card, null included, clears it.
		if (card != _card)
		{
			setDownloadComplete(false);
		}
		_card = card;
	}

	public Card getCard()
	{
		return _card;
	}

	public void setCardViewListener(CardViewListener listener)
	{
		_cardViewListener = listener;
	}

	protected void setDownloadComplete(boolean downloadComplete)
	{
		// compareAndSet succeeds only on an actual change, e.g. true twice in a row notifies once;
		// setting false never notifies.
		if (_isDownloadDone.compareAndSet(!downloadComplete, downloadComplete))
		{
			DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] CardView.setDownloadComplete(%b)", this.hashCode(), downloadComplete);
			if ((_cardViewListener != null) && (downloadComplete))
			{
				_cardViewListener.onDownloadDone();
			}
		}
	}

	public boolean isDownloadDone()
	{
		return _isDownloadDone.get();
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		// Each border is a filled strip stroke pixels thick along its edge, drawn after the
		// children so it sits on top; top and bottom span the full width and overlap the side
		// strips at the corners.
		if (_distilledTemplate.initialized)
		{
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();

			Paint paint = new Paint();
			paint.setColor(_distilledTemplate.borderRight.color);
			canvas.drawRect(width - _distilledTemplate.borderRight.stroke, 0, width, height, paint);

			paint.setColor(_distilledTemplate.borderLeft.color);
			canvas.drawRect(0, 0, _distilledTemplate.borderLeft.stroke, height, paint);

			paint.setColor(_distilledTemplate.borderBottom.color);
			canvas.drawRect(0, height - _distilledTemplate.borderBottom.stroke, width, height, paint);

			paint.setColor(_distilledTemplate.borderTop.color);
			canvas.drawRect(0, 0, width, _distilledTemplate.borderTop.stroke, paint);
		}
	}

	abstract public void setDistilledTemplate(DistilledCardTemplate distilledTemplate);
}
