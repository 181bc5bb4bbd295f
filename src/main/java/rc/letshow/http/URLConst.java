/*
 * Holds absolute server URLs as static constants; callers append query text to the ones ending in
 * "?" or "=". API has the same value as URL_API.BASE, and MOUNT_IMAGE_URL ends in a slash so a
 * file name can follow.
 */
package rc.letshow.http;

public class URLConst {

    public static final String DOMAIN = "http://liveapp.example";

    public static final String API            = "http://liveapp.example/mobile_api.php?param=";

    public static final String RAIDPAY_URL    = "http://www.raidpay.com.tw/index.php?";

    public static final String GET_REGION_URL   = "http://liveapp.example/get_region.php";

    public static final String EGG_URL        = "http://liveapp.example/apps/egg/index.php?";
    public static final String MOBILE_API_URL = "http://liveapp.example/mobile_api.php";
    public static final String MOUNT_IMAGE_URL = "http://liveapp.example/image/mount/";


    public static final String URL_LIVEROOM_SHARE = "http://liveapp.example/index.php?c=appLive&a=shareLive&uid=";

}
