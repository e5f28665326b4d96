package org.xmlrpc.android;

/**
 * Stand-in for the org.xmlrpc.android client library: an object sent as the value it gives.
 */
public interface XMLRPCSerializable {
	Object getSerializable();
}
