/*
 * Helpers for the directories under UpdateTab.getUpdatePath(): creating and sizing them, counting
 * and deleting their files, moving backup files back into update/, and copying files. They also
 * load the bundled modification-time JSON that ConnectionManager uses for conditional requests.
 * Methods that walk a directory post one progress increment per entry through the context's
 * handler, so the dialog is changed only on the UI thread.
 */
package com.ralnotor.reader.cds;

import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.StatFs;

import com.ralnotor.reader.Reader;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.objects.tabs.UpdateTab;
import com.ralnotor.reader.utils.RALNOTORLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * 
 * Utility class for files and directories used by updates.
 *
 */

public class IOUtil {
    private static final String TAG = "IOUtil";
    private IOUtil(){}
    
	/** Returns json from the if_modified_since asset with modification times of resources.*/
	static JSONObject getJSON()
	{
		AssetManager assets =  Manager.getInstance().getContext().getAssets();
		InputStream inputStream=null;
		JSONObject jo = null;
		try {
			// Sizes the buffer with available() and reads once, relying on the asset coming back
			// whole. Any failure is logged and null is returned, and ConnectionManager then uses
			// only the stored dates.
			inputStream = assets.open("if_modified_since.json");
			int size = inputStream.available();
			byte[] buffer = new byte[size];
			inputStream.read(buffer, 0, buffer.length);
			String content=new String(buffer);
			jo = new JSONObject(content);
		} catch (Exception ioe) {
			RALNOTORLogger.d(TAG, "Problem with reading if_modified_since file from resource "+ioe);
		} finally {
			if(inputStream!=null) {
				try{
					inputStream.close();
				}catch(Exception e){
				}
				
			}
		}
		
		return jo;
	}
	
	public static void cleanUpDir(String dirName, final ProgressDialog progressDialog)
	{
	    // Only paths that contain Reader.PACKAGE_NAME are touched; null or other paths are skipped
	    // with a log line.
	    if(dirName != null && dirName.contains(Reader.PACKAGE_NAME)) {
	        try{
                File path=new File(dirName);
                RALNOTORLogger.d(TAG, "**** Cleaning up " + path.getAbsolutePath());         
                
                if(path.exists() && path.isDirectory()) {	
                    String[] content = path.list();
                    
                    for(int i = 0; i<content.length; i++) {
                        // Entries are appended to dirName directly, so dirName must end with a
                        // separator.
                        String curpath = dirName+content[i];
                        RALNOTORLogger.d(TAG, "Deleting file: "+curpath);
                        File file=new File(curpath);
                        // File.delete fails for a non-empty subdirectory; the outcome is only
                        // logged after a fresh existence check.
                        file.delete();
                        file = new File(curpath);
                        if (file.exists()){
                            RALNOTORLogger.d(TAG, "FILE "+curpath+" WAS NOT DELETED");
                        } else {
                            RALNOTORLogger.d(TAG, "File "+curpath+" deleted successfuly");
                        }
                        
                        if (progressDialog != null) {                            
                            Manager.getInstance().getContext().handler.post(new Runnable() {
                                public void run() {
                                    progressDialog.incrementProgressBy(1);
                                }
                            });
                        }
                    }	
                    
                    // The directory itself is removed last, which fails if any entry remains.
                    if (!path.delete()){
                        RALNOTORLogger.d(TAG, "Cleaning problem: "+dirName);
                    }
                }
                
                RALNOTORLogger.d(TAG, "**** Clean up END");
            }
            catch(Exception e) {
                
            }
	    } else {
	        RALNOTORLogger.d(TAG, "SKIPPING CLEANING "+dirName);
	    }	    
	}
	
	/**
	 * Creates specified directory and returns free space on the update path. 
	 * @param dirName
	 * @return Number of free blocks * block size.
	 */
	public static long createDir(String dirName)
	{
		// dirName is appended as given; for example, "update/" gives the update path followed by
		// "update/".
		String path = UpdateTab.getUpdatePath() + dirName;
		File dir=new File(path); 
		RALNOTORLogger.d(TAG, "CREATING "+dir.getAbsolutePath());
		if (!dir.exists() || !dir.isDirectory()){	
			// mkdirs also creates any missing parent directories.
			dir.mkdirs();
		}
        StatFs fs=new StatFs(UpdateTab.getUpdatePath());
		
		// Casting to long before multiplying avoids int overflow on large volumes: 4096-byte
		// blocks × 1,000,000 free blocks give 4,096,000,000, which is above Integer.MAX_VALUE.
		return (long)fs.getBlockSize() * fs.getAvailableBlocks();		
	}
	
	public static String getDirPath(String dirName)
	{
		return UpdateTab.getUpdatePath() + dirName;
	}
	
	public static int getDirFileCount(String dir)
    {
        File path=new File(dir);
        if(path.exists()) {  
            String[] content = path.list();            
            // list() returns null when the path is not a readable directory, and 0 is returned
            // then.
            return content!=null? content.length : 0;
        }
        return 0;
    }
	
	/**
	 * Renames files in backup directory and places them in update directory.
	 * Updates current progress dialog.
	 * @param progressDialog
	 */
	public static void rollback(final ProgressDialog progressDialog) {
	    String backup=getDirPath("backup/");
        String update=getDirPath("update/");
        
        File path=new File(backup);
        if (path.exists()){
            // Each entry of backup/ is moved by renaming it to the same name in update/, with one
            // progress tick per entry.
            File[] content = path.listFiles();
            final Handler handler = Manager.getInstance().getContext().handler;
            for(int i =0; i < content.length; i++) {
                File file = content[i];
                File destFile = new File(update+file.getName());                
                file.renameTo(destFile);
                RALNOTORLogger.d(TAG, "RLBCK "+file.getAbsolutePath()+" -> "+destFile.getAbsolutePath());
                if (progressDialog != null) {
                    handler.post( new Runnable() {
                        public void run() {
                            progressDialog.incrementProgressBy(1);
                        }
                           
                    });  
                }
            }
        }
	}
	
	public static void copyfile(File srFile, File dtFile) throws Exception{
        InputStream in = null;
        OutputStream out = null;
        try{
          in = new FileInputStream(srFile);
          if (!dtFile.exists()) {
              dtFile.createNewFile();
          }          
          // FileOutputStream truncates an existing destination, so its old content is replaced.
          out = new FileOutputStream(dtFile);
          
          byte[] buf = new byte[1024];
          int len;
          // Copies in 1024-byte chunks until read returns -1.
          while ((len = in.read(buf)) > 0){
            out.write(buf, 0, len);
          }
          in.close();
          out.close();          
        }
        catch(Exception e){
          // Failures are logged and rethrown; the finally block closes whichever streams were
          // opened.
          RALNOTORLogger.e(TAG, "copy failed", e);
          throw e;
        }
        finally {
          // Closing again after a successful copy does nothing.
          if (in != null) {
              try{
                  in.close();
              }catch(Exception e){
              }
          }
          if (out != null) {
              try{
                  out.close();
              }catch(Exception e){
              }
          }
        }
      }
	
}
