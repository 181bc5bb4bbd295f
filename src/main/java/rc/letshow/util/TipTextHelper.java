/*
 * Maps gift-sending result codes to fixed Chinese messages. Any code without a case gets an empty
 * string.
 */
package rc.letshow.util;

public class TipTextHelper {
    public static String getTextByCode(int code) {
        String strReturn = "";

        // 101 余额不足
        // 102 包裹内数量不足
        // 103 没有麦上人信息
        // 106 系统事务出错，请稍后再试
        // 107 自己不能赠送礼物给自己
        // 108 用户爱心数不足
        // 109 银豆余额不足
        // 154, 155 亲密度不足，无法赠送守护专属礼物
        // 159 爵位等级不足，无法赠送爵位尊享礼物

        switch (code) {
            case 101:
                strReturn = "您的余额不足";
                break;

            case 102:
                strReturn = "包裹中数量不足";
                break;

            case 103:
                strReturn = "没有麦上人信息";
                break;

            case 106:
                strReturn = "系统事务出错，请稍后再试";
                break;

            case 107:
                strReturn = "自己不能赠送礼物给自己";
                break;

            case 108:
                strReturn = "用户爱心数不足";
                break;

            case 109:
                strReturn = "您的银豆余额不足";
                break;

            // 154 and 155 fall through to the same intimacy message.
            case 154: // 亲密度不足
            case 155:
                strReturn = "您和藝人的亲密度不够，不能赠送守护专属礼物";
                break;

            case 159: // 爵位等级不足
                strReturn = "爵位等级不足，无法赠送爵位尊享礼物";
                break;

            // Unlisted codes leave strReturn as the empty string it started with.
            default:
                break;
        }

        return strReturn;
    }
}
