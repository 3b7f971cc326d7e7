package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps one object per RMS record store: the object is written by
 * Serializer into the store's single record, which each save replaces.
 * Any RMS failure is reported as an IOException.
 */
public class RecordStorage
{
	public void save(Object object, String storeName) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		Serializer.writeObject(object, dos);
		dos.flush();
		byte[] data = baos.toByteArray();
		dos.close();

		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(storeName, true);
			int recordId = firstRecordId(store);
			if (recordId == -1)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(recordId, data, 0, data.length);
		}
		catch (RecordStoreException rse)
		{
			throw new IOException("Cannot save " + storeName + ": " + rse.toString());
		}
		finally
		{
			close(store);
		}
	}

	public Object load(String storeName) throws IOException
	{
		RecordStore store = null;
		byte[] data;
		try
		{
			store = RecordStore.openRecordStore(storeName, false);
			int recordId = firstRecordId(store);
			if (recordId == -1)
				throw new IOException("Store " + storeName + " is empty");
			data = store.getRecord(recordId);
		}
		catch (RecordStoreException rse)
		{
			throw new IOException("Cannot load " + storeName + ": " + rse.toString());
		}
		finally
		{
			close(store);
		}

		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		try
		{
			return Serializer.readObject(dis);
		}
		finally
		{
			dis.close();
		}
	}

	private static int firstRecordId(RecordStore store) throws RecordStoreException
	{
		if (store.getNumRecords() == 0)
			return -1;

		RecordEnumeration records = store.enumerateRecords(null, null, false);
		try
		{
			return records.nextRecordId();
		}
		finally
		{
			records.destroy();
		}
	}

	private static void close(RecordStore store)
	{
		if (store != null)
		{
			try
			{
				store.closeRecordStore();
			}
			catch (RecordStoreException rse) {}
		}
	}
}
