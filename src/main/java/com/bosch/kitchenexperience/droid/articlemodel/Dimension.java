package com.bosch.kitchenexperience.droid.articlemodel;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Note that an instance and only an instance is declared null instead of declaring zero width/hight
 * as null. This is done since in some cases, width/hight of value zero would be valid eg: height
 * of empty products. A value of null is useful in indicating to use the default values if needed.
 */
public class Dimension implements Serializable {
    /**
     * Unique Class identifier for serialization functions
     */
    private static final long serialVersionUID = 1L;
    /**
     * Shared 0x0 instance; it is mutable, so writing to its fields changes every user of NULL.
     */
    public static final Dimension NULL = new Dimension();
    public int width;
    public int height;

    public Dimension() {
        this(0, 0);
    }

    public Dimension(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * True for 0x0 only; a 0x5 size is neither null nor valid.
     */
    public boolean isNull() {
        return 0 == this.width && 0 == this.height;
    }

    /**
     * Both sides must be positive, so zero or negative sizes fail even when isNull is false.
     */
    public boolean isValid() {
        return this.width > 0 && this.height > 0;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof Dimension) {
            Dimension rhs = (Dimension) o;

            // Any Dimension with equal width and height matches, so new Dimension() equals NULL.
            result = rhs == this || (this.width == rhs.width && this.height == rhs.height);
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Example: 3x4 gives 3 * 37 + 4 = 115; equal sizes always give equal hashes.
        int result = this.width;
        result = result * 37 + this.height;
        return result;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // Prints e.g. "640x480"; the lint suppression covers formatting without a locale.
        return String.format("%dx%d", this.width, this.height);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // serialization version
        out.writeLong(1L);

        out.writeInt(this.width);
        out.writeInt(this.height);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // serialization version
        in.readLong();

        this.width = in.readInt();
        this.height = in.readInt();
    }
}
