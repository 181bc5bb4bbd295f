/*
 * Performs one blocking HTTP request at a time and parses a 200 response body as a JSON object.
 * GET and POST both first call cancel() to reset the shared state. Each then builds an Apache
 * request, stores it in a field and hands it to a common executor, which records the status code
 * and returns the parsed object or null. Keeping the request in a field lets cancel() abort it
 * while it is in flight, and getRetCode reports the status of the latest request.
 */
package rc.letshow.common.http;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.util.ExceptionLogUtil;

public class HttpJsonClient {
    public final static boolean DEBUG_LOG=true;
    public final static String POST = "POST";
    public final static String GET = "GET";
    String                _url;
    org.apache.http.client.methods.HttpUriRequest          _httpUriRequest;
    int				_retCode;
    public final static String 			TAG="HttpJsonClient";

    /**
     * Aborts any in-flight request and clears the url and status, so getRetCode returns 0 until
     * the next request gets a response.
     */
    public void cancel(){
        if( _httpUriRequest!=null ){
            _httpUriRequest.abort();
            _httpUriRequest=null;
        }
        _url=null;
        _retCode=0;
    }
    public int getRetCode(){
        return _retCode;
    }
    public JSONObject rqJsonData(String strUrl, String method, String strParam ){
        // Any method other than POST, in any letter case, falls back to GET and ignores strParam;
        // a null method throws NullPointerException here.
        if(method.equalsIgnoreCase(POST)){
            return postJsonData(strUrl,strParam);
        }
        return getJsonData(strUrl);
    }
    public JSONObject rqJsonData(String strUrl ){
        return getJsonData(strUrl);
    }

    protected JSONObject getJsonData(String strUrl ){
        cancel();
        _url = strUrl;
        _retCode=0;
        _httpUriRequest = new org.apache.http.client.methods.HttpGet(strUrl);
        return getUriJsonRequest();
    }
    protected JSONObject postJsonData(String strUrl, String strParam ){
        List<org.apache.http.NameValuePair> params = new ArrayList<org.apache.http.NameValuePair>();
        // The whole parameter string is sent as a single form field named "param", URL-encoded as
        // UTF-8.
        org.apache.http.message.BasicNameValuePair param = new org.apache.http.message.BasicNameValuePair("param", strParam);
        params.add(param);

        cancel();
        _url = strUrl;
        _retCode=0;
        org.apache.http.client.methods.HttpPost httpPost = new org.apache.http.client.methods.HttpPost(strUrl);
        _httpUriRequest = httpPost;
        try {
            httpPost.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(params, "UTF-8"));
        }
        catch(java.io.UnsupportedEncodingException ex){
            // If encoding fails, the request is still sent, but without a body.
            ExceptionLogUtil.logException(ex);
        }
        return getUriJsonRequest();
    }
    private JSONObject getUriJsonRequest(){
        JSONObject jObj=null;
        String strResult ="";
        // A new client is created for every request.
        org.apache.http.client.HttpClient httpClient = new org.apache.http.impl.client.DefaultHttpClient();
        try{
            org.apache.http.HttpResponse httpResponse = httpClient.execute(_httpUriRequest);
            _retCode=httpResponse.getStatusLine().getStatusCode();
            // A non-200 status returns null without reading the body, but the code stays in
            // _retCode for callers to inspect.
            if( _retCode==200 ){
                strResult = org.apache.http.util.EntityUtils.toString(httpResponse.getEntity());
                jObj = new JSONObject(strResult);
            }
        }
        catch(Exception ex){
            // Any failure, including malformed JSON or an aborted request, is logged and yields
            // null; _retCode keeps any status already read, or 0.
            ExceptionLogUtil.logException(ex);
        }
        if(DEBUG_LOG){
            LogUtil.d( TAG,"httpRequest:%s,retCode:%d,data:%s", _url,_retCode,strResult );
        }
        return jObj;
    }

}
