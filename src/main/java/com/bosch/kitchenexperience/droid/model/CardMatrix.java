/*
 * Lays out cards on a grid whose rows are arrays of width cells. A layout step asks canFit whether
 * a card has room at a top left cell, then add marks every covered cell with the card, records its
 * location and appends it to the numbered list. After a batch, notifyApplyDone dispatches the
 * number of the last card, and clear empties the grid for a new layout. The card list and the rows
 * are shared state guarded by the object's monitor in every synchronized method.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The browse page grid: rows of a fixed number of cells, each cell empty or covered by a card. A
 * card covers its template's width and height in cells, a width of -1 being the whole row. Rows
 * are added as cards need them. Cards are numbered in the order they were added.
 *
 * Stored in the collection's cardMatrix column. Cards hold collection elements, which are not
 * serializable, so only the width is written, and a stored matrix reads back as null: the
 * collection then builds its matrix again from the elements of its leading chunk.
 */
public class CardMatrix implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A cell of the matrix.
     */
    public static class MatrixIndex {
        public int row;
        public int column;

        public MatrixIndex(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    /**
     * Static and injected: initialize calls createSignal on it, so it must be set before any
     * CardMatrix is constructed.
     */
    @Inject
    static SignalFactory _signalFactory;

    private int _width;

    private transient List<Card> _cards;

    /**
     * Each row holds, per cell, the card covering it or null.
     */
    private transient List<Card[]> _rows;

    private transient MatrixIndex _nextPagingIndex;

    private transient SignalFactory.SignalImpl<Integer> _cardsAddedSignal;

    /**
     * @param width the number of cells in a row
     */
    public CardMatrix(int width) {
        _width = width;
        initialize();
    }

    private void initialize() {
        _cards = new ArrayList<Card>();
        _rows = new ArrayList<Card[]>();
        _nextPagingIndex = new MatrixIndex(0, 0);
        _cardsAddedSignal = _signalFactory.createSignal();
    }

    public int getWidth() {
        return _width;
    }

    /**
     * The number of rows.
     */
    public synchronized int getHeight() {
        return _rows.size();
    }

    /**
     * The number of cards.
     */
    public synchronized int getCount() {
        return _cards.size();
    }

    /**
     * The card with the given number.
     */
    public synchronized Card get(int index) {
        return _cards.get(index);
    }

    /**
     * The card covering the cell, or null for an empty cell or one outside the matrix.
     */
    public synchronized Card get(int row, int column) {
        // Negative or too large indexes give null instead of an IndexOutOfBoundsException, so
        // callers can probe neighbouring cells without their own bounds checks.
        if (row < 0 || row >= _rows.size() || column < 0 || column >= _width) {
            return null;
        }
        return _rows.get(row)[column];
    }

    /**
     * The card's number, or -1 when it is not in the matrix.
     */
    public synchronized int getCardIndex(Card card) {
        // Compares by identity in a linear scan, so the number is the card's position in add
        // order.
        for (int i = 0; i < _cards.size(); i++) {
            if (_cards.get(i) == card) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when every cell the card would cover from this top left cell is inside the row and
     * empty.
     */
    public synchronized boolean canFit(int row, int column, Card card) {
        int cardWidth = getCardWidth(card);
        int cardHeight = card.getTemplate().getHeight();
        // With a width of 4, a card two cells wide fits at column 2 (2 + 2 = 4) but not at column
        // 3; a full-row card, width -1, fits only at column 0.
        if (row < 0 || column < 0 || column + cardWidth > _width) {
            return false;
        }
        // Rows at or below the current height count as empty, since add creates them: in a 2-row
        // matrix, a card 3 rows high at row 1 checks only row 1.
        for (int r = row; r < row + cardHeight && r < _rows.size(); r++) {
            for (int c = column; c < column + cardWidth; c++) {
                if (_rows.get(r)[c] != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Places the card with its top left at the cell, adding rows as needed.
     */
    public synchronized void add(int row, int column, Card card) {
        int cardWidth = getCardWidth(card);
        int cardHeight = card.getTemplate().getHeight();
        // Grows the matrix until the card's last row exists; a card 2 high placed at row 3 of an
        // empty matrix adds rows 0 to 4.
        while (_rows.size() < row + cardHeight) {
            _rows.add(new Card[_width]);
        }
        for (int r = row; r < row + cardHeight; r++) {
            // add does not test for room, so callers check canFit first; a cell already covered
            // would be overwritten with this card.
            for (int c = column; c < column + cardWidth && c < _width; c++) {
                _rows.get(r)[c] = card;
            }
        }
        card.setLocation(new MatrixIndex(row, column));
        _cards.add(card);
    }

    /**
     * Where the next batch of cards starts looking for room; the layout algorithm moves it.
     */
    public MatrixIndex getNextPagingIndex() {
        // Returns the live index, which callers move in place and which clear resets to 0, 0.
        return _nextPagingIndex;
    }

    /**
     * Tells listeners that a batch of cards was placed, passing the number of the last card.
     */
    public void notifyApplyDone() {
        // With five cards this dispatches 4; with none it dispatches -1.
        _cardsAddedSignal.dispatch(getCount() - 1);
    }

    public Signal<Integer> getCardsAddedSignal() {
        return _cardsAddedSignal;
    }

    /**
     * Removes every card.
     */
    public synchronized void clear() {
        _cards.clear();
        _rows.clear();
        _nextPagingIndex.row = 0;
        _nextPagingIndex.column = 0;
    }

    private int getCardWidth(Card card) {
        int templateWidth = card.getTemplate().getWidth();
        return (templateWidth == -1) ? _width : templateWidth;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(_width);
    }

    private void readObject(ObjectInputStream in) throws IOException {
        _width = in.readInt();
    }

    private Object readResolve() {
        return null;
    }
}
