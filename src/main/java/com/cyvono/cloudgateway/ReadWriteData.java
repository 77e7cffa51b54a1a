/*
 * Stores and loads small text files in a CloudOutlet folder on external storage. These are a saved
 * Wi-Fi list, the last used SSID, and TV or AC IR code JSON. Each public method first checks that
 * storage is mounted. It then builds the path from the storage root, a separator, the folder name
 * and a file name that starts with a slash. I/O errors are swallowed and become a status code or a
 * partial result. The write methods create the folder if needed and replace the whole file. The
 * read methods return only the first line, except readIrCode, which joins every line.
 */
package com.cyvono.cloudgateway;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ReadWriteData {
	/**
	 * Folder under the external storage root; the file-name fields below begin with "/", so
	 * concatenation gives paths such as CloudOutlet/cloudOutletWifiList.txt.
	 */
	private static String myDir = "CloudOutlet";
	private static String userWifiList = "/cloudOutletWifiList.txt";
	private static String userLastWifiSsid = "/cloudOutletLastWifiSsid.txt";
	private static String irCodeTv = "/irCodeTv.json";
	private static String irCodeAc = "/irCodeAc.json";
	public ReadWriteData(){
	}
	
	/**
	 * Returns 0 only for MEDIA_MOUNTED; any other state, such as read-only or removed, gives -1,
	 * which callers turn into null or -1.
	 */
	public int chkSDIsReadWritable(){
		//判斷當前手機是否有SD卡
		String status=Environment.getExternalStorageState();
		if(!status.equals(Environment.MEDIA_MOUNTED)){
		  return -1;	
		}else{
		  return 0;
		}	
	}
	
	
	
	//讀取 userWifiList.txt
	public String readWifiList() {
		if(chkSDIsReadWritable() == -1){
		  return null;	
		}
		String result = null;
		String usrFilePath = myDir + userWifiList;
		File file=new File(Environment.getExternalStorageDirectory()+ File.separator + usrFilePath);
		// Starting from an empty string means a file that cannot be opened yields an empty result;
		// null comes back only when storage is not mounted or the file is empty, since readLine
		// returns null at end of stream.
		result = new String();
		try
	    {
	      FileInputStream inStream = new FileInputStream(file);
	      BufferedReader bff = new BufferedReader(new InputStreamReader(inStream));
	      // Only the first line is kept; content written across several lines would be cut at the
	      // first break.
	      result = bff.readLine();
	      inStream.close();
	    }
		catch (FileNotFoundException e){
	    	e.printStackTrace();
	    }catch (IOException e){
	    	e.printStackTrace();
	    }
		return result;
	}
		
	//寫入 userWifiList.txt
	public int writeWifiList(String wifiList)
	{
		if(chkSDIsReadWritable() == -1){
		  return -1;	
		}
		
		// okFlag stays -1 unless the write finishes, so any exception in the try reports -1.
		int okFlag = -1;
		String usrFilePath = myDir + userWifiList;
		File path = Environment.getExternalStorageDirectory();
		String dirName=path.getPath()+File.separator+myDir;

		File fdir=new File(dirName);
		// mkdir creates only the last path level and its result is not checked; if the folder
		// still does not exist, the open below throws and -1 is returned.
		if(!fdir.exists()){
			//如果資料夾不存在則以下指令建立資料夾
			fdir.mkdir();
		}
		File file=new File(Environment.getExternalStorageDirectory()+ File.separator + usrFilePath);
		String content = wifiList;  

	    // FileOutputStream replaces any previous content; getBytes uses the platform default
	    // charset.
	    // 打開文件 
	    try (FileOutputStream outStream = new FileOutputStream(file))  
	    {  

	      // 將字符串.getBytes(), 寫入到檔案中
	      outStream.write(content.getBytes());  
	      // 關閉存放該檔案的暫存區
	      outStream.close();  
	      okFlag = 0;
	    }
	    catch (Exception e){
	    	
	    }
		return okFlag;
	}
	
	//讀取 userLastWifiSsid.txt
	public String readLastWifiSsid() {
		if(chkSDIsReadWritable() == -1){
		  return null;	
		}
		String result = null;			
		String usrFilePath = myDir + userLastWifiSsid;			
		File file=new File(Environment.getExternalStorageDirectory()+ File.separator + usrFilePath);			
	    // Same result rules as readWifiList: null when unmounted or the file is empty, an empty
	    // string when the file cannot be opened.
	    result = new String();
	    try
	    {
	      FileInputStream inStream = new FileInputStream(file);
	      BufferedReader bff = new BufferedReader(new InputStreamReader(inStream));
	          	    				
	      result = bff.readLine();
	      inStream.close();
	    }
	    catch (FileNotFoundException e){
	    	e.printStackTrace();
	    }catch (IOException e){
	    	e.printStackTrace();
	    }
	    return result;			
	}
		
	//寫入 userLastWifiSsid.txt
	public int writeLastWifiSsid(String ssid)
	{
		if(chkSDIsReadWritable() == -1){
		  return -1;	
		}
		// Mirrors writeWifiList for the SSID file; a null ssid throws inside the try and also
		// returns -1.
		int okFlag = -1;
		String usrFilePath = myDir + userLastWifiSsid;
		File path = Environment.getExternalStorageDirectory();
		String dirName=path.getPath()+File.separator+myDir;

		File fdir=new File(dirName);
		if(!fdir.exists()){
			//如果資料夾不存在則以下指令建立資料夾
			fdir.mkdir();
		}
		File file=new File(Environment.getExternalStorageDirectory()+ File.separator + usrFilePath);
		String content = ssid;  

	    // 打開文件 
	    try (FileOutputStream outStream = new FileOutputStream(file))  
	    {  

	      // 將字符串.getBytes(), 寫入到檔案中
	      outStream.write(content.getBytes());  
	      // 關閉存放該檔案的暫存區
	      outStream.close();  
	      okFlag = 0;
	    }
	    catch (Exception e){
	    }
		return okFlag;
	}
	
	//讀取 irCodeTv.json or irCodeAc.json
	public String readIrCode(String type) {
		if(chkSDIsReadWritable() == -1){
		  return null;	
		}
		String result = null;
		String irCode = "";
		StringBuilder sb = new StringBuilder();		
		// Any type other than "TV" or "AC" leaves irCode empty, so the path names the folder
		// itself, opening it fails, and an empty string is returned.
		if(type.equals("TV")){
			irCode = irCodeTv;
		}else if(type.equals("AC")){
			irCode = irCodeAc;
		}	
		String usrFilePath = myDir + irCode;	
		File file=new File(Environment.getExternalStorageDirectory()+ File.separator + usrFilePath);
	    try{
	      FileInputStream inStream = new FileInputStream(file);
	      BufferedReader bff = new BufferedReader(new InputStreamReader(inStream));
	      String line = "";
	      // Lines are appended with no separator, so the returned JSON loses its line breaks; each
	      // line is also echoed to standard output.
	      while ((line = bff.readLine()) != null) {
	    	  System.out.println("line: " + line);
	    	  System.out.println("=============");
	    	  sb.append(line);
	      }
	      inStream.close();
	    }catch (FileNotFoundException e){
	    	e.printStackTrace();
	    }catch (IOException e){
	    	e.printStackTrace();
	    }catch (Exception e) {
	    	e.printStackTrace();
	    }
	    // Whatever was read before an error is still returned, so a failure partway through gives
	    // a partial string rather than null.
	    result = sb.toString();  
	    return result;			
	}
}
