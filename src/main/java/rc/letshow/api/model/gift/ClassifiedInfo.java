/*
 * Groups a named, typed category with the list of items in it.
 */
package rc.letshow.api.model.gift;

import java.util.ArrayList;
import java.util.List;

public class ClassifiedInfo {
    public List<PropItemInfo> list = new ArrayList<PropItemInfo>();
    public String name;
    public Integer type;
}
