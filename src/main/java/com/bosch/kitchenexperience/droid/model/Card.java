/*
 * Wraps one collection element for the browse grid. It reads the element's content element and
 * card template through it, and holds the top left cell that CardMatrix.add records when it places
 * the card.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;

/**
 * One collection element as a card of the browse page. Cards are told apart by identity; the
 * matrix sets the location when it places the card.
 */
public class Card {

    private final CollectionElement _collectionElement;

    private CardMatrix.MatrixIndex _location = null;

    public Card(CollectionElement collectionElement) {
        _collectionElement = collectionElement;
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public ContentElement<?> getContentElement() {
        return _collectionElement.getContentElement();
    }

    /**
     * The element's card template, which gives the card's size in cells.
     */
    public CardTemplate getTemplate() {
        return _collectionElement.getCardTemplate();
    }

    /**
     * The top left cell of the card, or null until the card is placed.
     */
    public CardMatrix.MatrixIndex getLocation() {
        return _location;
    }

    /**
     * Package-private, so only classes of this package set the location; in the code shown,
     * CardMatrix.add calls it with the card's top left cell.
     */
    void setLocation(CardMatrix.MatrixIndex location) {
        _location = location;
    }
}
