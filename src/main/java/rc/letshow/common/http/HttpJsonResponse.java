/*
 * Wraps a parsed JSON object, reading its "result" code and optional "info" message, and offers
 * typed lookups. Each lookup returns the caller's default when the object is null or lacks the
 * key.
 */
package rc.letshow.common.http;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpJsonResponse {
    public int result=0;
    public JSONObject object;
    public String info;

    public HttpJsonResponse(JSONObject jsonObject){
        object = jsonObject;
        // result stays 0 when the object is null or has no "result", so isSuccess treats such
        // responses as successful; info is read only when "result" is present.
        if (object!=null && object.has("result")) {
            result = object.optInt("result");
            if( object.has("info") ){
                info = object.optString("info");
            }
        }
    }
    public boolean isSuccess(){
        // Both 0 and 200 count as success.
        return result==0 || result==200;
    }
    public int getInt(String strKey,int nDefaultVal){
        int nRet=nDefaultVal;
        try{
            if (object!=null && object.has(strKey)) {
                // A key that is present replaces the default even when its value is not numeric;
                // for example {"n":"abc"} gives optInt's 0 for getInt("n", 5), not 5.
                nRet = object.optInt(strKey);
            }
        }
        catch(Exception ex){
        }
        return nRet;
    }
    public long getLong(String strKey,long nDefaultVal){
        long nRet=nDefaultVal;
        try{
            if (object!=null && object.has(strKey)) {
                nRet = object.optLong(strKey);
            }
        }
        catch(Exception ex){
        }
        return nRet;
    }
    public String getString(String strKey,String strDefault){
        String strRet=strDefault;
        try{
            if (object!=null && object.has(strKey)) {
                // A key that is present always replaces the default, with its value converted to a
                // string.
                strRet = object.optString(strKey);
            }
        }
        catch(Exception ex){
        }
        return strRet;
    }
    public JSONObject getJSONObject(String strKey){
        JSONObject objRet=null;
        try{
            if (object!=null && object.has(strKey)) {
                // Returns null both when the key is missing and when its value is not a JSON
                // object.
                objRet = object.optJSONObject(strKey);
            }
        }
        catch(Exception ex){
        }
        return objRet;
    }
    public JSONArray getJSONArray(String strKey){
        JSONArray objRet=null;
        try{
            if (object!=null && object.has(strKey)) {
                objRet = object.optJSONArray(strKey);
            }
        }
        catch(Exception ex){
        }
        return objRet;
    }
}
