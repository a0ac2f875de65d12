/*
 * Downloads a queue of filename-to-URL pairs into one base directory on its own HandlerThread, one
 * file after another. putSource and removeSource edit the queue, startDownload posts the work, and
 * isDownloading and isFinish report progress. They read a status field that moves from None to
 * Downloading and then to Finish, or to Stop when stopped. While the status is Downloading the
 * queue refuses changes and a second start is ignored. The status field is written by both the
 * caller's thread and the download thread.
 */
package net.pelnolio.template.tabletemplate;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;

import net.pelnolio.source.FileManager;

import org.apache.http.util.ByteArrayBuffer;

public class DataDownloader {
	
	private Handler mThreadHandler;
	private HandlerThread mThread;	
	
	public enum DownloadStatusType {
		DownloadStatusTypeNone,
		DownloadStatusTypeDownloading,
		DownloadStatusTypeStop,
		DownloadStatusTypeFinish
	}
	
	/**
	 * Maps target filename to source URL, and insertion order sets the download order.
	 */
	private LinkedHashMap<String, String> DownloadQueue;
	private String BasePath;
	private Boolean OverWrite;
	private DownloadStatusType DownloadStatus = DownloadStatusType.DownloadStatusTypeNone;
	
	
	private Runnable DownloadRunnable = new Runnable() {
		@Override
		public void run() {
			// Recreated in case the directory was removed after construction.
			createBasePath();
					
			
			FileManager fm = new FileManager(null);
			// A copy, so that putSource and removeSource after stopDownload leave this run's entries alone.
			LinkedHashMap<String, String> queue = new LinkedHashMap<String, String>(DownloadQueue);
			for (String filename : queue.keySet()) {
					String filePath = BasePath + "/" + filename; 
					
					// Only logged. The write below then fails with an IOException, which is logged
					// for that file.
					if (!fm.fileExistsAtPath(BasePath)) {
						Log.e("!fileExistsAtPath", BasePath);
					}
					
					// keep existing files unless overwriting
					if (fm.fileExistsAtPath(filePath) && !OverWrite) {

						continue;
					}
		
					try {
						// The whole body is buffered in memory before the target file is opened,
						// so a failed download leaves any existing file untouched.
						URL url = new URL(queue.get(filename));
						URLConnection ucon = url.openConnection();
						InputStream is = ucon.getInputStream();
						BufferedInputStream bis = new BufferedInputStream(is, 8192);
						ByteArrayBuffer baf = new ByteArrayBuffer(50);
		
						int current = 0;
						try {
							while((current = bis.read()) != -1){
								baf.append((byte)current);
							}
						} finally {
							bis.close();
						}
		
						try (FileOutputStream fos = new FileOutputStream(filePath)) {
							fos.write(baf.toByteArray());
						}
					} 
					catch (IOException e) {
						Log.e("DataDownloader", "Error: " + e);
					}
				}
			// Set even when some files failed, or when stopDownload had set Stop during the run.
			DownloadStatus = DownloadStatusType.DownloadStatusTypeFinish;	
	}
	};	
	
	public DataDownloader(String downloaderName, String basepath) {
		
		BasePath = basepath;
		// Strips one trailing slash, so /x/y/ becomes /x/y. The three-argument constructor instead
		// makes sure one is present.
		if (basepath.charAt(basepath.length()-1) == '/')
			BasePath = BasePath.substring(0, BasePath.length()-1);

		createBasePath();	
		
		// Existing files are kept by default.
		OverWrite = false;
		DownloadQueue = new LinkedHashMap<String, String>();
		
		mThread = new HandlerThread(downloaderName);
		mThread.start();

		// The handler runs posted work on mThread, one message at a time.
		mThreadHandler = new Handler(mThread.getLooper());
	}
	
	public DataDownloader(String downloaderName, String basepath, Boolean overwrite) {
		
		BasePath = basepath;
		if (basepath.charAt(basepath.length()-1) != '/')
			BasePath = BasePath + "/";
					 
		createBasePath();

		OverWrite = overwrite;
		DownloadQueue = new LinkedHashMap<String, String>();
		
		mThread = new HandlerThread(downloaderName);
		mThread.start();

		mThreadHandler = new Handler(mThread.getLooper());
	}
	
	private void createBasePath() {
		FileManager fm = new FileManager(null);
		if (!fm.fileExistsAtPath(BasePath))
			fm.createDirectoryAtPath(BasePath, true);		
	} 

	public Boolean putSource(String filename, String src, Boolean ReplaceExist) {
	    Boolean result = false;

	    // skip adding when downloading.
		if (DownloadStatus == DownloadStatusType.DownloadStatusTypeDownloading) {
			return result;
		}
		
		// With ReplaceExist false, an existing filename keeps its URL and the call returns false.
		if (ReplaceExist || DownloadQueue.get(filename) == null) {
			result = true;
			DownloadQueue.put(filename, src);
		}
	
		return result;
	}
	
	public Boolean putSource(String filename, String src) {
		if (DownloadStatus == DownloadStatusType.DownloadStatusTypeDownloading) {
			return false;
		}			
		return putSource(filename, src, true);
	}	
	
	
    public String getSource(String filename) {
        return DownloadQueue.get(filename);
    }
    
    public Boolean removeSource(String filename) {
    	// skip removing when downloading.
		if (DownloadStatus == DownloadStatusType.DownloadStatusTypeDownloading) {
			return false;
		}    	
    	DownloadQueue.remove(filename);
		return true;
	}
	
	public Boolean isDownloading() {
		Boolean result = false;
		if (DownloadStatus == DownloadStatusType.DownloadStatusTypeDownloading) {
			result = true;
		}
		return result;
	}	
    
	public Boolean isFinish() {
		Boolean result = false;
		if (DownloadStatus == DownloadStatusType.DownloadStatusTypeFinish) {
			result = true;
		}
		return result;
	}	
	
    
	public void startDownload() {
		if (DownloadStatus == DownloadStatusType.DownloadStatusTypeDownloading) {
			return;
		}
		
        // Set before posting, so isDownloading is true as soon as this returns.
        DownloadStatus = DownloadStatusType.DownloadStatusTypeDownloading;
		mThreadHandler.post(DownloadRunnable);	
	}
	
	public void stopDownload() {
		if (DownloadStatus == DownloadStatusType.DownloadStatusTypeDownloading) {
			DownloadStatus = DownloadStatusType.DownloadStatusTypeStop;	
			// removeCallbacks drops only a run that has not yet started. A run already in progress
			// finishes the entries it started with and sets the status to Finish.
			mThreadHandler.removeCallbacks(DownloadRunnable);
		}
	}	
	
	
	protected void onDestory() {
		if (DownloadStatus == DownloadStatusType.DownloadStatusTypeDownloading) {
			mThreadHandler.removeCallbacks(DownloadRunnable);
		}	
		// Quitting lets a message that is already running finish, but drops queued ones.
		mThread.quit();
	}

}
