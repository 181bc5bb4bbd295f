package rc.letshow.api.model.login;

import java.util.ArrayList;

/**
 * The accounts that have logged in on this device, one LoginAccountInfo each.
 */
public class LoginAccountList extends ArrayList<LoginAccountInfo> {
}
