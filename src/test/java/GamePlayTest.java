/*
 * Plays the real MIDlet end to end. Each test boots gameMidlet in headless MicroEmulator, reaches
 * the canvas and its grid by reflection, and sends keys through the host's DisplayAccess. The game
 * loop runs on its own thread, so waitFor polls fields. The states waited on are 5 for the menu, 1
 * for play, 6 for help, 2 for a finished round and 3 for game over, as the wait labels name them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as played through the screen: gameMidlet runs in MicroEmulator, in-process and headless,
 * and keys reach the canvas through the host's display.
 */
public class GamePlayTest {

    /**
     * Raw key code the tests send as the right soft key, which leads from help or play back to the
     * menu.
     */
    private static final int SOFT2 = -7;

    private MIDlet midlet;
    private GameCanvas canvas;

    @Before
    public void startMidlet() {
        // The record store is kept in memory. Loading the MIDlet through the system class loader
        // lets the cast to GameCanvas below succeed, since a class from another loader would not
        // match the test's own GameCanvas.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "gameMidlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) get(midlet, "canvas");
        // Keys are pressed only after loading ends and the menu shows, so every test starts from
        // the same point.
        waitFor("the menu", () -> Boolean.TRUE.equals(get(canvas, "loaded")) && state() == 5);
    }

