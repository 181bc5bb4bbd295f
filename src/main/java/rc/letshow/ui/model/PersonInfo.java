/*
 * Holds one user's profile, keeps it current from partial JSON updates, and copies it between
 * instances or across a Parcel. updateInfo changes only the fields whose keys appear in the JSON
 * and routes each through its setter, so the area lookup, birthday parsing and medal URL building
 * all run from there. updateFrom(PersonInfo) copies field by field. writeToParcel and
 * updateFrom(Parcel) must list the same fields in the same order. Medals, accountTemp and isTemp
 * are not written to the Parcel, so a parcelled copy has an empty medal list and the default
 * values for those two flags.
 */
package rc.letshow.ui.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.AppApplication;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.common.utils.PhoneMisc;
import rc.letshow.database.RcProvider;
import rc.letshow.util.ExceptionLogUtil;

public class PersonInfo implements Parcelable {
	
	public final static String DEFAULT_IMAGE = "/img/default_face.png";
	
	/**
	 * JSON keys read by updateInfo. ACCOUNTTEMP maps to the key "resetAccount", and the bound
	 * phone number uses the literal "bindPhone" instead of a constant.
	 */
	public final static String UID = "uid";
	public final static String SIGN = "sign";
	public final static String FACE = "face";
	public final static String SID = "sid";
	public final static String CID = "cid";
	public final static String FACEID = "faceId";
	public final static String AREA = "area";
	public final static String NICK = "nick";
	public final static String SINGLERLEVEL = "singerLevel";
	public final static String COIN = "coin";
	public final static String FANS = "fans";
	public final static String ACCOUNT = "account";
	public final static String ACCOUNTTEMP = "resetAccount";
	public final static String RICHLEVEL = "richlevel";
	public final static String FOCUS = "focus";
	public final static String FLOWER = "flower";
	public final static String SINGERTITLE = "singerTitle";
	public final static String RICHNUM = "richNum";
	public final static String ISSINGER = "isSinger";
	public final static String EXPERIENCE = "experience";
	public final static String SEX = "sex";
	public final static String ISFAN = "isFan";
    public final static String MEDAL = "medal";
	public static final String BIRTHDAY = "birthday";
    public static final String ISTEMP = "isTemp";
	
	private long uid = 0;
	private String sign = "";
	private String face = "";
	private int faceId = 0;
	private String area = "";
	/**
	 * Public and filled only by setArea's database lookup. It keeps its old value when no row
	 * matches.
	 */
	public String areaName = "";
	private String nick = "";
	private int singerLevel = 0;
	private int coin = 0;
	private int fans = 0;
	private String account = "";
	private boolean accountTemp = false;
	private int richLevel = 0;
	private int focus = 0;
	private int flower = 0;
	private String singerTitle = "";
    /**
     * 1 means temporary, and getIsTemp is true only for exactly 1. With this default, a new
     * instance counts as temporary until the JSON says otherwise.
     */
    private int isTemp = 1;

    private long sid = 0;//进入的直播间
    private long cid = 0;

    private String mobileNum= "";

    /**
     * The default string and the Date below both stand for 1 January 1900, since the deprecated
     * Date(int, int, int) counts years from 1900 and months from 0.
     */
    private String birthdaystr = "19000101";
    private Date birthday = new Date(0, 0, 1);
    /**
     * An inner non-static class, so each Medal holds a reference to the PersonInfo that created
     * it.
     */
    public class Medal{
        public String iconUrl;
        public long endTime;
        public String title;
    }

    private List<Medal> listMedal = new ArrayList<Medal>();
	
	private int richNum;
	private int isSinger;

	private int experience;
	private int sex;
	private int isFan;
	
	public PersonInfo() {
	}

	public PersonInfo(Parcel source) {
		updateFrom(source);
	}
	
