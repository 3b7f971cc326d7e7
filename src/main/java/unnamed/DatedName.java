package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

/**
 * A name anotated with the timestamp when it was first added
 */
public class DatedName implements Persistable {

	String name;

	Date created;

	/**
	 * Creates a name item stamped with the current time.
	 * 
	 * @param aName
	 *            the name
	 */
	public DatedName(String aName) {
		name = aName;
		created = new Date();
	}

	/**
	 * Accesses the name of the given object.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Accesses the time this item was created.
	 * 
	 * @return the time
	 */
	public Date getCreated() {
		return created;
	}
	
	public DatedName(){
		
	}
	
	public void read(DataInputStream in) {
		name = (String)Serializer.readObject(in);
		created = (Date)Serializer.readObject(in);
	}
	public void write(DataOutputStream out){
		Serializer.writeObject(name, out);
		Serializer.writeObject(created, out);
	}

}
