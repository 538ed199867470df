/*
 * Computes the pixel size of a horizontal list item so roughly 3.25 items fit across the screen's
 * shorter side minus two base margins. Landscape tablets refit against screen[0]; elsewhere the
 * dimension resource is a minimum and the result is refit so the last item is cut near its middle.
 */
package yo.host.ui.landscape.helper;

import android.content.Context;
import android.content.res.Configuration;

import rs.lib.LibConfig;
import rs.lib.util.DisplayUtil;

import yo.app.R;

public class ItemSizeCalculator {
	public static int computeItemSize(Context context) {
		int min = Math.round(context.getResources().getDimension(R.dimen.organizer_horizontal_list_item_size));
		int[] screen = DisplayUtil.getScreenSize(context);
		int smallest = Math.min(screen[0], screen[1]);
		int marginSum = context.getResources().getDimensionPixelSize(R.dimen.base_content_margin) * 2;
		int size = smallest - marginSum;
		float desiredTileColumnCount = 3.25F;
		// E.g. shorter side 1080 and margins 2×32: size 1016, 1016 / 3.25 = 312.6, rounded to 313.
		int value = Math.round(size / desiredTileColumnCount);
		if ((LibConfig.isTablet) && (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
			value = fitToColumns(screen[0] - marginSum, value);
		} else if (value < min) {
			value = fitToColumns(size, min);
		}
		return value;
	}

	// Adjusts the item size so that the last visible item is cut off near its middle
	private static int fitToColumns(int width, int size) {
		float columns = (float)width / size;
		float intPart = (float)Math.floor(columns);
		float fractionPart = columns % 1.0F;
		// E.g. width 1000, size 240: 4.17 columns, fraction 0.17 < 0.25, so 1000 / 3.75 gives 267.
		// Size 210: 4.76 columns, so 1000 / 4.25 gives 235. Size 300: fraction 0.33, kept.
		if (fractionPart < 0.25F) {
			return Math.round(width / (intPart - 0.25F));
		}
		if (fractionPart > 0.75D) {
			return Math.round(width / (intPart + 0.25F));
		}
		return size;
	}
}
