/*
 * Plain holder for a position, with float x and y plus integer width and height.
 */
package rc.letshow.ui.model;

public class Rectangle {
	public float x;
	public float y;
	public int width;
	public int height;
}
