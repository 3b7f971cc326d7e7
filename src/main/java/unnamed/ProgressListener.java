/*
 * Callback that receives a status message and an integer progress value.
 */
package unnamed;

public interface ProgressListener
{
    public void showStatus(String msg, int pct);
}
