/*
 * Shows the power timers of one device, a page at a time, as rows built in code from JSON fetched
 * through MyHttpPost. onCreate checks the network, reads the user name and ssid from
 * EquInfoShareObject and the device serial and name from the Intent, then calls myOnStart.
 * myOnStart wires the add and page buttons, fetches the total count and one page, and rebuilds
 * every row. Paging (pageView, then getMutiItemDialog) and each confirmed delete change the static
 * startRow or the server data and then call myOnStart again. onPause and onResume stamp times into
 * OperationTimeout, and a timeout logs out and returns to MainActivity.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paging state lives in static fields, so it is shared by every instance in the process and
 * outlives this screen; a new instance opens at the last chosen page offset.
 */
public class CloudPower2111BTTimerListActivity extends Activity {
  /**
   * Zero-based row offset of the page to fetch. Only setStartRow changes it: the page dialog sets
   * it, and a failed page fetch resets it to 0.
   */
  private static int startRow = 0;
  /**
   * Rows asked for per fetch and the page size used by pageView and getMutiItemDialog.
   */
  private static int pageRows = 20;
  /**
   * Count of all timers for the device, across all pages, from the last fetch. It drives the add
   * limit and the number of pages offered.
   */
  private static int totalRows = 0;
  /**
   * Reused by both long-press delete dialogs. The network dialog in onCreate declares a local with
   * the same name instead.
   */
  AlertDialog.Builder builder1;
  public EquInfoShareObject equInfoShareObj;
  private boolean noAd = false;
  int initPage = 1;

  /**
   * Every server call on this screen goes through this one instance.
   */
  MyHttpPost mhp = new MyHttpPost();
  String _devSerial = new String();
  String _devName = new String();
  int equTypeIdInt = CloudPowerDevTypeEnum.cloudPower2111bt.Getid();
  /**
   * Device type id as a string, sent with each fetch, delete and count request.
   */
  String _equTypeId = String.valueOf(equTypeIdInt);

  String usrName = new String();
  String ssid = new String();

  CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
  /**
   * Base URL that each request extends with a script name. It is read at construction, so it
   * depends on cloudPowerServerInfo being initialized on the line above.
   */
  String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");

  /**
   * Holds the pause and resume stamps, in epoch seconds, for the inactivity check in onResume.
   */
  OperationTimeout operationTimeout = new OperationTimeout();

  int loadingSleepTime = 300;

  /* Set TotalRows */
  public void setTotalRows(int totalRows) {
    // Writes the static field, so the value is visible to every instance.
    CloudPower2111BTTimerListActivity.totalRows = totalRows;
  }

  public int getTotalRows() {
    return totalRows;
  }

  /* Set StartRow Number */
  public void setStartRow(int startRow) {
    // The next myOnStart call fetches its page from this offset.
    CloudPower2111BTTimerListActivity.startRow = startRow;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // requestWindowFeature must run before setContentView, or Android throws, so these calls come
    // first.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE); // remove title bar
    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // force portrait
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_cloud_power2111_bt_timer_list);

    equInfoShareObj = new EquInfoShareObject();
    // Get share variable
    usrName = equInfoShareObj.getUserName();
    ssid = equInfoShareObj.getSsid();
    
