package rc.letshow.api.model;

import java.util.ArrayList;

/**
 * A daily reward packet: the texts of its dialog and the gifts in it. mInfos is an ArrayList
 * because it goes into a Bundle as a parcelable list.
 */
public class RewardGift {
	public String title;
	public String subTitle;
	public String description;
	public ArrayList<RewardGiftInfo> mInfos;
}
