// Stand-in for the maker's common library: a named test attribute, sent to the sub-agents as an XML-RPC extension value like a CParam.
package com.zenrano.xcommon;

import com.zenrano.xcommon.type.CParam;

public class CAttribute extends CParam {
	
	private static final long serialVersionUID = 1L;
	
	public CAttribute(String name, String value) {
		super(name, value);
	}
}
