/*
 * Shows a title text with a button that opens TvListActivity for a result with TYPE "TV", and puts
 * the "Code" it returns into the title. A long press on the title asks whether to reset it to the
 * no-code label; the back button finishes the screen.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class TabAuxActivity extends Activity {
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult.
	 */
	private final int EDIT = 1;
	private TextView choiceTextView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_aux);
       
        Button codeChoiceBtn = (Button)findViewById(R.id.tabAuxCodeChoiceButton);
        Button backBtn = (Button)findViewById(R.id.tabAuxBackButton);
        choiceTextView = (TextView)findViewById(R.id.tabAuxTitleTextView);
        
        codeChoiceBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	selectCode();
            }
        });
        
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finishPage();
            }
        });
        
        
        choiceTextView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ShowAlertDialogAnd3Button();
				// Returning false leaves the long click unconsumed, so other long-click handling
				// on the view may still run.
				return false;
			}




		});
	}
	
    
    public void selectCode(){
    	Intent intent = new Intent(this, TvListActivity.class);
    	intent.putExtra("TYPE", "TV");
    	startActivityForResult(intent, EDIT);
    }
    	
    public void finishPage(){
    	finish();
    }
    
    //增加OnActivityResult調變方法
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	// The result code is not checked: any returned Intent with extras updates the title.
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	//EDIT辨識的常數
    	switch (requestCode){
    	case EDIT:
    		//取出Intent存的字串資料
    		//取得某個Activity回傳的Intent物件
    		if (data != null && data.getExtras() != null) {
    			Bundle bundle = data.getExtras();
    			// If the extras carry no "Code", getString gives null and the title is cleared.
    			choiceTextView.setText(bundle.getString("Code"));
    		}
    		break;
    	default:
    		break;
    	
    	}    	
    }
    
    
   //Alert Dialog
    private void ShowAlertDialogAnd3Button()
    {

        AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);

        //Title
        MyAlertDialog.setTitle(R.string.clear_factory_code);

        //Confirm Message
        MyAlertDialog.setMessage(R.string.clear_factory_code);

        //Button Listener
        MyAlertDialog.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener(){
                    // "Yes" puts the no-code label back into the title.
                    public void onClick(DialogInterface dialog, int which){
                        //清除已選的原廠碼
                        choiceTextView.setText(R.string.no_factory_code_select);
                    }
                });

        // A null listener means "No" just dismisses the dialog.
        MyAlertDialog.setNegativeButton(R.string.no, null);

        //Show MyAlertDialog
        MyAlertDialog.show();

    }
}
