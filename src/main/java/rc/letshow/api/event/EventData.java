/*
 * Holds an integer code with an optional Object payload; the shorter constructors leave data null,
 * and the no-argument one also leaves type 0.
 */
package rc.letshow.api.event;

public class EventData
{
    public int type;
    public Object data;

    public EventData(int type, Object data)
    {
        this.type = type;
        this.data = data;
    }

    public EventData(int type)
    {
        this.type = type;
    }

    public EventData()
    {

    }
}
