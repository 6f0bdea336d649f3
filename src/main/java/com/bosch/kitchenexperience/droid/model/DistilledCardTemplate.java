/*
 * Holds the cached layout measurements of a card: small nested holders describe borders, text
 * fields, a metadata group of three fields and an image, while the outer object carries its own
 * margins, padding, sizes and a completion signal. Construction depends on the static
 * SignalFactory being injected first, because the constructor asks it for a new signal.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.signal.SignalFactory;

import javax.inject.Inject;

/**
 *
 * Simple DTO to hold the simplified information about a card to manage the layout.
 * This information is populated by the process of distilling a cardTemplate and is
 * cached to be used for efficient layouts.
 * 
 */
public class DistilledCardTemplate {
		public static class DistilledBorder{
			public int color;
			public int stroke;
		}
		public static class DistilledTextField {
			public int fontSize;
			public int fontColor;
			public CardTemplate.TextAlignment align;
			public String fontFace;
			public int backgroundColor = 0;
			public int paddingTop;
			public int paddingRight;
			public int paddingBottom;
			public int paddingLeft;
			public int marginTop;
			public int marginRight;
			public int marginBottom;
			public int marginLeft;
			public int width;
			public int addedLineHeight;
			public float letterSpacing;
		}
		public static class DistilledMetadataGroup {
			public CardTemplate.GroupAlignment align;
			/**
			 * Three fixed slots rather than a list; any slot left unset stays null.
			 */
			public DistilledTextField field1;
			public DistilledTextField field2;
			public DistilledTextField field3;
			public int backgroundColor = 0;
			public int paddingTop;
			public int paddingRight;
			public int paddingBottom;
			public int paddingLeft;
			public int height;
			public int width;
			public int top;
			public int right;
			public int bottom;
			public int left;
		}
		public static class DistilledTemplateImage{
			public boolean isVisible;
			public int overlayColor;
			public int backgroundColor = 0;
			public int width;
			public int height;
			public int top;
			public int right;
			public int bottom;
			public int left;
		}
		public CardTemplate.CardBlueprint blueprint;
		
		/**
		 * Starts false, and nothing in this class changes it.
		 */
		public boolean initialized = false;

		/**
		 * Created per instance in the constructor; its Void type means a dispatch carries no
		 * payload.
		 */
		public SignalFactory.SignalImpl<Void> distillationComplete;
		
		public DistilledMetadataGroup metadataGroup;

		public DistilledTemplateImage image;

		public DistilledBorder borderTop;
		public DistilledBorder borderRight;
		public DistilledBorder borderBottom;
		public DistilledBorder borderLeft;
		public int marginTop;
		public int marginRight;
		public int marginBottom;
		public int marginLeft;
		public int paddingTop;
		public int paddingRight;
		public int paddingBottom;
		public int paddingLeft;
		public int height;
		public int width;
		
		public int internalHeight;
		public int internalWidth;
	
		// Visual layout information
		public int backgroundColor;
		
		@Inject
		static SignalFactory _signalFactory;
		
		/**
		 * Reads the static factory directly, so constructing before static injection has run
		 * throws a NullPointerException.
		 */
		public DistilledCardTemplate() {
			distillationComplete = _signalFactory.createSignal();
		}

}
