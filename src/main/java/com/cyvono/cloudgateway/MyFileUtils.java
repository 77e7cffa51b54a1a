/*
 * Creates, checks and deletes files and folders under the external storage root, and copies an
 * input stream into a file there. Every name is appended to SDPATH, the root plus a slash, so
 * callers pass relative paths. write2SDFromInput makes the folder first, then the file, then
 * streams into it.
 */
package com.cyvono.cloudgateway;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MyFileUtils {

	/**
	 * Copy buffer size in bytes: 4 * 1024 = 4096.
	 */
	private int FILESIZE = 4 * 1024;
	private String SDPATH;
	
	public String getSDPATH(){
		return SDPATH;
	}
	public MyFileUtils(){
		SDPATH = Environment.getExternalStorageDirectory()+"/";
	}
	
	public File createSDFile(String fileName) throws IOException{
		File file = new File(SDPATH + fileName);
		// createNewFile leaves an existing file in place and its result is ignored, so the same
		// File is returned either way.
		file.createNewFile();
		System.out.println("file: " + file);
		return file;
	}
	
	public File createSDDir(String dirName){
		File dir = new File(SDPATH + dirName );
		// mkdir makes only the last folder level, and its result is not checked.
		dir.mkdir();
		System.out.println("dir: " + dir);
		return dir;
	}
	
	public boolean isFileExist(String fileName){
		File file = new File(SDPATH + fileName);
		return file.exists();
	}
	/**
	 * Returns null if the file cannot be created or the copy fails (no input stream, or a failed
	 * read or write). An error on close is only printed.
	 */
	public File write2SDFromInput(String path,String fileName,InputStream input){
		
		File file = null;
		OutputStream output = null;
		
		try {
			createSDDir(path);
			// path must end with a separator because it is joined straight to fileName; opening
			// the stream then empties any existing content.
			file = createSDFile(path + fileName);
			output = new FileOutputStream(file);
			byte buffer [] = new byte [FILESIZE];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
				buffer = new byte[FILESIZE];
			}
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			file = null;
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}
	
	public boolean removeFile(String fileName){
		
		boolean ret = false;
		File file = new File(SDPATH + fileName);
		try{
			ret = file.delete();
		} catch(Exception ex){
			System.out.println("some ex:"+ex);
		}
		return ret;
	}
}
