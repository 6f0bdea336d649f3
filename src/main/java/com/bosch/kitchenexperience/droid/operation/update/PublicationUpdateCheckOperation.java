package com.bosch.kitchenexperience.droid.operation.update;

import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.model.vo.CollectionDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.EntityDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.PublicationDescriptor;

/**
 * Operation to check for an udpate of a publication content in a collection
 */
public class PublicationUpdateCheckOperation extends EntityUpdateCheckOperation {

    private UnversionedReference<Publication> _publication;

    /**
     * Create a new publication update check operation.
     * @param entity - the publication we're inspecting
     */
    public PublicationUpdateCheckOperation(UnversionedReference<Publication> entity) {
        super(entity);
        _publication = entity;
    }

    /**
     * Check to see if top level collection has changed
     */
    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        // This assumes a publication reference always yields a PublicationDescriptor. Any other
        // descriptor type throws ClassCastException here.
        PublicationDescriptor desc = (PublicationDescriptor)newDesc;
        CollectionDescriptor topLevelContentDescriptor = Publication.getTopLevelContentDescriptor(desc);

        if (topLevelContentDescriptor == null) {
            // Throwing aborts the whole update before the new publication is created, so the
            // reference keeps its current publication.
            throw new Exception("No top level collection in the publication descriptor");
        }

        // Now create the new entity and get the up to date references
        Collection topLevelCollection = _entityFactory.getOrCreateFilteredCollection(topLevelContentDescriptor);
        UnversionedReference<Collection> reference = _entityFactory.getOrCreateUnversionedReference(topLevelContentDescriptor.entityId, topLevelCollection);

        // Acts only when the new top-level collection's entity id differs from the current one. An
        // unchanged collection needs no work.
        if (!_publication.getCurrent().getTopLevelContent().getContentElement().getEntityId().equals(topLevelCollection.getEntityId())) {
            // A shell collection is refreshed to fill it in. An existing one is checked for an
            // update instead. Both calls wait, so the collection is ready before the publication
            // is created.
            if (reference.getCurrent().isShell()) {
                reference.getCurrent().refresh().waitForCompletion();
            }
            //There is a new top level collection, so it must be an update
            else {
                reference.checkForUpdate(true,false).waitForCompletion();
            }
        }
    }
}
