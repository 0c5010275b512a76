// Stand-in for the agent host's launcher API: one time-stamped step of a test's execution.
package com.zenrano.xagent.launcher;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CExecutionStep {
	
	private final String timeStamp;
	private final short result;
	private final String message;
	
	public CExecutionStep(short result, String message) {
		this(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), result, message);
	}
	
	public CExecutionStep(String timeStamp, short result, String message) {
		this.timeStamp = timeStamp;
		this.result = result;
		this.message = message;
	}
	
	public String getTimeStamp() {
		return timeStamp;
	}
	
	public short getResult() {
		return result;
	}
	
	public String getMessage() {
		return message;
	}
}
