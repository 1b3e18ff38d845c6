/*
 * Checks the board rules without an emulator. Each test gets a fresh grid whose cells are cleared
 * by reflection. Bubbles go straight into cells with put, and shoot snaps a ball into a chosen
 * cell and pops as play would. The assertions then read grid fields directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that play rests on: the board built as GameCanvas.loadImages builds it (176 wide, 8
 * columns, 12 rows) and driven as GameCanvas.run drives it, and the level data it reads.
 */
public class BoardRulesTest {

    private BallGrid grid;
    private Bubble[] cells;

    @Before
    public void emptyBoard() {
        // loadLevel runs before the cells are cleared so the grid is set up as for play, and
        // clearing afterwards gives every test an empty board.
        grid = new BallGrid(176, 220, null, 8, 12);
        grid.loadLevel(0);
        cells = (Bubble[]) GamePlayTest.get(grid, "cells");
        Arrays.fill(cells, null);
    }

    @Test
    public void threeOfAColourPopAndTwoDoNot() {
        put(0, 2);
        put(1, 2);
        shoot(2, 2);
        assertNull(cells[0]);
        assertNull(cells[2]);
        assertEquals(30, grid.points);

        // Cells 0 and 7 are the two ends of the top row, so the shot at 8 joins no three of colour
        // 4. Points read 0 again after a shot that pops nothing.
        put(0, 4);
        put(7, 4);
        shoot(8, 4);
        assertNotNull(cells[0]);
        assertNotNull(cells[7]);
        assertNotNull(cells[8]);
        assertEquals(0, grid.points);
    }

    @Test
    public void whatNoLongerHangsFromTheTopDropsAndDoublesTheBonus() {
        put(0, 3);
        put(1, 3);
        put(7, 4);
        put(15, 5);
        put(16, 5);
        put(23, 5);
        // Popping 0, 1 and 8 leaves the colour-5 group at 15, 16 and 23 hanging from nothing, so
        // it falls. Cell 7 stays because it sits in the top row.
        shoot(8, 3);
        assertNull(cells[15]);
        assertNull(cells[23]);
        assertNotNull(cells[7]);
        // Three pops score 3 × 10, and the three-ball fall scores 4 × 20.
        assertEquals(3 * 10 + 4 * 20, grid.points);

        Arrays.fill(cells, null);
        put(0, 3);
        put(1, 3);
        // Rows 1 to 4 hold only the popped cell 8 and cells 15 to 32, so all eighteen of these
        // balls fall, and the multiplier the assertion expects is 0x10000.
        for (int i = 15; i < 15 + 18; i++) {
            put(i, 5);
        }
        shoot(8, 3);
        assertEquals(3 * 10 + 0x10000 * 20, grid.points);
    }

    @Test
    public void aFlyingBallBouncesOffBothWalls() {
        int left = grid.boardLeft;
        int right = grid.boardLeft + grid.boardWidth - 10;
        // After launch and one update the ball still reads x. The next update moves it 10 away
        // from the wall, rightward although the speed points left.
        Bubble ball = fly(left + 5, -1000);
        assertEquals(left + 5, ball.posX);
        ball.update();
        assertEquals(left + 15, ball.posX);

        ball = fly(right - 5, 1000);
        assertEquals(right - 5, ball.posX);
        ball.update();
        assertEquals(right - 15, ball.posX);
    }

    @Test
    public void theLosingLineRisesAsTheCeilingFalls() {
        // Rows count from 0 and alternate 8 and 7 cells, so cell 89 ends row 11.
        Bubble low = put(89, 0);
        assertFalse(grid.hasBallsBelowLine());
        int top = grid.boardTop;
        // One lowering moves boardTop down by one row height of 14, and placed bubbles move with
        // it, which puts row 11 past the line.
        grid.lowerCeiling();
        assertEquals(top + 14, grid.boardTop);
        assertEquals(grid.boardTop + 11 * 14, low.posY);
        assertTrue(grid.hasBallsBelowLine());

        cells[89] = null;
        put(82, 0);
        assertFalse(grid.hasBallsBelowLine());

        // 11 rows make 13 in all, so the last row is a full one of 8: cells 90 to 97.
        BallGrid odd = new BallGrid(176, 220, null, 8, 11);
        odd.loadLevel(0);
        // cellPosition packs x in the high 16 bits and y in the low ones. Cell 97 is column 7 of
        // row 12, so x = 16 × 7 = 112 and y = 14 × 12 = 168.
        assertEquals(16 * 7 << 16 | 14 * 12, odd.cellPosition(97));
        put(odd, 97, 0);
        assertTrue(odd.hasBallsBelowLine());
    }

    @Test
    public void theLauncherAngleStaysWithinItsImages() {
        Launcher launcher = grid.launcher;
        for (int i = 0; i < 40; i++) {
            // Forty steps each way exceed the range, so the angle stops at 34 and at 0.
            launcher.increaseAngle();
        }
        assertEquals(34, launcher.angle);
        for (int i = 0; i < 40; i++) {
            launcher.decreaseAngle();
        }
        assertEquals(0, launcher.angle);
    }

    @Test
    public void roundDataFindsAValueByItsKey() {
        RoundData data = new RoundData();
        // findValue returns what follows the key on its line, and an absent key gives an empty
        // string.
        assertEquals("4", data.findValue("TOTAL_LEVEL: "));
        assertTrue(data.findValue("LEVEL1: ").startsWith("1,1,2,2,"));
        assertTrue(data.findValue("LEVEL3: ").endsWith(",6,6"));
        assertEquals("", data.findValue("LEVEL9: "));
        data.text = new StringBuffer("LEVEL0: 1\r\nTOTAL_LEVEL: 1\r\n");
        assertEquals("1", data.findValue("TOTAL_LEVEL: "));
    }

    @Test
    public void stringSplitterKeepsEmptyPieces() {
        // A trailing delimiter yields a final empty piece, and two delimiters in a row yield an
        // empty one between them.
        StringSplitter splitter = new StringSplitter("a,,b,", ",");
        String[] pieces = {"a", "", "b", ""};
        for (int i = 0; i < pieces.length; i++) {
            assertEquals(pieces[i], splitter.next());
        }
        assertFalse(splitter.hasMore());
        assertEquals(0, new StringSplitter("a,b", "").count());
    }

    private Bubble put(int index, int colour) {
        return put(grid, index, colour);
    }

    /** A bubble of that colour in the cell, where loadLevel would place it. */
    static Bubble put(BallGrid grid, int index, int colour) {
        int pos = grid.cellPosition(index);
        Bubble ball = new Bubble(grid, grid.boardLeft + (pos >> 16), grid.boardTop + (pos & 0x7FFF), colour);
        ((Bubble[]) GamePlayTest.get(grid, "cells"))[index] = ball;
        return ball;
    }

    /** Snaps a ball into the cell at its position, then pops as GameCanvas.run does. */
    private void shoot(int index, int colour) {
        int pos = grid.cellPosition(index);
        // attachBallAt is given the cell's own position, so the ball must land in that cell, which
        // getLastPlaced confirms before popping.
        grid.attachBallAt(new Bubble(grid, 0, 0, colour), grid.boardLeft + (pos >> 16), grid.boardTop + (pos & 0x7FFF));
        assertEquals(index, grid.getLastPlaced());
        grid.popCluster(grid.getLastPlaced());
    }

    /** A ball launched sideways from x, halfway down the empty board, after one update. */
    private Bubble fly(int x, int speed) {
        Bubble ball = new Bubble(grid, x, 100, 0);
        ball.update();
        ball.launch(speed, 0);
        ball.update();
        return ball;
    }
}
