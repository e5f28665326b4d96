package org.xmlrpc.android;

/**
 * Stand-in for the org.xmlrpc.android client library: a fault answered by the server.
 */
public class XMLRPCFault extends XMLRPCException {
	private static final long serialVersionUID = 1L;

	private final String _faultString;
	private final int _faultCode;

	public XMLRPCFault(String faultString, int faultCode) {
		super("XMLRPC Fault: " + faultString + " [code " + faultCode + "]");
		_faultString = faultString;
		_faultCode = faultCode;
	}

	public String getFaultString() {
		return _faultString;
	}

	public int getFaultCode() {
		return _faultCode;
	}
}
