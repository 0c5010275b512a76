// Stand-in for the maker's common library: a named testcase parameter, sent to the sub-agents as an XML-RPC extension value.
package com.zenrano.xcommon.type;

import java.io.Serializable;

public class CParam implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private final String name;
	private final String value;
	
	public CParam(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	public String getName() {
		return name;
	}
	
	public String getValue() {
		return value;
	}
}
