/*
 * Checked exception that carries a message plus either a numeric failure code or an underlying
 * throwable. The failure code stays -1 unless one is given. getCause returns the underlying
 * throwable in place of the standard cause, so it is null for the code-only constructors.
 */
package com.zaldatec.etssapi.exception;

/**
 * TSP验证异常
 */
public class TSPValidationException extends Exception {
	public static final long serialVersionUID = -3495225288711924023L;
	public int failureCode = -1;
	public Throwable underlyingException;

	public TSPValidationException(String message) {
		super(message);
	}

	public TSPValidationException(String message, int failCode) {
		super(message);
		this.failureCode = failCode;
	}

	public TSPValidationException(String message, Throwable underException) {
		super(message);
		this.underlyingException = underException;
	}

	@Override
	public Throwable getCause() {
		return this.underlyingException;
	}

	public int getFailureCode() {
		return this.failureCode;
	}

	public Exception getUnderlyingException() {
		// The cast throws ClassCastException when the stored throwable is an Error rather than an
		// Exception.
		return (Exception) this.underlyingException;
	}
}
