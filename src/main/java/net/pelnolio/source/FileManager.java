/*
 * Wraps java.io.File and an Android Context to test, create, delete, move and list paths, to
 * resolve the app's install, data and external-storage roots, and to prune files by age. Objects
 * are stored in two formats: Gson JSON written as one length-prefixed modified-UTF-8 string, or
 * Java serialization. Each reader only understands its own writer's format. Failures in the
 * storage and lookup methods are logged and swallowed, so writers report nothing and readers
 * return null. The context is read only by those error handlers and by getAppPath, so the plain
 * path methods work even when it is null.
 */
package net.pelnolio.source;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.pelnolio.project.iphotoday.R;

public class FileManager {
	
	/**
	 * Supplies the resource strings for error logs, and the package manager and package name that
	 * getAppPath uses.
	 */
	private Context context;
	
	public FileManager(Context ctx) {
		context = ctx;
	}
	
	/**
	 * Selects which root getAppPath resolves: the installed package file, the data directory, or
	 * the external-storage package directory.
	 */
	public enum TypeAppPath {
	    TypeAppPathApp,
	    TypeAppPathData,
	    TypeAppPathSDCard
	} 
	
	// check if SD card is installed
	//--------------------------------------------------------------------------
	public final Boolean HasSDCard() {
		// Only the fully mounted state counts, so a read-only or absent card gives false.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}
	
	// return if file exist at file path
	//--------------------------------------------------------------------------
	public Boolean fileExistsAtPath(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}
	
	// create directory at file path, making intermediate directories when the flag is set
	//--------------------------------------------------------------------------
	public void createDirectoryAtPath(String DirectoryPath, Boolean isDirectory) {
		File file = new File(DirectoryPath);
		// Any existing entry ends the call, even if it is a plain file rather than a directory.
		if(file.exists()) {
			return;
		}
		else {
			if(isDirectory) {
				File fp = file.getParentFile();
				// A path with no parent, such as a bare relative name, returns without creating
				// anything, not even the path itself.
				if(fp == null) return;
				// Recursion creates ancestors from the top down. For /a/b/c with only /a present,
				// the calls reach /a and return, then mkdir /a/b and finally /a/b/c.
				createDirectoryAtPath(file.getParent(), true);
			}
			// Failure is only logged, so callers learn of it only by checking the path afterwards.
			if(!file.mkdir()) {
				Log.e("FileManager", "Create Directory Error");
			}
		}
	}
	
	// remove item from source path
	//--------------------------------------------------------------------------
	public Boolean removeItem(String SourcePath) {
		File file = new File(SourcePath);
		// Returns false when the path is missing or is a non-empty directory.
		return file.delete();
	}
	
	// move item from source file to destination path
	//--------------------------------------------------------------------------
	public Boolean moveItem(String SourceFile, String DestinationPath) {
		File file = new File(SourceFile);
		File dir = new File(DestinationPath);
		// The destination is a directory and the name is kept, so moving /a/x.txt to /b targets
		// /b/x.txt. renameTo reports failure as false rather than throwing.
		boolean success = file.renameTo(new File(dir, file.getName()));
		return success;
	}	
	
	// convert object to json and storage by filepath
	//--------------------------------------------------------------------------
	public void writeToJsonFile(Object object, String FilePath) {
		try (FileOutputStream fos = new FileOutputStream(new File(FilePath))) {
			DataOutputStream dos = new DataOutputStream(fos);
			Gson gson = new Gson();
			String json = gson.toJson(object);
			// writeUTF writes a two-byte length and then the modified UTF-8 text, so JSON longer
			// than 65535 encoded bytes throws and is only logged below.
			dos.writeUTF(json);
			dos.flush();
			dos.close();	
		} catch (Exception e) {
			// The handler reads resources through context, so it needs a non-null context.
			String error_tag = context.getResources().getString(R.string.Error_Tag);
			String error_msg = context.getResources().getString(R.string.Error_WriteObjectToFile);
			Log.e(error_tag, error_msg + " : " + e);
		}
	}
	
	// convert json to object with filepath
	//--------------------------------------------------------------------------
	public Object ObjectWithContentsOfJsonFile(TypeToken typeToken, String FilePath) {
		Object object = null;
		try (FileInputStream fis = new FileInputStream(new File(FilePath))) {
			DataInputStream dis = new DataInputStream(fis);
			// Expects exactly the length-prefixed string that writeToJsonFile stores.
			String json = dis.readUTF();
			Gson gson = new Gson();
			object = gson.fromJson(json, typeToken.getType());
			dis.close();
		} catch (Exception e) {
			String error_tag = context.getResources().getString(R.string.Error_Tag);
			String error_msg = context.getResources().getString(R.string.Error_ReadObjectToFile);
			Log.e(error_tag, error_msg + " : " + e);
		}
		return object;
	}
			
	// storage object by file path
	//--------------------------------------------------------------------------
	public void writeToFile(Object object, String FilePath) {
		try (FileOutputStream fs = new FileOutputStream(new File(FilePath))) {
			ObjectOutputStream os = new ObjectOutputStream(fs);
			// The object and everything it references must be Serializable; otherwise the
			// exception is logged and nothing usable is stored.
			os.writeObject(object);
			os.flush();
			os.close();
		} catch (Exception e) {
			String error_tag = context.getResources().getString(R.string.Error_Tag);
			String error_msg = context.getResources().getString(R.string.Error_WriteObjectToFile);
			Log.e(error_tag, error_msg + " : " + e);
		}
	}

	// read object by file path
	//--------------------------------------------------------------------------
	public Object ObjectWithContentsOfFile(String FilePath) {
		Object object = null;
		try (FileInputStream fs = new FileInputStream(new File(FilePath))) {
			ObjectInputStream is = new ObjectInputStream(fs);
			// Returns the stored graph as Object for the caller to cast. A missing file or an
			// unknown class leaves null.
			object = is.readObject();
			is.close();
		} catch (Exception e) {
			String error_tag = context.getResources().getString(R.string.Error_Tag);
			String error_msg = context.getResources().getString(R.string.Error_ReadObjectToFile);
			Log.e(error_tag, error_msg + ":" + e);
		}
		return object;
	}
	
	// return a path of android package
	//--------------------------------------------------------------------------
	public String packageNameToPath(String PackageName) {
		// String.replace is literal, so every dot becomes a slash: a.b.c gives a/b/c.
		if (PackageName == null) return null;
		else return PackageName.replace(".", "/");
	}	
	
	// return a filepath to application
	//--------------------------------------------------------------------------
	public String getAppPath(TypeAppPath Type) {
		// Stays null when a lookup throws, or for TypeAppPathSDCard when no card is mounted.
		String strReturn = null;
		PackageManager pm = context.getPackageManager();
		String pn = context.getPackageName();
		
		switch(Type) {
			
			case TypeAppPathApp:
				// sourceDir is the path of the installed package file.
				try { strReturn = pm.getPackageInfo(pn, 0).applicationInfo.sourceDir; }	
				catch (Exception e) { Log.e(context.getResources().getString(R.string.Error_Tag), context.getResources().getString(R.string.Error_GetFilePath)); }
			break;
			case TypeAppPathData:
				try { 
					// With a mounted card the data root is external: storage root /mnt/sdcard and
					// package a.b.c give /mnt/sdcard/a/b/c. Otherwise it is the internal dataDir.
					// The result therefore depends on card state at call time, and the directory
					// is not created here.
					if (HasSDCard()) 
					{
						String sdpath = Environment.getExternalStorageDirectory().getAbsolutePath();
						String packagePath = packageNameToPath(pn);
						strReturn = sdpath + "/" + packagePath;					
					}
					else strReturn = pm.getPackageInfo(pn, 0).applicationInfo.dataDir;
				}	
				catch (Exception e) { Log.e(context.getResources().getString(R.string.Error_Tag), context.getResources().getString(R.string.Error_GetFilePath)); }
			break;
			case TypeAppPathSDCard:
				try { 
					// Gives the same external path as TypeAppPathData but has no internal
					// fallback.
					if (HasSDCard()) 
					{
						String sdpath = Environment.getExternalStorageDirectory().getAbsolutePath();
						String packagePath = packageNameToPath(pn);
						strReturn = sdpath + "/" + packagePath;
					}
				}	
				catch (Exception e) { Log.e(context.getResources().getString(R.string.Error_Tag), context.getResources().getString(R.string.Error_GetFilePath)); }
			break;			
		}
		return strReturn;
	}

	// return file list of directory
	//--------------------------------------------------------------------------
	public File[] getDirectoryFileList(String DirPath) {
		File dir = new File(DirPath);
		File[] filelist = null;
		
		try{
			// Null for a missing path or a plain file. listFiles itself can also return null on an
			// I/O error, and its order is unspecified.
			if (dir.isDirectory()) {
				filelist = dir.listFiles();
			}		    
		}
		catch (Exception e) {
			Log.e("FileManager", "getDirectoryFileList Error :" + e);
		}
		
		return filelist;
	}
	
	// delete file around the directory path when file over expired
	//--------------------------------------------------------------------------
	public void deleteFileFromDirectoryWhenExpired(String DirPath, Long ExpiredTime, Boolean inTree) {
		// ExpiredTime is an age in milliseconds since last modification, so 86400000 deletes files
		// last changed more than a day ago. Only files are deleted. Directories stay even when
		// emptied, and with inTree false they are skipped entirely because they fail both
		// branches.
		File[] filelist = getDirectoryFileList(DirPath);
		
		// A missing or unlistable directory counts as nothing to delete.
		if (filelist == null) return;
			
		for (File file: filelist) {
			if (file.isDirectory() && inTree) {
				deleteFileFromDirectoryWhenExpired(file.getPath(), ExpiredTime, inTree);
			}
			else if (file.isFile()) {
				Calendar c_now = new GregorianCalendar();
				Calendar c_file = new GregorianCalendar();
				Date fileDate = new Date(file.lastModified());
				Date now = new Date();
				c_now.setTime(now);
				c_file.setTime(fileDate);
							
				// The Calendar round trip yields the same millis as the two Dates. The test is
				// strict, so a file exactly ExpiredTime old survives, while a lastModified of 0,
				// returned on error, counts as very old.
				if ((c_now.getTimeInMillis() - c_file.getTimeInMillis()) > ExpiredTime) {
					// The result is ignored, so a file that cannot be deleted simply stays.
					file.delete();
				}
			}
		}
	}
	
	// delete file around the directory path when file over expired, using default false for inTree
	//--------------------------------------------------------------------------
	public void deleteFileFromDirectoryWhenExpired(String DirPath, Long ExpiredTime) {
		// Non-recursive form: only files directly inside DirPath are considered.
		deleteFileFromDirectoryWhenExpired(DirPath, ExpiredTime, false);
	}	

}
