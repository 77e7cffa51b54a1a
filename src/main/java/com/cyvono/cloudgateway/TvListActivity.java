/*
 * Lets the user pick an infrared code for a TV or air conditioner and returns it to the activity
 * that started this one. onCreate reads the "TYPE" extra, loads a list of names and a parallel
 * list of code lines from asset files, and shows the names in a list. Tapping a name splits its
 * code line on commas and offers the pieces in a dialog; picking one returns name and code joined
 * by a hyphen under "Code". Pressing back also returns RESULT_OK, but with an empty "Code".
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TvListActivity extends Activity {
	/**
	 * Entry k of nameData and entry k of codeData come from line k of their two files, so a tapped
	 * list position indexes both arrays.
	 */
	private String[] nameData;
	private String[] codeData;
	private ArrayAdapter<String> listAdapter;
	ListView listView;
	private String nameChoice, codeChoice;
	
	MyDBHelper dbhelper = new MyDBHelper(this);
	MyDBOperation myDBOp = new MyDBOperation(dbhelper);
	EquInfoShareObject equInfoShareObj;
	MyHttpPost mhp = new MyHttpPost();
	CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
	/**
	 * These sizes fix the length of both arrays, and so the number of rows the list shows.
	 */
	private final int CODE_LEN_TV = 255;
	private final int CODE_LEN_AC = 185;
	private final String IR_CODE_TV_NAME_TW_FILE = "irCodeTvNameTW.txt";
	private final String IR_CODE_TV_CODE_TW_FILE = "irCodeTvCodeTW.txt";
	private final String IR_CODE_AC_NAME_TW_FILE = "irCodeAcNameTW.txt";
	private final String IR_CODE_AC_CODE_TW_FILE = "irCodeAcCodeTW.txt";
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {
    	
    	// The title bar must be removed before setContentView, so this call comes first.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_list);
        
        Intent it = getIntent();
        String type = it.getStringExtra("TYPE");
        System.out.println("type: " + type);
	    equInfoShareObj = new EquInfoShareObject();

	    int codeLen = CODE_LEN_TV;
	    // Only "AC" selects the shorter array; any other value keeps the TV length.
	    if(type.equals("AC")) codeLen = CODE_LEN_AC;
	    nameData = new String[codeLen];
        codeData = new String[codeLen];
        String strLine = "";
		StringBuilder sb = new StringBuilder();  
        int i = 0;
        AssetManager am = null;
        InputStream is = null;
        BufferedReader buf = null;
        try {  
            am = getResources().getAssets();
            // Names and codes are kept in two asset files, one entry per line
            if(type.equals("TV")) is = am.open(IR_CODE_TV_NAME_TW_FILE);
            else is = am.open(IR_CODE_AC_NAME_TW_FILE);
            buf = new BufferedReader(new InputStreamReader(is, "UTF-8"));  
            
            // Each line becomes one entry, and i counts the lines read so far.
            while ((strLine = buf.readLine()) != null) {
            	nameData[i] = strLine;
            	i++;
            }
            buf.close();
            
            if(type.equals("TV")) is = am.open(IR_CODE_TV_CODE_TW_FILE);
            else is = am.open(IR_CODE_AC_CODE_TW_FILE);
            buf = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            
            // The counter restarts so that code line k lands beside name line k.
            i = 0;
            while ((strLine = buf.readLine()) != null) {
            	codeData[i] = strLine;
            	i++;
            }
            
            is.close();
            buf.close();
        } catch (IOException e) {  
            e.printStackTrace();  
        } catch (Exception e) {
			e.printStackTrace();
		} 
        
        listView = (ListView)findViewById(R.id.tvListView1);
        ArrayAdapter<String> listAdapter = null; 
        listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, nameData);  
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new OnItemClickListener(){
        	@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
        		nameChoice = nameData[position];
				
        		// A code line holds several candidate codes separated by commas; for example, the
        		// line "12,34" gives two dialog items, "12" and "34".
        		final String[] codeArr = codeData[position].split(",");
        		AlertDialog.Builder builder = new AlertDialog.Builder(TvListActivity.this);
        		builder.setTitle(R.string.code_choice2);
        		builder.setItems(codeArr, new DialogInterface.OnClickListener() {
        		    @Override
        		    public void onClick(DialogInterface dialog, int which) {
        		        codeChoice = codeArr[which];
    					// 儲存資料傳給上一個Activity
    					Intent i = new Intent();
    					Bundle b = new Bundle();
    					// For a name "A" and a chosen code "12", the caller receives "A-12".
    					b.putString("Code", nameChoice + "-" + codeChoice);
    					i.putExtras(b);
    					setResult(RESULT_OK, i);
    					finish();
        		    }
        		});
        		builder.create().show();

			}
        	
        });
        
    } 
    
    /**
     * Back still reports RESULT_OK, so the caller must treat an empty "Code" string as no choice.
     */
    @Override
	public void onBackPressed() {
		// 儲存資料傳給上一個Activity
		Intent i = new Intent();
		Bundle b = new Bundle();
		nameChoice = "";
		b.putString("Code", nameChoice);
		i.putExtras(b);
		setResult(RESULT_OK, i);
		finish();
	}

}
