/*
 * Compile-time constants for the client: server hosts with a flag for a local override, a list of
 * fallback addresses, connection-state values, numeric plugin ids, and the file names of stored
 * config and account data. ClientApi.loadConfigData reads CONFIG_DATA_PATH.
 */
package rc.letshow.api.constant;

public class PluginConst
{
	public final static boolean USE_LOCAL = false;
	public final static String LBS_LOCAL = "192.168.50.225";

	public final static String LBS_HOST = "lbs.example";
	public final static String SHOW_HOST = "media.example";
	
	public final static String RECHARGE_URL = "http://pay.example/index.php?c=home&a=autoLogin&param=";

    public final static String[] LBS = {"203.0.113.11", "203.0.113.12"};
	
	public final static int UNCONNECT = 0;
	public final static int CONNECTED = 1;

	public final static int VOTE_PLUGIN_ID = 1;
	public final static int FLOWER_PLUGIN_ID = 2;
	public final static int DRAW_PLUGIN_ID = 5;
	public final static int GIFT_PLUGIN_ID = 6;
	public final static int VIDEO_PLUGIN_ID = 7;

    public final static String CONFIG_DATA_PATH = "ConfigData.data";
    public final static String ACCOUNT_DATA_PATH = "LgShowDat.dat";
    public final static String ACCOUNT_DATA_PATH_LOCAL = "LgAcListLocal.dat";

}
