/*
 * Receives JSONObject replies for the IVideoProtoApi requests except PDeleteStream, plus three
 * stream notifications that have no matching request.
 */
package rc.letshow.api.interfaces;

import org.json.JSONObject;

public interface IVideoProtoCB
{
    public void RPlayStream(JSONObject json);

    public void RGetStream(JSONObject json);

    public void RCreateStream(JSONObject json);

    public void BVideoEnableChange(JSONObject json);

    public void BStreamBegin(JSONObject json);

    public void BStreamEnd(JSONObject json);

    public void RLiveHandshake(JSONObject json);
}
