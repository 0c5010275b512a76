/*
 * Declares the calls a remote sub-agent answers for one launcher's lifecycle: instantiate it from
 * a jar name and configuration, initialize for a SUT, preRun, run and postRun a test, terminate,
 * free it, and getExecutionSteps, which returns the logged steps as a DOM node.
 */
package com.zenrano.xlauncher.proxy;

import org.w3c.dom.Node;

public interface IRemoteSubAgent {
	
	public void instanciateLauncher(String jarName, String conf);
	
	public void initialize(int sutId, String sutName, String sutVersion);
	
	public int preRun(int testId, String testPath, String testName, Object[] attributes, String additionalInfo);
	
	public int run(int testId, String testPath, String testName, int testcaseId, int testcaseIndex, String testcaseName, Object[] params, String additionalInfo);
	
	public int postRun(int testId, String testPath, String testName);
	
	public int terminate();
	
	public Node getExecutionSteps();
	
	public void freeLauncher();
}
