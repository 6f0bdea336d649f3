/*
 * Mutable value for one offer: text fields start null and flags start false. Equality and hashing
 * use the same six fields.
 */
package com.bosch.kitchenexperience.droid.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class Offer {

    public String id = null;
    public String type = null;
    public String label = null;
    public String description = null;
    public String price = null;
    public boolean isAvailable = false;
    public boolean isFree = false;

    /**
     * type is left out here and in equals and hashCode, so two offers that differ only in type
     * compare equal and hash alike.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("id", id)
            .add("label", label)
            .add("description", description)
            .add("isAvailable", isAvailable)
            .add("isFree", isFree)
            .add("price", price)
            .toString();
    }
    
    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a cast.
        if (!(obj instanceof Offer)) {
            return false;
        }
        Offer other = (Offer)obj;
        return Objects.equal(this.id, other.id)
                && Objects.equal(this.label, other.label)
                && Objects.equal(this.description, other.description)
                && Objects.equal(this.isAvailable, other.isAvailable)
                && Objects.equal(this.isFree, other.isFree)
                && Objects.equal(this.price, other.price);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.id, this.label, this.description,
                this.isAvailable, this.isFree, this.price);
    }

}
