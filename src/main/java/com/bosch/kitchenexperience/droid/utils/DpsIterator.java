/*
 * Iterator over a list that first walks an index range upward from its first to its last index. It
 * then fans outward, alternating between indices below and above that range. At a list end it
 * either wraps around or continues on the other side only. For a list of size 5 starting at 2
 * without wrapping, OUTWARD_LOW_INDEX_FIRST yields 2,1,3,0,4 and OUTWARD_HIGH_INDEX_FIRST yields
 * 2,3,1,4,0.
 */
package com.bosch.kitchenexperience.droid.utils;

import java.util.Iterator;
import java.util.List;

/**
 * DPS Generic Iterator.
 * 
 * @param <T> Type parameter
 */
public class DpsIterator<T> implements Iterator<T> {
	
	/**
	 * Chooses which side of the initial range the outward phase visits first.
	 */
	public enum TraversalType {
		OUTWARD_HIGH_INDEX_FIRST,
		OUTWARD_LOW_INDEX_FIRST
	}

	/**
	 * With _lastInitialIndex, bounds the initial block; next() uses both to decide whether it is
	 * still stepping upward inside it.
	 */
	private final int _firstInitialIndex;
	private final int _lastInitialIndex;
    private final List<T> _list;
	private final TraversalType _traversalType;
	private final boolean _wrapsAround;
	/**
	 * Index that the following next() returns; a value below 0 or at least the list size means the
	 * iteration is exhausted.
	 */
	private int _currentIndex = 0;
	/**
	 * Lowest index reached so far; it starts at the first index and moves down.
	 */
	private int _backwardCounter = 0;
	/**
	 * Highest index reached so far; it starts at the last index and moves up.
	 */
	private int _forwardCounter = 0;
	/**
	 * Counts outward steps; its parity picks the side, and next() stops once it exceeds the list
	 * size.
	 */
	private int _numIterations = 0;

    /**
     * Indices are checked only for a non-empty list; an empty list accepts any indices and hasNext
     * is false at once.
     */
    private DpsIterator(List<T> ingredients, int firstIndex, int lastIndex, TraversalType traversalType, boolean wrapsAround) {

    	if(ingredients == null)
    	{
    		throw new IllegalArgumentException("List must not be null");
    	}
    	else if(!ingredients.isEmpty())
    	{
	    	if(firstIndex < 0 || firstIndex >= ingredients.size()) {
	        	throw new IllegalArgumentException("First index " + firstIndex
	        			+ " is not contained within the list size " + ingredients.size());
	    	}
	    	else if(lastIndex < 0 || lastIndex >= ingredients.size()) {
	        	throw new IllegalArgumentException("Last index " + lastIndex
	        			+ " is not contained within the list size " + ingredients.size());
	    	}
	    	else if(lastIndex < firstIndex) {
				throw new IllegalArgumentException("Last index " + lastIndex
						+ " must be greater than or equal to first index " + firstIndex);
	    	}
    	}

		_firstInitialIndex = firstIndex;
		_lastInitialIndex = lastIndex;
        _list = ingredients;
        _currentIndex = _backwardCounter = _firstInitialIndex;
		_forwardCounter = _lastInitialIndex;
		_traversalType = traversalType;
		_wrapsAround = wrapsAround;
    }

	/**
	 * Single-start form: the initial range is one element, so the outward phase begins right after
	 * the first next().
	 */
	public DpsIterator(List<T> ingredients, int firstIndex, TraversalType traversalType, boolean wrapsAround) {
		this(ingredients, firstIndex, firstIndex, traversalType, wrapsAround);
	}

	@Override
	public boolean hasNext() {
		return _currentIndex >= 0 && _currentIndex < _list.size();
	}

	@Override
	public T next() {
		// hasNext is not consulted, so a call after exhaustion passes -1 or the list size to
		// list.get.
		T next = _list.get(_currentIndex);

		// Inside [first, last) the iterator steps up by one; on reaching last it switches to the
		// outward phase.
		if (_currentIndex >= _firstInitialIndex && _currentIndex < _lastInitialIndex) {
			_currentIndex++;
		} else {
			switch (_traversalType) {
				case OUTWARD_LOW_INDEX_FIRST:
				case OUTWARD_HIGH_INDEX_FIRST:
					_currentIndex = _numIterations > _list.size() ? -1 : getNextIndex();
					break;
				default:
					throw new java.lang.UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
			}
		}
		return next;
	}

	private int getNextIndex() {
		int nextIndex;

		switch (_traversalType) {
			case OUTWARD_LOW_INDEX_FIRST:
				// The count is post-incremented, so the first outward step uses the even branch
				// and goes down.
				if (_numIterations++ % 2 == 0) {
					nextIndex = _backwardCounter - 1;
					_backwardCounter = nextIndex;
				} else {
					nextIndex = _forwardCounter + 1;
					_forwardCounter = nextIndex;
				}
				break;
			case OUTWARD_HIGH_INDEX_FIRST:
				if (_numIterations++ % 2 == 0) {
					nextIndex = _forwardCounter + 1;
					_forwardCounter = nextIndex;
				} else {
					nextIndex = _backwardCounter - 1;
					_backwardCounter = nextIndex;
				}
				break;
			default:
				throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
		}

		// Out of range: wrap around, or continue in the other direction
		if (nextIndex < 0) {
			if (_wrapsAround) {
				nextIndex += _list.size();
			} else {
				nextIndex = _forwardCounter + 1;
				_forwardCounter = nextIndex;
			}
		} else if (nextIndex >= _list.size() ) {
			if (_wrapsAround) {
				nextIndex = nextIndex % _list.size();
			} else {
				nextIndex = _backwardCounter - 1;
				_backwardCounter = nextIndex;
			}
		}
		return nextIndex;
	}

	@Override
	public void remove() {
		throw new java.lang.UnsupportedOperationException("Remove is not implemented.");
	}

	/**
	 * Returns the index of the next element to be returned by calling the {@link #next()} method.
	 * If there are no more elements, then -1 will be returned.
	 *
	 * @return The index of the next element in the iteration, or -1 if there are no more.
	 */
	public int getIndexOfNextItem() {
		// Peeks without advancing: it returns the same index that the next call to next() will
		// read.
		return hasNext() ? _currentIndex : -1;
	}

}
