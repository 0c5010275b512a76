/*
 * Acts as a launcher that forwards each test lifecycle call to several remote sub-agents over
 * XML-RPC and merges their answers into one status. initialize reads one "SubAgent" configuration
 * form per sub-agent into parallel vectors. It then builds an XML-RPC client proxy per URL and
 * asks each sub-agent to load and initialize its own launcher. preRun, run, postRun and terminate
 * each start one background worker per sub-agent, then consolidateResults waits on every worker in
 * index order and folds the statuses and execution steps together. Index i in every vector refers
 * to the same sub-agent, and initialize must run before the other calls because they read what it
 * fills.
 */
package com.zenrano.xlauncher.proxy;

import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CAttribute;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.thread.CSwingWorker;
import com.zenrano.xcommon.type.CParam;
import com.zenrano.xcommon.type.CParamParsingException;
import com.zenrano.xcommon.utils.CUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.util.ClientFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CLauncherImpl extends CLauncher implements IConstantsResults {
	
	/**
	 * Passed to the base class in the constructor as the prefix for this launcher's trace output.
	 */
	static final String TRACE_HEADER = "{proxy         }  ";
	
	/**
	 * These four vectors are filled in initialize, one element per sub-agent, in the same order as
	 * the URL vector below.
	 */
	private final Vector<XmlRpcClientConfigImpl> xmlRpcClientConfigVector = new Vector<XmlRpcClientConfigImpl>();
	private final Vector<XmlRpcClient> xmlRpcClientVector = new Vector<XmlRpcClient>();
	private final Vector<ClientFactory> factoryVector = new Vector<ClientFactory>();
	private final Vector<IRemoteSubAgent> remoteSubAgentVector = new Vector<IRemoteSubAgent>();
	/**
	 * Created fresh on each initialize call and read by every later lifecycle method; their size
	 * is the sub-agent count the workers loop over.
	 */
	private Vector<String> xmlRpcServerUrlVector;
	private Vector<String> jarNameVector;
	private Vector<String> confVector;
	private Vector<String> postFixVector;
	
	public CLauncherImpl() {
		super(TRACE_HEADER);
	}
	
	public CReturnStatus initialize(int sutId, String sutName, String sutVersion) {
		traceln((short) 3, "initialize sutId=" + sutId + " sutName=" + sutName + " sutVersion=" + sutVersion + "...");
		
		setSutDetails(sutId, sutName, sutVersion);
		printConfiguration();
		
		// Collects the steps reported back in the returned status; it stays empty on success.
		Vector<CExecutionStep> executionStepVector = new Vector<CExecutionStep>();
		
		xmlRpcServerUrlVector = new Vector<String>();
		jarNameVector = new Vector<String>();
		confVector = new Vector<String>();
		postFixVector = new Vector<String>();
		
		try {
			// read the list of the sub agents from the configuration
			int nbSubAgents = getNbFormsWithName("SubAgent");
			// A count of zero skips both loops and initialize returns 1 with no steps, so later
			// calls fan out to nobody.
			traceln((short) 3, "Number of sub-agents: " + nbSubAgents);
			for(int subAgentIt=0; subAgentIt<nbSubAgents; subAgentIt++) {
				traceln((short) 3, "----------------------------------");
				traceln((short) 3, "SubAgent #" + subAgentIt);
				traceln((short) 3, "----------------------------------");
				// All four parameters are read for each form index; if any one is missing, a
				// CParamParsingException ends the whole loop and nothing is contacted.
				String xmlRpcServerUrl = getStringParamValue("SubAgent", "XML-RPC URL", subAgentIt);
				String jarName = getStringParamValue("SubAgent", "Launcher", subAgentIt);
				String conf = getStringParamValue("SubAgent", "Configuration", subAgentIt);
				String postFix = getStringParamValue("SubAgent","Script postfix", subAgentIt);
				
				traceln((short) 3, "- xmlrpc server url  = " + xmlRpcServerUrl);
				traceln((short) 3, "- jar name           = " + jarName);
				traceln((short) 3, "- configuration name = " + conf);
				traceln((short) 3, "- script postFix     = " + postFix);
				
				// managing sub agents informations
				xmlRpcServerUrlVector.add(xmlRpcServerUrl);
				jarNameVector.add(jarName);
				confVector.add(conf);
				postFixVector.add(postFix);
			}
				
		} catch (CParamParsingException e) {
			traceln((short) 1, "parsing error during initialization");
			// The parse failure is reported as a single step with result 2, then an error dialog
			// is shown before returning the same code.
			executionStepVector.add(new CExecutionStep((short) 2, "Exception during initialize: " + e.getMessage()));
			CUtils.showErrorMessage(null,
					"Error: Outdated configuration",
					"At least one launcher is requiring some missing configuration parameters." +
					"<br/>This may happen when a launcher is updated and needs new or modified parameters.",
					"Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category" +
					"<br/>(and of course select this new configuration)",
					0);
			return new CReturnStatus((short) 2, executionStepVector);
		}
		
		// Getting and instantiating remote sub agent methods ready to use
		for (int subAgentIt=0; subAgentIt<xmlRpcServerUrlVector.size(); subAgentIt++) {
			// The config, client and factory vectors are appended once per iteration and then read
			// back with get(subAgentIt), which returns the element just added only because those
			// vectors were empty when the loop began.
			try {
				// Configuration
				xmlRpcClientConfigVector.add(new XmlRpcClientConfigImpl());
				// A badly formed URL string throws here and is handled by the outer catch, which
				// returns 2 without contacting later sub-agents.
				xmlRpcClientConfigVector.get(subAgentIt).setServerURL(new URL(xmlRpcServerUrlVector.get(subAgentIt)));
				xmlRpcClientConfigVector.get(subAgentIt).setEncoding("UTF-8");
				// Enabling extensions lets the XML-RPC library carry types beyond the standard
				// set, such as the DOM Node that getExecutionSteps returns.
				xmlRpcClientConfigVector.get(subAgentIt).setEnabledForExtensions(true);
				// Client
				xmlRpcClientVector.add(new XmlRpcClient());
				xmlRpcClientVector.get(subAgentIt).setConfig(xmlRpcClientConfigVector.get(subAgentIt));
				// Factory
				factoryVector.add(new ClientFactory(xmlRpcClientVector.get(subAgentIt)));
				// Each call on this proxy becomes an XML-RPC request to this sub-agent's URL; no
				// network traffic happens until the first call below.
				IRemoteSubAgent remoteSubAgent = (IRemoteSubAgent) factoryVector.get(subAgentIt).newInstance(IRemoteSubAgent.class);
				remoteSubAgentVector.add(remoteSubAgent);
				
				// The remote launcher is instantiated from the configured jar and configuration
				// name before initialize is called on it, since initialize acts on that launcher.
				try {
					// instantiate sub agent launchers
					remoteSubAgent.instanciateLauncher(jarNameVector.get(subAgentIt), confVector.get(subAgentIt));
					// initializing sub agent launchers
					remoteSubAgent.initialize(sutId, sutName, sutVersion);
				}
				catch (Exception e) {
					// A failure here, typically an unreachable sub-agent, stops at the first
					// failing index; sub-agents with lower indexes stay initialized.
					e.printStackTrace();
					CUtils.showErrorMessage(null,
							"Error: Operation impossible",
							"The SubAgent " + xmlRpcServerUrlVector.get(subAgentIt) + " cannot be reached",
							"Please, check that the SubAgent is up and running and listening on the right port",
							0);
					executionStepVector.add(new CExecutionStep((short) 2, "cannot contact subagent: " + e.getMessage()));
					return new CReturnStatus((short) 2, executionStepVector);
				}
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
				CUtils.showErrorMessage(null, "Error: Operation impossible",
						"The SubAgent " + xmlRpcServerUrlVector.get(subAgentIt) + " cannot be reached",
						"Please, check that the SubAgent is up and running and listening on the right port",
						0);
				executionStepVector.add(new CExecutionStep((short) 2, "subagent wrong url: " + e.getMessage()));
				return new CReturnStatus((short) 2, executionStepVector);
			}
		}
		
		// Reached only when every sub-agent loaded and initialized its launcher without an
		// exception.
		return new CReturnStatus((short) 1, executionStepVector);
	}
	
	public CReturnStatus preRun(
			int testId,
			String testPath, 
			String testName,
			Vector<CAttribute> attributeVector,
			String additionalInfo) {
		traceln((short) 3, "preRun testId=" + testId + " testPath=" + testPath + " [" + testName + "]...");
		
		// Holds one worker per sub-agent, in index order, so results can be collected in the same
		// order.
		Vector<CSwingWorker<Object, Void>> preRunSwingWorkerVector = new Vector<CSwingWorker<Object, Void>>();
		// Execute preRun in parallel
		for (int subAgentIt=0; subAgentIt<xmlRpcServerUrlVector.size(); subAgentIt++) {
			// The attribute vector is converted to a fresh Object array for each worker, since the
			// remote call takes an array rather than a Vector.
			preRunSwingWorkerVector.add(new CPreRunSwingWorker(
					testId,
					testPath, 
					testName,
					attributeVectorToObjectArray(attributeVector),
					additionalInfo,
					remoteSubAgentVector.get(subAgentIt),
					"[SubAgent#" + subAgentIt + "] ",
					postFixVector.get(subAgentIt)));
			// Starting each worker right after creating it lets all sub-agents do their preRun
			// concurrently; consolidateResults below does the waiting.
			preRunSwingWorkerVector.get(subAgentIt).execute();
		}
		
		return consolidateResults(preRunSwingWorkerVector, false);
	}
	
	public CReturnStatus run(
			int testId,
			String testPath,
			String testName,
			int testcaseId, 
			int testcaseIndex,
			String testcaseName, 
			Vector<CParam> paramVector,
			String additionalInfo) {
		traceln((short) 3, "run testId=" + testId + " testPath=" + testPath + " [" + testName + "] testcaseIndex=" + testcaseIndex + "...");
		
		Vector<CSwingWorker<Object, Void>> runSwingWorkerVector = new Vector<CSwingWorker<Object, Void>>();
		// Execute run in parallel
		for (int subAgentIt=0; subAgentIt<xmlRpcServerUrlVector.size(); subAgentIt++) {
			runSwingWorkerVector.add(new CRunSwingWorker(
					testId,
					testPath, 
					testName,
					testcaseId,
					testcaseIndex,
					testcaseName,
					paramVectorToObjectArray(paramVector),
					additionalInfo,
					remoteSubAgentVector.get(subAgentIt),
					"[SubAgent#" + subAgentIt + "] ",
					postFixVector.get(subAgentIt)));
			runSwingWorkerVector.get(subAgentIt).execute();
		}
		
		// Passing true selects the run-specific merge rule, in which every sub-agent returning 0
		// yields 0 instead of the default.
		return consolidateResults(runSwingWorkerVector, true);
	}
	
	public CReturnStatus postRun(
			int testId,
			String testPath,
			String testName) {
		
		Vector<CSwingWorker<Object, Void>> postRunSwingWorkerVector = new Vector<CSwingWorker<Object, Void>>();
		// Execute postRun in parallel
		for (int subAgentIt=0; subAgentIt<xmlRpcServerUrlVector.size(); subAgentIt++) {
			postRunSwingWorkerVector.add(new CPostRunSwingWorker(
					testId,
					testPath, 
					testName,
					remoteSubAgentVector.get(subAgentIt),
					"[SubAgent#" + subAgentIt + "] ",
					postFixVector.get(subAgentIt)));
			// As in preRun, workers start as they are created and the merge step collects them
			// afterwards.
			postRunSwingWorkerVector.get(subAgentIt).execute();
		}
		
		return consolidateResults(postRunSwingWorkerVector, false);
	}
	
	public CReturnStatus terminate() {
		
		Vector<CSwingWorker<Object, Void>> terminateSwingWorkerVector = new Vector<CSwingWorker<Object, Void>>();
		// Execute terminate in parallel
		for (int subAgentIt=0; subAgentIt<xmlRpcServerUrlVector.size(); subAgentIt++) {
			terminateSwingWorkerVector.add(new CTerminateSwingWorker(
					remoteSubAgentVector.get(subAgentIt),
					"[SubAgent#" + subAgentIt + "] "));
			// Each terminate worker also frees the remote launcher, so a sub-agent needs
			// initialize again before it can be used afterwards.
			terminateSwingWorkerVector.get(subAgentIt).execute();
		}
		
		return consolidateResults(terminateSwingWorkerVector, false);
	}
	
	
	// ************************************************************
	// Worker classes
	// ************************************************************
	public class CTerminateSwingWorker extends CSwingWorker<Object, Void> {
		private final IRemoteSubAgent remoteSubAgent;
		private final String logPrefix;
		
		CTerminateSwingWorker(IRemoteSubAgent remoteSubAgent, String logPrefix) {
			this.remoteSubAgent = remoteSubAgent;
			this.logPrefix = logPrefix;
		}
		
		@Override
		public Object doInBackground() {
			int status = remoteSubAgent.terminate();
			Node executionSteps = remoteSubAgent.getExecutionSteps();
			Vector<CExecutionStep> executionStepVector = nodeToExecutionStepVector(executionSteps, logPrefix);
			remoteSubAgent.freeLauncher();
			// The int status from the remote call is narrowed to short to fit CReturnStatus.
			return new CReturnStatus((short) status, executionStepVector);
		}
		
		/**
		 * Left empty because results are pulled with get() in consolidateResults rather than
		 * pushed from here.
		 */
		@Override
		public void done() {
		}
	}
	
	public class CPostRunSwingWorker extends CSwingWorker<Object, Void> {
		private final int testId;
		private final String testPath;
		private final String testName;
		private final IRemoteSubAgent remoteSubAgent;
		private final String logPrefix;
		private final String scriptPostfix;
		
		CPostRunSwingWorker(int testId,
				String testPath,
				String testName,
				IRemoteSubAgent remoteSubAgent,
				String logPrefix,
				String scriptPostfix) {
			this.testId = testId;
			this.testPath = testPath;
			this.testName = testName;
			this.remoteSubAgent = remoteSubAgent;
			this.logPrefix = logPrefix;
			this.scriptPostfix = scriptPostfix;
		}
		
		@Override
		public Object doInBackground() {
			// The sub-agent's postfix is appended to the test name, so test "login" with postfix
			// "_a" is sent as "login_a".
			int status = remoteSubAgent.postRun(testId, testPath, testName + scriptPostfix);
			Node executionSteps = remoteSubAgent.getExecutionSteps();
			Vector<CExecutionStep> executionStepVector = nodeToExecutionStepVector(executionSteps, logPrefix);
			return new CReturnStatus((short) status, executionStepVector);
		}
		
		@Override
		public void done() {
		}
	}
	
	public class CRunSwingWorker extends CSwingWorker<Object, Void> {
		private final int testId;
		private final String testPath;
		private final String testName;
		private final int testcaseId;
		private final int testcaseIndex;
		private final String testcaseName;
		/**
		 * Already converted from the CParam vector; the same kind of array is passed straight into
		 * the remote run call.
		 */
		private final Object[] params;
		private final String additionalInfo;
		private final IRemoteSubAgent remoteSubAgent;
		private final String logPrefix;
		private final String scriptPostfix;
		
		CRunSwingWorker(int testId,
				String testPath, 
				String testName,
				int testcaseId, 
				int testcaseIndex,
				String testcaseName, 
				Object[] params,
				String additionalInfo,
				IRemoteSubAgent remoteSubAgent,
				String logPrefix,
				String scriptPostfix) {
			this.testId = testId;
			this.testPath = testPath;
			this.testName = testName;
			this.testcaseId = testcaseId;
			this.testcaseIndex = testcaseIndex;
			this.testcaseName = testcaseName;
			this.params = params;
			this.additionalInfo = additionalInfo;
			this.remoteSubAgent = remoteSubAgent;
			this.logPrefix = logPrefix;
			this.scriptPostfix = scriptPostfix;
		}
		
		@Override
		public Object doInBackground() {
			int status = remoteSubAgent.run(
					testId,
					testPath,
					testName + scriptPostfix,
					testcaseId,
					testcaseIndex,
					testcaseName,
					params,
					additionalInfo);
			// Execution steps are fetched in a second remote call after run returns, then tagged
			// with this sub-agent's log prefix.
			Node executionSteps = remoteSubAgent.getExecutionSteps();
			Vector<CExecutionStep> executionStepVector = nodeToExecutionStepVector(executionSteps, logPrefix);
			return new CReturnStatus((short) status, executionStepVector);
		}
		
		@Override
		public void done() {
		}
	}
	
	public class CPreRunSwingWorker extends CSwingWorker<Object, Void> {
		private final int testId;
		private final String testPath;
		private final String testName;
		private final Object[] attributes;
		private final String additionalInfo;
		private final IRemoteSubAgent remoteSubAgent;
		private final String logPrefix;
		private final String scriptPostfix;
		
		CPreRunSwingWorker(int testId,
				String testPath,
				String testName,
				Object[] attributes,
				String additionalInfo,
				IRemoteSubAgent remoteSubAgent,
				String logPrefix,
				String scriptPostfix) {
			this.testId = testId;
			this.testPath = testPath;
			this.testName = testName;
			this.attributes = attributes;
			this.additionalInfo = additionalInfo;
			this.remoteSubAgent = remoteSubAgent;
			this.logPrefix = logPrefix;
			this.scriptPostfix = scriptPostfix;
		}
		
		@Override
		public Object doInBackground() {
			// The attribute array and additional info pass through unchanged; only the test name
			// receives the postfix.
			int status = remoteSubAgent.preRun(
					testId,
					testPath,
					testName + scriptPostfix,
					attributes,
					additionalInfo);
			Node executionSteps = remoteSubAgent.getExecutionSteps();
			Vector<CExecutionStep> executionStepVector = nodeToExecutionStepVector(executionSteps, logPrefix);
			return new CReturnStatus((short) status, executionStepVector);
		}
		
		@Override
		public void done() {
		}
	}
	
	// ************************************************************
	// Helper methods
	// ************************************************************
	public static Object[] attributeVectorToObjectArray(Vector<CAttribute> attributeVector) {
		// Vector.toArray returns a new Object array in element order; a null vector would throw
		// NullPointerException.
		return attributeVector.toArray();
	}
	
	public static Object[] paramVectorToObjectArray(Vector<CParam> paramVector) {
		return paramVector.toArray();
	}
	
	/**
	 * Merges one status per worker. The result is 1 if every worker returned 1, and 0 for run if
	 * every worker returned 0. Otherwise it is 2 if any worker returned 2, and else 3 for run or 6
	 * for other phases. An empty worker vector leaves allAreOk true and gives 1.
	 */
	private CReturnStatus consolidateResults(Vector<CSwingWorker<Object, Void>> swingWorkerVector, boolean isRunProcess) {
		boolean allAreOk = true;
		boolean allAreKo = true;
		boolean oneIsUnexpected = false;
		Vector<CExecutionStep> executionStepVector = new Vector<CExecutionStep>();
		// Workers are read in vector order, so the merged steps are grouped by sub-agent index.
		for (Enumeration<CSwingWorker<Object, Void>> localWorkerEnumeration = swingWorkerVector.elements(); localWorkerEnumeration.hasMoreElements();) {
			CSwingWorker<Object, Void> swingWorker = localWorkerEnumeration.nextElement();
			
			CReturnStatus status;
			try {
				// Any exception from get is turned into a status of 2 with one explanatory step,
				// so one failed worker does not stop collection from the others.
				status = (CReturnStatus) swingWorker.get();
			} catch (Exception e) {
				/*
				 * Something went wrong during the thread execution.
				 * In this case, create an unexpected status 
				 */
				Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
				executionSteps.add(new CExecutionStep((short) 2, "couldn't retrieve the result from the thread: " + e));
				status = new CReturnStatus((short) 2, executionSteps);
			}
			
			short statusResult = status.getResult(); 
			
			if (statusResult != 1) { allAreOk = false; }
			if (isRunProcess) {
				// allAreKo is updated only for run; in other phases its value is never read.
				if (statusResult != 0) { allAreKo = false; }
			}
			if (statusResult == 2) { oneIsUnexpected = true; } 
			
			executionStepVector.addAll(status.getExecutionSteps());
		}
		
		// Worked example for run with results 1, 0, 0: not all 1, not all 0, and no 2, so the
		// default 3 stays. The same results outside run give 6. Results 1 and 2 give 2 in either
		// case.
		int result = isRunProcess ? 3 : 6;
		if (allAreOk) {
			result = 1;
		}
		else {
			if (isRunProcess && allAreKo) {
				result = 0;
			}
			else {
				if (oneIsUnexpected) {
					result = 2;
				}
			}
		}
		
		return new CReturnStatus((short) result, executionStepVector);
	}

	/**
	 * Accepts Object so that a null or non-Node reply produces an empty vector instead of an
	 * error.
	 */
	private Vector<CExecutionStep> nodeToExecutionStepVector(Object executionSteps, String logPrefix) {
		Vector<CExecutionStep> executionStepVector = new Vector<CExecutionStep>();
		if (executionSteps instanceof Node) {
			final String EXECUTION_STEPS_XPATH = "//executionStep";
			// The "//" XPath matches executionStep elements anywhere in the node's document, not
			// only direct children.
			NodeList nodeObjList = CXmlDocumentFactory.getNodeObjListFromXPath((Node) executionSteps, EXECUTION_STEPS_XPATH);
			for (int i = 0; i < nodeObjList.getLength(); i++) {
				Node node = nodeObjList.item(i);
				// Each element must carry timeStamp, result and message attributes; a missing one
				// makes getNamedItem return null and the next call throws NullPointerException.
				String timeStamp = node.getAttributes().getNamedItem("timeStamp").getNodeValue();
				// A non-numeric or out-of-range result attribute throws NumberFormatException
				// here.
				short result = Short.parseShort(node.getAttributes().getNamedItem("result").getNodeValue());
				String message = node.getAttributes().getNamedItem("message").getNodeValue();
				// The prefix keeps sub-agents apart in the merged list, so "[SubAgent#1] " plus
				// "done" becomes "[SubAgent#1] done".
				executionStepVector.add(new CExecutionStep(timeStamp, result, logPrefix + message));
			}
		}
		return executionStepVector;
	}
}
