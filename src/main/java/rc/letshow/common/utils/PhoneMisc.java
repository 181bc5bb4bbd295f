/*
 * Recognises Taiwanese mobile numbers and converts them between two forms: a 10-digit local form
 * starting with "09", and a 13-digit form with the "886" country code in front. Both converters
 * check the input first and return anything they don't recognise unchanged.
 */
package rc.letshow.common.utils;

public class PhoneMisc {
    public final static String TW_PHONE_PREFIX = "886";
    public final static int TW_FULL_PHONE_LEN = 13;
    public final static int TW_SHORT_PHONE_LEN = 10;

    public static boolean isPhoneNumber4TW(String num) {
        String temp = num;
        // A 13-character number must begin with "886", which is stripped so the same local check
        // applies: "8860912345678" becomes "0912345678".
        if (temp.length() == TW_FULL_PHONE_LEN) {
            if (!temp.substring(0, 3).equals(TW_PHONE_PREFIX))
                return false;
            temp = temp.substring(3);
        }

        // The length is checked before substring, so short inputs return false instead of
        // throwing.
        if (temp.length() != TW_SHORT_PHONE_LEN || !temp.substring(0, 2).equals("09"))
            return false;

        for (int i = temp.length() - 1; i >= 0; i--) {
            if (!Character.isDigit(temp.charAt(i)))
                return false;
        }
        return true;
    }

    public static String addTwPhonePreFix(String num) {
        if (isPhoneNumber4TW(num)) {
            if (num.length() == TW_SHORT_PHONE_LEN)
                return TW_PHONE_PREFIX + num;
        }

        return num;
    }

    public static String trimTwPhoneNumPrefix(String num) {
        if (isPhoneNumber4TW(num)) {
            if (num.length() == TW_FULL_PHONE_LEN)
                return num.substring(3);
        }

        return num;
    }
}
