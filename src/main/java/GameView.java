import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Class responsible for all non-text display and graphical functionality.
 * Draws the entire field, all Steammon on the field, and all Steammon in Pokeballs.
 * Keeps track of all internal state for the Steammon game that can be displayed
 * graphically (ie. Steammon on the field). Provides API for relaying those internal
 * state details to the graphical view.
 *
 */
public class GameView extends Component{
	/**
	 * This is the milliseconds between repaint requests, about 33 frames per second. It is also
	 * the step by which waitTime counts down.
	 */
	private static final int FRAME_DELAY = 30;
	private static final long serialVersionUID = 1L;
	/**
	 * All drawing uses this fixed 800x550 field; scaleBoundaries maps it onto the real component
	 * size.
	 */
	static final int width = 800;
	static final int height = 550;
	static final int pokeballSize = 32;
	static final int pokemonSize = 130;
	
	private BufferedImage background;
	private BufferedImage pokeball;
	/**
	 * Each stack is locked on itself. The connection thread pushes effects while painting pops
	 * them.
	 */
	private Stack<FadeEffect> homeFadeEffects;
	private Stack<FadeEffect> awayFadeEffects;
	private VolatileImage volatileImg;
	/**
	 * LinkedHashMap keeps first-insertion order, and put on an existing key keeps its place. This
	 * keeps each steammon's pokeball slot stable across HP updates.
	 */
	private Map<String, SteammonData> homeSteammon;
	private Map<String, SteammonData> awaySteammon;
	private SteammonData homeChosen, awayChosen;
	private Map<String, String[]> statusEffects;
	private final int defaultWaitTime = 1000;
	//The attacking team is what is used for visual effects to match what is happening
	public Team attackingTeam = Team.Home;
	private int waitTime = 0;
	//Constructor initializes stacks and starts working
	public GameView() throws IOException {
		loadStandardAssets();
		homeFadeEffects = new Stack<FadeEffect>();
		awayFadeEffects = new Stack<FadeEffect>();
		resetState();
		startRepaintLoop();
	}
	//Set status effects
	public void setStatusEffects(String steammon, String[] effects){
		// A new array replaces the steammon's previous effect list entirely.
		statusEffects.put(steammon, effects);
	}
	//Get status effects
	public String[] getStatusEffects(String steammon){
		// Unknown steammon get an empty array, so callers can loop without a null check.
		if(!statusEffects.containsKey(steammon))
			return new String[0];
		return statusEffects.get(steammon);
	}
	
	//Reset the game state - everything
	public void resetState() {
		homeSteammon = new LinkedHashMap<String, SteammonData>();
		awaySteammon = new LinkedHashMap<String, SteammonData>();
		statusEffects = Collections.synchronizedMap(new HashMap<String, String[]>());
		homeChosen = null;
		awayChosen = null;
	}
	
	//Modify status of a pokemon
	public void updateSteammon(String steammon, int hp, int maxHp, Team team) {
		Map<String, SteammonData> map = team == Team.Home ? homeSteammon
				: awaySteammon;
		// Each update stores a new object, not a mutation of the old one.
		SteammonData data = new SteammonData(steammon, hp, maxHp, team);
		synchronized (map) {
			map.put(steammon, data);
		}

		// The chosen fields hold objects, not names, so they must be pointed at the new object or
		// the displayed HP stays stale.
		if (team == Team.Home && homeChosen != null && homeChosen.name.equals(steammon))
			homeChosen = data;
		else if (team == Team.Away && awayChosen != null && awayChosen.name.equals(steammon))
			awayChosen = data;
	}
	
	//Set which steammon is active
	public void setChosenSteammon(String name) {
		// Home is checked first: a name present on both teams always sets the home choice. An
		// unknown name throws.
		if (homeSteammon.containsKey(name))
			homeChosen = homeSteammon.get(name);
		else if (awaySteammon.containsKey(name))
			awayChosen = awaySteammon.get(name);
		else
			throw new GameException("Steammon " + name + " not found");
	}
	
	//Called to display negative effects occurring
	public void negativeEffect(String text, Team team, int amount) {
		addShortMessage(team, Color.red, text);
		// With amount 0 only the short text appears.
		if(amount != 0)
			addLongMessage(team, Color.red, "-" + String.valueOf(amount));
	}
	
	//Called to display postive effects occurring
	public void positiveEffect(String text, Team team, int amount) {
		addShortMessage(team, Color.green, text);
		if(amount != 0)
			addLongMessage(team, Color.green, "+" + String.valueOf(amount));
	}
	
	// BackBuffer
	private void createBackBuffer() {
		volatileImg = getGraphicsConfiguration().createCompatibleVolatileImage(
				getWidth(), getHeight());
	}

