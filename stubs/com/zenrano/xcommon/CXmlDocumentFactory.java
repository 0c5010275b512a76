// Stand-in for the maker's common library: XPath look-ups on DOM nodes.
package com.zenrano.xcommon;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CXmlDocumentFactory {
	
	public static NodeList getNodeObjListFromXPath(Node node, String xPath) {
		try {
			return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xPath, node, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("invalid XPath " + xPath, e);
		}
	}
}
