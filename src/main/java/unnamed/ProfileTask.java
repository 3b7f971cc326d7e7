/*
 * BaseTask subclass that carries a DataBlock y with its callback parameters.
 */
package unnamed;

public class ProfileTask extends BaseTask {
	
	// the public value y
	private DataBlock y;
	
	public ProfileTask(DataBlock y, Callback2 params) {
		super(false, params);
		this.y=y;
	}
	
	public DataBlock getY() {
		return y;
	}
}
