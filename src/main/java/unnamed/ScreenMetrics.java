/*
 * Holds a table of sizes and returns the entry picked by int setting 106.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class ScreenMetrics
{
	public static final int sizes[] = {20, 20, 34, 43, 0, 0, 0};

	static 
	{
		int widths[] = { 0x10001, 8, 0x30008, 10, 0x30006, 1, 1};
		int heights[] = {350, 350, 125, 350, 196608500, 500, 500};
		int offsets[] = (new int[7]);
		char breaks[] = {' ', '\n'};
		Font font = ChatTextUtil.getSystemFont();
		font.stringWidth(" ");
	}
	
	/**
	 * The setting must be 0 to 6 to fall within sizes.
	 */
	public static int getSize() {
		return sizes[NetworkConfig.getIntSetting((short)106)];
	}
	
}
