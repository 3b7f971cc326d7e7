/*
 * Callback that receives a chosen FormItem through handle.
 */
package unnamed;

public interface ResultHandler {
	
	public void handle(FormItem item);
}
