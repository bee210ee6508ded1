/*
 * Abstract checked exception whose message constructor also passes its message to
 * Preconditions.checkNotEmpty.
 */
package app.startup;

import v4.Preconditions;

public abstract class StartupException extends Exception {

	protected StartupException() {
		super();
	}

	public StartupException(String message) {
		super(message);
		Preconditions.checkNotEmpty(message, "Detail message must not be empty");
	}
}
