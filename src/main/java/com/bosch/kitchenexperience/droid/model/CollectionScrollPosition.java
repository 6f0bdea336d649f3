/*
 * Records where a collection view is scrolled: a window of viewable indices from left to right, a
 * focus index, the focused entity's name, and optionally the chunk and element list the indices
 * refer to. The full constructor rejects a null chunk or list, while the name-only one leaves
 * indices at 0 and both references null, so element lookups then give null and getViewablePosition
 * gives -1. Equality compares indices and name, hashing uses the name only, and serialization
 * keeps only the name.
 */
package com.bosch.kitchenexperience.droid.model;

import android.annotation.SuppressLint;

import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class CollectionScrollPosition extends ScrollPosition
{
   /**
    * writeObject also puts this value in the stream, and readObject reads and discards it.
    */
   private static final long serialVersionUID = 304L;

   private int _leftIndex = 0;
   private int _rightIndex = 0;
   private int _focusIndex = 0;

   private String _focusEntityName = null;

   /**
    * Chunk, elements and indices are not written by writeObject, so a deserialized position has
    * indices 0 and a null chunk and element list.
    */
   private ISignalingPagedChunk _chunk;
   private List<CollectionElement> _viewableElements;

   public CollectionScrollPosition(final int p_leftIndex, final int p_rightIndex, final int p_focusIndex, String p_focusEntityName,
                                   ISignalingPagedChunk p_chunk, List<CollectionElement> p_elements)
   {
      super();

      if(p_chunk == null)
      {
         throw new IllegalArgumentException("Chunk must not be null. If we don't know the full position, use the other constructor.");
      }

      if(p_elements == null)
      {
         throw new IllegalArgumentException("Viewable elements must not be null. If we don't know the full position, use the other constructor.");
      }
      _leftIndex = p_leftIndex;
      _rightIndex = p_rightIndex;
      _focusIndex = p_focusIndex;
      _focusEntityName = p_focusEntityName;

      _chunk = p_chunk;
      _viewableElements = p_elements;
   }

   public CollectionScrollPosition(final String p_focusEntityName)
   {
      super();

      _focusEntityName = p_focusEntityName;
   }

   public int getLeftIndex()
   {
      return _leftIndex;
   }

   public int getRightIndex()
   {
      return _rightIndex;
   }

   public int getFocusIndex()
   {
      return _focusIndex;
   }

   public String getFocusEntityName()
   {
      return _focusEntityName;
   }

   public CollectionElement getFocusElement()
   {
      return getElementAtViewableIndex(_focusIndex);
   }

   public CollectionElement getElementAtViewableIndex(int p_index)
   {
      // Returns null instead of throwing when no list is held or the index is outside it, e.g.
      // index 3 of a 3-element list.
      return (_viewableElements != null && p_index >= 0 && p_index < _viewableElements.size())
             ? _viewableElements.get(p_index)
             : null;
   }

   public ISignalingPagedChunk getChunk()
   {
      return _chunk;
   }

   public List<CollectionElement> getViewableElements()
   {
      return _viewableElements;
   }

   public int getViewablePosition(String p_name)
   {
      // Linear scan by content element name; the first match wins, and a null name, no list or no
      // match gives -1.
      int index = -1;

      if(p_name != null && _viewableElements != null)
      {
         int position = 0;
         for(CollectionElement elem : _viewableElements)
         {
            if(p_name.equals(elem.getContentElement().getName()))
            {
               index = position;
               break;
            }
            position++;
         }
      }

      return index;
   }

   @Override
   public boolean equals(Object o)
   {
      boolean result = (this == o);

      if(!result && o instanceof CollectionScrollPosition)
      {
         CollectionScrollPosition other = (CollectionScrollPosition) o;
         // The chunk and element list are not compared, so positions over different chunks with
         // the same indices and name are equal.
         result = _leftIndex == other._leftIndex &&
                  _rightIndex == other._rightIndex &&
                  _focusIndex == other._focusIndex &&
                  (_focusEntityName == other._focusEntityName || (_focusEntityName != null && _focusEntityName.equals(other._focusEntityName)));
      }

      return result;
   }

   @Override
   public boolean equalsIntervalIndexWindow(ScrollPosition o)
   {
      boolean result = false;
      if(o instanceof CollectionScrollPosition)
      {
         CollectionScrollPosition other = (CollectionScrollPosition) o;
         // Unlike equals, the focus index is ignored and there is no identity shortcut; a position
         // of another class always gives false.
         result = _leftIndex == other._leftIndex &&
                  _rightIndex == other._rightIndex &&
                  (other._focusEntityName == _focusEntityName || (_focusEntityName != null && _focusEntityName.equals(other._focusEntityName)));
      }
      return result;
   }

   @Override
   public boolean isValid()
   {
      // Left 2, focus 5, right 8 is valid, focus 9 is not; the name-only constructor gives 0, 0,
      // 0, which counts as valid.
      return _leftIndex <= _focusIndex && _focusIndex <= _rightIndex;
   }

   @Override
   public int hashCode()
   {
      // Uses the name alone, which stays consistent with equals because equal positions have equal
      // names; a null name hashes to -1.
      return _focusEntityName == null ? -1 : _focusEntityName.hashCode();
   }

   private void writeObject(ObjectOutputStream out) throws IOException
   {
      out.writeLong(serialVersionUID);
      // writeUTF rejects null, so null is written as an empty string; readObject turns empty back
      // into null, so an empty name also reads back as null.
      out.writeUTF( (_focusEntityName == null) ? "" : _focusEntityName );
   }

   private void readObject(ObjectInputStream in) throws IOException,
                                                        ClassNotFoundException
   {
      in.readLong();
      _focusEntityName = in.readUTF();
      if(Strings.isNullOrEmpty(_focusEntityName))
      {
         _focusEntityName = null;
      }
   }

   @SuppressLint("DefaultLocale")
   @Override
   public String toString()
   {
      return String.format("%s: Left: %d, Right: %d, Focus: %d, Focus entity name: %s",
                           getClass().getSimpleName(),
                           _leftIndex,
                           _rightIndex,
                           _focusIndex,
                           _focusEntityName);
   }
}
