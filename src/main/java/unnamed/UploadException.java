/*
 * A checked exception with no message or fields, identified only by type.
 */
package unnamed;

public class UploadException extends Exception {
}
