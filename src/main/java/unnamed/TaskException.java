/*
 * A checked exception that carries no message or state beyond its type.
 */
package unnamed;

public class TaskException extends Exception {
}
