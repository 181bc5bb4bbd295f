/*
 * Plain mutable holder of a uid, type, kind and token; the copy constructor copies each field,
 * sharing the same String objects.
 */
package rc.letshow.api.services;

public class TokenInfo
{
	public TokenInfo()
	{}

	public TokenInfo(TokenInfo t)
	{
	uid = t.uid;
	type = t.type;
	kind = t.kind;
	token = t.token;
	}

	public TokenInfo(long uid, long type, String kind, String token)
	{
	this.uid = uid;
	this.type = type;
	this.kind = kind;
	this.token = token;
	}

	public long uid;
	public long type;
	public String kind;
	public String token;	
}
