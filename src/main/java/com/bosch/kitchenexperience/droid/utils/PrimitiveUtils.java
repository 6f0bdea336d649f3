/*
 * Unboxes wrapper values that may be null, substituting false, a given default or -1 for null. A
 * stored -1 and a missing value therefore look the same to callers.
 */
package com.bosch.kitchenexperience.droid.utils;

public class PrimitiveUtils {
    
    public static boolean safeAssign(Boolean objVal) {
        return objVal != null  ? objVal : false;
    }
    public static boolean safeAssign(Boolean objVal, boolean defVal) {
        return objVal != null  ? objVal : defVal;
    }
    public static int safeAssign(Integer objVal) {
        return objVal != null  ? objVal : -1;
    }
    public static long safeAssign(Long objVal) {
        return objVal != null ? objVal : -1;
    }
    public static float safeAssign(Float objVal) {
        return objVal != null  ? objVal : -1;
    }
}
