/*
 * Extends Toggle with a Callback2 that is fixed at construction and returned by getParams.
 */
package unnamed;

public class BaseTask extends Toggle
{
	private Callback2 params;

	public BaseTask(boolean privateKey, Callback2 params) {
		super(privateKey);

		this.params = params;
	}


	public Callback2 getParams() {
		return params;
	}
}
