package com.braletec.android.rmengineport.graphics;

/**
 * Default font sizes in pixels for small, medium and large text. They can be
 * overridden by the configuration.
 *
 */
public abstract class FontSizes {

	/**
	 * Starting sizes in pixels. configure may replace them from AppConfig, and size fitting may
	 * replace them per font.
	 */
	public static int smallSize = 10;
	public static int mediumSize = 12;
	public static int largeSize = 15;

}
