package org.xmlrpc.android;

/**
 * Stand-in for the org.xmlrpc.android client library (not served by any registry): a failed
 * call. A transport failure carries its cause.
 */
public class XMLRPCException extends Exception {
	private static final long serialVersionUID = 1L;

	public XMLRPCException(String message) {
		super(message);
	}

	public XMLRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
