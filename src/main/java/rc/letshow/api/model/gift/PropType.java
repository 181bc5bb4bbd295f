/*
 * Named integer codes for item and category types. The values are not consecutive, with gaps
 * between 4, 10, 20 and 30, and DEVICE (30) is listed after 31.
 */
package rc.letshow.api.model.gift;

public class PropType {
    public static int GROUP_INTACTIVE = 4;  // 带有组互动的礼物
    public static int L_GIFT = 10;  // 類型為大礼物
    public static int B_GIFT = 11;  // 類型為小礼物
    public static int AUDIO = 20;   // 類型为系统道具
    public static int SOUND_TRANSFORM = 21;     // 类型为变声道具
    public static int STAGE_EFFECT = 22;        // 类型为舞台效果
    public static int INTACTIVE = 23;           // 互动性道具
    public static int SINGER_BACKGROUND = 24;   // 歌手背景
    public static int STAGE_BACKGROUND = 31;   // 台上背景
    public static int DEVICE = 30;              // 类型为设备类
}
