/*
 * Packs files into a zip archive and unpacks one into a directory, either on the calling thread or
 * on a background thread. zip streams each listed file into one flat entry, and unzip creates the
 * target directory and then copies each entry out through one BUFFER_SIZE buffer. unzipAsync runs
 * unzip on a new thread and stores the outcome in mThreadResult, which getUnzipAsyncResult reports
 * once that thread has ended.
 */
package com.fenlatra.unityzip;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class zipper {

	Thread mThread;
	/**
	 * Holds 1 after the background unzip returned and -1 after it threw; each unzipAsync call
	 * resets it to 0 first.
	 */
	int mThreadResult;

	public static void zip(String zipFileName, String[] fileList) throws IOException  { 
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)));
		try {

			byte[] buf = new byte[BUFFER_SIZE];

			// フォルダ名の除去
			// 
			// フォルダ名：　/var/tmp/
			// ファイル名：　fuga
			// になる

			for (int i=0; i<fileList.length; i++) {

				BufferedInputStream origin = null;

				try {
					FileInputStream fi = new FileInputStream(fileList[i]);
					origin = new BufferedInputStream(fi, BUFFER_SIZE);

					// Only the last path segment becomes the entry name, so two inputs with the
					// same file name in different folders give the same entry name, and
					// ZipOutputStream rejects the second with an exception.
					ZipEntry entry = new ZipEntry(fileList[i].substring(fileList[i].lastIndexOf("/")+1));
					out.putNextEntry(entry);

					int count;

					while ((count = origin.read(buf, 0, BUFFER_SIZE)) != -1) {
						out.write(buf, 0, count);
					}

				} finally {

					if(origin != null) {
						origin.close();
					}
				}
			}
		} finally {

			out.close(); 
		}

	}

	static int BUFFER_SIZE = 512;
	static String TAG = "unity";

	public static void unzip(String zipFileName, String location) throws IOException {

		byte[] buffer = new byte[BUFFER_SIZE];

		try {

		    if ( !location.endsWith ( "/" ) )
		    {
		    	location += "/";
		    }
		    File f = new File(location);
		    if(!f.isDirectory()) {
		    	f.mkdirs();
		    }
		    ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFileName), BUFFER_SIZE));
		    try {
					
				ZipEntry ze = null;
				while ((ze = zin.getNextEntry()) != null) {
					// Both paths are compared after canonicalisation, so an entry named "../x"
					// resolves above location and is passed over by the check below.
					String path = location + ze.getName();
					File unzipFile = new File(path);

					// skip entries that would land outside the target directory
					if (!unzipFile.getCanonicalPath().startsWith(f.getCanonicalPath() + File.separator)) {
						continue;
					}
					
					if (ze.isDirectory()) {
						if(!unzipFile.isDirectory()) {
							unzipFile.mkdirs();
						}
					} 
					else {
						// check for and create parent directories if they don't exist
						File parentDir = unzipFile.getParentFile();
						if ( null != parentDir ) { 
							if ( !parentDir.isDirectory() ) {
								parentDir.mkdirs(); 
							}
						}
		 
						FileOutputStream out = new FileOutputStream(unzipFile, false);
						BufferedOutputStream fout = new BufferedOutputStream(out, BUFFER_SIZE);
						try {
							
							int size;
						    while ( (size = zin.read(buffer, 0, BUFFER_SIZE)) != -1 ) {
							    fout.write( buffer, 0, size );
						    }

						    // read returns -1 at the end of the current entry, so the loop copies
						    // one entry only; closeEntry then leaves the stream ready for
						    // getNextEntry.
						    zin.closeEntry();
						}
						finally {
							fout.flush();
							fout.close();
						}

					}
								
				}
							
			}
		    finally {
				zin.close();
			}
		} catch (Exception e) {
		    // Every failure is logged and thrown on, so a failed extraction never looks like success.
		    Log.e(TAG, "Unzip exception", e);
		    throw e;
		}
	}

	public boolean unzipAsync(final String zipFile, final String location){
		
		Log.d( "unzipAsync" , "startThread") ;
		mThreadResult = 0;
		mThread = new Thread(new Runnable(){
			@Override
			public void run(){
			    try {
			    	unzip(zipFile, location) ;
			    	mThreadResult = 1;
			    	Log.d( "unzipAsync" , "finish.") ;
			    } 
			    catch (Exception e) {
			    	mThreadResult = -1;
			    	Log.d( "unzipAsync" , "error:" + e.getMessage() ) ;
			    }

			}
		});
		
		mThread.start();
		
		// The return value only says a thread was started; the outcome comes from
		// getUnzipAsyncResult.
		return true;
	}
	
	public int getUnzipAsyncResult(){
		int result = 0;
		if(mThread != null)
		{
			// While the thread is alive, 0 is reported whatever mThreadResult holds; if unzipAsync
			// was never called, mThread is null and 0 is returned too.
			if(mThread.isAlive())
			{
				result = 0;
			}
			else
			{
				result = mThreadResult;
			}
		}
		return result;
	}
    
}
