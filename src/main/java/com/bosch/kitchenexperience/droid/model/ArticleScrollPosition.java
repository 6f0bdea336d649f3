/*
 * Holds a reader's position within an article in one of three forms, chosen by the constructor
 * used. The first is a pixel offset with the first, last and focused tile indices. The second is a
 * navigation target given as a tile position or a percentage and flagged for pixel offset
 * recalculation. The third is an HTML offset with its scale. There are no setters; equals and
 * hashCode cover every field, and custom serialization writes each field as a primitive.
 */
package com.bosch.kitchenexperience.droid.model;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Where a reader is in an article: a pixel offset with the visible tile window, a tile position
 * to navigate to, or an HTML scroll offset with its scale.
 */
public class ArticleScrollPosition extends ScrollPosition
{
   /**
    * Also written at the front of the stream by writeObject.
    */
   private static final long serialVersionUID = 402L;

   public enum ScrollPositionOptions
   {
      NONE,
      /**
       * The pixel offset is unknown and must be worked out from the focus index and fraction
       * offset against the article's tiles.
       */
      FORCE_RECALCULATE_PIXELOFFSET
   }

   /**
    * Offset and all indices are zero; a single instance can be shared because the class has no
    * setters.
    */
   public static final ArticleScrollPosition BEGINNING = new ArticleScrollPosition(0, 0, 0, 0);

   private int _pixelOffset = 0;
   private int _firstIndex = 0;
   private int _lastIndex = 0;
   private int _focusIndex = 0;
   private double _fractionOffset = 0;
   /**
    * NaN means no scale is known; only the HTML constructor sets a real value.
    */
   private float _scaleFactor = Float.NaN;
   private boolean _isPercentage = false;
   private ScrollPositionOptions _options = ScrollPositionOptions.NONE;

   /**
    * A position in a scroll view: the offset and the first, last and focused visible tiles.
    */
   public ArticleScrollPosition(int p_pixelOffset, int p_firstIndex, int p_lastIndex, int p_focusIndex)
   {
      super();
      _pixelOffset = p_pixelOffset;
      _firstIndex = p_firstIndex;
      _lastIndex = p_lastIndex;
      _focusIndex = p_focusIndex;
   }

   /**
    * A target to navigate to, whose pixel offset is worked out later. Either a tile position,
    * the whole part being the tile and the rest the fraction into it (-1 for the last tile), or
    * a percentage from 0 to 100 of the whole article.
    */
   public ArticleScrollPosition(double p_tilePosition, boolean p_isPercentage)
   {
      super();
      _isPercentage = p_isPercentage;
      // The pixel offset stays 0 until that recalculation.
      _options = ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET;
      if (p_isPercentage)
      {
         _fractionOffset = p_tilePosition;
      }
      else
      {
         // For example, 3.25 gives focus 3 and fraction 0.25, and -1 gives focus -1 and fraction
         // 0.
         _focusIndex = (int) Math.floor(p_tilePosition);
         _fractionOffset = (p_tilePosition == -1) ? 0 : p_tilePosition - _focusIndex;
      }
      // First and last equal the focus, so isValid() holds; for a percentage all three stay 0.
      _firstIndex = _focusIndex;
      _lastIndex = _focusIndex;
   }

   /**
    * An HTML article's scroll offset with the scale it was taken at.
    */
   public ArticleScrollPosition(int p_pixelOffset, float p_scaleFactor)
   {
      super();
      _pixelOffset = p_pixelOffset;
      _scaleFactor = p_scaleFactor;
   }

   public int getPixelOffset()
   {
      return _pixelOffset;
   }

   public int getFirstIndex()
   {
      return _firstIndex;
   }

   public int getLastIndex()
   {
      return _lastIndex;
   }

   public int getFocusIndex()
   {
      return _focusIndex;
   }

   /**
    * The fraction into the focused tile, or the percentage of the article when isPercentage().
    */
   public double getFractionOffset()
   {
      return _fractionOffset;
   }

