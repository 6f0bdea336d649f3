/*
 * Holds a major.minor.revision version number that can be parsed from and printed as dotted text,
 * ordered part by part, hashed, and serialized through custom stream methods. fromString fills a
 * default 0.0.0 instance one part at a time, and toString prints the same dotted form. equals,
 * hashCode and compareTo all read the same three fields, so two versions that compare as 0 are
 * also equal.
 */
package com.bosch.kitchenexperience.droid.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

public class Version implements Serializable, Comparable<Version>
{
    private static final long serialVersionUID = 1L;
    
    private int _major;
    
    private int _minor;
    
    private int _revision;
    
    /**
     * Splits on a literal dot; the backslash stops the regex from matching any character.
     */
    private static final Pattern _versionParsePattern = Pattern.compile("\\.");
    
    /**
     * Creates a default version which is 0.0.0
     */
    public Version()
    {
        this(0, 0, 0);
    }
    
    public Version(int major, int minor)
    {
        this(major, minor, 0);
    }
    
    public Version(int major, int minor, int revision)
    {
        _major = major;
        _minor = minor;
        _revision = revision;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object object)
    {
        boolean result = true;
        
        // A null argument fails this instanceof test, so it is unequal.
        if (object instanceof Version)
        {
            Version that = (Version)object;
            // The same instance counts as equal without comparing fields.
            if ((that != this) && ((_major != that._major) || (_minor != that._minor) || (_revision != that._revision)))
            {
                result = false;
            }
        }
        else
        {
            result = false;
        }
        
        return result;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Weights the parts by powers of 37, so 1.2.3 hashes to 1*1369 + 2*37 + 3 = 1446.
        return _major * 37 * 37 + _minor * 37 + _revision;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @SuppressLint("DefaultLocale")
    @Override
    public String toString()
    {
        return String.format("%d.%d.%d", _major, _minor, _revision);
    }
    
    public static Version fromString(String string)
    {
        // note: no checking is done on the validity of the version string
        Version version = new Version();
        // Parts are parsed left to right, and a bad part ends parsing with it and all later parts
        // left at 0. So "1.x.3" yields 1.0.0, "2.5" yields 2.5.0, and parts past the third are
        // ignored.
        String[] parts = _versionParsePattern.split(string);
        try
        {
            if (parts.length > 0)
            {
                version._major = Integer.parseInt(parts[0]);
                
                if (parts.length > 1)
                {
                    version._minor = Integer.parseInt(parts[1]);
                    
                    if (parts.length > 2)
                    {
                        version._revision = Integer.parseInt(parts[2]);
                    }
                }
            }
        }
        catch (NumberFormatException nfe)
        {
            // ignore
        }
        
        return version;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Version that)
    {
        int result = 0;
        if (_major != that._major)
        {
            // The first differing part decides the result, so 2.0.0 against 1.9.9 gives 1 from the
            // major parts alone.
            result = (_major - that._major);
        }
        else if (_minor != that._minor)
        {
            result = (_minor - that._minor);
        }
        else
        {
            result = (_revision - that._revision);
        }
        
        return result;
    }
    
    /* write the object to a stream */
    private void writeObject(ObjectOutputStream stream) throws IOException
    {
        // Writes the id as a long, then the three ints; readObject must read them back in exactly
        // this order.
        stream.writeLong(serialVersionUID);
        stream.writeInt(_major);
        stream.writeInt(_minor);
        stream.writeInt(_revision);
    }

    /* read the object from a stream */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        // the serialized version id is read but not checked
        stream.readLong();
        _major = stream.readInt();
        _minor = stream.readInt();
        _revision = stream.readInt();
    }
}
