/*
 * Sign-up screen. Send first checks that both fields are filled, then posts the email and password
 * to the server's member-join page and reports the result in a dialog that cannot be dismissed
 * without pressing confirm. Only a reply of exactly "success" counts as joined; a null reply or
 * any other text shows join_fail. Confirming the success dialog, the cancel button and the Back
 * key each open MainActivity and finish this screen, while confirming a failure dialog leaves the
 * user here to edit the fields.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

/**
 * Signs up a new member with email and password. Success and every way out lead to MainActivity.
 */
public class JoinusActivity extends Activity {

	CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// 設置為沒有標題的風格
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 設定螢幕為縱向固定
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_joinus);

		// 建立取消按鈕代碼
		Button cancelBtn = (Button)findViewById(R.id.joinusCancelButton);
		cancelBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				goMainPage();
			}
		});

		// 建立送出按鈕代碼
		Button sendBtn = (Button)findViewById(R.id.joinusSendButton);
		sendBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				String emailStr = ((EditText)findViewById(R.id.joinusEmailEditText)).getText().toString();
				String passStr = ((EditText)findViewById(R.id.joinusPasswordEditText)).getText().toString();

				// 判斷輸入是否空白
				if(emailStr.equals("") || passStr.equals("")){
					// Passing false keeps the user on this screen after confirming, so they can
					// fill in the empty field.
					showJoinDialog(R.string.please_input_complete_info, false);
				}else{
					MyHttpPost mhp = new MyHttpPost();
					// The request blocks the click handler until the server replies, and only then
					// is a dialog shown.
					String retStr = mhp.memberJoin(serverWebPostUrl+"CloudPowerHttpPostMemberJoin.php", emailStr, passStr);
					// Comparing from the literal side makes a null reply after a network failure
					// count as a failure, without an exception.
					if("success".equals(retStr)){
						showJoinDialog(R.string.join_success, true);
					}else{
						showJoinDialog(R.string.join_fail, false);
					}
				}
			}
		});
	}

	// confirm closes the dialog, or goes to the login page when toMain
	void showJoinDialog(int messageId, final boolean toMain) {
		AlertDialog.Builder builder = new AlertDialog.Builder(JoinusActivity.this);
		builder.setTitle(R.string.joinus);
		builder.setMessage(messageId);
		// Without this, tapping outside or pressing Back would close the success dialog without
		// ever reaching the login page.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(toMain){
					goMainPage();
				}
			}
		});
		builder.create();
		builder.show();
	}

	@Override
	public void onBackPressed() {
		// 返回主頁面
		goMainPage();
	}

	public void goMainPage() {
		// 切換到主頁面
		Intent intent = new Intent(JoinusActivity.this , MainActivity.class);
		startActivity(intent);
		// Finishing this screen means Back from the login page does not return to the sign-up
		// form.
		finish();
	}

}
