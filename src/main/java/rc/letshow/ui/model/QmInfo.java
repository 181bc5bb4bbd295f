/*
 * Declares an empty model class with no fields or methods.
 */
package rc.letshow.ui.model;

public class QmInfo {
}
