// Stand-in for the agent host's launcher API: the base of launchers, with tracing and the configuration the host hands in.
package com.zenrano.xagent.launcher;

import com.zenrano.xcommon.CAttribute;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.type.CParam;
import com.zenrano.xcommon.type.CParamParsingException;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class CLauncher {
	
	private final String traceHeader;
	private Document configuration;
	private int sutId;
	private String sutName;
	private String sutVersion;
	
	public CLauncher(String traceHeader) {
		this.traceHeader = traceHeader;
	}
	
	// The host hands in the configuration file: <form name="..."><param name="..." value="..."/>...</form> elements
	public void loadConfiguration(File file) throws Exception {
		configuration = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}
	
	public void traceln(short level, String text) {
		System.out.println(traceHeader + text);
	}
	
	public void setSutDetails(int sutId, String sutName, String sutVersion) {
		this.sutId = sutId;
		this.sutName = sutName;
		this.sutVersion = sutVersion;
	}
	
	public void printConfiguration() {
		NodeList formList = CXmlDocumentFactory.getNodeObjListFromXPath(configuration, "//form");
		for (int formIt = 0; formIt < formList.getLength(); formIt++) {
			traceln((short) 3, "form " + ((Element) formList.item(formIt)).getAttribute("name"));
			NodeList paramList = CXmlDocumentFactory.getNodeObjListFromXPath(formList.item(formIt), "param");
			for (int paramIt = 0; paramIt < paramList.getLength(); paramIt++) {
				Element param = (Element) paramList.item(paramIt);
				traceln((short) 3, "- " + param.getAttribute("name") + " = " + param.getAttribute("value"));
			}
		}
	}
	
	public int getNbFormsWithName(String form) {
		return CXmlDocumentFactory.getNodeObjListFromXPath(configuration, "//form[@name='" + form + "']").getLength();
	}
	
	public String getStringParamValue(String form, String param, int index) throws CParamParsingException {
		NodeList paramList = CXmlDocumentFactory.getNodeObjListFromXPath(configuration,
				"(//form[@name='" + form + "'])[" + (index + 1) + "]/param[@name='" + param + "']");
		if (paramList.getLength() == 0) {
			throw new CParamParsingException("missing param \"" + param + "\" in form \"" + form + "\" #" + index);
		}
		return ((Element) paramList.item(0)).getAttribute("value");
	}
	
	public abstract CReturnStatus initialize(int sutId, String sutName, String sutVersion);
	
	public abstract CReturnStatus preRun(int testId, String testPath, String testName, Vector<CAttribute> attributeVector, String additionalInfo);
	
	public abstract CReturnStatus run(int testId, String testPath, String testName, int testcaseId, int testcaseIndex, String testcaseName, Vector<CParam> paramVector, String additionalInfo);
	
	public abstract CReturnStatus postRun(int testId, String testPath, String testName);
	
	public abstract CReturnStatus terminate();
}
