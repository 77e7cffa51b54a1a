package com.cyvono.cloudgateway;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Ring gauge for relative humidity in hundredths of %.
 */
public class CircleProgressBarHumidity extends CircleProgressBar {

	public CircleProgressBarHumidity(Context context, AttributeSet attrs){
		super(context, attrs, 10000, "%");
	}
}
