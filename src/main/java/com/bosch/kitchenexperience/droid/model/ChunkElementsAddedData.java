/*
 * Carries one event's data: the paged chunk that gained elements, the CollectionElements added,
 * and whether they went to the FRONT or BACK. The final fields hold the arguments as given; the
 * list is not copied, so later changes to it show through.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;

import java.util.List;

public class ChunkElementsAddedData
{
   public final ISignalingPagedChunk chunk;
   public final List<CollectionElement> elementsAdded;
   public final LocationAdded locationAdded;

   public ChunkElementsAddedData(final ISignalingPagedChunk p_chunk,
                                 final List<CollectionElement> p_elementsAdded,
                                 final LocationAdded p_locationAdded)
   {
      chunk = p_chunk;
      elementsAdded = p_elementsAdded;
      locationAdded = p_locationAdded;
   }

   public static enum LocationAdded
   {
      FRONT,
      BACK
   }
}
