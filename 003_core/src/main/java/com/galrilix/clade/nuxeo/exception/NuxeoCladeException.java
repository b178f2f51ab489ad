/*
 * A checked functional exception with a message and an optional cause, which callers must catch or
 * declare.
 */
package com.galrilix.clade.nuxeo.exception;

/**
 * Exception fonctionnelle des bundles Clade.
 */
public class NuxeoCladeException extends Exception {

	private static final long serialVersionUID = 1L;

	public NuxeoCladeException(String message) {
		super(message);
	}

	public NuxeoCladeException(String message, Throwable cause) {
		super(message, cause);
	}
}
