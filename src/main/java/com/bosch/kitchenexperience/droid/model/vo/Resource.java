/*
 * Immutable record of a resource's href, type, length and md5 string whose natural order puts
 * longer resources first.
 */
package com.bosch.kitchenexperience.droid.model.vo;

public class Resource implements Comparable<Resource> {
   public final String href;
   public final String type;
   public final int length;
   public final String md5;

   public Resource(String href, String type, int length, String md5) {
      this.href = href;
      this.type = type;
      this.length = length;
      this.md5 = md5;
   }

   @Override
   public int compareTo(Resource another) {
      if (another == null || length < another.length)
         return 1;
      if (length > another.length)
         return -1;
      return 0;
   }
}
