package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.io.file.IllegalModeException;

public class FileStore {
	private DataOutputStream output = null;
	private DataInputStream input = null;
	private final Vector entries;
	private FileConnection connection = null;

	/**
	 * The path argument is not stored; the factories pass it on to openInput or openOutput.
	 */
	private FileStore(String path){
		entries = new Vector();
	}

	public FileStore(){
		entries = new Vector();
	}

	public static FileStore open(String path) throws IOException{
		FileStore file = new FileStore(path);
		file.openInput(path);
		return file;
	}

	public static FileStore create(String path) throws IOException{
		FileStore file = new FileStore(path);
		file.openOutput(path, true);
		return file;
	}

	public static long getFileSize(String fileName) throws IOException{
		// Stays -1 when the file does not exist.
		long size = -1;
		FileConnection con = null;
		try{
			String url="file:///"+fileName;
			con = (FileConnection)Connector.open(url, Connector.READ);
			if(con.exists()) size = con.fileSize();
		}
		catch(IOException e){
			throw e;
		}
		catch(SecurityException e){
			throw new IOException(e.getMessage());
		}
		catch(Throwable e){
			throw new IOException(e.getMessage());
		}
		finally{
			// Closing in finally releases the connection on success and on error; a failed close
			// itself propagates as IOException.
			if(con!=null) con.close();
		}
		return size;
	}

	private void openInput(String fileName) throws IOException{
		if(!fileName.startsWith("file:///")) fileName = "file:///"+fileName;
		try{

			// The connection is kept in the field alongside the stream opened from it.
			connection = (FileConnection)Connector.open(fileName, Connector.READ);
			input=connection.openDataInputStream();
		}
		catch(IOException e){
			throw e;
		}
		catch(SecurityException e){
			throw new IOException(e.getMessage());
		}
		catch(Throwable e){
			throw new IOException(e.getMessage());
		}
	}

	private void openOutput(String fileName, boolean newOne) throws IOException{
		if(!fileName.startsWith("file:///")) fileName = "file:///"+fileName;

		boolean exists = false;
		try{

			// A READ connection is used only to test existence; it is closed and reopened in WRITE
			// mode for delete, create and opening the stream.
			connection = (FileConnection)Connector.open(fileName, Connector.READ);

			if(connection.exists()){
				exists = true;
			}
			connection.close();

			connection = (FileConnection)Connector.open(fileName, Connector.WRITE);

			if(newOne){
				// With newOne, an existing file is deleted and then created again, so writing
				// starts on an empty file; create alone fails on a file that already exists.
				if(exists) connection.delete();
				connection.create();
			}

			output=connection.openDataOutputStream();
		}

		catch(IOException e){
			throw new IOException(e.getMessage());
		}
		catch(SecurityException e){
			throw new IOException(e.getMessage());
		}
		catch(IllegalModeException e){
			throw new IOException(e.getMessage());
		}
		catch(Throwable e){
			throw new IOException(e.getMessage());
		}
	}

	public DataInputStream getInput(){

		return input;
	}

	public DataOutputStream getOutput(){

		return output;
	}

	public static synchronized Enumeration listRoots(){

		Enumeration e = null;

		try
		{
			e = FileSystemRegistry.listRoots();
		}
		catch(SecurityException ex)
		{
			throw ex;
		}

		Vector ve = new Vector();
		while(e.hasMoreElements()){
			String file = (String)e.nextElement();

			// Skips the c: root in any letter case and the root equal to the
			// fileconn.dir.memorycard system property; the remaining roots are copied into a new
			// Vector, whose enumeration is returned.
			if(file.equalsIgnoreCase("c:/")) continue;
			if(file.equals(System.getProperty("fileconn.dir.memorycard"))) continue;
			ve.addElement(file);
		}

		e = ve.elements();
		return e;
	}

	public static synchronized Enumeration listFiles(String filePath) throws IOException{

		FileConnection con = null;
		Enumeration e = null;

		if(!filePath.startsWith("file:///"))
			filePath = "file:///"+filePath;

		try{
			con = (FileConnection)Connector.open(filePath, Connector.READ);
			// e stays null when the path is not a directory, including when nothing exists there.
			if(con.isDirectory()) e=con.list();
		}
		catch(IOException ex){
			throw ex;
		}
		catch(Throwable ex){
			throw new IOException(ex.getMessage());
		}
		finally{
            try{
                // Close errors are ignored so they cannot replace the result or the exception from
                // the try block.
                if(con!=null) con.close();
            }
            catch(IOException ex){
            }
        }
        return e;
    }

	public static void makeDirectory(String path, boolean wipeIfExists) throws IOException{
		FileConnection con = null;
		boolean makeDir = false;
		boolean delFileIfExists = false;

		if(!path.startsWith("file:///")) path = "file:///"+path;
		try{
			con = (FileConnection)Connector.open(path, Connector.READ);
			// Example: an existing path with wipeIfExists false leaves makeDir false, so nothing
			// changes; with true the path is deleted and made again.
			if(!con.exists()){
				makeDir = true;
			}
			else if(wipeIfExists){
				makeDir = true;
				delFileIfExists = true;
			}

			con.close();

			if(makeDir){
				// delete and mkdir need a WRITE connection, which is why the READ one used for the
				// existence check was closed first.
				con = (FileConnection)Connector.open(path, Connector.WRITE);

				if(delFileIfExists){
					con.delete();
				}
				con.mkdir();
			}
		}
		catch(IOException e){
			throw e;
		}
		catch(SecurityException ex){
			throw new IOException(ex.getMessage());
		}
		catch(IllegalModeException e){
			throw new IOException(e.getMessage());
		}
		finally
		{
            try{
                if(con!=null)
                    con.close();
            }
            catch(IOException ex){
            }
        }
    }
}