	/**
	 * A partial update: a key that is absent leaves its field unchanged, but a key that is present
	 * with a null or wrong-typed value is still passed to the setter with its opt default, such as
	 * 0 or "".
	 */
	public void updateInfo(JSONObject data) {
		if (data == null) {
			return;
		}
		if (data.has(UID)) {
			this.setUid(data.optLong(UID));
		}
		
		if (data.has(SIGN)) {
			this.setSign(data.optString(SIGN));
		}
		
		if (data.has(FACE)) {
			this.setFace(data.optString(FACE));
		}
		
		if (data.has(FACEID)) {
			this.setFaceId(data.optInt(FACEID));
		}
		
		if (data.has(AREA)) {
			this.setArea(data.optString(AREA));
		}
		if (data.has(NICK)) {
			this.setNick(data.optString(NICK));
		}
		if (data.has(SINGLERLEVEL)) {
			this.setSingerLevel(data.optInt(SINGLERLEVEL));
		}
		if (data.has(COIN)) {
			this.setCoin(data.optInt(COIN));
		}
		if (data.has(FANS)) {
			this.setFans(data.optInt(FANS));
		}
		if (data.has(ACCOUNT)) {
			this.setAccount(data.optString(ACCOUNT));
		}
		if (data.has(ACCOUNTTEMP)) {
			this.setAccountTemp(data.optBoolean(ACCOUNTTEMP));
		}
		if (data.has(RICHLEVEL)) {
			this.setRichLevel(data.optInt(RICHLEVEL));
		}
		if (data.has(FOCUS)) {
			this.setFocus(data.optInt(FOCUS));
		}
		if (data.has(FLOWER)) {
			this.setFlower(data.optInt(FLOWER));
		}
		if (data.has(SINGERTITLE)) {
			this.setSingerTitle(data.optString(SINGERTITLE));
		}

		if (data.has(RICHNUM)) {
			this.setRichNum(data.optInt(RICHNUM));
		}

		if (data.has(ISSINGER)) {
			this.setIsSinger(data.optInt(ISSINGER));
		}
		
		if( data.has(EXPERIENCE)){
			this.setExperience(data.optInt(EXPERIENCE));
		}
		
		if( data.has(SEX)){
			this.setSex(data.optInt(SEX));
		}
		
		if( data.has(ISFAN)){
			this.setIsFan(data.optInt(ISFAN));
		}
        if(data.has(MEDAL)){
            setMedal(data.optJSONArray(MEDAL));
        }
		
		if( data.has(SID)){
			this.setLiveSid(data.optLong(SID));
		}
		
		if( data.has(CID)){
			this.setLiveCid(data.optLong(CID));
		}

        // setBirthday rejects strings shorter than 8 characters and leaves the old birthday in
        // place.
        if( data.has(BIRTHDAY))
        {
            setBirthday(data.optString(BIRTHDAY));
        }

        if( data.has("bindPhone"))
        {
            setMobileNum(data.optString("bindPhone"));
        }

        if( data.has(ISTEMP))
        {
            setIsTemp(data.optInt(ISTEMP));
        }
	}

    /**
     * Replaces the medal list. Each entry needs "src" and "title". The first entry missing either
     * ends the loop, and medals added before it are kept. A null array is caught and only logged.
     */
    public void setMedal(JSONArray ary){
        listMedal.clear();
        try {
            for (int i = 0; i < ary.length(); i ++){
                JSONObject obj = ary.getJSONObject(i);
                Medal medal = new Medal();

                // The icon URL is this fixed prefix followed directly by the "src" value, with no
                // separator added.
                String src = "http://cdn.example";
                src += obj.getString("src");
                medal.iconUrl = src;
                medal.title = obj.getString("title");
                // endTime is optional and defaults to 0. A missing "src" or "title" throws in
                // getString and stops the loop.
                medal.endTime = obj.optLong("endTime", 0);
                listMedal.add(medal);
            }
        }catch (Exception e){
            LogUtil.d("PersonInfo", e.getMessage());
        }

    }

    /**
     * Returns the live list, not a copy, so callers that change it change this object.
     */
    public List<Medal> getMedal(){return listMedal;}

	public int getIsFan() {
		return isFan;
	}

	public void setIsFan(int isFan) {
		this.isFan = isFan;
	}
	
	public long getUid() {
		return uid;
	}
	
	public void setUid(long uid) {
		this.uid = uid;
	}
	
	public String getSign() {
		return sign;
	}
	
	public void setSign(String sign) {
		this.sign = sign;
	}
	
	public String getFace() {
		return face;
	}
	
	public void setFace(String face) {
		this.face = face;
	}
	
	public int getFaceId() {
		return faceId;
	}
	
