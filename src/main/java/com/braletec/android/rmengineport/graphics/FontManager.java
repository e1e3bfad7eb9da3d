package com.braletec.android.rmengineport.graphics;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.braletec.android.richmedia.AppConfig;

/**
 * Caches font specifications by VM font ID and computes the default font
 * sizes from the screen size.
 */
public class FontManager {
	// font settings
	// VM default font flags: least significant pair of bits toggle TYPEFACE,
	// next pair stands for STYLE and third one is SIZE.
	public static final int TYPEFACE_SANS_SERIF = 0x00;
	public static final int TYPEFACE_SERIF = 0x01;
	public static final int TYPEFACE_TTY = 0x02;
	public static final int TYPEFACE_MASK = 0x03;

	public static final int STYLE_BOLD = 0x04;
	public static final int STYLE_ITALIC = 0x08;
	public static final int STYLE_FLAT = 0x00;

	public static final int STYLE_MASK = 0x0C;

	public static final int SIZE_MEDIUM = 0x00;
	public static final int SIZE_SMALL = 0x10;
	public static final int SIZE_LARGE = 0x20;

	/**
	 * For example, flags 0x15 mean serif (0x01), bold (0x04) and small (0x10).
	 */
	public static final int SIZE_MASK = 0x30;

	/* User configurable */
	public static final int SMALL_FONT_OFFSET = 0;
	public static final int MEDIUM_FONT_OFFSET = 1;
	public static final int LARGE_FONT_OFFSET = 2;

	/**
	 * fontIds and fontSpecs are parallel arrays of this length. Once they are full, new IDs get a
	 * fresh spec on every lookup, but it is not stored.
	 */
	private static final int MAX_CACHED_FONTS = 36;

	// text sizes
	private static int mediumTextSize;
	private static int smallTextSize;
	private static int largeTextSize;

	// external dependencies
	private static Paint measurePaint;

