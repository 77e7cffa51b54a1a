package com.cyvono.cloudgateway;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Ring gauge for CO in ppm (full ring 1000 ppm) with the state text under the value.
 */
public class CircleProgressBarCO extends CircleProgressBar {

	public CircleProgressBarCO(Context context, AttributeSet attrs){
		this(context, attrs, 1000);
	}

	CircleProgressBarCO(Context context, AttributeSet attrs, float max){
		super(context, attrs, max, " ppm");
	}

	@Override
	public void setProgressNotInUiThread(int progress){
		show(progress, String.valueOf(progress));
	}

	public void setState(String state){
		this.state = state;
		postInvalidate();
	}
}
