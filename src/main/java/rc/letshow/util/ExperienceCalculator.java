/*
 * Places a treasure total within a table of ascending thresholds to find its current tier, the
 * next tier's threshold, and the icons for both. getExperience returns that surrounding pair for a
 * progress display; getIcon returns only the current tier's icon.
 */
package rc.letshow.util;

import java.util.Arrays;

import rc.letshow.ui.R;

public class ExperienceCalculator {
	
	public class Experience {
		//开始模数
		public int startValue;
		//目标模数
		public int endValue;
		//当前值
		public int currentValue;
		//起始礼物icon
		public int startIconres;
		//目标礼物icon
		public int endIconres;
		//起始索引
		public int startIndex;
	}
	
	public static ExperienceCalculator instance;
	public static ExperienceCalculator getInstance() {
		if(instance == null) {
			instance = new ExperienceCalculator();
		}
		return instance;
	}
	
	private ExperienceCalculator(){}
	
	private int[] treasureIcons = {R.drawable.treasure_icon0, R.drawable.treasure_icon1, R.drawable.treasure_icon2,
				R.drawable.treasure_icon3, R.drawable.treasure_icon4, R.drawable.treasure_icon5,
				R.drawable.treasure_icon6, R.drawable.treasure_icon7, R.drawable.treasure_icon8,
				R.drawable.treasure_icon9, R.drawable.treasure_icon10, R.drawable.treasure_icon11,
				R.drawable.treasure_icon12, R.drawable.treasure_icon13, R.drawable.treasure_icon14,
				R.drawable.treasure_icon15, R.drawable.treasure_icon16, R.drawable.treasure_icon17,
				R.drawable.treasure_icon18, R.drawable.treasure_icon19, R.drawable.treasure_icon20,
				R.drawable.treasure_icon21, R.drawable.treasure_icon22, R.drawable.treasure_icon23,
				R.drawable.treasure_icon24, R.drawable.treasure_icon25, R.drawable.treasure_icon26};
	/**
	 * Must stay sorted ascending for binarySearch. It has 26 entries while treasureIcons has 27,
	 * and the extra last icon serves the tier beyond 256000000.
	 */
	private int[] treasureValues = {0, 1000, 5000, 15000, 30000,
									50000, 100000, 200000, 400000,
									650000, 1000000, 1500000, 2500000,
									3500000, 5000000, 8000000, 12000000,
									17000000, 23000000, 30000000, 38000000,
									47000000, 57000000, 68000000, 128000000, 256000000};
	private int treasureIconsLength = treasureIcons.length;
	private int treasureValuesLength = treasureValues.length;
	
	public Experience getExperience(int currentValue) {
		Experience experience = new Experience();
		experience.currentValue = currentValue;
		
		// binarySearch returns the index on an exact hit, otherwise -(insertionPoint)-1. Math.abs
		// of a miss is insertionPoint+1, so start becomes the tier below the insertion point and
		// end becomes the insertion point. For example, 3000 gives -3, start 1 (1000) and end 2
		// (5000); an exact 5000 gives start 2 and end 3 (15000).
		int index = Arrays.binarySearch(treasureValues, currentValue);
		int end = 0;
		experience.startIndex = 1;
		if(index < 0) {
			index = Math.abs(index);
			experience.startIndex = index - 2;
			end = index - 1;
		} else {
			experience.startIndex = index;
			end = index + 1;
		}
		
		// For a negative total, startIndex is -1, so the start fields stay 0.
		if(experience.startIndex >= 0 && experience.startIndex < treasureValuesLength) {
			experience.startValue = treasureValues[experience.startIndex];
			experience.startIconres = treasureIcons[experience.startIndex];
		}
		
		if(end >= 0 && end < treasureValuesLength) {
			experience.endValue = treasureValues[end];
			experience.endIconres = treasureIcons[end];
		} else {
			experience.endValue = treasureValues[treasureValuesLength - 1] * 2;
			experience.endIconres = treasureIcons[end];
		}
		return experience;
	}
	
	public int getIcon(int treasure) {
		int index = Arrays.binarySearch(treasureValues, treasure);
		int iconres = -1;
		if(index < 0) {
			// For example, 3000 gives -3, which becomes index 1 and icon1. A negative total gives
			// -1, so the method returns -1.
			index = Math.abs(index) - 2;
		}
		
		if(index >= 0 && index < treasureValuesLength) {
			iconres = treasureIcons[index];
		}
		return iconres;
	}
}
