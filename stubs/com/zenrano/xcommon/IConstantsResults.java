// Stand-in for the maker's common library: the result constants interface, none of whose members the proxy launcher uses.
package com.zenrano.xcommon;

public interface IConstantsResults {
}