    // Check whether to connect Internet, or not
    if (InternetConnection.checkInternetConnection(this) != true) {
      // Offline, the dialog can't be cancelled. Its only button closes the screen, and no list is
      // built.
      AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
      builder1.setTitle(R.string.quit_program);
      builder1.setMessage(R.string.check_network);
      builder1.setCancelable(false);
      builder1.setPositiveButton(R.string.confirm,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              finish();
            }
          });
      builder1.create();
      builder1.show();
    } else {
      // Both stamps start at the same epoch second, so the onResume that follows onCreate checks
      // against a pause time from this launch.
      operationTimeout.setPauseTime(System.currentTimeMillis() / 1000L);
      operationTimeout.setResumeTime(System.currentTimeMillis() / 1000L);
      /*---------------------------------------------------------------------------------------*/
      // Get Intent parameters
      Intent intent = getIntent();
      // The serial is sent with the count and page fetches. Both values are passed to the add
      // screen under the same lowercase keys.
      _devSerial = intent.getStringExtra("devSerial");
      _devName = intent.getStringExtra("devName");
      myOnStart();
    }
  }

  /**
   * Can run many times: from onCreate, from the page dialog, after each delete, and once more from
   * itself after a failed page fetch. Each run sets the two button listeners again, fetches again
   * and rebuilds the list from scratch.
   */
  public void myOnStart() {
    /*-------------- Timer Add Label ---------------*/
    final Button addLabel = (Button) findViewById(R.id.cloudPower2111BTTimerListAddLabel);
    addLabel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // The cap checks the total over all pages, not the rows shown. With 20 timers, add shows
        // the toast instead of opening the add screen.
        if (getTotalRows() < 20) {
          addTimer();
        } else {
          Toast.makeText(getApplicationContext(),
              R.string.timer_rows_not_more_then_20, Toast.LENGTH_SHORT)
              .show();
        }
      }
    });
    /*--------------------- Page Label ----------------------*/
    Button pageLabel = (Button) findViewById(R.id.cloudPower2111BTTimerListPageLabel);
    pageLabel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        pageView();
      }
    });

    // Any exception while building ends it with a data error toast, so a failure part way through
    // leaves only the rows added so far.
    try {
      LinearLayout listLayout = (LinearLayout) findViewById(R.id.cloudPower2111BTTimerListButtonlayout);
      Button btn = new Button(this);

      // The count is stored before the page fetch. That way the add limit and pageView use the
      // fresh total even when the page fetch fails.
      int totalRows = mhp.getCloudPowerTimerTotalRowsByUserName(
          serverWebPostUrl + "CloudPowerHttpPostTimerTotalRowsGet.php",
          usrName, ssid, _equTypeId, _devSerial);
      setTotalRows(totalRows);

      // Asks for pageRows rows starting at offset startRow. For example, page 3 gives startRow 40,
      // so the request asks for 20 rows from offset 40.
      JSONArray devArray = mhp.getCloudPowerTimerInfoByUserName(
          serverWebPostUrl + "CloudPowerHttpPostTimerInfoGet.php", usrName, ssid,
          _equTypeId, _devSerial, startRow, pageRows);

      // If the page fetch fails while timers exist on a later page, the list goes back to the
      // first page and is rebuilt from scratch once; on the first page it stays empty. When that
      // call returns, the rest of this pass still runs with the null array, so nothing more is
      // drawn here.
      if (devArray == null && totalRows != 0) {
        Toast.makeText(getApplicationContext(), R.string.update_data_error,
            Toast.LENGTH_SHORT).show();
        listLayout.removeAllViews();

        // The nested call sees startRow 0, so it can't come back through this branch. Recursion
        // stops after one level.
        if (startRow != 0) {
          setStartRow(0);
          // refresh the list
          myOnStart();
        }
      }
      // With no timers at all, rows from an earlier pass are cleared even when the page fetch
      // returned null.
      if (totalRows == 0) {
        listLayout.removeAllViews();
      }

      if (devArray != null) {
        listLayout.removeAllViews();

        for (int i = 0; i < devArray.length(); i++) {
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT);

          btn = new Button(this);
          // The loop index doubles as the view id so the row's button can be found again once the
          // row is attached to listLayout. Ids run 0..n-1 within one build, and the list is cleared
          // before each build.
          btn.setId(i);
          final int id_ = btn.getId();

          // Get information
          JSONObject jsonObject = (JSONObject) devArray.opt(i);
          // Declare variables
          String tmpTimerId = new String();
          String tmpEquName = new String();
          String tmpSerialNum = new String();
          String tmpWeek_chk_data = new String();
          String tmpStartHour = new String();
          String tmpStartMins = new String();
          String tmpStartYear;
          String tmpStartMonth;
          String tmpStartDate;
          String tmpSockPortData;
          String tmpTimerStartAction;
          String tmpTimerStatus;
          String tmpTimerType;

          tmpStartYear = new String();
          tmpStartMonth = new String();
          tmpStartDate = new String();
          tmpSockPortData = new String();
          tmpTimerStartAction = new String();
          tmpTimerStatus = new String();
          tmpTimerType = new String();

          // getString throws when a key is missing. The catch keeps the values read before that
          // key and leaves the rest empty. For example, a missing "timer_type" also leaves the
          // year, month and date empty, and the row shows the date form, not the week form.
          try {
            tmpTimerId = jsonObject.getString("timer_id");
            tmpEquName = jsonObject.getString("device_name");
            tmpSerialNum = jsonObject.getString("dev_serial");
            tmpStartHour = jsonObject.getString("start_hour");
            tmpStartMins = jsonObject.getString("start_mins");
            tmpWeek_chk_data = jsonObject.getString("week_chk_data");
            tmpSockPortData = jsonObject.getString("socket_port_data");
            tmpTimerStartAction = jsonObject.getString("timer_start_action");
            tmpTimerStatus = jsonObject.getString("timer_status");

            tmpTimerType = jsonObject.getString("timer_type");
            tmpStartYear = jsonObject.getString("startYear");
            tmpStartMonth = jsonObject.getString("startMonth");
            tmpStartDate = jsonObject.getString("startDate");
          } catch (Exception e) {
          }

          // For using inner class in the final String tmp...
          final String tmpTimerId2 = tmpTimerId;
          final String tmpEquName2 = tmpEquName;
          final String tmpSerialNum2 = tmpSerialNum;
          final String tmpStartHour2 = tmpStartHour;
          final String tmpStartMins2 = tmpStartMins;
          final String tmpWeek_chk_data2 = tmpWeek_chk_data;
          final String tmpTimerStartAction2 = tmpTimerStartAction;
          final String tmpSockPortData2 = tmpSockPortData;
          final String tmpTimerStatus2 = tmpTimerStatus;
          final String tmpTimerType2 = tmpTimerType;
          final String tmpStartYear2 = tmpStartYear;
          final String tmpStartMonth2 = tmpStartMonth;
          final String tmpStartDate2 = tmpStartDate;
          final String newWeekStr = new String();

          ResolveData rsvData = new ResolveData();
          // Turns the raw week data into localized day text. The week branch below colours each
          // day by checking whether this text contains that day's name.
          String newWeekStr0 = rsvData.resolveTimerWeek(tmpWeek_chk_data,
              getApplicationContext());

          // Pads for display only: hour "7" and minutes "5" show as "07:05". The final copies
          // above were taken before padding, so the edit screen gets "7" and "5".
          if (tmpStartHour.length() < 2) {
            tmpStartHour = "0" + tmpStartHour;
          }
          if (tmpStartMins.length() < 2) {
            tmpStartMins = "0" + tmpStartMins;
          }

          // Set text to the buttons
          btn.append(tmpStartHour + ":" + tmpStartMins + "  ");

          // Set the button with black color
          btn.setTextColor(Color.BLACK);

          // Set the button with bigger text
          btn.setTextSize(38);

          // Set the background of Button
          if (tmpTimerStatus.equals("on")) {
            btn.setBackgroundResource(R.drawable.aliceblue);
          } else {
            btn.setBackgroundResource(R.drawable.aliceblue);
          }

          // Setting Start hours button
          btn.setGravity(Gravity.LEFT);
          LinearLayout.LayoutParams params_btn = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
          btn.setLayoutParams(params_btn);

          // Dynamic creating layout
          LinearLayout layout2 = new LinearLayout(this);
          layout2.setOrientation(LinearLayout.HORIZONTAL);
          LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
          layout2.setLayoutParams(params2);
          layout2.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
          layout2.setBackgroundResource(R.drawable.blends_blue3);
          // Alpha 20 of 255 (about 8%) makes the blend a faint tint behind the row.
          layout2.getBackground().setAlpha(20);

          LinearLayout layout3 = new LinearLayout(this);
          layout3.setOrientation(LinearLayout.VERTICAL);
          LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
          layout3.setLayoutParams(params3);
          layout3.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
          layout3.setBackgroundResource(R.drawable.blends_blue3);
          layout3.getBackground().setAlpha(20);

          LinearLayout layout4 = new LinearLayout(this);
          layout4.setOrientation(LinearLayout.HORIZONTAL);
          LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
          layout4.setLayoutParams(params4);
          layout4.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
          layout4.setBackgroundResource(R.drawable.blends_blue3);
          layout4.getBackground().setAlpha(20);

          LinearLayout layout5 = new LinearLayout(this);
          layout5.setOrientation(LinearLayout.HORIZONTAL);
          LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
          layout5.setLayoutParams(params5);
          layout5.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
          layout5.setBackgroundResource(R.drawable.blends_blue3);
          layout5.getBackground().setAlpha(20);

          LinearLayout layout6 = new LinearLayout(this);
          layout6.setOrientation(LinearLayout.VERTICAL);
          LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
          layout6.setLayoutParams(params6);
          layout6.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
          layout6.setBackgroundResource(R.drawable.blends_blue3);
          layout6.getBackground().setAlpha(20);

          LinearLayout layout8 = new LinearLayout(this);
          layout8.setOrientation(LinearLayout.HORIZONTAL);
          LinearLayout.LayoutParams params8 = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
          layout8.setLayoutParams(params8);
          layout8.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
          layout8.setBackgroundResource(R.drawable.blends_blue3);
          layout8.getBackground().setAlpha(20);

          /*-------------- layout creating week cycle start ---------------*/
          // Set the TextView
          TextView CycleTv0 = new TextView(this);
          TextView CycleTv1 = new TextView(this);
          TextView CycleTv2 = new TextView(this);
          TextView CycleTv3 = new TextView(this);
          TextView CycleTv4 = new TextView(this);
          TextView CycleTv5 = new TextView(this);
          TextView CycleTv6 = new TextView(this);

          // Only the exact type "week" shows seven day labels, Sunday first. Any other type,
          // including an empty one from a failed parse, shows a single date line.
          if (tmpTimerType.equals("week")) {
            CycleTv0.setTextSize(18);
            CycleTv0.setText(getResources().getString(R.string.sunday) + " ");

            CycleTv1.setTextSize(18);
            CycleTv1.setText(getResources().getString(R.string.monday) + " ");

            CycleTv2.setTextSize(18);
            CycleTv2.setText(getResources().getString(R.string.tuesday) + " ");

            CycleTv3.setTextSize(18);
            CycleTv3
            .setText(getResources().getString(R.string.wednesday) + " ");

            CycleTv4.setTextSize(18);
            CycleTv4
            .setText(getResources().getString(R.string.thursday) + " ");

            CycleTv5.setTextSize(18);
            CycleTv5.setText(getResources().getString(R.string.friday) + " ");

            CycleTv6.setTextSize(18);
            CycleTv6
            .setText(getResources().getString(R.string.saturday) + " ");

            // A day turns green when its localized name appears anywhere in the resolved week
            // text; otherwise it stays grey.
            if (newWeekStr0.contains(getResources().getString(R.string.sunday))) {
              CycleTv0.setTextColor(Color.GREEN);
            } else {
              CycleTv0.setTextColor(Color.GRAY);
            }
            if (newWeekStr0.contains(getResources().getString(R.string.monday))) {
              CycleTv1.setTextColor(Color.GREEN);
            } else {
              CycleTv1.setTextColor(Color.GRAY);
            }
            if (newWeekStr0
                .contains(getResources().getString(R.string.tuesday))) {
              CycleTv2.setTextColor(Color.GREEN);
            } else {
              CycleTv2.setTextColor(Color.GRAY);
            }
            if (newWeekStr0
                .contains(getResources().getString(R.string.wednesday))) {
              CycleTv3.setTextColor(Color.GREEN);
            } else {
              CycleTv3.setTextColor(Color.GRAY);
            }
            if (newWeekStr0
                .contains(getResources().getString(R.string.thursday))) {
              CycleTv4.setTextColor(Color.GREEN);
            } else {
              CycleTv4.setTextColor(Color.GRAY);
            }
            if (newWeekStr0.contains(getResources().getString(R.string.friday))) {
              CycleTv5.setTextColor(Color.GREEN);
            } else {
              CycleTv5.setTextColor(Color.GRAY);
            }
            if (newWeekStr0
                .contains(getResources().getString(R.string.saturday))) {
              CycleTv6.setTextColor(Color.GREEN);
            } else {
              CycleTv6.setTextColor(Color.GRAY);
            }

            // Add all the TextView to the layout
            layout5.addView(CycleTv0);
            layout5.addView(CycleTv1);
            layout5.addView(CycleTv2);
            layout5.addView(CycleTv3);
            layout5.addView(CycleTv4);
            layout5.addView(CycleTv5);
            layout5.addView(CycleTv6);

          } else {
            CycleTv0.setTextSize(18);
            // Year, month and date are joined with hyphens exactly as received, with no zero
            // padding.
            CycleTv0.setText(tmpStartYear + "-" + tmpStartMonth + "-"
                + tmpStartDate);
            layout5.addView(CycleTv0);
          }

          /*--------------- ImageView on / off and text start -----------------*/
          // Setting ImageView to display on & off
          ImageView actionIcon = new ImageView(this);
          // Setting ImageView to display the timer started
          ImageView statusIcon = new ImageView(this);

          // Only the exact value "on" picks the on icon. Anything else, including an empty string,
          // shows the off icon.
          if (tmpTimerStartAction.equals("on")) {
            actionIcon.setImageDrawable(getResources().getDrawable(R.drawable.on_icon));
            actionIcon.setScaleType(ScaleType.FIT_XY);
          } else {
            actionIcon.setImageDrawable(getResources()
                .getDrawable(R.drawable.off_icon));
            actionIcon.setScaleType(ScaleType.FIT_XY);
          }

          // Shows enabled only for status "on"; any other value shows the disabled icon.
          if (tmpTimerStatus.equals("on")) {
            statusIcon.setImageDrawable(getResources().getDrawable(
                R.drawable.enable_icon));
            statusIcon.setScaleType(ScaleType.FIT_XY);
          } else {
            statusIcon.setImageDrawable(getResources().getDrawable(
                R.drawable.disable_icon));
            statusIcon.setScaleType(ScaleType.FIT_XY);
          }

          // Set a EquName for output
          final TextView tmpTv1 = new TextView(this);
          final TextView tmpTv2 = new TextView(this);

          // 1 -> start, 0 -> stop
          ToggleButton actionTb = new ToggleButton(this);
          actionTb.setClickable(false);
          if (tmpTimerStartAction.equals("on")) {
            actionTb.setChecked(true);
          } else if (tmpTimerStartAction.equals("off")) {
            actionTb.setChecked(false);
          }

          // Set the background of the device name text
          tmpTv1.setBackgroundResource(R.drawable.blends_blue3);
          // Alpha 50 of 255 makes the name cell a little darker than the row's 20.
          tmpTv1.getBackground().setAlpha(50);

          // 1 -> start, 0 -> stop
          ToggleButton stateTb = new ToggleButton(this);
          stateTb.setClickable(false);
          stateTb.setTextOn(getResources().getString(R.string.start));
          stateTb.setTextOff(getResources().getString(R.string.stop));

          if (tmpTimerStatus.equals("on")) {
            stateTb.setChecked(true);
          } else {
            stateTb.setChecked(false);
          }

          tmpTv1.setText(tmpEquName);
          tmpTv1.setWidth(200);
          tmpTv1.setTextSize(22);
          tmpTv1.setLayoutParams(new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.MATCH_PARENT));
          tmpTv1.setGravity(Gravity.CENTER);
          /*--------------- ImageView on / off end -----------------*/

          // Add the components to the layout
          layout8.addView(btn);

          // Add image to display on or off
          layout8.addView(actionIcon);

          // Add image to display enable or disable
          layout8.addView(statusIcon);

          // Add the time row to the right-hand column
          layout6.addView(layout8);

          // Add the week cycle row under the time row
          layout6.addView(layout5);

          // Add the text to the layout
          layout4.addView(tmpTv1);

          // Add the right-hand column beside the device name
          layout4.addView(layout6);

          // Add the row content to the outer layout
          layout2.addView(layout4);

          // Add the row to the list layout
          listLayout.addView(layout2);

          // Find the dynamically created button by its id
          final Button myButton = (Button) findViewById(id_);

          /*------------- Dynamic object by onclick start -------------*/
          // =========== use Layout onclick ==========
          layout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              Intent intent = new Intent(
                  CloudPower2111BTTimerListActivity.this,
                  CloudPower2111BTTimerSettingActivity.class);
              intent.putExtra("FromActivity", "TimerListActivity");
              intent.putExtra("type", "edit");
              intent.putExtra("TimerId", tmpTimerId2);
              intent.putExtra("EquName", tmpEquName2);
              intent.putExtra("DevSerial", tmpSerialNum2);
              intent.putExtra("StartHour", tmpStartHour2);
              intent.putExtra("StartMins", tmpStartMins2);
              intent.putExtra("WeekChkData", tmpWeek_chk_data2);
              intent.putExtra("TimerStartAction", tmpTimerStartAction2);
              intent.putExtra("TimerStatus", tmpTimerStatus2);

              intent.putExtra("TimerType", tmpTimerType2);
              intent.putExtra("StartYear", tmpStartYear2);
              intent.putExtra("StartMonth", tmpStartMonth2);
              intent.putExtra("StartDate", tmpStartDate2);

              startActivity(intent);
              finish();
            }
          });
          // =========== use Layout onLongclick ==========
          layout2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
              builder1 = new AlertDialog.Builder(
                  CloudPower2111BTTimerListActivity.this);
              builder1.setTitle(R.string.del_timer);
              builder1.setMessage(tmpEquName2);
              builder1.setCancelable(false);
              builder1.setPositiveButton(R.string.confirm,
                  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                    int which) {
                  // The delete call's outcome isn't checked. The rebuild that follows shows
                  // whatever the server now returns for the current startRow.
                  mhp.sendCloudPowerTimerDel(
                          serverWebPostUrl + "CloudPowerHttpPostTimerDel.php",
                          usrName, ssid, tmpSerialNum2,
                          tmpTimerId2, _equTypeId);
                  myOnStart();
                }
              });
              // Cancel only dismisses the dialog; the list is left as it is.
              builder1.setNegativeButton(R.string.cancel,
                  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                    int which) {
                }
              });

              builder1.create();
              builder1.show();

              return true;
            }
          });

          // ============ use Button onclick ===========
          myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              Intent intent = new Intent(
                  CloudPower2111BTTimerListActivity.this,
                  CloudPower2111BTTimerSettingActivity.class);
              intent.putExtra("FromActivity", "TimerListActivity");
              intent.putExtra("type", "edit");
              intent.putExtra("TimerId", tmpTimerId2);
              intent.putExtra("EquName", tmpEquName2);
              intent.putExtra("DevSerial", tmpSerialNum2);
              intent.putExtra("StartHour", tmpStartHour2);
              intent.putExtra("StartMins", tmpStartMins2);
              intent.putExtra("WeekChkData", tmpWeek_chk_data2);
              intent.putExtra("TimerStartAction", tmpTimerStartAction2);
              intent.putExtra("SockPortData", tmpSockPortData2);
              intent.putExtra("TimerStatus", tmpTimerStatus2);
              intent.putExtra("TimerType", tmpTimerType2);
              intent.putExtra("StartYear", tmpStartYear2);
              intent.putExtra("StartMonth", tmpStartMonth2);
              intent.putExtra("StartDate", tmpStartDate2);
              startActivity(intent);
              finish();
            }
          });
          // =========== use Button onLongclick ==========
          myButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
              builder1 = new AlertDialog.Builder(
                  CloudPower2111BTTimerListActivity.this);
              builder1.setTitle(R.string.del_timer);
              builder1.setMessage(tmpEquName2);
              builder1.setCancelable(false);
              builder1.setPositiveButton(R.string.confirm,
                  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                    int which) {
                  mhp.sendCloudPowerTimerDel(
                          serverWebPostUrl + "CloudPowerHttpPostTimerDel.php",
                          usrName, ssid, tmpSerialNum2,
                          tmpTimerId2, _equTypeId);
                  myOnStart();
                }
              });
              builder1.setNegativeButton(R.string.cancel,
                  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                    int which) {
                }
              });

              builder1.create();
              builder1.show();

              return true;
            }
          });
          /*------------- Dynamic object by onclick end -------------*/
          initPage = 0;
        }
      }
    } catch (Exception e) {
      // Any exception in the build, including the findViewById case above, lands here. Rows added
      // before it stay on screen.
      Toast.makeText(getApplicationContext(), R.string.update_data_error,
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Builds a list dialog whose items are page numbers as strings. Choosing one turns it into a row
   * offset and rebuilds the list.
   */
  public AlertDialog getMutiItemDialog(final String[] items) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setItems(items, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // items[which] is (number)
        int tmpNum = (Integer.valueOf(items[which]) - 1) * pageRows;

        /* Save parameters to memory(global variable) */
        setStartRow(tmpNum);

        /* Switch page */
        myOnStart();
      }
    });
    // Returned unshown; pageView shows it.
    return builder.create();
  }

  @Override
  public void onBackPressed() {
    // Back always goes to the device list, not to the previous screen, and closes this one.
    Intent intent = new Intent(this,
        CloudPower2111BTDeviceListActivity.class);
    intent.putExtra("FromTimerListActivity", "TimerListActivity");
    startActivity(intent);
    finish();
  }

  /**
   * Opens the add screen with defaults: a weekly timer on all seven days ("1111111") and today's
   * date. Then it closes this screen.
   */
  public void addTimer() {
    Intent intent = new Intent(this,
        CloudPower2111BTTimerAddActivity.class);

    /* Get current date datas */
    Calendar TodayDate = Calendar.getInstance();
    String tmpYear = String.valueOf(TodayDate.get(Calendar.YEAR));
    // Calendar.MONTH counts from 0, so January becomes "1".
    String tmpMonth = String.valueOf(TodayDate.get(Calendar.MONTH) + 1);
    String tmpDate = String.valueOf(TodayDate.get(Calendar.DAY_OF_MONTH));

    intent.putExtra("FromActivity", "TimerAddActivity");
    intent.putExtra("WeekChkData", "1111111");
    intent.putExtra("TimerType", "week");

    intent.putExtra("StartYear", tmpYear);
    intent.putExtra("StartMonth", tmpMonth);
    intent.putExtra("StartDate", tmpDate);

    // The serial and name received in onCreate are passed on under the same keys.
    intent.putExtra("devSerial", _devSerial);
    intent.putExtra("devName", _devName);

    startActivity(intent);
    finish();
  }

  public void pageView() {
    // Rounds up: 45 timers gives 45 / 20 = 2 with remainder 5, so 3 pages, "1" to "3". 40 gives
    // exactly 2 pages, and 0 gives an empty list.
    int pageNum = totalRows / pageRows;
    if (totalRows % pageRows != 0) {
      pageNum++;
    }
    final String[] totalPages = new String[pageNum];// Initial the string array

    for (int i = 0; i < pageNum; i++) {
      totalPages[i] = String.valueOf(i + 1);
    }

    AlertDialog mutiItemDialog = getMutiItemDialog(totalPages);
    mutiItemDialog.show();
  }

  /* Go back to the login main page */
  public void goLoginMainPage() {
    Intent intent = new Intent(this, MainActivity.class);
    // Sends the logout request before opening the login screen and closing this one.
    mhp.memberLogout(serverWebPostUrl + "CloudPowerHttpPostMemberLogout.php",
        usrName, ssid);
    startActivity(intent);
    finish();
  }

  @Override
  protected void onPause() {
    // Record pause time
    super.onPause();
    // The stamp is in epoch seconds, the same unit as the resume stamp.
    operationTimeout.setPauseTime(System.currentTimeMillis() / 1000L);
  }

  @Override
  protected void onResume() {
    // Record resume time
    super.onResume();
    operationTimeout.setResumeTime(System.currentTimeMillis() / 1000L);

    // When checkTimeout reports true after the new resume stamp, the user sees a long toast and is
    // logged out to the main page.
    if (operationTimeout.checkTimeout()) {
      Toast.makeText(getApplicationContext(), R.string.operation_timeout,
          Toast.LENGTH_LONG).show();
      goLoginMainPage();// To goback the login main page
    }
  }
}
