/*
 * Runs the game on an off-screen buffer: run() steps a state machine about every 50 ms, where
 * state 5 shows the menu, 6 help, 0 builds a level, 1 plays, 2 follows a cleared round and 3 a
 * lost game. During play the loop asks the grid's SpriteList to renderAll, which calls back into
 * paintBackground, drawMonkey, drawSprite and the other draw methods to fill backBuffer and then
 * repaints. paint only copies backBuffer to the screen, shifted by shakeOffset. Key handlers run
 * on the UI thread and set keysPressed, state and menuIndex, which the loop thread reads on its
 * next frame.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

	public gameMidlet midlet;

	/**
	 * Width is fixed at 176 by the constructor whatever the screen; height is read from the
	 * canvas.
	 */
	private int canvasWidth, canvasHeight;

	/**
	 * Every frame is drawn into this image through bufferGraphics; paint only copies it to the
	 * screen.
	 */
	private Image backBuffer;
	private Graphics bufferGraphics;

	/**
	 * 0 builds the level, 1 plays, 2 follows a cleared round, 3 a lost game, 5 shows the menu and
	 * 6 help; the game starts at the menu.
	 */
	private int state = 5;

	private BallGrid game;

	/**
	 * Horizontal pixel shift used by paint; each play frame resets it to 0, then flips it between
	 * -1 and 1 while counter is 5 or 6.
	 */
	private int shakeOffset = 0;
	/**
	 * stage is the zero-based level index, shown as stage + 1; scoreTimer counts the frames the
	 * pending bonus has been shown.
	 */
	private int stage = 0, scoreTimer = 0;

	/**
	 * Animation counters; each image is held for 5 ticks because the frame index is the counter
	 * divided by 5.
	 */
	private int downFrame = 0, upFrame = 0, leftFrame = 0, idleTimer = 0, rightFrame = 0;

	/**
	 * Pose drawn by drawMonkey: 1 to 3 follow state, and 4 is shown while the grid reports balls
	 * in the bottom.
	 */
	private int animState = 0;

	private Image[] monkeyDownFrames, monkeyUpFrames, monkeyLeftFrames,
			monkeyRightFrames;

	private Image[] ballImages;

	private Image[] arrowImages;

	private Image backgroundImage;

	private Image gameOverImage;
	private Image roundFinishImage;
	private Image stoneImage;

	private Image titleImage;
	private Image scoreImage;

	private Image[] digitImages;

	private Image startupImage;

	private final int maxLives = 3;

	/**
	 * Held-key flags: 0 decreases the launcher angle, 1 increases it, 2 fires; set by the key
	 * handlers and read by run.
	 */
	private boolean[] keysPressed;

	/**
	 * Set once loadImages returns, even after a load failure; until then paint shows the startup
	 * image and keys are ignored.
	 */
	private boolean loaded = false;

	/**
	 * 0 Start, 1 Help, 2 Exit; LEFT and RIGHT wrap around.
	 */
	private int menuIndex = 0;

	/**
	 * run keeps looping only while it runs on this thread, so replacing or clearing the field in
	 * start or onPause ends an older loop.
	 */
	private volatile Thread gameThread;

	private void loadImages() {

		// The grid model is built first, so it exists even when an image below fails to load.
		game = new BallGrid(canvasWidth, canvasHeight, this, 8, 12);

		try {

			Runtime runtime = Runtime.getRuntime();

			// monkey.png is one column of 38 by 40 frames; each frame is copied by drawing the
			// strip shifted up 40 pixels per row into a new image, e.g. right frame 1 uses offset
			// -200 and so takes strip rows 200 to 239. Up uses rows 0 to 3, right 4 to 6, left 7
			// to 10, down 11 to 13.
			Image image = Image.createImage("/monkey.png");

			monkeyUpFrames = new Image[4];
			for (int q = 0; q < 4; q++) {
				monkeyUpFrames[q] = Image.createImage(38, 40);
				monkeyUpFrames[q].getGraphics().drawImage(image, 0, -40 * q,
						Graphics.TOP | Graphics.LEFT); // get frame of monkey
			}

			monkeyRightFrames = new Image[3];
			for (int q = 0; q < 3; q++) {
				monkeyRightFrames[q] = Image.createImage(38, 40);
				monkeyRightFrames[q].getGraphics().drawImage(image, 0,
						-160 + -40 * q, Graphics.TOP | Graphics.LEFT);
			}

			monkeyLeftFrames = new Image[4];
			for (int q = 0; q < 4; q++) {
				monkeyLeftFrames[q] = Image.createImage(38, 40);
				monkeyLeftFrames[q].getGraphics().drawImage(image, 0,
						-280 + -40 * q, Graphics.TOP | Graphics.LEFT);

			}

			monkeyDownFrames = new Image[3];
			for (int q = 0; q < 3; q++) {
				monkeyDownFrames[q] = Image.createImage(38, 40);
				monkeyDownFrames[q].getGraphics().drawImage(image, 0,
						-440 + -40 * q, Graphics.TOP | Graphics.LEFT);

			}

			// Dropping the strip before requesting gc lets its memory be reclaimed before the
			// remaining images load.
			image = null;

			runtime.gc();

			backgroundImage = Image.createImage("/bg.png");

			ballImages = new Image[9];

			for (int q = 0; q < 9; q++)
				ballImages[q] = Image.createImage("/b" + q + ".png");

			arrowImages = new Image[35];

			// Arrow names are 1-based and padded to two digits: index 0 loads /arrow01.png, index
			// 9 loads /arrow10.png; the index is the launcher angle, 0 to 34.
			for (int q = 0; q < 35; q++) {
				if (q < 9)
					arrowImages[q] = Image.createImage("/arrow0" + (q + 1)
							+ ".png");
				else
					arrowImages[q] = Image
							.createImage("/arrow" + (q + 1) + ".png");
			}

			digitImages = new Image[10];

			for (int q = 0; q < 10; q++)
				digitImages[q] = Image.createImage("/" + q + ".png");

			gameOverImage = Image.createImage("/game_over.png");
			roundFinishImage = Image.createImage("/round_finish.png");
			stoneImage = Image.createImage("/stone.png");

			titleImage = Image.createImage("/title.png");

			scoreImage = Image.createImage("/score.png");

			System.out.println("F" + runtime.freeMemory());

		} catch (IOException ioe) {
			// The first failing load skips every load after it; loaded is still set below.
			System.out.println("error in load png:" + ioe);
		}

		loaded = true;

	}

	private long power(int x, int y) {

		// Integer power by repeated multiplication, e.g. power(10, 3) = 1000; y of 0 gives 1.
		if (y == 0)
			return 1;

		long result = 1;
		for (int q = 0; q < y; q++)
			result *= x;
		return result;

	}

	public void paintBackground() {

		// On screens taller than 220 pixels, the area below y 220 is filled with a flat colour
		// before the background image is drawn at the origin.
		if (canvasHeight > 220) {
			bufferGraphics.setColor(0xffb655);
			bufferGraphics.fillRect(0, 220, canvasWidth, canvasHeight - 220);
		}

		bufferGraphics.drawImage(backgroundImage, 0, 0,
				Graphics.TOP | Graphics.LEFT);

	}

	public void drawStage() {

		// Shows only the last two digits of stage + 1 and drops a zero tens digit: stage 11 draws
		// 1 then 2, stage 4 draws just 5.
		int s1 = (stage + 1) % 100 / 10;
		int s2 = (stage + 1) % 10;

		if (s1 != 0)
			bufferGraphics.drawImage(digitImages[s1], 98, 209, Graphics.TOP
					| Graphics.LEFT);

		bufferGraphics.drawImage(digitImages[s2], 110, 209, Graphics.TOP
				| Graphics.LEFT);

	}

	public void drawNumber(int x, int y) {

		// flag turns on at the first non-zero digit, so zeros inside the number are still drawn.
		boolean flag = false;

		// up to 8 digits, leading zeros skipped
		for (int q = 8; q > 0; q--) {

			// Digit q of score. For example, 305 with q = 3 gives 305 % 1000 / 100 = 3.
			// Digits beyond 8 are never drawn.
			int num = (int) (game.score % power(10, q) / power(10, q - 1));
			if (num != 0)
				flag = true;

			// q == 1 makes a score of 0 still draw one 0; each drawn digit moves x 12 pixels
			// right.
			if (flag || q == 1) {

				bufferGraphics.drawImage(digitImages[num], x, y, Graphics.TOP
						| Graphics.LEFT);
				x += 12;
			}
		}

	}

	public void drawBonus() {

		if (game.points > 0) {

			// The bonus shows as "+ n" for 20 frames; on the next call it is added to score and
			// cleared, so the shown score lags by those frames.
			if (scoreTimer++ < 20) {

				bufferGraphics.setColor(0xFFFF00);

				bufferGraphics.drawString("+ " + game.points, 70, 100,
						Graphics.TOP | Graphics.LEFT);

			} else {
				game.score += game.points;
				game.points = 0;
				scoreTimer = 0;
			}

		}

	}

	public void drawOverlay() {

		if (state == 3) {
			bufferGraphics.drawImage(gameOverImage, 33, 80, Graphics.TOP
					| Graphics.LEFT);
			bufferGraphics.drawImage(scoreImage, 22, 100, Graphics.TOP
					| Graphics.LEFT);

			drawNumber(80, 100);

		} else if (state == 2) {
			bufferGraphics.drawImage(roundFinishImage, 27, 80, Graphics.TOP
					| Graphics.LEFT);
		}

	}

	public void drawMonkey() {

		// Draws the pose chosen on the previous call, then picks the next, normally the current
		// state; values without a case draw nothing.
		switch (animState) {
		case 4:

			// Three images cycle over 15 ticks; the pose stays 4 while balls remain in the bottom,
			// and changes to the down pose if the game is lost meanwhile.
			bufferGraphics.drawImage(monkeyRightFrames[rightFrame / 5], 30, 169,
					Graphics.TOP | Graphics.LEFT);
			if (++rightFrame >= 15)
				rightFrame = 0;

			if (game.hasBallsInBottom()) {

				if (state == 3)
					animState = 3;
				else
					animState = 4;

			} else
				animState = state;

			break;

		case 3:

			// Three images over 15 ticks, repeating for as long as state stays 3.
			bufferGraphics.drawImage(monkeyDownFrames[downFrame / 5], 30, 169,
					Graphics.TOP | Graphics.LEFT);
			if (++downFrame >= 15)
				downFrame = 0;

			animState = state;

			break;

		case 2:

			// Four images over 20 ticks, repeating while state stays 2.
			bufferGraphics.drawImage(monkeyUpFrames[upFrame / 5], 30, 169,
					Graphics.TOP | Graphics.LEFT);
			upFrame++;
			if (upFrame >= 20)
				upFrame = 0;

			animState = state;

			break;

		case 1:

			// Holds the first image for 100 ticks, then steps leftFrame through 20 ticks (four
			// images) before both counters reset.
			bufferGraphics.drawImage(monkeyLeftFrames[leftFrame / 5], 30, 169,
					Graphics.TOP | Graphics.LEFT);

			if (idleTimer++ >= 100) {
				leftFrame++;
				if (leftFrame >= 20) {
					leftFrame = 0;
					idleTimer = 0;
				}
			}

			if (game.hasBallsInBottom()) {
				animState = 4;
			} else
				animState = state;

			break;
		default:
			animState = state;

		}

	}

	public void drawStones() {

		// One stone per ceiling row, stacked 14 pixels apart from y 11.
		int ceiling = game.getCeilingRows();

		for (int q = 0; q < ceiling; q++) {
			bufferGraphics.drawImage(stoneImage, 24, 11 + q * 14, Graphics.TOP
					| Graphics.LEFT);

		}

	}

	public void drawSprite(Sprite sprite) {

		// type 1: ball, type 2: launcher
		if (sprite.type == 1)
			bufferGraphics.drawImage(ballImages[sprite.frame], sprite.x,
					sprite.y, Graphics.TOP | Graphics.LEFT);

		else if (sprite.type == 2) {

			// Per-angle pixel offsets added to the launcher position; both tables and arrowImages
			// have 35 entries, so angle must stay within 0 to 34.
			int xOffset[] = { 0, 0, 1, 2, 3, 4, 5, 7, 8, 10, 12, 14, 16, 18,
					20, 22, 23, 24, 24, 24, 21, 21, 19, 18, 16, 16, 14, 14, 13,
					12, 12, 11, 11, 11, 10 };

			int yOffset[] = { 23, 21, 20, 18, 16, 14, 12, 10, 8, 7, 5, 4, 3, 2,
					0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 4, 5, 6, 9, 10, 12, 14, 16,
					17, 20, 21 };

			Launcher launcher = (Launcher) sprite;

			bufferGraphics.drawImage(arrowImages[launcher.angle], launcher.x
					+ xOffset[launcher.angle], launcher.y
					+ yOffset[launcher.angle], Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawMenu() {
		bufferGraphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		bufferGraphics.setColor(0xffffff);

		bufferGraphics.drawString("Start", 22, 169, Graphics.TOP
				| Graphics.LEFT);
		bufferGraphics.drawString("Help", 75, 169, Graphics.TOP | Graphics.LEFT);
		bufferGraphics.drawString("Exit", 125, 169, Graphics.TOP
				| Graphics.LEFT);

		bufferGraphics.setColor(0x77ff77);

		// Outlines the selected label; any index other than 0 or 1 outlines Exit.
		if (menuIndex == 0)
			bufferGraphics.drawRect(20, 168, 30, 15);

		else if (menuIndex == 1)
			bufferGraphics.drawRect(70, 168, 30, 15);

		else
			bufferGraphics.drawRect(118, 168, 30, 15);
	}

	private void drawHelp() {

		bufferGraphics.setColor(0, 0, 0);
		bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);

		bufferGraphics.setColor(255, 255, 100);
		bufferGraphics
				.drawString("Help", canvasWidth / 2 - 20, 0, Graphics.TOP
						| Graphics.LEFT);
		bufferGraphics.drawString("LEFT  - turn catapult anticlockwise", 0, 40,
				Graphics.TOP | Graphics.LEFT);
		bufferGraphics.drawString("RIGHT - turn catapult clockwise", 0, 60,
				Graphics.TOP | Graphics.LEFT);
		bufferGraphics.drawString("UP  - fire fruit", 0, 80, Graphics.TOP
				| Graphics.LEFT);

		bufferGraphics.setColor(255, 0, 0);

		bufferGraphics.drawString("Exit", canvasWidth - 22, canvasHeight - 20,
				Graphics.TOP | Graphics.LEFT);

	}

	public void run() {

		// timer counts frames down for auto-fire and end-of-round pauses, counter counts landed
		// shots since the ceiling last dropped, and shakeSign alternates the shake direction.
		int timer = 0;
		int counter = 0;
		int shakeSign = 1;

		try {

			if (!loaded)
				loadImages();

			// The loop ends once onPause or a later start has replaced this thread (the host's
			// serviceRepaints swallows interrupts), on interrupt, or on the return for shot state 3
			// and above.
			while (Thread.currentThread() == gameThread) {

				long frameTime = 50;
				long frameStart = System.currentTimeMillis();

				switch (state) {

				case 0: {

					// Rebuilds the level for stage from scratch and draws it once before play
					// begins.
					game.spriteList.clear();

					game.loadLevel(stage);

					game.launcher.prepareShot();

					game.spriteList.renderAll();

					counter = 0;
					timer = 100;
					state = 1;

					rightFrame = 0;
					upFrame = 0;
					downFrame = 0;
					idleTimer = 0;
					leftFrame = 0;

					// Clears held keys, since releases outside state 1 are ignored and a stale
					// flag would turn or fire at once.
					for (int p = 0; p < 3; p++)
						keysPressed[p] = false;
					break;
				}

				case 1:

					shakeOffset = 0;
					// Left wins when both turn keys are held; the angle changes once per frame
					// while a key is held.
					if (keysPressed[0] || keysPressed[1]) {
						if (keysPressed[0]) {
							game.launcher.decreaseAngle();
						} else {
							game.launcher.increaseAngle();
						}
					}

					switch (game.pollShotState()) {
					case 0:

						// Ready to shoot: fires while the fire key is held, or when timer drops
						// below zero, about 101 frames after the last shot.
						if (timer-- < 0 || keysPressed[2]) {
							game.launcher.fire();
							timer = 100;
						}
						break;
					case 1:

						break;
					case 2:

						// A ball has landed: its cluster is popped, the next ball is loaded and
						// the colours are recounted; every seventh landing lowers the ceiling.
						game.popCluster(game.getLastPlaced());

						game.launcher.reloadBall();

						game.countColors();

						counter++;
						if (counter >= 7) {
							game.lowerCeiling();
							counter = 0;
						}

						if (game.hasBallsBelowLine()) {
							game.greyOutAll();
							timer = 80;
							state = 3;
						}

						// Checked after the loss test, so an empty top row in the same frame turns
						// a loss into a completed level.
						if (game.isTopRowEmpty()) {
							state = 2;
							timer = 40;

							SoundManager.getInstance().playPass();

						}

						break;

					case 3:

					// Any other shot state returns from run, ending the game loop.
					default:

						return;
					}

					// While counter is 5 or 6, the two landings before the ceiling drops, the
					// offset alternates -1, 1, -1 from frame to frame.
					if (counter == 5 || counter == 6) {
						shakeSign = -shakeSign;
						shakeOffset = shakeSign;
					}

					game.spriteList.renderAll();

					break;

				case 2: // level completed

					// Waits 41 frames, then moves to the next level, wrapping to the first after
					// totalLevel.
					if (timer-- < 0) {

						stage++;

						if (stage >= game.totalLevel)
							stage = 0;

						state = 0;
					}

					game.spriteList.renderAll();

					break;
				case 3: // game failed

					// Waits 81 frames, then restarts from the first level with a score of 0.
					if (timer-- < 0) {

						state = 0;
						game.score = 0;

						stage = 0;
					}

					game.spriteList.renderAll();

					break;

				case 5:
					// Menu and help bypass renderAll, so they repaint the screen themselves.
					drawMenu();
					repaint();
					serviceRepaints();
					break;

				case 6:
					drawHelp();
					repaint();
					serviceRepaints();
					break;

				}

				// synchronize

				long elapsed = System.currentTimeMillis() - frameStart;
				// Sleeps for the rest of the 50 ms frame, while a slow frame starts the next one
				// at once; an interrupt here ends run through the catch.
				if (elapsed < frameTime)
					synchronized (this) {
						Thread.sleep(frameTime - elapsed);

					}

			}

		} catch (InterruptedException ex) {
			System.out.println("exec in run:" + ex);
		}

	}

	public void paint(Graphics g) {

		// Until loadImages finishes, shows the startup image on white; afterwards copies the back
		// buffer shifted by shakeOffset.
		if (!loaded) {
			// draw white canvas
			g.setColor(0xffffff);
			g.fillRect(0, 0, canvasWidth, canvasHeight);

			// draw image
			g.drawImage(startupImage, 20, 80, Graphics.TOP | Graphics.LEFT);

		} else
			g.drawImage(backBuffer, shakeOffset, 0, Graphics.TOP
					| Graphics.LEFT);

	}

	private void handleGameAction(int keyCode) {

		// Key code 0 is ignored; LEFT and RIGHT move the highlight with wrap-around, and FIRE
		// activates it.
		if (keyCode == 0)
			return;

		switch (getGameAction(keyCode)) {
		case LEFT:
			SoundManager.getInstance().playMove();

			menuIndex--;
			if (menuIndex < 0)
				menuIndex = 2;
			break;
		case RIGHT:
			SoundManager.getInstance().playMove();

			menuIndex++;
			if (menuIndex == 3)
				menuIndex = 0;
			break;
		case FIRE:
			SoundManager.getInstance().playMove();

			activateMenuItem();
			break;
		}
	}

	private void activateMenuItem() {
		// run picks up the new state on its next frame; state 0 builds a fresh level at the
		// current stage.
		if (menuIndex == 0) {
			state = 0; // start
		} else if (menuIndex == 1) {
			state = 6; // help
		} else if (menuIndex == 2) {
			midlet.quitGame(); // exit
		}
	}

	public void keyPressed(int keyCode) {

		if (!loaded)
			return;

		switch (state) {

		case 1:

			// The right soft key, matched by name or by code -7 or -8, returns to the menu with
			// Start highlighted; choosing Start then rebuilds the level.
			if (getKeyName(keyCode).equals("SOFT2") || keyCode == -7
					|| keyCode == -8) {
				state = 5;
				menuIndex = 0;
				break;
			}
			if (keyCode > 0) { // keypad key code

				switch (keyCode) {
				case KEY_NUM4:
					keysPressed[0] = true;
					break;

				case KEY_NUM6:
					keysPressed[1] = true;
					break;
				case KEY_NUM2:
					keysPressed[2] = true;
					break;
				}

			} else
				// -ve val == Game action
				switch (getGameAction(keyCode)) {

				case LEFT:
					keysPressed[0] = true;
					break;
				case RIGHT:
					keysPressed[1] = true;
					break;
				case UP:
				case FIRE:
					keysPressed[2] = true;
					break;
				}

			break;

		case 5:
			handleGameAction(keyCode);
			break;

		// Only the soft key leaves help; menuIndex keeps its value.
		case 6:
			if (getKeyName(keyCode).equals("SOFT2") || keyCode == -7
					|| keyCode == -8) {
				state = 5;
			}
			break;
		}

	}

	public void keyReleased(int keyCode) {

		// Releases count only in play, so a release in any other state leaves its flag set until
		// state 0 clears it.
		if (state == 1)
			if (keyCode > 0) {

				switch (keyCode) {
				case KEY_NUM4:
					keysPressed[0] = false;
					break;
				case KEY_NUM6:
					keysPressed[1] = false;
					break;
				case KEY_NUM2:
					keysPressed[2] = false;
					break;
				}

			} else
				// -ve val == Game action
				switch (getGameAction(keyCode)) {

				case LEFT:
					keysPressed[0] = false;
					break;
				case RIGHT:
					keysPressed[1] = false;
					break;
				case UP:
				case FIRE:
					keysPressed[2] = false;
					break;
				}

	}

	public GameCanvas(gameMidlet midlet) {

		setFullScreenMode(true);

		this.midlet = midlet;

		keysPressed = new boolean[3];

		canvasWidth = 176;
		canvasHeight = getHeight();

		backBuffer = Image.createImage(canvasWidth, canvasHeight);
		bufferGraphics = backBuffer.getGraphics();

		bufferGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN, Font.SIZE_SMALL));

		System.out.println("CanvasWidth:" + canvasWidth + " CanvasHeight:"
				+ canvasHeight);

		try {

			// The startup image is loaded and painted first, since paint shows it while loaded is
			// false.
			startupImage = Image.createImage("/startup.png");
			repaint();
			serviceRepaints();

		} catch (IOException ioe) {
			System.out.println("error in load startup png:" + ioe);
		}

		SoundManager.getInstance().setCanvas(this);

	}

	/**
	 * Each call starts another thread running run() and so ends the loop of the one before;
	 * onPause stops it.
	 */
	public void start() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Interrupting wakes a sleeping loop into its catch, and clearing gameThread ends the loop at
	 * its next check.
	 */
	public void onPause() {
		if (gameThread != null)
			gameThread.interrupt();
		gameThread = null;
	}

}
