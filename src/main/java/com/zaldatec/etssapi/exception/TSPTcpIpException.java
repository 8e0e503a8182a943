/*
 * Checked exception with an optional message; the no-argument form leaves the message null.
 */
package com.zaldatec.etssapi.exception;

/**
 * TSP连接异常
 */
public class TSPTcpIpException extends Exception {
	public static final long serialVersionUID = 789253890336070656L;
	public TSPTcpIpException() {
		
	}
	
	public TSPTcpIpException(String message) {
		super(message);
	}
}
