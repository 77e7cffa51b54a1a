/*
 * Fetches content through HttpURLConnection, either returning it as one string or saving it to a
 * file through MyFileUtils. Before connecting, each network method replaces the calling thread's
 * StrictMode policy with one that permits everything when the API level is above versionBase, so
 * the request can run on any calling thread. downFile obtains its stream from
 * getInputStreamFromURL and closes that stream itself.
 */
package com.cyvono.cloudgateway;

import android.os.Build;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MyFileDownloader {
	
	private URL url = null; 
	/**
	 * Android API level compared with Build.VERSION.SDK_INT; only levels above it get the
	 * StrictMode change.
	 */
	int versionBase = 8;
	
	public MyFileDownloader(){
	}
	
	// download as text
	public String download(String urlStr){
		// permitAll also lifts StrictMode's ban on network access from the main thread, and the
		// new policy remains on this thread after the call.
		if (Build.VERSION.SDK_INT > versionBase) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		StringBuffer sb = new StringBuffer();
		String line = null;
		BufferedReader buffer=null; 
		try {
			url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));

			// readLine strips line terminators, so lines are joined with no separator, and "a\nb"
			// comes back as "ab". On any failure, whatever was read so far is returned, which is
			// "" if nothing was read.
			while((line = buffer.readLine()) != null){
				sb.append(line);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(buffer != null){
				try {
					buffer.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
		return sb.toString(); 
	}
	
	// download to a file
	public int downFile(String urlStr, String path, String fileName){
		
		InputStream inputStream = null;
		try {
			MyFileUtils fileUtils = new MyFileUtils();
			// An existing file is removed before writing; if the removal fails, nothing is
			// downloaded.
			if(fileUtils.isFileExist(path + fileName)){
				if(fileUtils.removeFile(path + fileName)){
					inputStream = getInputStreamFromURL(urlStr);
					System.out.println("InputStream: " + inputStream);
					File resultFile = fileUtils.write2SDFromInput(path, fileName, inputStream);
					if(resultFile == null){
						return -1;
					}
				}else{
					return 1;
				}
			}else{
				inputStream = getInputStreamFromURL(urlStr);
				System.out.println("InputStream: " + inputStream);
				File resultFile = fileUtils.write2SDFromInput(path, fileName, inputStream);
				if(resultFile == null){
					return -1;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			// Closes the stream on every return path, including the early -1 returns.
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Returns null if the URL is malformed or the connection fails; on success the caller owns the
	 * stream and must close it.
	 */
	public InputStream getInputStreamFromURL(String urlStr){
		InputStream inputStream=null;
		if (Build.VERSION.SDK_INT > versionBase) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		try {
			url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			inputStream = urlConn.getInputStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return inputStream;
	}
	
}
