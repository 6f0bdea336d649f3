package com.bosch.kitchenexperience.droid.operation;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.logging.LoggingService;
import com.bosch.kitchenexperience.droid.model.ContentElement;

import javax.inject.Inject;

/**
 * Refetches all entitlements for the given {@link ContentElement} store product IDs.
 * If the card is already entitled, this operation does nothing.
 */
public class RefreshEntitlementsOperation extends Operation<OperationProgress> {

    @Inject EntitlementService _entitlementService;
    @Inject LoggingService _loggingService;

    private final ContentElement<?> _element;

    /**
     * Public constructor, so it can be built directly and members injected afterwards.
     */
    public RefreshEntitlementsOperation(ContentElement<?> element) {
        super(true);
        _element = element;
    }

    @Override
    protected void doWork() throws Throwable {

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements: %s", DpsLog.getName(_element));
        try {
            // An element that is already entitled is skipped, so no request is made for it.
            if (!_element.isEntitled()) {

                // use each of its store product IDs to check for entitlement
                _entitlementService.refreshEntitlements(_element.getProductIds());
            }

        } catch (Exception e) {
            // The exception is rethrown after the log builder is filled, so the operation still
            // fails.
            _loggingService.createLogBuilder().setEntityId(_element.getId()).setClientEvent(LoggingService.ClientEvent.EntitlementUpdateError).setMessage("Error updating entitlements");
            throw e;
        }

        // Logged only when no exception escaped.
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements Done: %s", DpsLog.getName(_element));
    }
}