	// Override paint method
	public void paint(Graphics g) {
		// The back buffer is recreated on every paint at the current size, so resizes take effect
		// immediately.
		createBackBuffer();

		// The frame is redrawn for as long as the volatile image reports its contents lost.
		do {
			GraphicsConfiguration gc = getGraphicsConfiguration();

			int valCode = volatileImg.validate(gc);

			if (valCode == VolatileImage.IMAGE_INCOMPATIBLE) {
				createBackBuffer(); // recreate the image
			}

			Graphics offscreenGraphics = volatileImg.getGraphics();

			doPaint(offscreenGraphics);
			offscreenGraphics.dispose();
			g.drawImage(volatileImg, 0, 0, this);
		} while (volatileImg.contentsLost());
	}

	// Override update method
	public void update(Graphics g) {
		// Repaint requests go straight to paint, so every frame passes through the back buffer.
		paint(g);
	}
	
	//True when every effect has been running for more than 0.6 seconds
	public boolean mostlyDone(Stack<FadeEffect> effects)
	{
		long t = System.currentTimeMillis();
		boolean done = true;
		for(FadeEffect fe : effects)
		{
			// An empty stack counts as done; any effect not yet started makes the result false.
			done = done && fe.started &&  (t - fe.starttime) > 600;
		}
		return done;
	}
	
	public void doPaint(Graphics g_) {
		// convert graphics context to Graphics2D
		Graphics2D g = (Graphics2D) g_;

		g.setColor(Color.BLACK);
		g.fillRect(0, 0, getWidth(), getHeight());
		// The black fill comes before scaling, so the letterbox margins stay black.
		scaleBoundaries(g);
		
		// draw the stuff
		g.drawImage(background, null, 0, 0);
		g.setColor(Color.WHITE);
		g.drawRect(0, 0, width, height - 1);

		//Draw two-team name
		g.setColor(Team.Home.getColor());
		g.setFont(new Font("Arial", Font.BOLD, 20));
		g.drawString("Home", 50, 35);
		g.setColor(Team.Away.getColor());
		g.setFont(new Font("Arial", Font.BOLD, 20));
		g.drawString("Away", 700, 35);
		
		//Draw the pokeballs listing each team's steammon, then the chosen steammon
		drawPokeballs(g);
		if (homeChosen != null)
			drawPokemon(Team.Home, homeChosen.name,
					(double) homeChosen.hp / homeChosen.maxHp, g);
		if (awayChosen != null)
			drawPokemon(Team.Away, awayChosen.name,
					(double) awayChosen.hp / awayChosen.maxHp, g);
		
		//Draw fade effects, switching the attacking team once its effects are mostly done
		synchronized(awayFadeEffects) {
			synchronized(homeFadeEffects) {
				// Only the current (attacking) stack has its effects started below; unstarted
				// effects in the other stack stay queued and undrawn. A switch takes effect from
				// the next frame, since both stacks are already chosen.
				Stack<FadeEffect> old = attackingTeam == Team.Away ? homeFadeEffects : awayFadeEffects;
				Stack<FadeEffect> current = attackingTeam == Team.Away ? awayFadeEffects : homeFadeEffects;
				if(mostlyDone(current) && !mostlyDone(old)){
					if(attackingTeam == Team.Home) {
						attackingTeam = Team.Away;
					}
					else {
						attackingTeam = Team.Home;
					}
				}
				// Popping into tmp and back restores the original stack order.
				Stack<FadeEffect> tmp = new Stack<FadeEffect>();
				long thistime = System.currentTimeMillis();
				//Initialize any not yet initialized fade effects
				for(FadeEffect fe: current) {
					if(!fe.started)
						fe.starttime = thistime;
					fe.started = true;
				}
				//Draw the current team's fade effects, keeping unfinished ones
				while(!current.isEmpty()) {
					FadeEffect fe = current.pop();
					//Draw it if the animation is supposed to start already
					if(fe.started) {				
						fe.drawNextFrame(g, thistime);
						if(!fe.isDone(thistime))
							tmp.add(fe);
					}
					else {
						tmp.add(fe);
					}
				}
				while(!tmp.isEmpty()) {
					current.add(tmp.pop());
				}
				//Draw the other team's fade effects
				while(!old.isEmpty()) {
					FadeEffect fe = old.pop();
					//Draw it if the animation is supposed to start already
					if(fe.started) {				
						fe.drawNextFrame(g, thistime);
						if(!fe.isDone(thistime))
							tmp.add(fe);
					}
					else {
						tmp.add(fe);
					}
				}
				while(!tmp.isEmpty()) {
					old.add(tmp.pop());
				}
				//Delay animations between turns
				if(waitTime > 0){
					waitTime -= FRAME_DELAY;
				}
			}
		}
	}