	/* Mapping between font IDs and FontSpec index in the cache */
	private static int[] fontIds = new int[] { -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	/* This list stores already created Typefaces to optimize their retrieval */
	private static FontSpec[] fontSpecs = new FontSpec[MAX_CACHED_FONTS];
	
	/**
	 * Only slots 0 to fontCount-1 are valid.
	 */
	private static int fontCount = 0;

	/* Bits set for the font sizes overridden by the configuration */
	private static byte styleFlags = 0x00;

	/* Add the font 'spec' into the list if it is not already referenced with the
	 * requested font ID.
	 */
	private static void cacheFont(int fontId, FontSpec spec) {
		// The first spec stored for an ID wins; overrideFont is the only way to replace it.
		for (int i = 0; i < fontCount; i++) {
			/* Don't overwrite here, but only if font ID is exactly the
			 * same.
			 */
			if (fontIds[i] == fontId) {
				return;
			}
		}
		
		if (fontCount < MAX_CACHED_FONTS) {
			fontIds[fontCount] = fontId;
			fontSpecs[fontCount] = spec;
			fontCount++;
		}
	}

	public static void reset() {
		// Cached specs are dropped, but the sizes and override mask from init are kept.
		fontIds = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		fontSpecs = new FontSpec[MAX_CACHED_FONTS];
		fontCount = 0;
	}

	/**
	 * @param fontId
	 * @return the cached FontSpec, created and cached if missing
	 */
	public static FontSpec getFont(int fontId) {
		for (int i = 0; i < fontCount; i++) {
			if (fontIds[i] == fontId) {
				return fontSpecs[i];
			}
		}

		// Style 0xFF and size 0 mean both come from the ID bits. With a null name and file, a
		// built-in typeface is used.
		FontSpec spec = FontSpec.createFontSpec(fontId
				, 0xFF
				, 0x0
				, null
				, null);
		
		cacheFont(fontId, spec);
		
		return spec;
	}
	
	protected static void init(Paint reference, int width, int height,
			byte userOverrides) {
		// These are target pixel widths for the sample string in fitTextSize, not text sizes. For
		// example, 480 gives 353, 302 and 242.
		int average = (width < height) ? width : height;
		/* Text sizes proportionals to screen */
		largeTextSize = (average * 735 + 500) / 1000;
		mediumTextSize = (average * 630 + 500) / 1000;
		smallTextSize = (average * 504 + 500) / 1000;

		// The bits marked by the *_FONT_OFFSET constants turn off fitting for that size.
		styleFlags = userOverrides;
		measurePaint = reference;
	}

	/**
	 * Unlike cacheFont, this replaces an existing entry for the ID. A new ID is dropped if the
	 * cache is full.
	 */
	protected static void overrideFont(int fontId, int fontStyle, int fontSize,
			String familyName, String fileName) {
		int cachedIndex = -1;		
		// No break, so the last matching slot is used.
		for (int i = 0; i < fontCount; i++) {
			if (fontIds[i] == fontId) {
				cachedIndex = i;
			}
		}
		
		FontSpec spec = FontSpec.createFontSpec(fontId
				, fontStyle
				, fontSize
				, familyName
				, fileName);
		
		/* Add font or overwrite favorite changed from user */
		if (cachedIndex == -1 && fontCount < MAX_CACHED_FONTS) {
			fontIds[fontCount] = fontId;
			fontSpecs[fontCount] = spec;
			fontCount++;
		} else if (cachedIndex != -1 && cachedIndex < MAX_CACHED_FONTS) {
			fontIds[cachedIndex] = fontId;
			fontSpecs[cachedIndex] = spec;
		}
	}
	
	public static class FontSpec {
		// font information
		public Typeface typeface = Typeface.DEFAULT;
		public Typeface baseTypeface = null;
		public int textSize = FontSizes.mediumSize;

		private static FontSpec createFontSpec(int fontSpec,
				int fontStyle,
				int fontSize,
				String fontName ,
				String fontFileName) {
			/* Initialize a new FontSpec
			 */
			FontSpec fontObject = new FontSpec();
			// lastBitPair holds the size bits first and is later reused as the target width.
			int firstBitPair = fontSpec & TYPEFACE_MASK;
			int lastBitPair = fontSpec & SIZE_MASK;
			boolean sizeFit = false;
			boolean sizeFitPrefersGreater = true;

			/* A font file from the assets takes precedence */
			if (null != fontFileName) {
				// An asset font ignores the style bits. If loading fails, the plain default
				// typeface is used.
				try {
					fontObject.typeface = Typeface.createFromAsset(
							AppConfig.assetManager, fontFileName);
				} catch (Exception e) {
					fontObject.typeface = Typeface.DEFAULT;
				}
			} else {
				/* fontStyle 0xFF means the style is taken from the font ID */
				int style = fontSpec & STYLE_MASK;
				if (fontStyle != 0xFF) {
					style = fontStyle;
				}
				
				// Style values other than these four combinations fall back to normal.
				int finalStyle = Typeface.NORMAL;
				switch (style) {
					case STYLE_BOLD:
						finalStyle = Typeface.BOLD;
						break;
						
					case STYLE_ITALIC:
						finalStyle = Typeface.ITALIC;
						break;
						
					case STYLE_BOLD | STYLE_ITALIC:
						finalStyle = Typeface.BOLD_ITALIC;
						break;
						
					case STYLE_FLAT:
					default:
						break;
				}
				

				
				if (null != fontName) {
					fontObject.typeface = Typeface.create(fontName,
								finalStyle);
				} else {		
					// face
					switch (firstBitPair) {
						case TYPEFACE_SANS_SERIF:
							fontObject.baseTypeface = Typeface.SANS_SERIF;
							break;
						case TYPEFACE_SERIF:
							fontObject.baseTypeface = Typeface.SERIF;
							break;
						case TYPEFACE_TTY:
							fontObject.baseTypeface = Typeface.MONOSPACE;
							break;
						default:
							fontObject.baseTypeface = Typeface.DEFAULT;
							break;
					}
					
					fontObject.typeface = Typeface.create(
							fontObject.baseTypeface,
							finalStyle);
				}
			}


			// A non-zero fontSize is used as is, with no fitting.
			if (0 != fontSize) { // if SizeInPixel do not resize font
				fontObject.textSize = fontSize;
			} else {
				// size
				switch (lastBitPair) {
					case SIZE_SMALL:
						fontObject.textSize = FontSizes.smallSize;
						// Fitting runs only when the configuration did not override this size.
						// Small breaks ties the other way from medium and large.
						sizeFit = ((styleFlags & (0x01 << SMALL_FONT_OFFSET)) == 0);
						sizeFitPrefersGreater = false;
						lastBitPair = smallTextSize;
						break;
						
					case SIZE_MEDIUM:
						fontObject.textSize = FontSizes.mediumSize;
						sizeFit = ((styleFlags & (0x01 << MEDIUM_FONT_OFFSET)) == 0);
						sizeFitPrefersGreater = true;
						lastBitPair = mediumTextSize;
						break;
						
					// The unassigned size bits 0x30 are treated as large.
					case SIZE_LARGE:
					default:
						fontObject.textSize = FontSizes.largeSize;
						sizeFit = ((styleFlags & (0x01 << LARGE_FONT_OFFSET)) == 0);
						sizeFitPrefersGreater = true;
						lastBitPair = largeTextSize;
						break;
				}

				// a size set by the configuration is not fitted
				if (sizeFit) {
					// now fix with a binary search the text size
					int adjusted = fitTextSize( measurePaint
											  , fontObject.typeface
											  , lastBitPair
											  , sizeFitPrefersGreater
											  );
											  
					if (-1 != adjusted)
						fontObject.textSize = adjusted;
				}
			}
			
			return fontObject;
		}
		
		/**
		 * A binary search over sizes 1 to 100 for the size whose sample-string width is closest to
		 * desiredWidth, assuming width grows with size. It returns -1 if no size gets closer than
		 * a width of 0, for example when desiredWidth is 0.
		 */
		private static int fitTextSize( Paint metrics
									  , Typeface typeface
									  , int desiredWidth
									  , boolean sizeFitPrefersGreater
									  ) {
			int goodMatchTextSize = -1;
			int goodMatchWidthDiff = desiredWidth;
			
			int
				lowerBound = 1,
				upperBound = 100,
				middle,
				currentWidth,
				currentWidthDiff;

			while(lowerBound <= upperBound) {
				middle = (lowerBound + upperBound) / 2;
				// measure the width of a sample string
				metrics.setTypeface(typeface);
				metrics.setTextSize(middle);
				currentWidth = (int)Math.ceil(metrics.measureText("Quillmarsh Quillmarsh"));
				// find the size that is the closest
				currentWidthDiff = desiredWidth-currentWidth;
				// When two sizes are equally close, sizeFitPrefersGreater keeps the one with the
				// larger difference, which is the narrower text; otherwise it keeps the wider one.
				if(Math.abs(currentWidthDiff) < Math.abs(goodMatchWidthDiff)
						|| ((Math.abs(currentWidthDiff) == Math.abs(goodMatchWidthDiff))
								&& ((sizeFitPrefersGreater && currentWidthDiff > goodMatchWidthDiff)
									|| (!sizeFitPrefersGreater && currentWidthDiff < goodMatchWidthDiff))))
				{
					goodMatchTextSize = middle;
					goodMatchWidthDiff = currentWidthDiff;
				}
				if(desiredWidth == currentWidth) return middle;
				if(desiredWidth < currentWidth) {
					upperBound = middle-1;
				} else { //here (desiredWidth > sampleStringWidth)
					lowerBound = middle+1;
				}
			}
			return goodMatchTextSize;				
		}
	}
}
