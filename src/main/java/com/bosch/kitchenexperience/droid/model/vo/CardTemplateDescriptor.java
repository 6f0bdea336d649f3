/*
 * Describes a card template: overall size, background colour, per-side borders, margins and
 * padding, an optional image block and a metadata group of text fields. The nested Border,
 * TemplateImage, TextField and MetadataGroup classes implement Java serialization by hand. Each
 * writeObject writes serialVersionUID as a long and then its fields in a fixed order, and the
 * matching readObject reads that long back, discards it, and reads the fields in the same order.
 * Side-keyed maps use CardTemplate.Layout keys and are pre-filled for LEFT, RIGHT, TOP and BOTTOM,
 * so a lookup of any of those four sides on a new object finds a value.
 */
package com.bosch.kitchenexperience.droid.model.vo;

import com.bosch.kitchenexperience.droid.model.CardTemplate;

import java.io.IOException;
import java.util.HashMap;

public class CardTemplateDescriptor extends EntityDescriptor {
    /**
     * width and height stay null until assigned, so null stands for an unset size.
     */
    public Integer width;
    public Integer height;
    /**
     * Colours are packed ARGB ints; the default 0x00FFFFFF is white with an alpha byte of 0, which
     * is fully transparent.
     */
    public Integer backgroundColor;
    public HashMap<CardTemplate.Layout, Border> borders;
    public HashMap<CardTemplate.Layout, String> margins;
    public HashMap<CardTemplate.Layout, String> padding;
    /**
     * image starts null, while metadataGroup is always created, so code must check image before
     * using it.
     */
    public TemplateImage image;
    public CardTemplate.CardBlueprint blueprint;
    public MetadataGroup metadataGroup;
    
    /**
     * One side's border: a stroke width as a dimension string and an ARGB colour, defaulting to a
     * "0dip" stroke in opaque white (0xFFFFFFFF).
     */
    public static class Border implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        public String stroke;
        public int color;
        
        public Border() {
            stroke = "0dip";
            color = 0xFFFFFFFF;
        }
        
