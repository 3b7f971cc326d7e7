/*
 * Holds one profile record, meaning the values of a schema found through ProfileRegistry, plus
 * contact data, notes and contact history, and scores it against another record. tryMatch compares
 * numeric field values through the schema's FieldDefinition rules and stores the resulting total
 * on the other record. Records have two binary formats: a compact length-prefixed one (writeTo and
 * readIfSameSchema) and a full one for local storage (write and read). Each format lists its
 * optional strings under a different flag-bit layout. Mutators either set dirty, meaning the
 * record needs saving, or set pendingRebuild, which refreshIfPending later turns into a version
 * bump and a cleared recent-id list.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class Callback
  implements Persistable
{
  /**
   * String values in schema entry order; index k matches the schema entry at k, and numeric fields
   * hold decimal text.
   */
  private Vector values;
  /**
   * Minimum total weight tryMatch needs to report a match; it is stored as a single byte in both
   * formats.
   */
  private int limit = 50;
  /**
   * Last match total, set on this record when another record's tryMatch succeeds against it.
   */
  private int score = 0;
  private int ownerId;
  private Date createdDate;
  private Date lastContact;
  private byte version;
  /**
   * Decimal strings of recently seen ids, capped at 50 by addRecentId.
   */
  private Vector recentIds = new Vector();
  private String uid;
  private String note = "";
  private boolean friend = false;
  private boolean blocked = false;
  private boolean locked = false;
  /**
   * Transient, so neither format stores it; setters raise it and clearDirty lowers it.
   */
  private transient boolean dirty = false;
  private SessionInfo schema;
  private String attachmentPath = null;
  private String attachmentName = null;
  private String phone = null;
  private String email = null;
  private String blogUrl = null;
  private String avatarPath = null;
  /**
   * DatedName entries with the newest at index 0, capped at 10 by addChat.
   */
  private Vector recentChats;
  /**
   * Starts true, so the first refreshIfPending bumps the version even when nothing has changed
   * yet.
   */
  private boolean pendingRebuild = true;

  /**
   * Leaves every field at its default until read or readIfSameSchema fills it.
   */
  public Callback()
  {
  }

  /**
   * Builds a new local record whose owner is the local profile id and whose uid is the local
   * Bluetooth address. values starts empty with room for the schema's count, so the caller must
   * addValue each field in schema order.
   */
  public Callback(long schemaToken)
  {
    this.createdDate = new Date();
    this.version = 0;
    this.lastContact = this.createdDate;
    this.ownerId = ProfileStore.getInstance().readPleexId();
    this.schema = ProfileRegistry.getInstance().findProfile(schemaToken);
    this.values = new Vector(this.schema.getCount());
    this.uid = RemoteBtDevice.getLocalAddress();
    this.recentChats = new Vector();
  }

  public String getSchemaName()
  {
    return this.schema.getName();
  }

  public void addValue(String paramString)
  {
    this.values.addElement(paramString);
  }

  // Sums the weights of the other record's values that meet this record's criteria;
  // a required criterion that is not met rejects the match at once.
  public boolean tryMatch(Callback other)
  {
    // Walks the schema by index, so this.values needs one entry per schema entry.
    int count = this.schema.getCount();
    int total = 0;
    boolean matched = false;
    int k;
    int type;
    // When the schema tokens differ the loop is skipped and total stays 0, so a match is reported
    // only if limit is 0 or lower.
    if (other.getSchemaId() == this.schema.getToken())
    {
      k = 0;
      while (k < count)
      {
        FieldDefinition field = (FieldDefinition)this.schema.getEntries().elementAt(k);
        type = field.getType();
        // Only matchable type-6 fields take part; their stored text must parse as an int or
        // parseInt throws.
        if ((field.isMatchable()) && (type == 6))
        {
          int value = Integer.parseInt((String)this.values.elementAt(k));
          int t = 0;
          int[] targetIds = field.getTargetIds();
          while (t < targetIds.length)
          {
            // Reads the other record's value for each target field id; an id missing from the
            // schema gives 0.
            int otherValue = other.valueFor(this.schema, targetIds[t]);
            // A non-null array lists the other-side values this field accepts for our value; null
            // means exact equality is required.
            int[] accepted = field.getAcceptedValues(value);
            if (accepted != null)
            {
              if (field.isRequired())
              {
                boolean found = false;
                int a = 0;
                while (a < accepted.length)
                {
                  if (accepted[a] == otherValue)
                    found = true;
                  a++;
                }
                if (!found)
                  return false;
              }
              else
              {
                int weight = field.getWeight();
                int a = 0;
                while (a < accepted.length)
                {
                  // Each occurrence of otherValue in accepted adds the weight, so a value listed
                  // twice counts twice.
                  if (accepted[a] == otherValue)
                    total += weight;
                  a++;
                }
              }
            }
            else if (field.isRequired())
            {
              if (value != otherValue)
                return false;
            }
            else
            {
              int weight = field.getWeight();
              if (value == otherValue)
                total += weight;
            }
            t++;
          }
        }
        k++;
      }
    }
    // Example: limit 50 and two non-required fields of weights 30 and 25 that both match give
    // total 55, so the result is true and the other record's score becomes 55.
    if (total >= this.limit)
    {
      matched = true;
      other.setScore(total);
    }
    return matched;
  }

  /**
   * Looks the field id up by position in the given schema and parses this record's value at that
   * position; an id not found gives 0.
   */
  public int valueFor(SessionInfo schema, int fieldId)
  {
    int i = 0;
    while (i < schema.getEntries().size())
    {
      if (fieldId == ((FieldDefinition)schema.getEntries().elementAt(i)).getId())
        return Integer.parseInt((String)this.values.elementAt(i));
      i++;
    }
    return 0;
  }

  // Compact record; the first byte is overwritten with the record length.
  public void writeTo(DataOutputStream paramDataOutputStream)
    throws IOException
  {
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    // Placeholder for the length byte, patched once the whole record is buffered.
    localDataOutputStream.writeByte(0);
    int i = this.schema.getCount();
    int s1 = this.schema.getVersion();
    localDataOutputStream.writeByte(s1);
    long l = this.schema.getToken();
    byte[] arrayOfByte1 = new byte[6];
    // The schema token goes out as a 6-byte field, which readIfSameSchema decodes with the same
    // width.
    ByteUtil.writeLongWidth(l, arrayOfByte1, 0, arrayOfByte1.length);
    localDataOutputStream.write(arrayOfByte1);
    localDataOutputStream.writeInt(this.ownerId);
    localDataOutputStream.writeByte(this.limit);
    byte[] arrayOfByte2 = new byte[8];
    ByteUtil.writeLong(this.createdDate.getTime(), arrayOfByte2, 0);
    localDataOutputStream.write(arrayOfByte2);
    localDataOutputStream.writeByte(this.version);
    localDataOutputStream.writeUTF(this.uid);
    byte b = 0;
    if (this.locked)
      b = (byte)(b | 0x1);
    // The attachment name is sent only for records owned by the local profile id, and bit 0x2
    // reports whether it follows.
    int j = ((this.attachmentName != null) && (this.ownerId == ProfileStore.getInstance().readPleexId())) ? 1 : 0;
    if (j != 0)
      b = (byte)(b | 0x2);
    if (this.phone != null)
      b = (byte)(b | 0x4);
    if (this.email != null)
      b = (byte)(b | 0x8);
    if (this.blogUrl != null)
      b = (byte)(b | 0x10);
    if (this.avatarPath != null)
      b = (byte)(b | 0x20);
    localDataOutputStream.writeByte(b);
    // The optional strings follow in the order phone, email, blog, avatar and attachment name,
    // which readIfSameSchema reads in the same order whatever the bit values.
    if (this.phone != null)
      localDataOutputStream.writeUTF(this.phone);
    if (this.email != null)
      localDataOutputStream.writeUTF(this.email);
    if (this.blogUrl != null)
      localDataOutputStream.writeUTF(this.blogUrl);
    if (this.avatarPath != null)
      localDataOutputStream.writeUTF(this.avatarPath);
    if (j != 0)
      localDataOutputStream.writeUTF(this.attachmentName);
    for (int k = 0; k < i; k++)
    {
      FieldDefinition localFieldDefinition = (FieldDefinition)this.schema.getEntries().elementAt(k);
      int s2 = localFieldDefinition.getType();
      if (s2 == 0)
        localDataOutputStream.writeUTF((String)this.values.elementAt(k));
      if (s2 == 6)
        localDataOutputStream.writeByte(Integer.parseInt((String)this.values.elementAt(k)));
    }
    byte[] arrayOfByte3 = localByteArrayOutputStream.toByteArray();
    // The length counts the whole record including this byte, so a 40-byte record starts with 40.
    arrayOfByte3[0] = (byte)(arrayOfByte3.length & 0xFF);
    paramDataOutputStream.write(arrayOfByte3);
    localDataOutputStream.close();
    localByteArrayOutputStream.close();
  }

  public boolean readIfSameSchema(DataInputStream paramDataInputStream)
    throws IOException
  {
    // Reads the length byte unsigned, then the schema version byte and the 6-byte token.
    int i = paramDataInputStream.read();
    int j = paramDataInputStream.readByte();
    byte[] arrayOfByte1 = new byte[6];
    paramDataInputStream.read(arrayOfByte1);
    long l = ByteUtil.readLongWidth(arrayOfByte1, 0, 6);
    this.schema = ProfileRegistry.getInstance().findProfile(l);
    if (j != this.schema.getVersion())
    {
      // 8 bytes have been consumed (length, version and a 6-byte token), so skipping length minus
      // 8 lands on the next record.
      paramDataInputStream.skipBytes(i - 8);
      return false;
    }
    this.ownerId = paramDataInputStream.readInt();
    // read() returns the limit as 0 to 255.
    this.limit = paramDataInputStream.read();
    byte[] arrayOfByte2 = new byte[8];
    paramDataInputStream.read(arrayOfByte2);
    this.createdDate = new Date(ByteUtil.readLong(arrayOfByte2, 0));
    this.version = paramDataInputStream.readByte();
    this.uid = paramDataInputStream.readUTF();
    byte b = paramDataInputStream.readByte();
    if ((b & 0x1) == 1)
      this.locked = true;
    if ((b & 0x4) == 4)
      this.phone = paramDataInputStream.readUTF();
    if ((b & 0x8) == 8)
      this.email = paramDataInputStream.readUTF();
    if ((b & 0x10) == 16)
      this.blogUrl = paramDataInputStream.readUTF();
    if ((b & 0x20) == 32)
      this.avatarPath = paramDataInputStream.readUTF();
    // The attachment name is read last because writeTo writes it after the avatar path.
    if ((b & 0x2) == 2)
      this.attachmentName = paramDataInputStream.readUTF();
    this.recentChats = new Vector();
    this.values = new Vector();
    int k = this.schema.getCount();
    for (int m = 0; m < k; m++)
    {
      FieldDefinition localFieldDefinition = (FieldDefinition)this.schema.getEntries().elementAt(m);
      int s = localFieldDefinition.getType();
      if (s == 0)
        this.values.addElement(paramDataInputStream.readUTF());
      if (s == 6)
        this.values.addElement(Integer.toString(paramDataInputStream.read()));
      // Type-9 fields carry no bytes in this format and are filled with "0".
      if (s == 9)
        this.values.addElement(Integer.toString(0));
    }
    return true;
  }

  public void read(DataInputStream paramDataInputStream)
    throws IOException
  {
    this.version = paramDataInputStream.readByte();
    this.createdDate = ((Date)Serializer.readObject(paramDataInputStream));
    this.lastContact = ((Date)Serializer.readObject(paramDataInputStream));
    this.ownerId = paramDataInputStream.readInt();
    long l = paramDataInputStream.readLong();
    this.schema = ProfileRegistry.getInstance().findProfile(l);
    this.note = paramDataInputStream.readUTF();
    this.limit = paramDataInputStream.read();
    this.score = paramDataInputStream.read();
    this.uid = paramDataInputStream.readUTF();
    this.recentIds = ((Vector)Serializer.readObject(paramDataInputStream));
    this.friend = paramDataInputStream.readBoolean();
    this.blocked = paramDataInputStream.readBoolean();
    this.locked = paramDataInputStream.readBoolean();
    this.values = ((Vector)Serializer.readObject(paramDataInputStream));
    byte b = paramDataInputStream.readByte();
    // In this full format bit 0x1 marks the attachment, while the compact format uses 0x1 for
    // locked.
    if ((b & 0x1) == 1)
    {
      this.attachmentName = paramDataInputStream.readUTF();
      // The path is present only when write saw the same owner test, so both sides must agree on
      // the local profile id to keep the stream aligned.
      if (this.ownerId == ProfileStore.getInstance().readPleexId())
        this.attachmentPath = paramDataInputStream.readUTF();
      // write stores a null path as an empty string, and it is turned back into null here.
      if ((this.attachmentPath != null) && (this.attachmentPath.length() == 0))
        this.attachmentPath = null;
    }
    if ((b & 0x2) == 2)
      this.phone = paramDataInputStream.readUTF();
    if ((b & 0x4) == 4)
      this.email = paramDataInputStream.readUTF();
    if ((b & 0x8) == 8)
      this.blogUrl = paramDataInputStream.readUTF();
    if ((b & 0x10) == 16)
      this.avatarPath = paramDataInputStream.readUTF();
    this.recentChats = ((Vector)Serializer.readObject(paramDataInputStream));
  }

  public void write(DataOutputStream paramDataOutputStream)
    throws IOException
  {
    paramDataOutputStream.writeByte(this.version);
    Serializer.writeObject(this.createdDate, paramDataOutputStream);
    Serializer.writeObject(this.lastContact, paramDataOutputStream);
    paramDataOutputStream.writeInt(this.ownerId);
    // The full 8-byte token, unlike the 6-byte field in writeTo.
    paramDataOutputStream.writeLong(this.schema.getToken());
    paramDataOutputStream.writeUTF(this.note);
    // limit and score are written as single bytes, and read restores them unsigned.
    paramDataOutputStream.writeByte(this.limit);
    paramDataOutputStream.writeByte(this.score);
    paramDataOutputStream.writeUTF(this.uid);
    Serializer.writeObject(this.recentIds, paramDataOutputStream);
    paramDataOutputStream.writeBoolean(this.friend);
    paramDataOutputStream.writeBoolean(this.blocked);
    paramDataOutputStream.writeBoolean(this.locked);
    Serializer.writeObject(this.values, paramDataOutputStream);
    byte b = 0;
    if (this.attachmentName != null)
      b = (byte)(b | 0x1);
    if (this.phone != null)
      b = (byte)(b | 0x2);
    if (this.email != null)
      b = (byte)(b | 0x4);
    if (this.blogUrl != null)
      b = (byte)(b | 0x8);
    if (this.avatarPath != null)
      b = (byte)(b | 0x10);
    paramDataOutputStream.writeByte(b);
    if (this.attachmentName != null)
    {
      paramDataOutputStream.writeUTF(this.attachmentName);
      if (this.ownerId == ProfileStore.getInstance().readPleexId())
        paramDataOutputStream.writeUTF(this.attachmentPath != null ? this.attachmentPath : "");
    }
    if (this.phone != null)
      paramDataOutputStream.writeUTF(this.phone);
    if (this.email != null)
      paramDataOutputStream.writeUTF(this.email);
    if (this.blogUrl != null)
      paramDataOutputStream.writeUTF(this.blogUrl);
    if (this.avatarPath != null)
      paramDataOutputStream.writeUTF(this.avatarPath);
    Serializer.writeObject(this.recentChats, paramDataOutputStream);
  }

  /**
   * Adds the new entry at index 0 after dropping the last entry once 10 are held.
   */
  public void addChat(String paramString)
  {
    DatedName localDatedName = new DatedName(paramString);
    if (this.recentChats.size() >= 10)
      this.recentChats.removeElement(this.recentChats.lastElement());
    this.recentChats.insertElementAt(localDatedName, 0);
    this.dirty = true;
  }

  public void resetValues()
  {
    // Empties the values; addValue must then re-add them in schema order before matching or
    // writing.
    this.values = new Vector(this.schema.getCount());
    this.pendingRebuild = true;
  }

  public void clearAttachment()
  {
    // Nothing changes when there is no path, even if a name is set.
    if (this.attachmentPath != null)
    {
      this.attachmentPath = null;
      this.attachmentName = null;
      this.pendingRebuild = true;
    }
  }

  /**
   * Synchronized so that clearing recent ids and bumping the version happen together for a single
   * pending change.
   */
  public synchronized void refreshIfPending()
  {
    if (this.pendingRebuild)
    {
      clearRecentIds();
      incrementVersion();
      this.pendingRebuild = false;
    }
  }

  public long getSchemaId()
  {
    return this.schema.getToken();
  }

  public int getFieldCount()
  {
    return this.schema.getCount();
  }

  public Vector getValues()
  {
    return this.values;
  }

  public int getValue(int paramInt)
  {
    // Parses the stored text; a non-numeric field throws NumberFormatException.
    return Integer.parseInt((String)this.values.elementAt(paramInt));
  }

  /**
   * Joins owner id, schema token and the creation Date's string form, with no separator.
   */
  public String buildKey()
  {
    StringBuffer localStringBuffer = new StringBuffer();
    localStringBuffer.append(this.ownerId);
    localStringBuffer.append(this.schema.getToken());
    localStringBuffer.append(this.createdDate);
    return localStringBuffer.toString();
  }

  public String getNote()
  {
    return this.note;
  }

  public void setNote(String paramString)
  {
    // Null becomes "", so write never passes null to writeUTF.
    if (paramString == null)
      paramString = "";
    if (!paramString.equals(this.note))
    {
      this.note = paramString;
      this.dirty = true;
    }
  }

  public String getFirstValue()
  {
    // firstElement throws NoSuchElementException when values is empty.
    if (this.values != null)
      return (String)this.values.firstElement();
    return null;
  }

  public boolean hasFirstValue()
  {
    String str = getFirstValue();
    // True only for a non-null, non-empty first value.
    return (str != null) && (!str.equals(""));
  }

  public int getOwnerId()
  {
    return this.ownerId;
  }

  public int getScore()
  {
    return this.score;
  }

  public void setScore(int paramInt)
  {
    if (this.score != paramInt)
    {
      this.score = paramInt;
      this.dirty = true;
    }
  }

  public boolean isFriend()
  {
    return this.friend;
  }

  public void setFriend(boolean friend)
  {
    if (this.friend != friend)
    {
      this.friend = friend;
      this.dirty = true;
    }
  }

  public void addRecentId(int paramInt)
  {
    // Ids are held as decimal strings, so contains and equality compare the text.
    String str = Integer.toString(paramInt);
    if (!this.recentIds.contains(str))
    {
      // A duplicate id is ignored; otherwise at 50 entries the oldest, at index 0, is dropped
      // first.
      if (this.recentIds.size() >= 50)
        this.recentIds.removeElementAt(0);
      this.recentIds.addElement(str);
      this.dirty = true;
    }
  }

  public boolean isBlocked()
  {
    return this.blocked;
  }

  public void setBlocked(boolean blocked)
  {
    if (this.blocked != blocked)
    {
      this.blocked = blocked;
      this.dirty = true;
    }
  }

  public boolean isDirty()
  {
    return this.dirty;
  }

  public void clearDirty()
  {
    this.dirty = false;
  }

  public boolean hasRecentId(int paramInt)
  {
    return this.recentIds.contains(Integer.toString(paramInt));
  }

  public void clearRecentIds()
  {
    // Marks dirty only when something was actually removed.
    if ((this.recentIds != null) && (this.recentIds.size() > 0))
    {
      this.recentIds.removeAllElements();
      this.dirty = true;
    }
  }

  public String getAttachmentPath()
  {
    return this.attachmentPath;
  }

  public void setAttachment(String path, String name)
  {
    // Empty strings count as null, so "" clears a value rather than storing it.
    if ((path != null) && (path.length() == 0))
      path = null;
    if ((name != null) && (name.length() == 0))
      name = null;
    // True when either value is cleared or changes to a different non-null string; any change
    // schedules a rebuild rather than marking dirty.
    if (((path == null) && (this.attachmentPath != null)) || ((name == null) && (this.attachmentName != null)) || ((path != null) && (!path.equals(this.attachmentPath))) || ((name != null) && (!name.equals(this.attachmentName))))
    {
      this.attachmentPath = path;
      this.attachmentName = name;
      this.pendingRebuild = true;
    }
  }

  public void setAttachmentName(String name)
  {
    // A null name is ignored, so this setter cannot clear the name.
    if ((name != null) && (!name.equals(this.attachmentName)))
    {
      this.attachmentName = name;
      this.dirty = true;
    }
  }

  public Vector getRecentChats()
  {
    return this.recentChats;
  }

  public boolean isLocked()
  {
    return this.locked;
  }

  public void setLocked(boolean paramBoolean)
  {
    // Toggling the lock also clears recent ids and bumps the version at once, with no wait for
    // refreshIfPending.
    if (paramBoolean != this.locked)
    {
      this.locked = paramBoolean;
      clearRecentIds();
      incrementVersion();
      this.dirty = true;
    }
  }

  public String getAttachmentName()
  {
    return this.attachmentName;
  }

  public String getBlogUrl()
  {
    return this.blogUrl;
  }

  public void setBlogUrl(String paramString)
  {
    // Empty is normalised to null, and a real change sets pendingRebuild; email, phone and avatar
    // follow the same rule.
    if ((paramString != null) && (paramString.length() == 0))
      paramString = null;
    if (((paramString == null) && (this.blogUrl != null)) || ((paramString != null) && (!paramString.equals(this.blogUrl))))
    {
      this.blogUrl = paramString;
      this.pendingRebuild = true;
    }
  }

  public String getEmail()
  {
    return this.email;
  }

  public void setEmail(String paramString)
  {
    if ((paramString != null) && (paramString.length() == 0))
      paramString = null;
    if (((paramString == null) && (this.email != null)) || ((paramString != null) && (!paramString.equals(this.email))))
    {
      this.email = paramString;
      this.pendingRebuild = true;
    }
  }

  public String getPhone()
  {
    return this.phone;
  }

  public void setPhone(String paramString)
  {
    if ((paramString != null) && (paramString.length() == 0))
      paramString = null;
    if (((paramString == null) && (this.phone != null)) || ((paramString != null) && (!paramString.equals(this.phone))))
    {
      this.phone = paramString;
      this.pendingRebuild = true;
    }
  }

  public String getAvatarPath()
  {
    return this.avatarPath;
  }

  public void setAvatarPath(String paramString)
  {
    if ((paramString != null) && (paramString.length() == 0))
      paramString = null;
    if (((paramString == null) && (this.avatarPath != null)) || ((paramString != null) && (!paramString.equals(this.avatarPath))))
    {
      this.avatarPath = paramString;
      this.pendingRebuild = true;
    }
  }

  public String getUid()
  {
    return this.uid;
  }

  // Only records a contact after more than 5 minutes; more than 30 minutes counts as a new meeting.
  public void updateLastContact(Date paramDate)
  {
    // With no previous contact, 500 minutes is assumed, so the first call always records the
    // contact and adds "Met".
    int i = 500;
    if (this.lastContact != null)
      i = (int)((paramDate.getTime() - this.lastContact.getTime()) / 60000L);
    if (i > 5)
    {
      if (i > 30)
      {
        addChat("Met");
      }
      this.lastContact = paramDate;
      this.dirty = true;
    }
  }

  public void setLastContact(Date paramDate)
  {
    this.lastContact = paramDate;
    this.dirty = true;
  }

  public Date getLastContact()
  {
    return this.lastContact;
  }

  public byte getVersion()
  {
    return this.version;
  }

  public void incrementVersion()
  {
    // The byte wraps from 127 to -128.
    this.version = (byte)(this.version + 1);
    this.dirty = true;
  }
}
