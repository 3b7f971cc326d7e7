/*
 * Keeps one lazily created registry that reads profile records from the /profiles.bin resource and
 * serves them by index or by token. getInstance constructs it and runs loadProfiles before
 * returning it, and loading closes the stream, so the records are read only once.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// loads all available profiles from '/profiles.bin' resource

public class ProfileRegistry {
	
	private DataInputStream stream;

	private SessionInfo []profiles;
	
	private int profileCount=0;
	
	private static ProfileRegistry _reg;
	
	private ProfileRegistry() {
		InputStream mscStream = getClass().getResourceAsStream("/profiles.bin");
		stream = new DataInputStream(mscStream);
	}
	
	public void loadProfiles() {
		
		if (stream != null) {
			try {
				// A single leading byte holds the number of records.
				profileCount=stream.read();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			profiles = new SessionInfo[profileCount];
			for (int i=0; i<profileCount; i++) {
				SessionInfo info = new SessionInfo();
				try {
					// read and store the profile
					info.read(stream);
					profiles[i]=info;
				} catch (IOException e) {
					// A failed record read leaves its slot null, and loading goes on with the next
					// record.
					e.printStackTrace();
				}
			}	
		}
		closeStream();
	}
	
	public static synchronized ProfileRegistry getInstance() {
		if (_reg==null) {
			_reg=new ProfileRegistry();
			_reg.loadProfiles();
		}
		return _reg;
	}
	
	private void closeStream() {
		if (stream!=null) {
			try {
				stream.close();
			} catch (IOException e) {	
				e.printStackTrace();
			}
		}
	}
	
	public SessionInfo findProfile(long k) {
		// Scans the profiles in order and returns the first whose token equals k, or null when
		// none matches.
		for (int i=0; i<profiles.length; i++) 
			if (profiles[i].getToken()==k) return profiles[i];
		return null;
	}
	
	public SessionInfo getProfile(int index) {
		return profiles[index];
	}
	
	public int getProfileCount() {
		return profileCount;
	}
}
