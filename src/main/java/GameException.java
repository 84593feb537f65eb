/**
 * Thrown when the connection to the Steammon server or the game's display
 * fails. Unchecked, so views and Runnables can throw it undeclared.
 */
public class GameException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public GameException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying exception as the cause, so its stack trace prints beneath this one.
	 */
	public GameException(String message, Throwable cause) {
		super(message, cause);
	}

	public GameException(Throwable cause) {
		super(cause);
	}
}
