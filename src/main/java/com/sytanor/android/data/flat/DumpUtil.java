/*
 * Saves one Serializable object per file name in the app's private files directory using Java
 * object serialization, and reads it back. Both methods build the path through getDumpFile, and
 * neither throws: failures return false or null.
 */
package com.sytanor.android.data.flat;

import com.sytanor.android.Sytanor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class DumpUtil {
	
	/**
	 * Replaces any file with the same name. Returns false if the file cannot be opened or written,
	 * or if closing the object stream fails; that close failure returns false even after a
	 * complete write.
	 */
	public static boolean dump(String fileName, Serializable instance){
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = new FileOutputStream(getDumpFile(fileName));
			oos = new ObjectOutputStream(fos);
			oos.writeObject(instance);
		}catch (FileNotFoundException e) {
			return false;
		}
		catch (IOException e) {
			return false;
		}
		finally{
			// Closing the object stream also closes the file stream under it, so the file stream
			// is closed on its own only when the object stream was never created.
			if(oos!=null){
				try {
					oos.close();
				} catch (IOException e) {
					return false;
				}
			}
			else if(fos!=null){
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns null when the file is missing or when opening, reading or resolving the stored class
	 * fails. The cast is unchecked, so a stored object of another type shows up as a
	 * ClassCastException where the caller assigns the result.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T bootstrap(String fileName){
		FileInputStream fis = null;
		ObjectInputStream in = null;
		T instance=null;
		File dumpFile = getDumpFile(fileName);
		if(dumpFile.exists()){
			try {
				
				fis= new FileInputStream(dumpFile);
				in = new ObjectInputStream(fis);
				instance = (T) in.readObject();
				
				
			} catch (StreamCorruptedException e) {
				
			} catch (FileNotFoundException e) {
				
			} catch (IOException e) {
				
			} catch (ClassNotFoundException e) {
				
			}finally{
				if(in!=null){
					try {
						in.close();
					} catch (IOException e) {
					}
				}
				else if(fis!=null){
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
			

			return instance;

		}
		return null;
	}
	
	private static File getDumpFile(String fileName){
		return new File(Sytanor.getApp().getFilesDir(),fileName);
	}

}
