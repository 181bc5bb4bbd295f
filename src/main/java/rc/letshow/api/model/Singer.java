/*
 * Plain mutable record of a singer's profile, levels, balances and guards; it does no parsing
 * itself, so callers fill the public fields directly.
 */
package rc.letshow.api.model;

import java.util.ArrayList;
import java.util.HashMap;

public class Singer {

	public int uid = 0;

	public int sex;

	public String singerTitle = "";
	public boolean isFllow;

	public String icon = "";

	/**
	 * Nothing here keeps this map and sortGuardList in step; callers fill each one.
	 */
	public HashMap<Integer, GuardInfo> guards = new HashMap<Integer, GuardInfo>();

	public int fansCount;

	public String[] images;

	public int singerLevel;

	public int experience;

	public int experienceLevelUp;

	public int currentLevelExperience;

	public int titleLevel;

	public int totalFlower;

	public int curFlower;

	public int pointBalance;

	public int coinBalance;

	public int charm;

	public int auth;

	public int heart;

	public int received_coins;
	
	public ArrayList<GuardInfo> sortGuardList = new ArrayList<GuardInfo>();
	 
}