    @After
    public void destroyMidlet() throws Exception {
        // The exit test has already destroyed the MIDlet, so destroyApp is called only while it
        // still has a context.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            access().destroyApp(true);
        }
        // Waiting for the loop thread to end keeps a leftover thread out of the next test's count.
        waitFor("no game loop", () -> loops() == 0);
    }

    @Test
    public void startShowsTheCanvasAndItsMenu() {
        assertSame(canvas, display().getCurrent());
        assertEquals(0, get(canvas, "menuIndex"));
        assertEquals(1, loops());
    }

    @Test
    public void menuSelectionWrapsAndFireRunsTheItem() {
        // LEFT from item 0 wraps to the last item, 2, and RIGHT from there wraps back to 0.
        press(canvas.getKeyCode(Canvas.LEFT));
        waitFor("wrap to Exit", () -> menuIndex() == 2);
        press(canvas.getKeyCode(Canvas.RIGHT));
        waitFor("wrap to Start", () -> menuIndex() == 0);
        press(canvas.getKeyCode(Canvas.FIRE));
        waitFor("play", () -> state() == 1);
    }

    @Test
    public void helpShowsAndTheRightSoftKeyGoesBack() {
        press(canvas.getKeyCode(Canvas.RIGHT));
        press(canvas.getKeyCode(Canvas.FIRE));
        waitFor("help", () -> state() == 6);
        press(SOFT2);
        waitFor("the menu", () -> state() == 5);
    }

    @Test
    public void exitDestroysTheMidlet() {
        // One step left wraps to Exit. Afterwards the host's launcher becomes the current MIDlet
        // and the loop thread ends.
        press(canvas.getKeyCode(Canvas.LEFT));
        press(canvas.getKeyCode(Canvas.FIRE));
        waitFor("the host's launcher", () -> MIDletBridge.getCurrentMIDlet() != midlet && loops() == 0);
    }

    @Test
    public void startLoadsTheFirstLevelAndTheLauncher() {
        startRound();
        Bubble[] cells = cells();
        // LEVEL0 fills cells 0 to 29, the first four rows of 8, 7, 8 and 7, so cell 30 starts an
        // empty row.
        assertEquals(0, cells[0].frame);
        assertEquals(1, cells[3].frame);
        assertEquals(1, cells[29].frame);
        assertEquals(null, cells[30]);
        Launcher launcher = grid().launcher;
        assertEquals(17, launcher.angle);
        int[] balls = {((Bubble) get(launcher, "readyBall")).frame, ((Bubble) get(launcher, "nextBall")).frame};
        for (int i = 0; i < balls.length; i++) {
            assertTrue("LEVEL0 holds colours 0-3", balls[i] >= 0 && balls[i] <= 3);
        }
    }

    @Test
    public void heldKeysAimToTheLimits() {
        startRound();
        Launcher launcher = grid().launcher;
        // Holding the key steps the angle until it stops at 34, and holding KEY_NUM4 then steps it
        // down to 0.
        press(canvas.getKeyCode(Canvas.RIGHT));
        waitFor("angle 34", () -> launcher.angle == 34);
        release(canvas.getKeyCode(Canvas.RIGHT));
        press(Canvas.KEY_NUM4);
        waitFor("angle 0", () -> launcher.angle == 0);
        release(Canvas.KEY_NUM4);
    }

    @Test
    public void fireSticksTheBallAndTheNextOneSlidesIn() {
        startRound();
        Launcher launcher = grid().launcher;
        Object next = get(launcher, "nextBall");
        fire();
        // Waiting for both the placement and a filled nextBall ensures the swap has happened: the
        // old next ball is now ready and a new next ball exists.
        waitFor("the ball placed", () -> grid().getLastPlaced() >= 0 && get(launcher, "nextBall") != null);
        assertSame(next, get(launcher, "readyBall"));
        assertNotSame(next, get(launcher, "nextBall"));
    }

    @Test
    public void theShotSoundIsOpenedAsWav() {
        startRound();
        Arrays.fill(cells(), null); // nothing to pop, so the shot is the only sound
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Console output is captured only while the shot is fired. It is restored in finally even
        // when the wait times out.
        System.setOut(new PrintStream(out, true));
        try {
            fire();
            waitFor("the ball placed", () -> grid().getLastPlaced() >= 0);
        } finally {
            System.setOut(console);
        }
        // Where no sound line is free the host's WAV player fails too, but not for want of a player.
        assertFalse(out.toString(), out.toString().contains("playSoundjava.lang.NullPointerException"));
    }

    @Test
    public void pointsShowThenAddToTheScore() {
        startRound();
        // Points set by hand stand for a pop, and the loop moves them into score and clears them.
        grid().points = 30;
        waitFor("the score", () -> grid().score == 30 && grid().points == 0);
    }

    @Test
    public void everySeventhPlacedBallLowersTheCeiling() {
        startRound();
        // fire returns once a ball leaves, not once it lands, so right after the seventh shot the
        // ceiling can still be at 0 rows.
        for (int i = 0; i < 7; i++) {
            fire(); // a shot leaves only once the one before is placed
        }
        assertEquals(0, grid().getCeilingRows());
        Object eighth = get(grid().launcher, "readyBall");
        // The second condition ends the wait if another ball leaves first, so that case fails on
        // the assertion below instead of by timeout.
        waitFor("the ceiling or an eighth shot",
                () -> grid().getCeilingRows() == 1 || get(grid().launcher, "readyBall") != eighth);
        assertEquals(1, grid().getCeilingRows());
    }

    @Test
    public void emptyingTheTopRowFinishesTheRound() {
        startRound();
        Bubble[] cells = cells();
        int colour = ((Bubble) get(grid().launcher, "readyBall")).frame;
        for (int i = 0; i < cells.length; i++) {
            cells[i] = null;
        }
        // Only two balls of the ready colour remain, in cells 3 and 4. The shot from the starting
        // angle is expected to join them and empty the board.
        BoardRulesTest.put(grid(), 3, colour);
        BoardRulesTest.put(grid(), 4, colour);
        fire();
        waitFor("the round finished", () -> state() == 2);
        // After the finished-round state the loop loads LEVEL1 on its own, and cells 0 and 15
        // match that level's data.
        waitFor("LEVEL1", () -> stage() == 1 && state() == 1);
        assertEquals(1, cells()[0].frame);
        assertEquals(5, cells()[15].frame);
    }

    @Test
    public void aBubblePastTheLineEndsTheGame() throws Exception {
        startRound();
        set(canvas, "stage", Integer.valueOf(1));
        grid().score = 50;
        for (int i = 0; i < 9; i++) {
            grid().lowerCeiling(); // the losing line rises to row 3, which LEVEL0 fills
        }
        fire();
        waitFor("game over", () -> state() == 3);
        // Once the game is over, cell 0 shows frame 7, and play later restarts at stage 0 with
        // score 0 with no key pressed.
        assertEquals(7, cells()[0].frame);
        waitFor("stage 0 with score 0", () -> state() == 1 && stage() == 0 && grid().score == 0);
    }

    @Test
    public void softKeyLeavesPlayAndStartKeepsStageAndScore() throws Exception {
        startRound();
        set(canvas, "stage", Integer.valueOf(1));
        grid().score = 70;
        press(SOFT2);
        waitFor("the menu", () -> state() == 5);
        // FIRE on Start after leaving play keeps stage 1, seen as LEVEL1's colour 1 in cell 0, and
        // keeps the score of 70.
        press(canvas.getKeyCode(Canvas.FIRE));
        waitFor("play", () -> state() == 1);
        assertEquals(1, cells()[0].frame);
        assertEquals(70, grid().score);
    }

    @Test
    public void pauseStopsTheLoopAndStartRunsExactlyOne() throws Exception {
        startRound();
        Bubble first = cells()[0];
        access().pauseApp();
        waitFor("no game loop", () -> loops() == 0);
        access().startApp();
        waitFor("one game loop", () -> loops() == 1);
        access().pauseApp();
        // A pause directly followed by a start must still leave one loop, not two. The same Bubble
        // in cell 0 shows the board was not reloaded.
        access().startApp();
        waitFor("one game loop", () -> loops() == 1);
        assertEquals(1, state());
        assertSame(first, cells()[0]);
    }

    private void startRound() {
        press(canvas.getKeyCode(Canvas.FIRE));
        waitFor("play", () -> state() == 1);
    }

    /** Holds 2 until the launcher has let its ball go. */
    private void fire() {
        Launcher launcher = grid().launcher;
        Object ready = get(launcher, "readyBall");
        // The key stays held until readyBall changes, so the shot has surely happened before the
        // test goes on.
        press(Canvas.KEY_NUM2);
        waitFor("the shot", () -> get(launcher, "readyBall") != ready);
        release(Canvas.KEY_NUM2);
    }

    private MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    private DisplayAccess display() {
        return access().getDisplayAccess();
    }

    private void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    private void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    private int state() {
        return ((Integer) get(canvas, "state")).intValue();
    }

    private int stage() {
        return ((Integer) get(canvas, "stage")).intValue();
    }

    private int menuIndex() {
        return ((Integer) get(canvas, "menuIndex")).intValue();
    }

    private BallGrid grid() {
        return (BallGrid) get(canvas, "game");
    }

    private Bubble[] cells() {
        return (Bubble[]) get(grid(), "cells");
    }

    /** Threads running GameCanvas.run. */
    private static int loops() {
        int count = 0;
        // Every live thread's stack is scanned for a GameCanvas.run frame, and the break counts
        // each thread once.
        for (Iterator it = Thread.getAllStackTraces().values().iterator(); it.hasNext();) {
            StackTraceElement[] stack = (StackTraceElement[]) it.next();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("GameCanvas") && stack[i].getMethodName().equals("run")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 5 ms for up to 60 seconds, and a timeout fails the test with the awaited
        // thing's name.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Interruption becomes an unchecked exception, so the lambdas and callers need no
                // throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Reads a field of any visibility. Primitive fields come back boxed, which is why state, stage
     * and menuIndex cast to Integer.
     */
    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    private static Field field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the owner's exact class, not its superclasses, so the
            // named field must be declared there.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }
}
