package com.cyvono.cloudgateway;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Ring gauge for the current in amps (full ring 15 A).
 */
public class CircleProgressBarElectric extends CircleProgressBar {

	public CircleProgressBarElectric(Context context, AttributeSet attrs){
		super(context, attrs, 15, " A");
	}

	public void setProgressNotInUiThread(float progress){
		show(progress, String.format("%.2f", progress));
	}
}
