package games.my.mrgs;

import android.util.Log;

import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

/**
 * MRGSList represents same functionality as standard
 * {@link java.util.ArrayList<Object>}, but with some useful static
 * helper methods.
 */
public class MRGSList extends ArrayList<Object> {
	/**
	 * serialVersionUID for ObjectInputStream and ObjectOutputStream correctly work
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Default class constructor
	 */
    public MRGSList() {
        super();
    }
    
	/**
	 * Opens a file by passed aFileName path.
	 * @param aFileName path to file
	 * @return MRGSList object or null if MRGSList object could not be read
	 */
	public static MRGSList open(String aFileName) {
	    MRGSList result = null;
		boolean failFlag = false;
		ByteArrayInputStream is = null;
		ObjectInputStream ois = null;
		
		byte[] fileBuffer = MRGSFileManager.readFile(aFileName);
		if (fileBuffer != null) {
		    // The key string here must match the one save() passes to MRGS.encode, or previously
		    // saved files can no longer be read back.
		    byte[] encodedBuffer = MRGS.decode(fileBuffer, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());
		    // A null result from decode counts as a failure, just like a missing file.
		    if (encodedBuffer != null) {
			    is = new ByteArrayInputStream(encodedBuffer);
	    		try {
	    			ois = new ObjectInputStream(is);
		    		// If the stored object is not an MRGSList, the cast throws ClassCastException,
		    		// which the Exception branch catches. Every catch branch sets failFlag.
		    		result = (MRGSList) ois.readObject();
	    		} catch (StreamCorruptedException e) {
					failFlag = true;
	    			Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
				} catch (OptionalDataException e) {
					failFlag = true;
					Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
				} catch (ClassNotFoundException e) {
					failFlag = true;
					Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
				} catch (IOException e) {
					failFlag = true;
					Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
				} catch (Exception e) {
					failFlag = true;
					Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
				} catch (Throwable e) {
					failFlag = true;
					Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
				}
		    } else {
		    	failFlag = true;
		    }
		} else {
			failFlag = true;
		}
		
		// Returns null for a missing file, a failed decode or any deserialization failure, so
		// callers must check for null.
		if (failFlag) {
			return null;
    	} else {
        	return result;
		}
	}
	
	/**
	 * Saves object to file by passed aFileName path
	 * @param aFileName path to file
	 */
	public void save(final String aFileName) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream os = null;
		try {
			os = new ObjectOutputStream(bos);
		} catch (IOException e) {
			Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
		}
		
		try {
			if (os != null)
				os.writeObject(this);
		} catch (IOException e) {
			Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
			return;
		}
		
		byte[] binData = bos.toByteArray();
		// Uses the same key expression as open(); the two must stay in step.
		byte[] encodedBuffer = MRGS.encode(binData, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());
		MRGSFileManager.writeFile(encodedBuffer, aFileName);
	}

	/**
     * Constructs an empty list with the specified initial capacity.
     *
     * @param   initialCapacity   the initial capacity of the list
     * @exception IllegalArgumentException if the specified initial capacity
     *            is negative
     */
    public MRGSList(int initialCapacity) {
        super(initialCapacity);
    }

}
