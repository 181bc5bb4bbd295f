/*
 * Declares the live-stream requests: handshake, get, create, delete and play a stream.
 */
package rc.letshow.api.interfaces;

import org.json.JSONArray;

public interface IVideoProtoApi
{
    public void PLiveHandshake();

    public void PGetStream();

    public void PCreateStream(int type);

    public void PDeleteStream();

    public void PPlayStream(JSONArray uidlist, int ptime);
}
