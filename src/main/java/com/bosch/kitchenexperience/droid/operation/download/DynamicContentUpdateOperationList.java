/*
 * Builds the ordered list of refresh steps that bring one piece of dynamic content up to date.
 * getItems always includes a metadata refresh step, and for an Article it adds steps for
 * collection entitlements, article product ids and article entitlements. Each step asks the
 * injected ArticleViewUtils whether it is needed and, if so, submits the matching model operation;
 * running the items is left to OperationList. The steps' checks dereference _articleViewUtils, so
 * they must run only after injection.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewUtils;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationList;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;

import java.io.FileNotFoundException;

import javax.inject.Inject;

public class DynamicContentUpdateOperationList extends OperationList {
	/**
	 * Set by the injection adapter after construction, so it is null inside the constructor.
	 */
	@Inject
	ArticleViewUtils _articleViewUtils;

	private final Collection _collection;
	private final DynamicContent _dynamicContent;


	public DynamicContentUpdateOperationList(DynamicContent dynamicContent, Collection collection) {
		_collection = collection;
		_dynamicContent = dynamicContent;
	}

	@Override
	protected OperationListItem[] getItems() {
		OperationListItem refresh = new OperationListItem() {
			@Override
			public boolean needsToPerformOperation() {
				// The step is skipped when ArticleViewUtils reports that the content needs no
				// refresh.
				return _articleViewUtils.needsRefresh(_dynamicContent);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
				DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Updating article metadata for %s", _dynamicContent.getId());
				return _dynamicContent.refresh();
			}
		};

		final OperationListItem[] items;
		// Only an Article gets the entitlement and product id steps; any other DynamicContent
		// yields a one-item list holding just the metadata refresh.
		if (_dynamicContent instanceof Article == false) {
			items = new OperationListItem[] { //
					refresh  //
			};
		} else {
			OperationListItem refreshCollectionEntitlements = new OperationListItem() {
				@Override
				public boolean needsToPerformOperation() {
					// The cast holds because this item is only built in the Article branch.
					return _articleViewUtils.needsSynchronousEntitlementRefresh(_collection, (Article) _dynamicContent);
				}

				@Override
				public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
					DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating collection entitlements for %s", _collection.getId());
					return _collection.refreshEntitlements();
				}
			};

			OperationListItem refreshArticleProductIds = new OperationListItem() {
				@Override
				public boolean needsToPerformOperation() {
					// Both the collection and the article must need an entitlement refresh; if
					// either does not, this step is skipped.
					return _articleViewUtils.needsEntitlementRefresh(_collection) && _articleViewUtils.needsEntitlementRefresh(_dynamicContent);
				}

				@Override
				public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
					DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article product ids for %s", _dynamicContent.getId());
					return ((Article) _dynamicContent).refreshProductIds();
				}

				// Only this item overrides isFailureTerminal to false; the other three keep
				// whatever OperationListItem defaults to.
				@Override
				public boolean isFailureTerminal() {
					return false;
				}
			};

			OperationListItem refreshArticleEntitlements = new OperationListItem() {
				@Override
				public boolean needsToPerformOperation() {
					// Same condition as the product id step, evaluated again when this item is
					// checked.
					return _articleViewUtils.needsEntitlementRefresh(_collection) && _articleViewUtils.needsEntitlementRefresh(_dynamicContent);
				}

				@Override
				public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
					DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article entitlements for %s", _dynamicContent.getId());
					return _dynamicContent.refreshEntitlements();
				}
			};

			// For an Article whose checks all return true, the list holds four items in this
			// order: metadata, collection entitlements, product ids, article entitlements.
			items = new OperationListItem[] { //
					refresh, //
					refreshCollectionEntitlements, //
					refreshArticleProductIds, //
					refreshArticleEntitlements  //
			};
		}

		return items;
	}

	@Override
	public String getThreadDescription() {
		// The content id labels the thread that runs this list.
		return _dynamicContent.getId();
	}
}
