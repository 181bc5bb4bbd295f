/*
 * Picks level badge drawables by dividing a singer level into tens. levelIndex selects a large or
 * a small icon, and the next-level getter looks one step ahead.
 */
package rc.letshow.util;

import rc.letshow.ui.R;

public class SingerCalculator {
	public int singerLevel = 0;
	
	public int levelIndex = 0;

	public SingerCalculator(int singerLevel) {
		this.singerLevel = singerLevel;
		
		// Integer division: level 37 gives index 3 and level 9 gives 0; level -15 gives -1, which
		// falls to the default case.
		this.levelIndex = singerLevel / 10;
	}
	
	private int getIndexDrawableId(int index) {
		int ret = 0;
		switch (index) {
		// Indexes 0 and 1 share the first icon; any index above 10 or below 0 uses the tenth.
		case 0:
			ret = R.drawable.a1_2x;
			break;
		case 1:
			ret = R.drawable.a1_2x;
			break;
		case 2:
			ret = R.drawable.a2_2x;
			break;
		case 3:
			ret = R.drawable.a3_2x;
			break;
		case 4:
			ret = R.drawable.a4_2x;
			break;
		case 5:
			ret = R.drawable.a5_2x;
			break;
		case 6:
			ret = R.drawable.a6_2x;
			break;
		case 7:
			ret = R.drawable.a7_2x;
			break;
		case 8:
			ret = R.drawable.a8_2x;
			break;
		case 9:
			ret = R.drawable.a9_2x;
			break;
		case 10:
			ret = R.drawable.a10_2x;
			break;
		default:
			ret = R.drawable.a10_2x;
			break;
		}
		
		return ret;
	}
	
	private int getIndexSmallDrawableId(int index) {
		int ret = 0;
		switch (index) {
		case 0:
			ret = R.drawable.a1_2x_s;
			break;
		case 1:
			ret = R.drawable.a1_2x_s;
			break;
		case 2:
			ret = R.drawable.a2_2x_s;
			break;
		case 3:
			ret = R.drawable.a3_2x_s;
			break;
		case 4:
			ret = R.drawable.a4_2x_s;
			break;
		case 5:
			ret = R.drawable.a5_2x_s;
			break;
		case 6:
			ret = R.drawable.a6_2x_s;
			break;
		case 7:
			ret = R.drawable.a7_2x_s;
			break;
		case 8:
			ret = R.drawable.a8_2x_s;
			break;
		case 9:
			ret = R.drawable.a9_2x_s;
			break;
		case 10:
			ret = R.drawable.a10_2x_s;
			break;
		default:
			ret = R.drawable.a10_2x_s;
			break;
		}
		
		return ret;
	}

	public int getDrawableId() {
		return getIndexDrawableId(levelIndex);
	}
	
	public int getSmallDrawableId() {
		return getIndexSmallDrawableId(levelIndex);
	}
	
	/**
	 * At level 37 this returns the a4 icon; from index 10 upward it stays on a10.
	 */
	public int getNextLevelDrawble() {
		return getIndexDrawableId(levelIndex + 1);
	}
}
