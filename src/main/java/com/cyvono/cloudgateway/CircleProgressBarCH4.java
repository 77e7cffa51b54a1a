package com.cyvono.cloudgateway;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Ring gauge for CH4 in ppm (full ring 10000 ppm) with the state text under the value.
 */
public class CircleProgressBarCH4 extends CircleProgressBarCO {

	public CircleProgressBarCH4(Context context, AttributeSet attrs){
		super(context, attrs, 10000);
	}
}
