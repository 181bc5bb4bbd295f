/*
 * Plain holder for a stream's URL, stream name and token.
 */
package rc.letshow.api.model;

public class StreamInfo {
	public String url;
	public String stream;
	public String token;
}
