package com.bosch.kitchenexperience.droid.browseview;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Card;
import com.bosch.kitchenexperience.droid.model.CardMatrix;
import com.bosch.kitchenexperience.droid.model.CardTemplate;

import java.util.List;

/**
 * Static layout algorithm class to insert card into a CardMatrix based on card template specification.
 */
public class LayoutAlgorithm {

    /**
     * Places island cards at their fixed locations first, then lays the other cards out in order
     * from the matrix's paging index. Either list may be null; cards are skipped with an error log
     * when their template is missing, is a shell or is wider than the matrix.
     */
    public static void apply(CardMatrix matrix, List<Card> cards, List<Card> islands) {

        // The start point is mutated below as 1x1 cards are placed, so later cards in this batch
        // search from there instead of from the top.
        CardMatrix.MatrixIndex startPoint = matrix.getNextPagingIndex();

        // Islands go in before sequential cards so the sequential search, through canFit, flows
        // around the cells they occupy.
        if(islands != null) {
            /*
             * Add island cards to matrix first and track filled indexes of matrix.
             * The remaining cards will be layed out sequentially.
             */
            for(Card card : islands) {
                // An island without a location cannot be placed, and this aborts the whole apply
                // call, including the sequential cards.
                if(card.getLocation() == null) {
                    throw new IllegalArgumentException("All island cards must have a preset location");
                }
                /* Adds card at row and column */
                matrix.add(card.getLocation().row, card.getLocation().column, card);
            }
        }

        // With no sequential cards, notifyApplyDone is not sent even when islands were added.
        if(cards != null && cards.size() > 0) {

            DpsLog.v(DpsLogCategory.BROWSE_VIEW, "Loading %d cards into the browse view matrix. Starting at index %d with element %s", cards.size(), matrix.getCount(), cards.get(0).getContentElement().getId());

            for(Card card : cards) {
                /*
                 * Sequentially layout.
                 * If there is enough space at the current sequence location, place it.
                 * Else move down a row and continue checking along the new row until there is space.
                 *
                 */
                CardTemplate cardTemplate = card.getTemplate();

                if(cardTemplate == null) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Missing card template for card %s in collection %s.", card.getContentElement().getName(), card.getCollectionElement().getCollection().getName());
                    continue;
                }
                if(cardTemplate.isShell()) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Attempting to apply layout algorithm using shell Template: " + cardTemplate.getName());
                } else {
                    int matrixWidth = matrix.getWidth();
                    // An authored width of -1 spans the whole matrix width
                    int cardWidth = (cardTemplate.getWidth() == -1) ? matrixWidth : cardTemplate.getWidth();

                    // Without this check a card wider than the matrix would never fit and the row
                    // search below would loop forever.
                    if(matrixWidth >= cardWidth) {
                        int row = startPoint.row;
                        int column = startPoint.column;
                        boolean done = false;
                        // Scans row by row from the start point, wrapping to column 0 of the next
                        // row, until canFit accepts a spot; row grows without bound, so the matrix
                        // is expected to accept rows past its current end.
                        while(!done) {
                            for(; column < matrix.getWidth(); column++) {
                                // A column with fewer free columns to its right than the card is
                                // wide cannot start the card, e.g. width 4, card width 2, column 3
                                // leaves 1.
                                if(matrix.getWidth() - column < cardWidth) {
                                    // This row won't fit the card anymore. We need to try the next row
                                    break;
                                }
                                if(matrix.canFit(row, column, card)) {
                                    matrix.add(row, column, card);
                                    done = true;
                                    break;
                                }
                            }
                            column = 0;
                            row++;
                        }

                        // Row was incremented after placement, so row - 1 is the row the card
                        // landed in. Only 1x1 cards move the start point, so larger cards leave
                        // gaps earlier in the matrix that later small cards can still fill.
                        if(cardWidth == 1 && cardTemplate.getHeight() == 1) {
                            startPoint.row = row - 1;
                            startPoint.column = column;
                        }
                    } else {
                        DpsLog.e(DpsLogCategory.BROWSE_VIEW,
                                "The card with id %s does not fit in the layout (cardSize: %d, matrixSize: %d)",
                                card.getCollectionElement().getId(), cardWidth, matrixWidth);
                    }
                }
            }

            // Sent once per batch after all cards are placed.
            matrix.notifyApplyDone();
        }
    }
}
