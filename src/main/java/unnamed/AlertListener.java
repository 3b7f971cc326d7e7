package unnamed;

public interface AlertListener {

	public abstract void onShow();

	public abstract void onHide();

}
