/*
 * Declares an empty class with no fields or methods.
 */
package rc.letshow.http;

public class URL_EGG {
}
