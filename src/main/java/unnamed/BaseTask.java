package unnamed;

public class BaseTask extends Toggle
{
	private Callback2 state;

	public BaseTask(boolean checked, Callback2 state) {
		super(checked);

		this.state = state;
	}


	public Callback2 getParams() {
		return state;
	}
}
