import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JFrame;

/**
 * Responsible for decoding/receiving messages from the Steammon server and
 * relaying those messages to the views. Also manages the connection with the
 * Steammon server.
 */
public class GameConnection {
	/** Channel to receive data */
	private SocketChannel socketChannel;
	/** View for drawing graphics */
	private GameView gameView;
	/** Text view in which game messages are displayed */
	private MessageView messageView;
	/** Main window of the application */
	private JFrame window;
	/** Character for delimiting messages in the communication stream */
	private static final char MESSAGE_DELIMITER = '$';
	/**
	 * String for delimiting message tokens (function name and parameters) in
	 * the communication stream
	 */
	private static final String TOKEN_DELIMITER = "#";
	/**
	 * Whether the Steammon game has started. Used for suppressing communication
	 * between the server and the views before the game starts.
	 */
	public boolean gameStarted = false;

	/**
	 * Creates a connection to the Steammon server for the given game view and
	 * text view
	 * 
	 * @param host
	 *            Host on which the Steammon server resides
	 * @param port
	 *            Port on the Steammon server to which to connect
	 * @param gameView
	 *            View to display graphical components of the Steammon game
	 * @param messageView
	 *            View in which to show text messages from the Steammon game
	 * @param window
	 *            Main window of the application
	 * @throws GameException
	 *             Thrown if connection to the Steammon server cannot be
	 *             established
	 */
	public GameConnection(String host, int port, GameView gameView,
			MessageView messageView, JFrame window) throws GameException {
		// The channel opens in blocking mode, so read() waits on each call until bytes arrive or
		// the stream ends.
		try {
			socketChannel = SocketChannel.open(new InetSocketAddress(host, port));
		} catch (IOException | UnresolvedAddressException e) {
			throw new GameException("Unable to open socket.", e);
		}

		this.gameView = gameView;
		this.messageView = messageView;
		this.window = window;
	}

	/**
	 * Closes the connection to the Steammon server
	 * 
	 * @throws GameException
	 *             Thrown if the socket cannot be closed
	 */
	public void close() throws GameException {
		try {
			socketChannel.close();
		} catch (IOException e) {
			throw new GameException("Error closing socket.", e);
		}
	}

	/**
	 * Reads messages from the socket from the Steammon server and relays those
	 * messages to the game view
	 * 
	 * @throws GameException
	 *             Thrown if the connection is closed or reading from the
	 *             socket fails
	 */
	public void read() throws GameException {
		try {
			StringBuilder builder = new StringBuilder();
			// One 4096-byte buffer is reused for every read. The builder outlives each read, so a
			// message split across reads is rebuilt whole.
			ByteBuffer buffer = ByteBuffer.allocate(4096);

			long bytesRead;
			while (true) {
				bytesRead = socketChannel.read(buffer);

				// -1 means the server closed its side; the loop leaves, and the code below closes
				// the socket and throws.
				if (bytesRead == -1)
					break;

				if (bytesRead == 0)
					continue;

				// After a read the position equals bytesRead. Rewinding returns to byte 0, and the
				// countdown below consumes exactly bytesRead bytes.
				buffer.rewind();
				while (bytesRead-- > 0) {
					// Each byte becomes one char (0-255), so multi-byte characters are not
					// decoded.
					char ch = (char) buffer.get();
					if (ch == MESSAGE_DELIMITER) {
						// Consecutive '$' characters yield empty messages, which are skipped
						// without output.
						if (builder.length() == 0)
							continue;

						// A message looks like "UpdateSteammon#name#40#100#color$".
						// StringTokenizer drops empty tokens, so "a##b" gives two tokens, not
						// three.
						StringTokenizer tokens = new StringTokenizer(builder
								.toString(), TOKEN_DELIMITER);
						// This is reached only when the message contains nothing but '#'
						// characters.
						if (tokens.countTokens() <= 0) {
							System.out.println("Received invalid message: "
									+ builder.toString());
							builder.setLength(0);
							continue;
						}

						String name = tokens.nextToken();
						ArrayList<String> parms = new ArrayList<String>();
						while (tokens.hasMoreTokens())
							parms.add(tokens.nextToken());

						// Before InitGraphics arrives, every other message is dropped silently.
						try {
							// InitGraphics() is special - it lets us know that
							// we can do the real work in this client now
							if (name.equals("InitGraphics")) {
								gameView.resetState();
								messageView.reset();
								messageView.addSystemMessage("> Game starting...");
								// The views are reset before the flag is set, so no update lands
								// on the state of a previous game.
								gameStarted = true;
							} else if (gameStarted) {
								if (name.equals("UpdateSteammon")) {
									gameView.updateSteammon(parms.get(0),
											Integer.valueOf(parms.get(1)),
											Integer.valueOf(parms.get(2)),
											Team.fromColor(parms.get(3)));
								} else if (name.equals("SetChosenSteammon"))
									gameView.setChosenSteammon(parms.get(0));
								else if (name.equals("NegativeEffect"))
									gameView.negativeEffect(parms.get(0),
											Team.fromColor(parms.get(1)),
											Integer.valueOf(parms.get(2)));
								else if (name.equals("PositiveEffect"))
									gameView.positiveEffect(parms.get(0),
											Team.fromColor(parms.get(1)),
											Integer.valueOf(parms.get(2)));
								else if (name.equals("Message"))
									messageView.addSystemMessage(parms.get(0));
								else if (name.equals("SetFirstAttacker"))
									gameView.attackingTeam = Team.fromColor(parms.get(0));
								else if (name.equals("SetStatusEffects"))
								{
									// With no second token the steammon has no effects. Otherwise
									// the effects arrive as one comma-separated token.
									if(parms.size() < 2) {
										gameView.setStatusEffects(parms.get(0), new String[]{});
									}
									else {
										gameView.setStatusEffects(parms.get(0), parms.get(1).split(","));
									}
								}
								else
									throw new GameException(
											"Unknown message type: " + name);
							}
						} catch (RuntimeException e) {
							// Runtime exceptions end read() entirely. This includes a missing
							// parameter (IndexOutOfBoundsException) and a non-numeric number.
							throw e;
						} catch (Exception e2) {
							System.out.println("Error decoding message: "
									+ builder.toString());
						} finally {
							// The builder is cleared even when handling fails, so the next message
							// never starts with leftovers.
							builder.setLength(0);
						}
					} else
						builder.append(ch);
				}

				// This resets position and limit for the next read. Every byte of this read was
				// already consumed above.
				buffer.clear();
			}

			// read() never returns normally: end of stream closes the socket and throws.
			close();
			throw new GameException("Connection closed.");
		} catch (AsynchronousCloseException e) {
			throw new GameException("Connection closed.", e);
		} catch (IOException e) {
			throw new GameException("Failed to read from socket.", e);
		}
	}
}
