package unnamed;

public interface ResultHandler {
	
	public void handle(Component2 in);
}
