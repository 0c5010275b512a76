// Stand-in for a remote sub-agent: an XML-RPC server that serves IRemoteSubAgent and runs the test scripts of a folder with sh.
package com.zenrano.xagent;

import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xcommon.type.CParam;
import com.zenrano.xlauncher.proxy.IRemoteSubAgent;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CSubAgent implements IRemoteSubAgent {
	
	private final File folder;
	private final WebServer webServer;
	private final Vector<CExecutionStep> executionStepVector = new Vector<CExecutionStep>();
	private String jarName;
	
	public CSubAgent(int port, File folder) throws Exception {
		this.folder = folder;
		webServer = new WebServer(port, InetAddress.getLoopbackAddress()) {
			// the library's listener closes its socket only when its accept times out, seconds later
			public synchronized void shutdown() {
				super.shutdown();
				try {
					serverSocket.close();
				} catch (IOException e) {
					log(e);
				}
			}
		};
		PropertyHandlerMapping handlerMapping = new PropertyHandlerMapping();
		handlerMapping.setVoidMethodEnabled(true);
		// one handler object serves every request, so the launcher kept by instanciateLauncher stays for the later calls
		handlerMapping.setRequestProcessorFactoryFactory(new RequestProcessorFactoryFactory() {
			public RequestProcessorFactory getRequestProcessorFactory(@SuppressWarnings("rawtypes") Class handlerClass) {
				return new RequestProcessorFactory() {
					public Object getRequestProcessor(XmlRpcRequest request) {
						return CSubAgent.this;
					}
				};
			}
		});
		handlerMapping.addHandler(IRemoteSubAgent.class.getName(), IRemoteSubAgent.class);
		webServer.getXmlRpcServer().setHandlerMapping(handlerMapping);
		((XmlRpcServerConfigImpl) webServer.getXmlRpcServer().getConfig()).setEnabledForExtensions(true);
		webServer.start();
	}
	
	public static void main(String[] args) throws Exception {
		CSubAgent subAgent = new CSubAgent(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("SubAgent listening on port " + subAgent.getPort() + ", scripts in " + args[1]);
	}
	
	public int getPort() {
		return webServer.getPort();
	}
	
	public void stop() {
		webServer.shutdown();
	}
	
	private int step(int result, String message) {
		executionStepVector.add(new CExecutionStep((short) result, message));
		return result;
	}
	
	private static Vector<String> paramsToArguments(Object[] params) {
		Vector<String> argumentVector = new Vector<String>();
		for (int paramIt = 0; paramIt < params.length; paramIt++) {
			argumentVector.add(((CParam) params[paramIt]).getName() + "=" + ((CParam) params[paramIt]).getValue());
		}
		return argumentVector;
	}
	
	public void instanciateLauncher(String jarName, String conf) {
		this.jarName = jarName;
		step(1, "launcher " + jarName + " instantiated with configuration " + conf);
	}
	
	public void initialize(int sutId, String sutName, String sutVersion) {
		step(1, jarName + " initialized for SUT #" + sutId + " " + sutName + " " + sutVersion);
	}
	
	public int preRun(int testId, String testPath, String testName, Object[] attributes, String additionalInfo) {
		File script = new File(new File(folder, testPath), testName);
		return step(script.isFile() ? 1 : 0, "preRun " + script + (script.isFile() ? " found" : " missing") + ", attributes " + paramsToArguments(attributes));
	}
	
	public int run(int testId, String testPath, String testName, int testcaseId, int testcaseIndex, String testcaseName, Object[] params, String additionalInfo) {
		Vector<String> command = new Vector<String>();
		command.add("sh");
		command.add(new File(testPath, testName).getPath());
		command.addAll(paramsToArguments(params));
		try {
			Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes()).trim();
			int exitCode = process.waitFor();
			return step(exitCode == 0 ? 1 : 0, "run " + testcaseName + ": " + testName + " exited " + exitCode + ": " + output);
		} catch (Exception e) {
			return step(0, "run " + testcaseName + ": " + testName + " could not run: " + e);
		}
	}
	
	public int postRun(int testId, String testPath, String testName) {
		return step(1, "postRun " + testName);
	}
	
	public int terminate() {
		return step(1, jarName + " terminated");
	}
	
	public Node getExecutionSteps() {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = (Element) document.appendChild(document.createElement("executionSteps"));
			synchronized (executionStepVector) {
				for (int stepIt = 0; stepIt < executionStepVector.size(); stepIt++) {
					Element element = (Element) root.appendChild(document.createElement("executionStep"));
					element.setAttribute("timeStamp", executionStepVector.get(stepIt).getTimeStamp());
					element.setAttribute("result", "" + executionStepVector.get(stepIt).getResult());
					element.setAttribute("message", executionStepVector.get(stepIt).getMessage());
				}
				executionStepVector.clear();
			}
			return document;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	public void freeLauncher() {
		jarName = null;
	}
}