        /**
         * The stream holds the version long, then stroke, then color; readObject must consume them
         * in exactly this order, so a new field has to be added at the same position in both
         * methods.
         */
        private void writeObject(java.io.ObjectOutputStream out) throws IOException {
            out.writeLong(serialVersionUID);
            out.writeObject(stroke);
            out.writeInt(color);
        }
        private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
            // The stored version is read only to move past it in the stream; its value is not
            // compared with anything.
            in.readLong();
            stroke = (String)in.readObject();
            color = in.readInt();
        }
    }

    /**
     * Image block of a card: per-side margins starting at "0dip", an aspect ratio starting at 0.0,
     * transparent background and overlay colours, and a source string that starts null.
     */
    public static class TemplateImage implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        public HashMap<CardTemplate.Layout, String> margins;
        public double aspectRatio;
        public int backgroundColor;
        public int overlayColor;
        public String source;
        
        public TemplateImage() {
            margins = new HashMap<CardTemplate.Layout, String>();
            aspectRatio = 0.0;
            backgroundColor = 0x00FFFFFF;
            overlayColor = 0x00FFFFFF;
            source = null;
            
            margins.put(CardTemplate.Layout.LEFT, "0dip");
            margins.put(CardTemplate.Layout.RIGHT, "0dip");
            margins.put(CardTemplate.Layout.TOP, "0dip");
            margins.put(CardTemplate.Layout.BOTTOM, "0dip");
        }
        
        /**
         * Stream order here is version, margins, aspectRatio, overlayColor, source, and readObject
         * mirrors it field for field.
         */
        private void writeObject(java.io.ObjectOutputStream out) throws IOException {
            out.writeLong(serialVersionUID);
            out.writeObject(margins);
            out.writeDouble(aspectRatio);
            out.writeInt(overlayColor);
            out.writeObject(source);
        }
        private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.readLong();
            // The unchecked cast relies on the stream holding the HashMap written by writeObject;
            // any other object type at this position fails with ClassCastException.
            margins = (HashMap<CardTemplate.Layout, String>)in.readObject();
            aspectRatio = in.readDouble();
            overlayColor = in.readInt();
            source = (String)in.readObject();
        }
    }
    
    /**
     * Style and content of one text line: per-side margins and padding, alignment, font face, size
     * and colour, background colour, leading, letter spacing and the text. Sizes are dimension
     * strings such as "12dip", and leading and letterSpacing default to "auto".
     */
    public static class TextField implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        public HashMap<CardTemplate.Layout, String> margins;
        public HashMap<CardTemplate.Layout, String> padding;
        public CardTemplate.TextAlignment align;
        public String fontFace;
        public String fontSize;
        public int fontColor;
        public int backgroundColor;
        public String leading;
        public String letterSpacing;
        public String text;
        
        public TextField() {
            margins = new HashMap<CardTemplate.Layout, String>();
            padding = new HashMap<CardTemplate.Layout, String>();
            align = CardTemplate.TextAlignment.LEFT;
            fontFace = null;
            fontSize = "12dip";
            fontColor = 0xFF000000;
            backgroundColor = 0x00FFFFFF;
            leading = "auto";
            letterSpacing = "auto";
            // text starts as an empty string rather than null, while fontFace stays null until
            // set.
            text = "";
            
            margins.put(CardTemplate.Layout.LEFT, "0dip");
            margins.put(CardTemplate.Layout.RIGHT, "0dip");
            margins.put(CardTemplate.Layout.TOP, "0dip");
            margins.put(CardTemplate.Layout.BOTTOM, "0dip");
            
            padding.put(CardTemplate.Layout.LEFT, "0dip");
            padding.put(CardTemplate.Layout.RIGHT, "0dip");
            padding.put(CardTemplate.Layout.TOP, "0dip");
            padding.put(CardTemplate.Layout.BOTTOM, "0dip");
        }
        
        /**
         * After the version long, fields go out as margins, padding, align, fontFace, fontSize,
         * fontColor, leading, letterSpacing, text. align is an enum written as an object, so Java
         * serialization stores it by constant name and renaming a TextAlignment constant stops
         * older streams from reading back.
         */
        private void writeObject(java.io.ObjectOutputStream out) throws IOException {
            out.writeLong(serialVersionUID);
            out.writeObject(margins);
            out.writeObject(padding);
            out.writeObject(align);
            out.writeObject(fontFace);
            out.writeObject(fontSize);
            out.writeInt(fontColor);
            out.writeObject(leading);
            out.writeObject(letterSpacing);
            out.writeObject(text);
        }
        private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.readLong();
            margins = (HashMap<CardTemplate.Layout, String>)in.readObject();
            padding = (HashMap<CardTemplate.Layout, String>)in.readObject();
            align = (CardTemplate.TextAlignment)in.readObject();
            fontFace = (String)in.readObject();
            fontSize = (String)in.readObject();
            fontColor = in.readInt();
            leading = (String)in.readObject();
            letterSpacing = (String)in.readObject();
            text = (String)in.readObject();
        }
    }
    
    /**
     * Groups three TextField slots, each null until assigned, with its own per-side margins and
     * padding, a group alignment defaulting to TOP, and a transparent background colour.
     */
    public static class MetadataGroup implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        public HashMap<CardTemplate.Layout, String> margins;
        public HashMap<CardTemplate.Layout, String> padding;
        public TextField field1;
        public TextField field2;
        public TextField field3;
        public CardTemplate.GroupAlignment align;
        public int backgroundColor;
        
        public MetadataGroup() {
            margins = new HashMap<CardTemplate.Layout, String>();
            padding = new HashMap<CardTemplate.Layout, String>();
            field1 = null;
            field2 = null;
            field3 = null;
            align = CardTemplate.GroupAlignment.TOP;
            backgroundColor = 0x00FFFFFF;
            
            margins.put(CardTemplate.Layout.LEFT, "0dip");
            margins.put(CardTemplate.Layout.RIGHT, "0dip");
            margins.put(CardTemplate.Layout.TOP, "0dip");
            margins.put(CardTemplate.Layout.BOTTOM, "0dip");
            
            padding.put(CardTemplate.Layout.LEFT, "0dip");
            padding.put(CardTemplate.Layout.RIGHT, "0dip");
            padding.put(CardTemplate.Layout.TOP, "0dip");
            padding.put(CardTemplate.Layout.BOTTOM, "0dip");
        }
        
        /**
         * field1 to field3 are written as objects, so an empty slot is stored as null and a filled
         * slot is written through TextField's own writeObject.
         */
        private void writeObject(java.io.ObjectOutputStream out) throws IOException {
            out.writeLong(serialVersionUID);
            out.writeObject(margins);
            out.writeObject(padding);
            out.writeObject(field1);
            out.writeObject(field2);
            out.writeObject(field3);
            out.writeObject(align);
            out.writeInt(backgroundColor);
        }
        private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.readLong();
            margins = (HashMap<CardTemplate.Layout, String>)in.readObject();
            padding = (HashMap<CardTemplate.Layout, String>)in.readObject();
            field1 = (TextField)in.readObject();
            field2 = (TextField)in.readObject();
            field3 = (TextField)in.readObject();
            align = (CardTemplate.GroupAlignment)in.readObject();
            backgroundColor = in.readInt();
        }
    }
    
    /**
     * Puts a separate Border instance on each side, so changing one side's border leaves the
     * others alone. margins and padding start at "0dip" on all four sides, and metadataGroup is a
     * fresh default group.
     */
    public CardTemplateDescriptor() {
        width = null;
        height = null;
        backgroundColor = 0x00FFFFFF;
        borders = new HashMap<CardTemplate.Layout, Border>();
        margins = new HashMap<CardTemplate.Layout, String>();
        padding = new HashMap<CardTemplate.Layout, String>();
        image = null;
        metadataGroup = new MetadataGroup();
        
        borders.put(CardTemplate.Layout.LEFT, new Border());
        borders.put(CardTemplate.Layout.RIGHT, new Border());
        borders.put(CardTemplate.Layout.TOP, new Border());
        borders.put(CardTemplate.Layout.BOTTOM, new Border());
        
        margins.put(CardTemplate.Layout.LEFT, "0dip");
        margins.put(CardTemplate.Layout.RIGHT, "0dip");
        margins.put(CardTemplate.Layout.TOP, "0dip");
        margins.put(CardTemplate.Layout.BOTTOM, "0dip");
        
        padding.put(CardTemplate.Layout.LEFT, "0dip");
        padding.put(CardTemplate.Layout.RIGHT, "0dip");
        padding.put(CardTemplate.Layout.TOP, "0dip");
        padding.put(CardTemplate.Layout.BOTTOM, "0dip");
    }
}