	public void setFaceId(int faceId) {
		this.faceId = faceId;
	}
	
	public String getArea() {
		return area;
	}
	
	/**
	 * Also sets areaName by querying the area content provider for a row whose area_id equals this
	 * value. It needs AppApplication's context and runs a query on every call.
	 */
	public void setArea(String area) {
		this.area = area;

		// look up the display name of the area id
		Cursor cursor = AppApplication.getContext().getContentResolver()
				.query(RcProvider.AREA_CONTENT_URI, null, "area_id=?",
				new String[]{area}, null);
		if (cursor != null && cursor.moveToFirst()) {
			areaName = cursor.getString(cursor.getColumnIndex("area_name"));
		}
		// Closed whether or not a row matched. Leaving it open would leak the cursor.
		if (cursor != null) {
			cursor.close();
		}
	}
	
	public String getNick() {
		return nick;
	}
	
	public void setNick(String nick) {
		this.nick = nick;
	}
	
	public int getCoin() {
		return coin;
	}
	
	public void setCoin(int coin) {
		this.coin = coin;
	}
	
	public int getFans() {
		return fans;
	}
	
	public void setFans(int fans) {
		this.fans = fans;
	}
	
	public String getAccount() {
		return account;
	}
	
	public void setAccount(String account) {
		this.account = account;
	}
	
	public boolean isAccountTemp() {
		return accountTemp;
	}
	
	public void setAccountTemp(boolean isTemp) {
		this.accountTemp = isTemp;
	}
	
	public int getRichLevel() {
		return richLevel;
	}
	
	public void setRichLevel(int richLevel) {
		this.richLevel = richLevel;
	}
	
	public int getFocus() {
		return focus;
	}
	
	public void setFocus(int focus) {
		this.focus = focus;
	}
	
	public int getFlower() {
		return flower;
	}
	
	public void setFlower(int flower) {
		this.flower = flower;
	}
	
	public int getSingerLevel() {
		return singerLevel;
	}
	
	public void setSingerLevel(int singerLevel) {
		this.singerLevel = singerLevel;
	}
	
	public String getSingerTitle() {
		return singerTitle;
	}
	
	public void setSingerTitle(String singerTitle) {
		this.singerTitle = singerTitle;
	}
	
	public int getRichNum() {
		return richNum;
	}

	public void setRichNum(int richNum) {
		this.richNum = richNum;
	}

	public int getIsSinger() {
		return isSinger;
	}

	public void setIsSinger(int isSinger) {
		this.isSinger = isSinger;
	}

		
	public int getExperience() {
		return experience;
	}

	public void setExperience(int experience) {
		this.experience = experience;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}
	
	public long getLiveSid(){
		return sid;
	}
	
	public void setLiveSid(long sid){
		this.sid = sid;
	}
	
	public long getLiveCid(){
		return cid;
	}
	
	public void setLiveCid(long cid){
		this.cid = cid;
	}

    public Date getBirthday() {
        return birthday;
    }

    public String getBirthdayString()
    {
        return birthdaystr;
    }
    /**
     * Expects yyyyMMdd. For example, "19900215" gives y = 1990, m = 2 and d = 15, which become
     * setYear(90), setMonth(1) (February) and setDate(15).
     */
    public void setBirthday(String birthday_str) {
        if((null == birthday_str) || (birthday_str.length() < 8))
        {
            ExceptionLogUtil.logException(new RuntimeException("PersonInfo,setBirthday error!"));
            return;
        }

        // The raw string is stored before parsing, so it is kept even when the numbers below fail
        // to parse.
        birthdaystr = birthday_str;

        int y = 0;
        int m = 0;
        int d = 0;
        // If a substring is not numeric, it and the later values stay 0, and Date's lenient
        // setters roll those zeros into an adjacent month or year instead of throwing.
        try{
            y = Integer.valueOf(birthday_str.substring(0,4));//year
            m = Integer.valueOf(birthday_str.substring(4,6));
            d = Integer.valueOf(birthday_str.substring(6,8));
        }catch (Exception e)
        {
            ExceptionLogUtil.logException(e);
        }

        // Changes the existing Date in place, so any object sharing this Date sees the change.
        birthday.setYear(y - 1900);
        birthday.setMonth(m - 1);
        birthday.setDate(d);
    }
    public String getMobileNum() {
        return mobileNum;
    }

