/*
 * Declares an empty class with no fields or methods.
 */
package elvivio.utils;

public class Notifier {
}
