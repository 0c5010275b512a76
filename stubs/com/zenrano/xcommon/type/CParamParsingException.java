// Stand-in for the maker's common library: thrown when a configuration form or param is missing.
package com.zenrano.xcommon.type;

public class CParamParsingException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public CParamParsingException(String message) {
		super(message);
	}
}
