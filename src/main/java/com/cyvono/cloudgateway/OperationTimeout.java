package com.cyvono.cloudgateway;

/**
 * Both times are static, so every instance shares them and the last write from any screen wins.
 */
public class OperationTimeout {

	//member variable
	private static long _pauseTime = 0;
	private static long _resumeTime = 0;
	/**
	 * Units are seconds; callers pass System.currentTimeMillis()/1000.
	 */
	private static final long _operationTimeout = 1200; //20 min
	
	public void setPauseTime(long timeElapsed)
	{
	  _pauseTime = timeElapsed;
	}                 

	public long getPauseTime()
	{
		return _pauseTime;
	}

	public void setResumeTime(long timeElapsed)
	{
	  _resumeTime = timeElapsed;
	}                 

	public long getResumeTime()
	{
		return _resumeTime;
	}
	public boolean checkTimeout()
	{
		//@param: None
		//@return: true: operation time elapsed, false: operation time is not enough
		if((getResumeTime() - getPauseTime()) >= _operationTimeout)
		{
			return true;
		}
		else
		{
			return false;
		}
		
	}
}
