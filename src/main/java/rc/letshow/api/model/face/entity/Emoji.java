/*
 * Holds four string fields for one emoji; toString joins them with no separators after the "Emoji:
 * " prefix.
 */
package rc.letshow.api.model.face.entity;

public class Emoji {

	
	public String id;
	public String file;
	public String title;
	public String emoji;

	public Emoji ()
	{
		
	}

	public Emoji(String id, String file, String title, String emoji) 
	{
		this.id = id;
		this.file = file;
		this.title = title;
		this.emoji = emoji;
	}
	
	public String toString()
	{
		return "Emoji: "+id+file+title+emoji;
	}
}