	//Display short message for fade effect
	public void addShortMessage(Team team, Color color, String msg) {
		// Short effects last 800 ms and rise 50 px from y 290. Long ones last 2200 ms and rise 130
		// px from y 320. Home sits at x 230, Away at x 560.
		addFadeEffect(800, 50, team == Team.Home ? 230 : 560, 290, color, msg,
				team);
	}
	
	//Display long message for fade effect
	public void addLongMessage(Team team, Color color, String msg) {
		addFadeEffect(2200, 130, team == Team.Home ? 230 : 560, 320, color,
				msg, team);
	}

	//Load pokemon image
	private BufferedImage loadPokemonImageHelper(String path, String name) throws IOException {
		BufferedImage image = ImageIO.read(new File(path));
		// Every image is stretched to 130x130, whatever its aspect ratio.
		AffineTransform tx = AffineTransform.getScaleInstance(
				((double) pokemonSize) / image.getWidth(),
				((double) pokemonSize) / image.getHeight());
		AffineTransformOp op = new AffineTransformOp(tx,
				AffineTransformOp.TYPE_BICUBIC);
		image = op.filter(image, null);
		pokemonImages.put(name, image);
		return image;
	}

	Map<String, BufferedImage> pokemonImages = new HashMap<String, BufferedImage>();
	
	//Load pokemon image
	public BufferedImage loadPokemonImage(String name) {
		// The cache key is the name as given. The lowercase file name is tried first, then the
		// exact one.
		if(pokemonImages.containsKey(name))
			return pokemonImages.get(name);
		try {
			return loadPokemonImageHelper("data/pokemon/" + name.toLowerCase()
					+ ".jpg", name);
		} catch (IOException e) {
			//Fall back to the name as given
			try {
				return loadPokemonImageHelper("data/pokemon/" + name
						+ ".jpg", name);
			} catch (IOException e1) {
				System.out.println("Failed loading in " + name);
				// Failures are not cached, so each later call for this name tries to load again.
				throw new GameException(e1);
			}
		}
	}
	
	//Draw a chosen steammon with its name, health bar and status effects
	public void drawPokemon(Team team, String steammon, double ratio, Graphics2D g) {
		BufferedImage image = loadPokemonImage(steammon);
		AffineTransform tx = new AffineTransform();
		// scale(-1, 1) flips horizontally. Only Home uses it; a null op draws Away unchanged.
		tx.scale(-1, 1);
		AffineTransformOp op = null;
		if (team == Team.Home)
			op = new AffineTransformOp(tx, AffineTransformOp.TYPE_BICUBIC);
		int px = team == Team.Home ? 280 : 520;
		int py = 250;
		int sx = team == Team.Home ? 190 : 550;
		int sy = 410;
		int hpx = team == Team.Home ? 175 : 530;
		int hpy = 420;
		int epx = team == Team.Home ? 175 : 530;
		int epy = 450;
		g.drawImage(image, op, px, py);
		g.setFont(new Font("Arial", Font.BOLD, 18));
		g.setColor(team.getColor());
		//Display name
		g.drawString(steammon, sx, sy);
		//Show health bar
		g.setColor(Color.BLACK);
		g.fillRect(hpx, hpy, 100, 10);
		g.setColor(Color.decode("#00AA00"));
		// The bar is 100 px at full HP: hp 40 of maxHp 100 gives a ratio of 0.4, so a 40 px green
		// fill.
		g.fillRect(hpx, hpy, (int) (100 * ratio), 10);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(hpx, hpy, 100, 10);
		
		int offset = 0;
		String[] efx = getStatusEffects(steammon);
		//Display status effects
		g.setColor(Color.WHITE);
		for(String effect: efx) {
			StringBuilder sb = new StringBuilder();
			sb.append(" -- ").append(effect).append(" -- ");
			g.drawString(sb.toString(), epx, epy + (offset));
			// Each effect line sits 13 px below the previous one.
			offset += 13;
		}
			
	}

	//Fade effects always fade out into nothing!
	public void addFadeEffect(int time, int dy, int x, int y, Color color,
			String msg, Team effTeam) {
		Stack<FadeEffect> effects = effTeam == Team.Away ? awayFadeEffects
				: homeFadeEffects;
		synchronized (effects) {
			effects.push(new FadeEffect(time, dy, x, y, color, msg, effTeam));
		}
	}
	
	//Simple animation effect whereby a message floats up and fades out
	class FadeEffect {
		/**
		 * This creation time is overwritten when doPaint first starts the effect.
		 */
		long starttime = System.currentTimeMillis();
		long currentTime;
		long duration;
		int dy;
		int ox;
		int oy;
		String msg;
		Color color;
		Team team;
		boolean started;

		public FadeEffect(int t, int dy, int x, int y, Color color,
				String msg, Team team) {
			this.duration = t;
			this.dy = dy;
			this.ox = x;
			this.msg = msg;
			this.oy = y;
			this.color = color;
			this.team = team;
		}
		
