package unnamed;

public class ProfileTask extends BaseTask {
	
	// data instance to process
	private DataBlock target;
	
	public ProfileTask(DataBlock target, Callback2 cback) {
		super(false, cback);
		this.target=target;
	}
	
	public DataBlock getTarget() {
		return target;
	}
}
