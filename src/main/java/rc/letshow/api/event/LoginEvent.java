/*
 * Holds a single string key whose value is the same text as its constant name.
 */
package rc.letshow.api.event;

public class LoginEvent
{
    public static final String SHOW_LOGIN_VIEW = "SHOW_LOGIN_VIEW";
}
