package org.xmlrpc.android;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcHttpTransportException;

/**
 * Stand-in for the org.xmlrpc.android client library (not served by any registry). The wire
 * work is handed on to Apache XML-RPC client 3.1.3. Parameters: ByteBuffer goes out as base64,
 * XMLRPCSerializable as its value, arrays and maps element by element. Results: struct as
 * HashMap, array as Object[], base64 as byte[].
 */
public class XMLRPCClient {
	private final org.apache.xmlrpc.client.XmlRpcClient _client = new org.apache.xmlrpc.client.XmlRpcClient();

	public XMLRPCClient(String url) throws MalformedURLException {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL(url));
		config.setConnectionTimeout(30000);
		config.setReplyTimeout(120000);
		_client.setConfig(config);
	}

	public Object call(String method) throws XMLRPCException {
		return callEx(method, new Object[] {});
	}

	/**
	 * A fault answered by the server throws XMLRPCFault; a failed transport XMLRPCException with
	 * the failure that caused it.
	 */
	public Object callEx(String method, Object[] params) throws XMLRPCException {
		// A null params array throws NullPointerException here, whereas the library sends such a
		// call with no parameters.
		Object[] values = new Object[params.length];
		for (int i = 0; i < params.length; i++) {
			values[i] = toWire(params[i]);
		}
		try {
			return _client.execute(method, values);
		} catch (XmlRpcException e) {
			Throwable cause = e;
			while (cause.getCause() != null && cause.getCause() != cause) {
				cause = cause.getCause();
			}
			if (cause instanceof IOException) {
				throw new XMLRPCException(cause.getMessage(), cause);
			}
			if (e instanceof XmlRpcClientException || e instanceof XmlRpcHttpTransportException) {
				throw new XMLRPCException(e.getMessage());
			}
			throw new XMLRPCFault(e.getMessage(), e.code);
		}
	}

	private static Object toWire(Object value) {
		if (value instanceof ByteBuffer) {
			ByteBuffer buffer = ((ByteBuffer) value).duplicate();
			byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			return bytes;
		}
		if (value instanceof XMLRPCSerializable) {
			return toWire(((XMLRPCSerializable) value).getSerializable());
		}
		if (value instanceof Object[]) {
			Object[] array = (Object[]) value;
			Object[] wire = new Object[array.length];
			for (int i = 0; i < array.length; i++) {
				wire[i] = toWire(array[i]);
			}
			return wire;
		}
		if (value instanceof Map) {
			Map<Object, Object> wire = new HashMap<Object, Object>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				wire.put(entry.getKey(), toWire(entry.getValue()));
			}
			return wire;
		}
		return value;
	}
}
