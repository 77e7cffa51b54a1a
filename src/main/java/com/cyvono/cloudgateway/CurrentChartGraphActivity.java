/*
 * Shows one device's kWh use as horizontal bars, built from intent extras: all twelve months of
 * the given year when type is "year", otherwise just the month in the "month" extra. onCreate
 * fetches each month's usage from the server one request at a time and keeps the largest value so
 * every bar scales against it. It then adds one row per month with a label, a bar and the kWh and
 * cost text. The back button and the Back key both rebuild the chart screen named by fromActivity,
 * passing the device extras back.
 */
package com.cyvono.cloudgateway;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * kWh bars of one device: every month of a year (type "year") or the chosen month (type "month"),
 * each with its kWh and bill (kWh × electricBill). Back reopens the chart screen named by fromActivity.
 */
public class CurrentChartGraphActivity extends Activity {

	MyHttpPost mhp = new MyHttpPost();
	CloudPowerServerInfo cloudPowerServerInfo = new CloudPowerServerInfo();
	String serverWebPostUrl = cloudPowerServerInfo.getInfo("serverWebPostUrl");
	String _devSerialNumber, _devName, _electricBill, _fromActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_current_chart_graph);

		EquInfoShareObject equInfoShareObj = new EquInfoShareObject();
		Intent intent = getIntent();
		_devSerialNumber = intent.getStringExtra("devSerial");
		_devName = intent.getStringExtra("devName");
		_electricBill = intent.getStringExtra("electricBill");
		_fromActivity = intent.getStringExtra("fromActivity");
		String yearStr = intent.getStringExtra("year");
		int first = 1, last = 12;
		// Any type other than "year", including a missing one, charts a single month, so the
		// "month" extra must then parse as an integer.
		if (!"year".equals(intent.getStringExtra("type"))) {
			first = last = Integer.parseInt(intent.getStringExtra("month"));
		}

		// Indexed by m - first, so one month gives a one-slot array and a year gives twelve.
		double[] kwh = new double[last - first + 1];
		double max = 0;
		for (int m = first; m <= last; m++) {
			// Requests run one after another on the calling thread; MyHttpPost's post relaxes the
			// StrictMode thread policy for this.
			String ret = mhp.getCloudPowerKwhUsage(serverWebPostUrl + "CloudPowerHttpPostKwhUsageGet.php", equInfoShareObj.getUserName(),
					equInfoShareObj.getSsid(), intent.getStringExtra("equTypeId"), _devSerialNumber, yearStr, String.valueOf(m));
			// the reply is "monthKwh,totalKwh"; null or "...fail" counts as 0
			kwh[m - first] = (ret == null || ret.endsWith("fail")) ? 0 : toNumber(ret.split(",")[0]);
			// max starts at 0, so if every month is 0 or failed it stays 0.
			max = Math.max(max, kwh[m - first]);
		}

		((TextView) findViewById(R.id.currentChartGraphTitleTextView)).setText(_devName + " " + yearStr);
		LinearLayout bars = (LinearLayout) findViewById(R.id.currentChartGraphBarsLinearLayout);
		DecimalFormat df = new DecimalFormat("#.#");
		float dp = getResources().getDisplayMetrics().density;
		// A missing or non-numeric bill becomes 0, so every cost then shows as 0.
		double bill = toNumber(_electricBill);
		for (int m = first; m <= last; m++) {
			double k = kwh[m - first];
			LinearLayout row = new LinearLayout(this);
			row.setGravity(Gravity.CENTER_VERTICAL);
			TextView label = new TextView(this);
			label.setWidth((int) (70 * dp));
			label.setText(yearStr + "/" + m);
			row.addView(label);
			View bar = new View(this);
			bar.setBackgroundColor(Color.rgb(33, 150, 243));
			// Width is 150dp × k / max: with max 60, a month of 30 kWh gets 75dp. Zero width when
			// max is 0 avoids dividing by zero.
			row.addView(bar, new LinearLayout.LayoutParams(max > 0 ? (int) (150 * dp * k / max) : 0, (int) (20 * dp)));
			TextView value = new TextView(this);
			// "#.#" prints at most one decimal: 12.5 kWh at a bill of 2 shows " 12.5 kWh / $ 25".
			value.setText(" " + df.format(k) + " kWh / $ " + df.format(k * bill));
			row.addView(value);
			bars.addView(row);
		}

		Button backBtn = (Button) findViewById(R.id.currentChartGraphBackButton);
		backBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				goChartPage();
			}
		});
	}

	/**
	 * Any parse failure, including a null string, yields 0 instead of an exception.
	 */
	static double toNumber(String s) {
		try {
			return Double.valueOf(s);
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public void onBackPressed() {
		goChartPage();
	}

	public void goChartPage() {
		// Only "CloudOutletWifi" picks the outlet chart; any other value, or null, opens the
		// 2111BT chart.
		Intent intent = new Intent(this, "CloudOutletWifi".equals(_fromActivity)
				? CloudOutletWifiElectricCurrentChartActivity.class : CloudPower2111BTElectricCurrentChartActivity.class);
		intent.putExtra("devSerial", _devSerialNumber);
		intent.putExtra("devName", _devName);
		intent.putExtra("electricBill", _electricBill);
		startActivity(intent);
		// Finishing this screen keeps the chart screens from piling up on the back stack.
		finish();
	}
}
