/*
 * Decides whether a card is worth prefetching and, if it is, has the factory build the staged card
 * prefetch list. The type check runs each time create is called, against the card's current
 * content element. The card name is read once at construction and is used both in log messages and
 * as the logging string.
 */
package com.bosch.kitchenexperience.droid.operation.prefetch;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Card;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationCreator;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;

/**
 * Build prefetch operations appropriate for the card or return null if no prefetch operations should be performed.
 */
public class PrefetchOperationCreator implements OperationCreator {
    private final OperationFactory _operationFactory;
    private final Card _card;
    /**
     * The name is taken from the content element at construction, so later logs keep that name
     * even if the card's element changes.
     */
    private final String _cardName;

    public PrefetchOperationCreator(OperationFactory operationFactory, Card card) {
        _operationFactory = operationFactory;
        _card = card;
        _cardName = _card.getContentElement().getName();
    }

    @Override
    public Operation create() {
        Operation operation = null;
        ContentElement<?> element = _card.getContentElement();
        // Only Articles and Collections have stages the card prefetch list can act on; any other
        // element type is logged and skipped.
        if (element instanceof Article || element instanceof Collection) {
            DpsLog.v(DpsLogCategory.PREFETCH, "Building operation to prefetch card \"%s\"", _cardName);
            operation = _operationFactory.createPrefetchCardOperationsList(_card);
        } else {
            DpsLog.v(DpsLogCategory.PREFETCH, "Not prefetching content for %s card \"%s\"", element.getClass().getSimpleName(), _cardName);
        }
        // This is null for unsupported element types, so callers of create must expect no
        // operation.
        return operation;
    }

    @Override
    public String getStringForLogging() {
        return _cardName;
    }
}