   /**
    * NaN when the scale is not known.
    */
   public float getScaleFactor()
   {
      return _scaleFactor;
   }

   public boolean isPercentage()
   {
      return _isPercentage;
   }

   public ScrollPositionOptions getOptions()
   {
      return _options;
   }

   @Override
   public boolean isValid()
   {
      // For example, first 2, focus 3 and last 5 is valid; a focus outside the window is not.
      return _firstIndex <= _focusIndex && _focusIndex <= _lastIndex;
   }

   /**
    * Same tile window, whatever the offset and focus.
    */
   @Override
   public boolean equalsIntervalIndexWindow(ScrollPosition o)
   {
      // A position of any other ScrollPosition type never matches.
      boolean result = false;
      if (o instanceof ArticleScrollPosition)
      {
         ArticleScrollPosition other = (ArticleScrollPosition) o;
         result = _firstIndex == other._firstIndex && _lastIndex == other._lastIndex;
      }
      return result;
   }

   @Override
   public boolean equals(Object o)
   {
      boolean result = (this == o);

      if (!result && o instanceof ArticleScrollPosition)
      {
         ArticleScrollPosition other = (ArticleScrollPosition) o;
         // Double.compare and Float.compare count two NaN values as equal, so two positions with
         // an unknown scale can match; they also tell 0.0 from -0.0.
         result = _pixelOffset == other._pixelOffset &&
                  _firstIndex == other._firstIndex &&
                  _lastIndex == other._lastIndex &&
                  _focusIndex == other._focusIndex &&
                  Double.compare(_fractionOffset, other._fractionOffset) == 0 &&
                  Float.compare(_scaleFactor, other._scaleFactor) == 0 &&
                  _isPercentage == other._isPercentage &&
                  _options == other._options;
      }

      return result;
   }

   @Override
   public int hashCode()
   {
      // Combines the same fields that equals checks, and the boxed hash codes agree with the
      // compare calls used there.
      int result = _pixelOffset;
      result = 31 * result + _firstIndex;
      result = 31 * result + _lastIndex;
      result = 31 * result + _focusIndex;
      result = 31 * result + Double.valueOf(_fractionOffset).hashCode();
      result = 31 * result + Float.valueOf(_scaleFactor).hashCode();
      result = 31 * result + (_isPercentage ? 1 : 0);
      return 31 * result + _options.ordinal();
   }

   /**
    * The version number, then every field in declaration order, the options by ordinal.
    */
   private void writeObject(ObjectOutputStream out) throws IOException
   {
      out.writeLong(serialVersionUID);
      out.writeInt(_pixelOffset);
      out.writeInt(_firstIndex);
      out.writeInt(_lastIndex);
      out.writeInt(_focusIndex);
      out.writeDouble(_fractionOffset);
      out.writeFloat(_scaleFactor);
      out.writeBoolean(_isPercentage);
      // Options are stored by ordinal, so reordering the enum constants would change what existing
      // data reads back as.
      out.writeInt(_options.ordinal());
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
   {
      // The stored version value is read only to skip past it.
      in.readLong();
      // Fields must be read in the same order and with the same types that writeObject wrote them.
      _pixelOffset = in.readInt();
      _firstIndex = in.readInt();
      _lastIndex = in.readInt();
      _focusIndex = in.readInt();
      _fractionOffset = in.readDouble();
      _scaleFactor = in.readFloat();
      _isPercentage = in.readBoolean();
      // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
      _options = ScrollPositionOptions.values()[in.readInt()];
   }

   @SuppressLint("DefaultLocale")
   @Override
   public String toString()
   {
      // Uses the default locale, so the decimal separator for the fraction and scale follows
      // device settings.
      return String.format("%s: Offset: %d, First: %d, Last: %d, Focus: %d, Fraction: %f, Scale: %f, Percentage: %b, Options: %s",
                           getClass().getSimpleName(),
                           _pixelOffset,
                           _firstIndex,
                           _lastIndex,
                           _focusIndex,
                           _fractionOffset,
                           _scaleFactor,
                           _isPercentage,
                           _options);
   }
}
