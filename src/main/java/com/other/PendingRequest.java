/*
 * Holds a client connection with its requested path and an optional header that is null unless
 * given.
 */
package com.other;

public class PendingRequest {

	public ClientConnection connection;
	public String path;
	public String header = null;

	public PendingRequest(ClientConnection cc, String path) {
		connection = cc;
		this.path = path;
	}

	public PendingRequest(ClientConnection cc, String path, String header) {
		this(cc, path);
		this.header = header;
	}

}