		//Return true if the fade effect should be terminated
		public boolean isDone(long time) {
			return (time - starttime) >= duration;
		}

		//Draw the next frame of the animation
		public void drawNextFrame(Graphics2D g, long newTime) {
			// frac runs from 0 to 1 and is clamped at 1, so alpha stays within the 0..1 that
			// AlphaComposite accepts. For example, at 400 ms of an 800 ms effect with dy 50, the
			// text has risen 25 px at alpha 0.5.
			float frac = Math.min(1.0f, (float) (newTime - starttime) / duration);
			int add = (int) (dy * frac);
			int y = oy - add;

			Composite o = g.getComposite();
			g.setColor(color);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					Math.min(1.0f, 1.0f - frac)));
			g.drawString(msg, ox, y);
			// The saved composite is restored so later drawing is opaque again.
			g.setComposite(o);

		}
	}

	//Start the repaint loop that governs all animations
	public void startRepaintLoop() {
		Thread t = new Thread() {
			public void run() {
				while (true) {
					try {
						repaint();
						// Repaint is requested both from this thread and on the Swing event
						// thread.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								repaint();
							}
						});
						// Interrupts are ignored, so the loop never stops.
						Thread.sleep(FRAME_DELAY);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		t.start();
	}
	
	//Draw a pokeball with name and HP for every steammon of both teams
	public void drawPokeballs(Graphics2D g) {
		int slot = 0;
		synchronized (homeSteammon) {
			for (SteammonData sd : homeSteammon.values()) {
				drawPokeball(Team.Home, slot++, sd.hp, sd.name, "HP: " + sd.hp
						+ " / " + sd.maxHp, g);
			}
		}
		synchronized (awaySteammon) {
			slot = 0;
			for (SteammonData sd : awaySteammon.values()) {
				drawPokeball(Team.Away, slot++, sd.hp, sd.name, "HP: " + sd.hp
						+ " / " + sd.maxHp, g);
			}
		}
	}

	public void drawPokeball(Team team, int slot, int hp, String text,
			String text2, Graphics2D g) {
		// Slots are 55 px apart from y 45. For example, the third steammon (slot 2) draws at y
		// 155, with text lines at 168 and 180.
		int y = 45 + (55 * slot);
		int x = team == Team.Home ? 30 : 750;
		int textx = team == Team.Home ? 65 : 685;
		int texty = 45 + 13 + (55 * slot);
		g.drawImage(pokeball, null, x, y);
		// A fainted steammon (hp 0 or less) is labeled in red.
		if (hp <= 0)
			g.setColor(Color.RED);
		else
			g.setColor(Color.WHITE);
		g.setFont(new Font("Arial", Font.BOLD, 10));
		g.drawString(text, textx, texty);
		g.drawString(text2, textx, texty + 12);
	}
	// preferred size is the unscaled field size
	public Dimension getPreferredSize() {
		return new Dimension(width, height);
	}
	
	//Scale boundaries in the case of window resizing
	private void scaleBoundaries(Graphics2D g) {
		int w = getWidth();
		int h = getHeight();
		
		// compute new sizes
		int scaledHeight = (int) ((double) w * height / width);
		int cw, ch;

		if (h > scaledHeight) {
			cw = w;
			ch = scaledHeight;
		} else {
			ch = h;
			cw = (int) ((double) h * width / height);
		}
	
		// The translate comes before the scale, so the centering offset is in screen pixels.
		g.translate((w - cw) / 2, (h - ch) / 2);
		// scale to center
		g.scale((double) cw / width, (double) ch / height);
	}
	
	//Load the standard graphical assets used throughout the game
	private void loadStandardAssets() throws IOException {
		// The background is stretched to exactly the 800x550 field, and the pokeball to 32x32.
		background = ImageIO.read(new File("data/background.jpg"));
		AffineTransform tx = AffineTransform.getScaleInstance(
				((double) width) / background.getWidth(),
				((double) height) / background.getHeight());
		AffineTransformOp op = new AffineTransformOp(tx,
				AffineTransformOp.TYPE_BICUBIC);
		background = op.filter(background, null);
		pokeball = ImageIO.read(new File("data/pokeball.png"));
		tx = AffineTransform.getScaleInstance(
				((double) pokeballSize) / pokeball.getWidth(),
				((double) pokeballSize) / pokeball.getHeight());
		op = new AffineTransformOp(tx, AffineTransformOp.TYPE_BICUBIC);
		pokeball = op.filter(pokeball, null);
	}

	//Simple data structure package to facilitate graphical display of Steammon
	class SteammonData {
		String name;
		int hp;
		int maxHp;
		Team team;

		public SteammonData(String name, int hp, int maxHp, Team team) {
			this.name = name;
			this.hp = hp;
			this.maxHp = maxHp;
			this.team = team;
		}
	}
}
