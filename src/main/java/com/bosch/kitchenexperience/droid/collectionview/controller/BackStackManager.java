package com.bosch.kitchenexperience.droid.collectionview.controller;

import com.bosch.kitchenexperience.droid.model.ScrollPosition;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;

import java.util.Stack;

/**
 * Handles back stack management. This captures the current scroll position of the element that is being left, so
 * that on return you will be brought back to the same position as the user left it.
 */
public class BackStackManager
{
  /**
   * Oldest entries sit at index 0; the top of the stack is the newest.
   */
  private Stack<BackStackEntry> _backStacks;

  /**
   * ctor
   */
  public BackStackManager()
  {
    _backStacks = new Stack<BackStackEntry>();
  }

  /**
   * Adds the provided element onto the back stack along with its current scroll position.
   *
   * @param element The CollectionElement to capture.
   * @param articlePosition The scroll position of the provided collection element
   */
  public synchronized void pushToBackStack(CollectionElement element, ScrollPosition articlePosition) {

    BackStackEntry stackEntry;


    // Caps the stack: once it holds more than 26 entries the oldest is dropped before pushing, so
    // it never holds more than 27.
    if(_backStacks.size() > 26) {
      _backStacks.remove(0);
    }

    stackEntry = new BackStackEntry(element, articlePosition);

    _backStacks.push(stackEntry);
  }

  /**
   * Removes the top-level element within this back stack.
   *
   * @return A back-stack entry that contains a CollectionElement and a ScrollPosition
   */
  public synchronized BackStackEntry popFromBackStack() {

    BackStackEntry element = null;

    // Returns null on an empty stack instead of letting Stack throw EmptyStackException.
    if(_backStacks.empty() == false) {
      element = _backStacks.pop();

    }

    return element;
  }

  /**
   * Removes all elements from the back stack.
   */
  public synchronized void clear() {
    _backStacks.clear();
  }

  /**
   * Container for the entries that are placed on the back stack.
   */
  public static class BackStackEntry {
    private final CollectionElement _element;
    private final ScrollPosition _articlePosition;

    /**
     * Container for the collection element and scroll position that will
     * be placed on the back stack.
     *
     * @param element The collection element to be stored
     * @param articlePosition The scroll position that was stored with the collection element
     */
    public BackStackEntry(CollectionElement element, ScrollPosition articlePosition) {
      _element = element;
      _articlePosition = articlePosition;
    }

    /**
     * Fetches the collection element to be stored
     * @return The collection element stored
     */
    public CollectionElement getElement() {
      return _element;
    }

    /**
     * Fetches the Scroll Position stored along with the collection element
     * @return The scroll position stored along with the collection element
     */
    public ScrollPosition getArticlePosition() {
      return _articlePosition;
    }
  }
}