    public  void setMobileNum(String num) {
        // The stored number is whatever trimTwPhoneNumPrefix returns for the input.
        String temp = PhoneMisc.trimTwPhoneNumPrefix(num);
        mobileNum = temp;
    }

    public boolean getIsTemp() {
        if (isTemp == 1) {
            return true;
        }
        else {
            return false;
        }
    }

    public  void setIsTemp(int value) {
       isTemp = value;
    }

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Primitives and strings are copied by value. The birthday Date and the medal list are shared
	 * by reference, so later changes through either object show in both. isTemp and accountTemp
	 * are not copied.
	 */
	public void updateFrom(PersonInfo source) {
		this.faceId = source.faceId;
		this.singerLevel = source.singerLevel;
		this.coin = source.coin;
		this.fans = source.fans;
		this.richLevel = source.richLevel;
		this.focus = source.focus;
		this.flower = source.flower;
		this.richNum = source.richNum;
		this.isSinger = source.isSinger;
		this.experience = source.experience;
		this.sex = source.sex;
		this.isFan = source.isFan;

		this.uid = source.uid;
		this.sid = source.sid;
		this.cid = source.cid;
		
		this.sign = source.sign;
		this.face = source.face;
		this.area = source.area;
		this.areaName = source.areaName;
		this.nick = source.nick;
		this.account = source.account;
		this.singerTitle = source.singerTitle;

        this.mobileNum = source.mobileNum;
        this.birthdaystr = source.birthdaystr;
        this.birthday = source.birthday;

        this.listMedal = source.listMedal;
	}
	
	/**
	 * Must read in exactly the order writeToParcel writes. The birthday is restored by setting the
	 * time on this object's existing Date, and the medal list is always reset to empty because
	 * medals are not parcelled.
	 */
	public void updateFrom(Parcel source) {
		this.faceId = source.readInt();
		this.singerLevel = source.readInt();
		this.coin = source.readInt();
		this.fans = source.readInt();
		this.richLevel = source.readInt();
		this.focus = source.readInt();
		this.flower = source.readInt();
		this.richNum = source.readInt();
		this.isSinger = source.readInt();
		this.experience = source.readInt();
		this.sex = source.readInt();
		this.isFan = source.readInt();
		
		this.uid = source.readLong();
		this.sid = source.readLong();
		this.cid = source.readLong();

		
		this.sign = source.readString();
		this.face = source.readString();
		this.area = source.readString();
		this.areaName = source.readString();
		this.nick = source.readString();
		this.account = source.readString();
		this.singerTitle = source.readString();

        this.mobileNum = source.readString();
        this.birthdaystr = source.readString();
        this.birthday.setTime(source.readLong());
        listMedal = new ArrayList<Medal>();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(faceId);
		dest.writeInt(singerLevel);
		dest.writeInt(coin);
		dest.writeInt(fans);
		dest.writeInt(richLevel);
		dest.writeInt(focus);
		dest.writeInt(flower);
		dest.writeInt(richNum);
		dest.writeInt(isSinger);
		dest.writeInt(experience);
		dest.writeInt(sex);
		dest.writeInt(isFan);

		dest.writeLong(uid);
		dest.writeLong(sid);
		dest.writeLong(cid);
		dest.writeString(sign);
		dest.writeString(face);
		dest.writeString(area);
		dest.writeString(areaName);
		dest.writeString(nick);
		dest.writeString(account);
		dest.writeString(singerTitle);

        dest.writeString(mobileNum);
        dest.writeString(birthdaystr);
        // Only the millisecond value is written, and updateFrom(Parcel) reads it back with
        // setTime.
        dest.writeLong(birthday.getTime());
	}
	
	/**
	 * Android uses this factory to rebuild instances from a Parcel through the Parcel constructor.
	 */
	public static final Creator<PersonInfo> CREATOR = new Creator<PersonInfo>() {

		@Override
		public PersonInfo createFromParcel(Parcel source) {
			return new PersonInfo(source);
		}

		@Override
		public PersonInfo[] newArray(int size) {
			return new PersonInfo[size];
		}
	};
	
}
