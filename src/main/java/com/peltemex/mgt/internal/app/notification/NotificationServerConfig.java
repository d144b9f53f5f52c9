/*
 * Holds a push server's host and port, both set only by the constructor since no setters exist.
 */
package com.peltemex.mgt.internal.app.notification;

/**
 * 推送服务器地址
 */
public class NotificationServerConfig {

	private String host;
	private int port;

	public NotificationServerConfig(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
