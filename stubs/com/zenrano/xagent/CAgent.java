// Stand-in for the agent host: loads the proxy launcher with a configuration file and runs one test through it.
package com.zenrano.xagent;

import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CAttribute;
import com.zenrano.xcommon.type.CParam;
import com.zenrano.xlauncher.proxy.CLauncherImpl;

import java.io.File;
import java.util.Vector;

public class CAgent {
	
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: CAgent <configuration file> <testPath> <testName> [name=value ...]");
			return;
		}
		CLauncherImpl launcher = new CLauncherImpl();
		launcher.loadConfiguration(new File(args[0]));
		if (print("initialize", launcher.initialize(1, "SUT", "1.0")) != 1) {
			return;
		}
		print("preRun", launcher.preRun(1, args[1], args[2], new Vector<CAttribute>(), ""));
		Vector<CParam> paramVector = new Vector<CParam>();
		for (int argIt = 3; argIt < args.length; argIt++) {
			int equalsIndex = args[argIt].indexOf('=');
			paramVector.add(new CParam(args[argIt].substring(0, equalsIndex), args[argIt].substring(equalsIndex + 1)));
		}
		print("run", launcher.run(1, args[1], args[2], 1, 0, args[2], paramVector, ""));
		print("postRun", launcher.postRun(1, args[1], args[2]));
		print("terminate", launcher.terminate());
	}
	
	private static short print(String call, CReturnStatus status) {
		System.out.println(call + " result " + status.getResult());
		for (CExecutionStep executionStep : status.getExecutionSteps()) {
			System.out.println("  " + executionStep.getTimeStamp() + " [" + executionStep.getResult() + "] " + executionStep.getMessage());
		}
		return status.getResult();
	}
}
