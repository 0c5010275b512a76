// Stand-in for the agent host's launcher API: a launcher call's result and its execution steps.
package com.zenrano.xagent.launcher;

import java.util.Vector;

public class CReturnStatus {
	
	private final short result;
	private final Vector<CExecutionStep> executionSteps;
	
	public CReturnStatus(short result, Vector<CExecutionStep> executionSteps) {
		this.result = result;
		this.executionSteps = executionSteps;
	}
	
	public short getResult() {
		return result;
	}
	
	public Vector<CExecutionStep> getExecutionSteps() {
		return executionSteps;
	}
}
