/*
 * Callback whose create fills in the SwipeMenu passed to it.
 */
package rc.letshow.ui.im.widget;

public interface SwipeMenuCreator {

    public void create(SwipeMenu menu);
}
