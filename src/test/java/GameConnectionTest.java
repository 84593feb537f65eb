/*
 * Drives GameConnection against a loopback socket that this test plays as the server: play() sends
 * '$'-terminated messages with '#'-separated fields and returns the message of the GameException
 * that ends read(). Tests then paint the GameView into an offscreen image and count pixels near a
 * colour in fixed regions, or read the MessageView's text through SteammonTest.paneText. setUp
 * gives every test fresh views, though one test may call play() several times on the same ones.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

/** Plays the server on a socket of this machine to a GameConnection joined as Steammon joins it. */
public class GameConnectionTest {
	/**
	 * POKEBALL marks an occupied roster slot, SPARKIT sparkit's picture and HP_BAR the fill of an
	 * HP bar.
	 */
	private static final Color SPARKIT = new Color(240, 200, 60);
	private static final Color POKEBALL = new Color(230, 180, 40);
	private static final Color HP_BAR = new Color(0, 0xAA, 0);

	private GameView gameView;
	private MessageView messageView;

	@Before
	public void setUp() throws Exception {
		gameView = new GameView();
		gameView.setSize(GameView.width, GameView.height);
		messageView = MessageView.buildMessageView("");
	}

	/** Sends the chunks with a pause between them, closes, and returns how read() ended. */
	private String play(final String... chunks) throws Exception {
		// Port 0 picks a free port, and the listener exists before the constructor opens its
		// socket, so that connect waits in the backlog until the writer accepts it.
		try (final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			GameConnection connection = new GameConnection("localhost",
					server.getLocalPort(), gameView, messageView, null);
			// Runs on its own thread because read() blocks this one; the pauses let chunks arrive
			// as separate reads, and closing the socket at the end is what ends read() when no
			// message fails first.
			Thread writer = new Thread() {
				public void run() {
					try (Socket client = server.accept()) {
						OutputStream out = client.getOutputStream();
						for (String chunk : chunks) {
							out.write(chunk.getBytes(StandardCharsets.ISO_8859_1));
							out.flush();
							Thread.sleep(100);
						}
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			};
			writer.start();
			try {
				connection.read();
				// The tests expect read() never to return, ending only with a GameException.
				throw new AssertionError("read() returned");
			} catch (GameException e) {
				// Joining first makes sure the writer has finished and closed its side.
				writer.join();
				connection.close();
				return e.getMessage();
			}
		}
	}

	private BufferedImage paint() {
		BufferedImage image = new BufferedImage(GameView.width, GameView.height,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		gameView.doPaint(g);
		g.dispose();
		return image;
	}

	/** Counts the pixels of [x0, x1) x [y0, y1) that are near the colour. */
	private static int count(BufferedImage image, int x0, int y0, int x1, int y1, Color color) {
		int n = 0;
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++) {
				Color c = new Color(image.getRGB(x, y));
				// POKEBALL and SPARKIT differ by 10+20+20=50, which is under 60, so each colour
				// also counts the other's pixels.
				if (Math.abs(c.getRed() - color.getRed()) + Math.abs(c.getGreen() - color.getGreen())
						+ Math.abs(c.getBlue() - color.getBlue()) < 60)
					n++;
			}
		return n;
	}

	@Test
	public void gameStartClearsFieldAndPaneAndDropsWhatCameBefore() throws Exception {
		gameView.updateSteammon("mossling", 5, 10, Team.Home);
		messageView.addSystemMessage("old line");
		// read() ends on the server's close (job 10), not on what came before InitGraphics.
		assertEquals("Connection closed.",
				play("Bogus#1$Message#early$UpdateSteammon#sparkit#1#1#red$InitGraphics$"));
		assertEquals("> Game starting...", SteammonTest.paneText(messageView).trim());
		// Finding no POKEBALL down the left roster column shows that neither the earlier mossling
		// nor the sparkit sent before InitGraphics holds a slot.
		assertEquals(0, count(paint(), 30, 45, 62, 132, POKEBALL));
	}

	@Test
	public void rostersKeepEachSlotAndLabelFaintedInRed() throws Exception {
		play("InitGraphics$UpdateSteammon#sparkit#80#100#red$UpdateSteammon#mossling#50#90#red$"
				+ "UpdateSteammon#boilerpup#120#120#blue$UpdateSteammon#sparkit#0#100#red$");
		BufferedImage image = paint();
		// Sparkit keeps the first slot after its 0 HP update and its label turns red, while
		// mossling's label in the second slot stays white.
		assertTrue(count(image, 30, 45, 62, 77, POKEBALL) > 0);
		assertTrue(count(image, 65, 46, 180, 72, Color.RED) > 0);
		assertEquals(0, count(image, 65, 101, 180, 127, Color.RED));
		assertTrue(count(image, 65, 101, 180, 127, Color.WHITE) > 0);
		assertTrue(count(image, 750, 45, 782, 77, POKEBALL) > 0);
		assertTrue(count(image, 685, 46, 749, 72, Color.WHITE) > 0);
	}

	@Test
	public void chosenSteammonShowsPictureNameAndMovingHpBar() throws Exception {
		play("InitGraphics$UpdateSteammon#sparkit#40#100#red$UpdateSteammon#boilerpup#120#120#blue$"
				+ "SetChosenSteammon#sparkit$SetChosenSteammon#boilerpup$UpdateSteammon#sparkit#25#100#red$");
		BufferedImage image = paint();
		assertEquals(16, count(image, 210, 310, 214, 314, SPARKIT));
		assertTrue(count(image, 190, 392, 290, 412, Color.RED) > 0);
		assertTrue(count(image, 550, 392, 650, 412, Color.BLUE) > 0);
		// The bars start at x 175 and 530, whose first column the bar's frame covers.
		assertEquals(24, count(image, 176, 425, 290, 426, HP_BAR));
		assertEquals(99, count(image, 531, 425, 645, 426, HP_BAR));
	}

	@Test
	public void effectsFloatOverTheirTeamsSideFirstAttackerFirst() throws Exception {
		play("InitGraphics$SetFirstAttacker#blue$NegativeEffect#Ouch#red#12$PositiveEffect#Heal#blue#0$");
		BufferedImage image = paint();
		// Blue attacks first, so only its effect shows yet, in green on the right; with a value of
		// 0 it fills only the upper band.
		assertTrue(count(image, 560, 265, 700, 292, Color.GREEN) > 0);
		assertEquals(0, count(image, 560, 295, 700, 322, Color.GREEN));
		assertEquals(0, count(image, 230, 200, 370, 322, Color.RED));
		Thread.sleep(700);
		paint();
		image = paint();
		// After the pause, red's effect, with a value of 12, shows on the left in both bands.
		assertTrue(count(image, 230, 265, 370, 292, Color.RED) > 0);
		assertTrue(count(image, 230, 295, 370, 322, Color.RED) > 0);
	}

	@Test
	public void statusEffectsAreListedAndCleared() throws Exception {
		play("InitGraphics$UpdateSteammon#sparkit#40#100#red$UpdateSteammon#boilerpup#120#120#blue$"
				+ "SetChosenSteammon#sparkit$SetChosenSteammon#boilerpup$SetStatusEffects#sparkit#burned,asleep$"
				+ "SetStatusEffects#boilerpup#dazed$SetStatusEffects#boilerpup$");
		assertArrayEquals(new String[] { "burned", "asleep" }, gameView.getStatusEffects("sparkit"));
		BufferedImage image = paint();
		assertTrue(count(image, 170, 436, 360, 480, Color.WHITE) > 0);
		// A SetStatusEffects with no list cleared boilerpup's effects.
		assertEquals(0, count(image, 525, 436, 715, 480, Color.WHITE));
	}

	@Test
	public void messagesShowMarkupAsPlainText() throws Exception {
		play("InitGraphics$Message#<b>bold</b> & co$");
		assertTrue(SteammonTest.paneText(messageView).contains("<b>bold</b> & co"));
	}

	@Test
	public void serverErrorsEndRead() throws Exception {
		// Each error ends read() with a message naming what was rejected.
		assertEquals("Unknown message type: Bogus", play("InitGraphics$Bogus#1$"));
		assertEquals("Unknown color: green", play("InitGraphics$SetFirstAttacker#green$"));
		assertEquals("Steammon nobody not found", play("InitGraphics$SetChosenSteammon#nobody$"));
	}

	@Test
	public void anUnknownHostCannotOpenTheSocket() {
		try {
			new GameConnection("nosuchhost.invalid", 10501, gameView, messageView, null);
			fail("connected");
		} catch (GameException e) {
			assertEquals("Unable to open socket.", e.getMessage());
		}
	}

	@Test
	public void messageSplitAcrossWritesArrivesWhole() throws Exception {
		// The message's text comes in two writes 100 ms apart yet shows whole.
		play("InitGraphics$Message#hel", "lo world$");
		assertTrue(SteammonTest.paneText(messageView).contains("hello world"));
	}
}
