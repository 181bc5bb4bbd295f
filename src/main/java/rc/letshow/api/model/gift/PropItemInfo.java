/*
 * Describes one gift or prop item. It is filled from JSON, passed between Android components as a
 * Parcelable, and copied field by field with cloneObj. toBean requires eight keys and reads label,
 * num and packetOnly only when present. isInPacket never comes from JSON and is set by callers
 * such as ShowDataInfo. writeToParcel and CREATOR must write and read the twelve fields in the
 * same order, so a new field has to be added at the same position in both methods and in cloneObj.
 */
package rc.letshow.api.model.gift;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import rc.letshow.util.ExceptionLogUtil;

public class PropItemInfo implements Parcelable {
    public int canUse;
    public String des;
    public int id;
    public String imageUrl;
    public boolean isInPacket;
    public int label;
    public String name;
    public int num;
    public int packetOnly;
    public int price;
    public String resource;
    public int type;

    public PropItemInfo(JSONObject obj) {
        toBean(obj);
    }

    public PropItemInfo() {
    }

    /**
     * Required keys are read with getInt or getString, which throw when a key is missing. The
     * exception is logged, and every later field, including the optional ones, keeps its default.
     * For example, JSON without "price" fills canUse, des, id, imageUrl and name, but leaves
     * price, resource, type, label, num and packetOnly at 0 or null.
     */
    public void toBean(JSONObject obj){
        if(obj != null){
            try {
                this.canUse = obj.getInt("canUse");
                this.des = obj.getString("des");
                this.id = obj.getInt("id");
                this.imageUrl = obj.getString("imageUrl");
                this.name = obj.getString("name");
                this.price = obj.getInt("price");
                this.resource = obj.getString("resource");
                this.type = obj.getInt("type");

                // These three keys are optional: a missing key leaves the field at 0 rather than
                // ending the parse.
                if (obj.has("label")) {
                    this.label = obj.getInt("label");
                }
                if (obj.has("num")) {
                    this.num = obj.getInt("num");
                }
                if (obj.has("packetOnly")) {
                    this.packetOnly = obj.getInt("packetOnly");
                }

            }catch (Exception e) {
                ExceptionLogUtil.logException(e);
            }
        }
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(canUse);
        out.writeString(des);
        out.writeInt(id);
        out.writeString(imageUrl);
        // The flag is written as 1 or 0 and read back in createFromParcel by comparing it with 0.
        out.writeInt(isInPacket?1:0);
        out.writeInt(label);
        out.writeString(name);
        out.writeInt(num);
        out.writeInt(packetOnly);
        out.writeInt(price);
        out.writeString(resource);
        out.writeInt(type);
    }

    public static final Parcelable.Creator<PropItemInfo> CREATOR
            = new Parcelable.Creator<PropItemInfo>() {
        // Reads the values in exactly the order writeToParcel wrote them. Any mismatch would shift
        // every later field onto the wrong value.
        public PropItemInfo createFromParcel(Parcel in) {
            PropItemInfo res  = new PropItemInfo();
            res.canUse = in.readInt();
            res.des = in.readString();
            res.id = in.readInt();
            res.imageUrl = in.readString();
            res.isInPacket = 0 != in.readInt();
            res.label = in.readInt();
            res.name = in.readString();
            res.num = in.readInt();
            res.packetOnly = in.readInt();
            res.price = in.readInt();
            res.resource = in.readString();
            res.type = in.readInt();
            return res;
        }

        // Builds a typed array of the given size, as Parcelable.Creator requires.
        public PropItemInfo[] newArray(int size) {
            return new PropItemInfo[size];
        }
    };

    /**
     * 克隆一个新对象
     */
    public PropItemInfo cloneObj (){
        // Copies every field, including isInPacket. The String fields refer to the same String
        // objects as the source.
        PropItemInfo newPropItemInfo = new PropItemInfo();
        newPropItemInfo.canUse = this.canUse;
        newPropItemInfo.des = this.des;
        newPropItemInfo.id = this.id;
        newPropItemInfo.imageUrl = this.imageUrl;
        newPropItemInfo.isInPacket = this.isInPacket;
        newPropItemInfo.label = this.label;
        newPropItemInfo.name = this.name;
        newPropItemInfo.num = this.num;
        newPropItemInfo.packetOnly = this.packetOnly;
        newPropItemInfo.price = this.price;
        newPropItemInfo.resource = this.resource;
        newPropItemInfo.type = this.type;
        return newPropItemInfo;
    }
}
