/*
 * Holds one user's profile and account settings, tracks whether any of them changed since the last
 * save, and moves them to and from a binary record and an XML-like text form. read and write share
 * one field order. The record starts with an int that is either the record id alone (the oldest
 * layout) or a version flag in bit 23 followed by the id. write always produces version 4, and
 * read fills in defaults for fields that older versions lack. writeXml renders the same data
 * either in full or, after setMinimalMode(true), as the nickname alone for that one call. Most
 * setters mark the object dirty only on a real change, and clearDirty resets the flag.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

public class ContactInfo implements Persistable {
    /**
     * -1 means no id yet; isRegistered tests exactly this value.
     */
    private int recordId = -1;
    /**
     * Stored as a short by write, so only values from -32768 to 32767 survive a save and load.
     */
    private int sequence = -1;
    /**
     * Set by setters that change a field and by stampNow; read never clears it, only clearDirty
     * does.
     */
    private boolean dirty = false;
    private boolean autoSignIn = false;
    private boolean autoMessage = false;

    // user info

    private String phone = "";
    private String email = "";
    private String nickname = "";
    private String url = "";
    private String birthDate = "";
    private String password = "";
    private String pinCode = "";
    private byte birthDay = -1;
    private byte birthMonth = -1;
    /**
     * Holds the year minus 1920 in a signed byte, so only 1792 to 2047 are kept; the default -1
     * reads back through getBirthYear as 1919.
     */
    private byte birthYear = -1;
    /**
     * Written as one byte in the record and as a signed decimal in XML.
     */
    private byte countryCode = -1;
    
    /**
     * Version 0 records load as 0.82 instead of this default.
     */
    private float profileVersion = (float) 0.0;
    private String notes = "";
    /**
     * Set true at the end of read, or by setLoaded; a header with a version above 4 returns before
     * reaching it.
     */
    private transient boolean loaded = false;
    /**
     * Stays null until a version 3 or later record is read or stampNow runs.
     */
    private Calendar lastModified;
	
	private String publicBio = "";
	private String personalMessage = "";
	/**
	 * Written as a short; records older than version 3 take AppContext2.getDefaultLimit() instead.
	 */
	private int callAlarm = -1;
	/**
	 * Not stored by write; writeXml sets it back to false after one minimal render.
	 */
	private boolean minimalMode = false;
	/**
	 * Only version 4 records carry it; older records leave it as it was.
	 */
	private boolean hidden = false;

	/**
	 * Unlike the string setters, this one, setCallAlarm and setRecordId mark dirty even when the
	 * value is unchanged.
	 */
	public void setSequence(int sequence) {
        this.sequence = sequence; dirty = true;
    }

    public void setCallAlarm(int callAlarm) {
    	this.callAlarm = callAlarm; dirty = true;
    }

    public void setRecordId(int id) {
        this.recordId = id; dirty = true;
    }

    public int getRecordId() {
        return recordId;
    }

    // an account exists once the server has given its id
    public boolean isRegistered() {
        return recordId != -1;
    }

    public int getSequence() {
        return sequence;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void clearDirty() {
        dirty = false;
    }

    /**
     * The header int decides the layout: without bit 23 it is the record id of an unversioned
     * record (ver 0); with bit 23 set, the low bits are the version and the id follows. Example:
     * write emits (1<<23)+4 = 8388612, which masks back to version 4.
     */
    public void read(DataInputStream input) throws IOException {
        int ver = 0;
        int next = input.readInt();
		if ((next & (1 << 23)) != (1 << 23)) {
			recordId = next;
        } else {
        	int maxVer = (1 << 23) + 4;
            // A flagged value above 8388612 means a version newer than 4; the method returns at
            // once, leaving all fields untouched.
            if (next > maxVer)
            	return;   // invalid
            ver = next & ~(1 << 23);

			recordId = input.readInt();
        }

        // Fields up to birthDate are present in every version, in the same order write uses.
        sequence = input.readShort();
        phone = input.readUTF();
        email = input.readUTF();
        nickname = input.readUTF();
        url = input.readUTF();
        countryCode = input.readByte();
        birthDate = input.readUTF();
        if (ver <= 4) {
	        // Version 0 and 1 records keep the birth date only as text "day-Month-year" using
	        // these month abbreviations; for example "5-Mars-1980" gives birthDay 5, birthMonth 3
	        // and birthYear 60. An unknown month leaves birthMonth as it was.
	        if (ver < 2) {
	        	String months[] = {"Jan", "Fev", "Mars", "Avr", "Mai", "Juin", "Juil", "Aout", "Sept", "Oct", "Nov", "Dec"};
	        	String[] p = new String[3];
	        	p = StringUtil.split(birthDate, '-');
	        	birthDay = (byte) (0xff & Integer.parseInt(p[0]));
	        	for (int i=0; i<months.length; i++) 
	        		if (months[i].equals(p[1])) birthMonth = (byte) (i + 1);
	        	birthYear = (byte) (Integer.parseInt(p[2]) - 1920);
	        }
			// From version 2, the credentials and the three birth date bytes are stored directly,
			// so the text date is not parsed.
			if (ver >= 2) {
	        	password = input.readUTF();
	        	pinCode = input.readUTF();
		        birthDay = input.readByte();
		        birthMonth = input.readByte();
		        birthYear = input.readByte();
			}
	        // profileVersion exists from version 1; version 0 records get 0.82.
	        if (ver >= 1) {
	        	profileVersion = input.readFloat();
	        } else {
	        	profileVersion = (float) 0.82;
	        }
			if (ver >= 2) {
		        notes = input.readUTF();
			}
			// Version 3 added the two sign-in flags, bio, personal message, callAlarm and
			// lastModified, in this order.
			if (ver >= 3) {
				   autoSignIn = input.readBoolean();
				   autoMessage = input.readBoolean();
				   publicBio = input.readUTF();
				   personalMessage = input.readUTF();
				   callAlarm = input.readShort();
				   lastModified = (Calendar) Serializer.readObject(input);
			} else {
				// Older records get the default limit and a fresh timestamp; stampNow also sets
				// dirty, so loading such a record leaves it marked changed.
				callAlarm = AppContext2.getDefaultLimit();
				this.stampNow();
			}
			// hidden exists from version 4 only.
			if (ver >= 4) {
				hidden = input.readBoolean();
			}
        }
        loaded = true;
    }

    public void write(DataOutputStream output) throws IOException {
    	// Always writes the version 4 flag, so the field order below must match read's version 4
    	// path exactly. Any change to the set or order of fields must be mirrored in read under a
    	// new version, or stored records are misread.
    	output.writeInt((1 << 23) + 4);   // version
        output.writeInt(recordId);

        output.writeShort(sequence);
        output.writeUTF(phone);
        output.writeUTF(email);
        output.writeUTF(nickname);
        output.writeUTF(url);
        output.writeByte(countryCode);
        // The text date is still written, although version 2 and later readers take the date from
        // the three bytes below.
        output.writeUTF(birthDate);
        output.writeUTF(password);
        output.writeUTF(pinCode);
        output.writeByte(birthDay);
        output.writeByte(birthMonth);
        output.writeByte(birthYear);
        output.writeFloat(profileVersion);
        output.writeUTF(notes);
        output.writeBoolean(autoSignIn);
        output.writeBoolean(autoMessage);
        output.writeUTF(publicBio);
        output.writeUTF(personalMessage);
        output.writeShort(callAlarm);
        // Serializer stores the Calendar, and read casts its result back to Calendar.
        Serializer.writeObject(lastModified, output);
        output.writeBoolean(hidden);
    }

    public void setNickname(String nickname) {
        // Null and unchanged values are ignored, so dirty flips only on a real change;
        // setPassword, setPinCode, setPhone, setEmail and setUrl follow the same pattern.
        if (nickname == null || nickname.equals(this.nickname)) return;

        this.nickname = nickname; dirty = true;
    }

    public String getNickname() {
        return nickname;
    }

    public void setBirthDate(byte day, byte month, short year) {
        if (day != birthDay) {
			birthDay = day; dirty = true;
		}
        if (month != birthMonth) {
			birthMonth = month; dirty = true;
		}
        // Compares the int year-1920 with the stored byte; 1985, for example, stores 65.
        if (year-1920 != birthYear) {
			birthYear = (byte) (year - 1920); dirty = true;
		}
    }

    public byte getBirthDay() {
    	return birthDay;
    }

    public byte getBirthMonth() {
    	return birthMonth;
    }

    public short getBirthYear() {
    	// Reverses the offset, so a stored 65 gives 1985.
    	short year = (short) (birthYear + (short) 1920);
    	return year;
    }

    public void setPassword(String pw) {
        if (pw == null || pw.equals(this.password)) return;

        this.password = pw; dirty = true;
    }

    public void setAutoSignIn(boolean aValue) {
        if (autoSignIn != aValue) {
        	autoSignIn = aValue;
        	dirty = true;
        }
    }
    
    public void setAutoMessage(boolean aValue) {
        if (autoMessage != aValue) {
        	autoMessage = aValue;
        	dirty = true;
        }
    }
    
	public boolean isAutoSignIn() {
        return autoSignIn;
	}
	
	public boolean isAutoMessage() {
        return autoMessage;
	}

    public String getPassword() {
        return password;
    }

    public void setPinCode(String pin) {
        if (pin == null || pin.equals(this.pinCode)) return;

        this.pinCode = pin; dirty = true;
    }

    public String getPinCode() {
        return pinCode;
    }

    public void setPhone(String phone) {
        if (phone == null || phone.equals(this.phone)) return;

        this.phone = phone; dirty = true;
    }

    public String getPhone() {
        return phone;
    }

    public void setEmail(String email) {
        if (email == null || email.equals(this.email)) return;

        this.email = email; dirty = true;
    }

    public String getEmail() {
        return email;
    }

    public void setUrl(String url) {
        if (url == null || url.equals(this.url)) return;

        this.url = url; dirty = true;
    }

    public String getUrl() {
        return url;
    }

    public void setCountryCode(byte countryCode) {
        if (this.countryCode == countryCode) return;

        this.countryCode = countryCode; dirty = true;
    }

    public void setProfileVersion(float version) {
        if (version == profileVersion) return;

        this.profileVersion = version; dirty = true;
    }

    public float getProfileVersion() {
        return profileVersion;
    }

    public void setNotes(String notes) {
        if (this.notes.equals(notes)) return;

        this.notes = notes; dirty = true;
    }

    public String getNotes() {
        return notes;
    }
    
    /**
     * Writes each piece as bytes in the encoding from UtfEncoding.getEncoding. Free text passes
     * through StringUtil.escapeXml, while numbers are written as they are. In the full form the
     * order is PW password, E email, N nickname, P phone, C country code, B birth date, PV profile
     * version, PB bio, PM message, optional AM and AS, PA sequence, CA callAlarm, BU url.
     */
    public void writeXml(OutputStream output) throws IOException {
    	String xmlVer = "2";
  	  	String encoding = UtfEncoding.getEncoding();
  	  	String root = "CI";
    	// The root element carries the attribute v="2".
    	String head = "<" + root + " v=\"" + xmlVer + "\">";
    	String tail =  "</" + root + ">";
		  
		String pasTag = "PA";
	    String pasHead = "<" + pasTag + ">";
	    String pasTail =  "</" + pasTag + ">";
	    
	    String caTag = "CA";
  	    String caHead = "<" + caTag + ">";
  	    String caTail =  "</" + caTag + ">";
  	    
	    String bioTag = "PB";
	    String bioHead = "<" + bioTag + ">";
	    String bioTail =  "</" + bioTag + ">";
	    
	    String pmTag = "PM";
	    String pmHead = "<" + pmTag + ">";
	    String pmTail =  "</" + pmTag + ">";
	    
	    String pvTag = "PV";
	    String pvHead = "<" + pvTag + ">";
	    String pvTail =  "</" + pvTag + ">";
	    
	    String buTag = "B";
	    String buHead = "<" + buTag + ">";
	    String buTail =  "</" + buTag + ">";
	    
	    // "BU" holds the url, while "B" above holds the birth date.
	    String bdTag = "BU";
	    String bdHead = "<" + bdTag + ">";
	    String bdTail =  "</" + bdTag + ">";
	    
	    String cTag = "C";
	  	String cHead = "<" + cTag + ">";
	  	String cTail =  "</" + cTag + ">";

	  	String nTag = "N";
	  	String nHead = "<" + nTag + ">";
	  	String nTail =  "</" + nTag + ">";

	  	String emTag = "E";
	    String emHead = "<" + emTag + ">";
	    String emTail =  "</" + emTag + ">";
	    
	    String autoSignTag = "AS";
	    // AS, AM and MPW are empty elements; AS and AM are written only when their flag is true.
	    String autoSignHead = "<" + autoSignTag + "/>";
	    
	    String autoMessageTag = "AM";
	    String autoMessageHead = "<" + autoMessageTag + "/>";
	    
	    String minimalTag = "MPW";
	    String minimalHead = "<" + minimalTag + "/>";
	    
	    String pwTag = "PW";
	    String pwHead = "<" + pwTag + ">";
	    String pwTail =  "</" + pwTag + ">";
	    
	    String phTag = "P";
	  	String phHead = "<" + phTag + ">";
	  	String phTail =  "</" + phTag + ">";
	    
	    if (!minimalMode) { // -- not minimal, means all fields
		    
		    output.write(head.getBytes(encoding));
		    output.write(pwHead.getBytes(encoding));
		    output.write(StringUtil.escapeXml(password).getBytes(encoding));
		    output.write(pwTail.getBytes(encoding));
		    output.write(emHead.getBytes(encoding));
		    output.write(StringUtil.escapeXml(email).getBytes(encoding));
		    output.write(emTail.getBytes(encoding));
		  	output.write(nHead.getBytes(encoding));
		    output.write(StringUtil.escapeXml(nickname).getBytes(encoding));
		  	output.write(nTail.getBytes(encoding));
		  	output.write(phHead.getBytes(encoding));
		    output.write(StringUtil.escapeXml(phone).getBytes(encoding));
		    output.write(phTail.getBytes(encoding));  
		  	output.write(cHead.getBytes(encoding));
		  	output.write(Integer.toString(countryCode).getBytes(encoding));
		  	output.write(cTail.getBytes(encoding));
		    output.write(buHead.getBytes(encoding));
		    
		    // year-month-day bytes to String conversion
		    StringBuffer temp = new StringBuffer();
			// Year, month and day are joined without padding, so 1985, 3 and 7 give "1985-3-7",
			// and an unset date prints as "1919--1--1".
			temp.append(getBirthYear());
			temp.append('-');
			temp.append(birthMonth);
			temp.append('-');
			temp.append(birthDay);
			
		    output.write(temp.toString().getBytes(encoding));
		    output.write(buTail.getBytes(encoding));
		    output.write(pvHead.getBytes(encoding));
		    output.write(Float.toString(profileVersion).getBytes(encoding));
		    output.write(pvTail.getBytes(encoding));
		    output.write(bioHead.getBytes(encoding));
		    output.write(StringUtil.escapeXml(publicBio).getBytes(encoding));
		    output.write(bioTail.getBytes(encoding));
		    output.write(pmHead.getBytes(encoding));
		    output.write(StringUtil.escapeXml(personalMessage).getBytes(encoding));
			output.write(pmTail.getBytes(encoding));
		    if (autoMessage) {
		    	output.write(autoMessageHead.getBytes(encoding));
		    }
		    if (autoSignIn) {
		    	output.write(autoSignHead.getBytes(encoding));
		    }
		    output.write(pasHead.getBytes(encoding));
		    output.write(Integer.toString(sequence).getBytes(encoding));
		    output.write(pasTail.getBytes(encoding));
	  	    output.write(caHead.getBytes(encoding));
	  	    output.write(Integer.toString(callAlarm).getBytes(encoding));
		    output.write(caTail.getBytes(encoding));
			output.write(bdHead.getBytes(encoding));
			output.write(StringUtil.escapeXml(url).getBytes(encoding));
			output.write(bdTail.getBytes(encoding));
			output.write(tail.getBytes(encoding));

	    } else { // --- minimal
	    
		    // The minimal form holds only the root, the nickname and an empty MPW marker.
		    output.write(head.getBytes(encoding));
		  	output.write(nHead.getBytes(encoding));
		    output.write(StringUtil.escapeXml(nickname).getBytes(encoding));
		  	output.write(nTail.getBytes(encoding));
		    output.write(minimalHead.getBytes(encoding));
		    output.write(tail.getBytes(encoding)); 
		    
		    // Minimal mode lasts for one call; clearing it here makes the next writeXml produce
		    // the full form again.
		    minimalMode = false;
	    }
    }

    public boolean isLoaded() {
        return loaded;
    }
    
    public void setLoaded(boolean isLoaded) {
    	loaded = isLoaded;
    }

	public Calendar getLastModified() {
		return lastModified;
	}

	// stores the current date and time as lastModified
	public void stampNow(){
		// Calendar.getInstance gives the current time in the default time zone.
		lastModified = Calendar.getInstance();
		dirty = true;
	}
	
	public void setPublicBio(String publicBio) {
		// Marks dirty with no equality check, as setPersonalMessage does.
		this.publicBio = publicBio; dirty = true;
	}

	public String getPersonalMessage() {
		return personalMessage;
	}

	public void setPersonalMessage(String aValue) {
		this.personalMessage = aValue; dirty = true;
	}
	
	public void setMinimalMode(boolean aValue) {
		minimalMode = aValue;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean h) {
		// Only an actual change marks dirty.
		if (hidden != h) {
			hidden = h;
			dirty = true;
		}
	}
    
}
