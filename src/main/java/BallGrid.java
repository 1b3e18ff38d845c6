/*
 * Keeps a hexagonal ball board in one flat cell array: each pair of rows holds a full row of
 * columns cells, then a row of columns - 1 cells shifted half a ball right. cellPosition turns an
 * index into pixel offsets, and neighborIndex turns it into the six adjacent cells. loadLevel
 * builds the balls and the launcher from level text. Each frame a flying Bubble calls hitsBall and
 * attachBallAt, which snap it into the nearest empty cell and set shotState to 2 for pollShotState
 * to report once. popCluster, given a cell, pops its same-colour group of three or more, drops
 * whatever is no longer linked to row 0 and sets points. countColors must run before randomColor
 * so queued balls use only colours still on the board.
 */
import java.util.Random;

public class BallGrid {

    /**
     * Cells in an even (full) row; odd rows hold columns - 1 cells, offset 8 pixels right.
     */
    public int columns;
    public int rows;
    /**
     * Rows stored in the cell array, two more than rows; neighborIndex and the row scans stop at
     * this bound.
     */
    public int totalRows;
    public int cellCount;
    public int canvasHeight;

    /**
     * Times lowerCeiling has run since loadLevel; each one moves the loss line in
     * hasBallsBelowLine up one row.
     */
    private int ceilingRows;
    /**
     * Row-major storage in blocks of one pair of rows (2 * columns - 1 cells); a null entry is an
     * empty cell.
     */
    private Bubble[] cells;
    public Launcher launcher;
    public SpriteList spriteList;

    private int centerX;
    private int centerY;

    public int boardLeft;
    public int boardTop;
    public int boardWidth;
    public int boardHeight;

    Random random = new Random();
    /**
     * Indexed by frame, so every ball frame on the board has to be 0 to 7; countColors refills it.
     */
    private boolean[] colorPresent = new boolean[8];
    private int colorCount;
    /**
     * Scratch candidate pair shared by hitsBall and attachBallAt; each collect call overwrites it.
     */
    private final Junction neighbors = new Junction();
    private GameCanvas canvas;
    private SoundManager sound;
    /**
     * Index of the cell placeBall filled most recently, -1 until a ball lands.
     */
    private int lastPlaced = -1;
    /**
     * 0 idle, 1 set by Launcher.fire while a shot flies, 2 after placeBall until pollShotState
     * reads it.
     */
    int shotState;
    public int totalLevel = 0;
    public long score = 0L;
    /**
     * Score of the last popCluster, zero when nothing popped.
     */
    public long points = 0L;
    private RoundData roundData = new RoundData();

    public BallGrid(int screenWidth, int screenHeight, GameCanvas canvas, int columns, int rows) {
        canvasHeight = screenHeight;
        int gridWidth = 32 + columns * 16;
        int gridHeight = 32 + 14 * (rows - 1) + 16;

        // Offset that centres the board horizontally; loadLevel adds 16 to it for boardLeft.
        this.centerX = (screenWidth - gridWidth) / 2;
        this.centerY = (screenHeight - gridHeight) / 2;
        this.centerY = 0;

        this.columns = columns;
        this.rows = rows;
        
        totalRows = rows + 2;

        // Each full pair of rows holds 2 * columns - 1 cells, and an odd last row is a full one.
        // For example, columns 8 and rows 12 give totalRows 14 and 7 * 15 = 105 cells.
        cellCount = totalRows / 2 * (2 * columns - 1) + totalRows % 2 * columns;
        this.canvas = canvas;
        spriteList = new SpriteList(canvas);
        cells = new Bubble[cellCount];
        sound = SoundManager.getInstance();
        shotState = 0;
    }

    /**
     * Removes any earlier launcher from the sprite list so only one is drawn. Places the new one
     * centred on the board (8 pixels per column, minus 32) and 20 pixels above the board's bottom
     * edge. It reads boardLeft and boardTop, so loadLevel calls it only after setting them.
     */
    private void spawnLauncher() {
        if (launcher != null) {
            spriteList.remove(launcher);
        }
        launcher = new Launcher(this,
                boardLeft + 16 * columns / 2 - 32,
                boardTop + (14 * (rows - 1) + 16) - 20,
                sound);
        spriteList.add(launcher);
    }

    public void lowerCeiling() {
        if (ceilingRows >= rows) {
            System.out.println("Broken: can't lower ceiling any further...");
        }
        // Cell indexes stay the same and only pixel positions move one row (14 pixels) down.
        // boardTop moves with them, so cellPosition plus boardTop still matches each ball.
        ceilingRows++;
        for (int i = 0; i < cellCount; i++) {
            if (cells[i] != null) {
                cells[i].shiftDown();
            }
        }
        boardTop += 14;
        boardHeight -= 14;
    }

    /**
     * Row 0 occupies indexes 0 to columns - 1.
     */
    public boolean isTopRowEmpty() {
        for (int i = 0; i < columns; i++) {
            if (cells[i] != null) {
                return false;
            }
        }
        return true;
    }

    public boolean hasBallsBelowLine() {
        int line = rows - ceilingRows;
        int startIndex = line / 2 * (2 * columns - 1) + (line % 2 != 0 ? columns : 0);

        for (int i = startIndex; i < cellCount; i++) {
            if (cells[i] != null) {
                // The sound plays on every call that finds a ball, so this check has a side
                // effect.
                sound.playDead(); // Play game over sound
                return true;
            }
        }
        return false;
    }

    public boolean hasBallsInBottom() {
        for (int i = 53; i < cellCount; i++) {
            if (cells[i] != null) {
                return true;
            }
        }
        return false;
    }

    // Packs the cell's offset as x in the high 16 bits and y in the low bits
    public final int cellPosition(int cellIndex) {
        // Example with columns 8: index 10 gives bigRows 0 and remainder 10, an odd row, so x = 16
        // * 2 + 8 = 40 and y = 14. Index 20 gives remainder 5 in the second pair, so x = 80 and y
        // = 28. Callers unpack y with & 0x7FFF.
        int maxInRow = 2 * columns - 1;
        int bigRows = cellIndex / maxInRow;
        int remainder = cellIndex % maxInRow;
        boolean isEvenRow = remainder < columns;
        int x = (16 * (isEvenRow ? remainder : remainder - columns) + (isEvenRow ? 0 : 8));
        int y = 14 * (2 * bigRows + (isEvenRow ? 0 : 1));
        return x << 16 | y;
    }

    /**
     * Counts the distinct frames of all board balls into colorCount and colorPresent; Launcher
     * calls it before drawing colours with randomColor.
     */
    public void countColors() {
        for (int i = 0; i < colorPresent.length; i++) {
            colorPresent[i] = false;
        }
        int count = 0;
        for (int i = 0; i < cellCount; i++) {
            if (cells[i] != null) {
                int color = cells[i].frame;
                if (!colorPresent[color]) {
                    count++;
                    colorPresent[color] = true;
                }
            }
        }
        colorCount = count;
    }

    /**
     * Picks uniformly among present colours: it draws a random rank, then walks colorPresent
     * counting down. With colours 1, 4 and 6 present, target 2 skips 1 and 4 and returns 6. The
     * mask clears the sign bit so the modulo is never negative; an empty board gives -1.
     */
    public int randomColor() {
        if (colorCount == 0) {
            return -1;
        }
        int target = (random.nextInt() & 0x7FFFFFFF) % colorCount;
        for (int i = 0; i < colorPresent.length; i++) {
            if (colorPresent[i]) {
                if (target == 0) {
                    return i;
                }
                target--;
            }
        }
        return 0;
    }

    /**
     * Checks up to three rows, starting at the one under the point. A point less than 2 pixels
     * into a row starts one row higher: localY 29 gives row 2, then row 1, so rows 1 to 3 are
     * tested. Each row gives at most two candidate cells, and a hit means the point lies within 15
     * pixels of an occupant's position.
     */
    public boolean hitsBall(int shootX, int shootY) {
        int localX = shootX - boardLeft;
        int localY = shootY - boardTop;
        int row = localY / 14;
        if (row < 0) {
            row = 0;
        }
        if (row > 0 && localY - 14 * row < 2) {
            row--;
        }
        for (int i = 0; i < 3 && row < totalRows; i++, row++) {
            if (row % 2 == 0) {
                collectNeighborsEven(localX, row, neighbors);
            } else {
                collectNeighborsOdd(localX, row, neighbors);
            }
            if (neighbors.leftNeighbour != null && neighbors.leftNeighbour.collidesWith(shootX, shootY)) {
                return true;
            }
            if (neighbors.rightNeighbour != null && neighbors.rightNeighbour.collidesWith(shootX, shootY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pops the same-colour group around targetBall when it has three or more balls, drops every
     * ball no longer connected to row 0 and stores the shot's score in points. targetBall must be
     * an occupied cell.
     */
    void popCluster(int targetBall) {
        int popped = 0;
        int dropped = 0;
        int targetType = cells[targetBall].frame;
        // countMatching and markConnected stop at visited or processed balls, so every flag is
        // cleared before each search.
        for (int i = 0; i < cellCount; i++) {
            if (cells[i] != null) {
                cells[i].visited = false;
                cells[i].processed = false;
                cells[i].toPop = false;
            }
        }
        int found = countMatching(targetBall, targetType);
        if (found >= 3) {
            sound.playExplode();
            for (int i = 0; i < cellCount; i++) {
                // Popped balls leave the array before the drop pass, so they no longer hold other
                // balls up.
                if (cells[i] != null && cells[i].toPop) {
                    Bubble boom = cells[i];
                    cells[i] = null;
                    boom.startPop();
                    popped++;
                }
            }
        }
        // Every remaining ball starts marked to drop; markConnected clears the mark for everything
        // reachable from a row-0 ball.
        for (int i = 0; i < cellCount; i++) {
            if (cells[i] != null) {
                cells[i].visited = false;
                cells[i].processed = false;
                cells[i].toDrop = true;
            }
        }
        for (int i = 0; i < columns; i++) {
            if (cells[i] != null && cells[i].toDrop) {
                markConnected(i);
            }
        }
        for (int i = 0; i < cellCount; i++) {
            if (cells[i] != null && cells[i].toDrop) {
                Bubble falling = cells[i];
                cells[i] = null;
                falling.startDrop();
                dropped++;
            }
        }
        // Dropped balls only score alongside a pop; a shot that pops nothing sets points to 0.
        if (popped > 0) {
            computeScore(popped, dropped);
        } else {
            points = 0L;
        }
    }

    /**
     * The bonus doubles with each dropped ball: 2^(dropped - 1) for 1 to 17, and 0x10000 (the
     * value for 17) for 18 or more. Example: 3 popped and 4 dropped give bonus 8 and 3 * 10 + 8 *
     * 20 = 190 points.
     */
    private void computeScore(int popped, int dropped) {
        int bonus = 0;
        if (dropped >= 1 && dropped < 18) {
            bonus = 1;
            for (int i = 1; i < dropped; i++) {
                bonus *= 2;
            }
        } else if (dropped >= 18) {
            bonus = 0x10000;
        }
        points = popped * 10 + bonus * 20;
    }

    /**
     * Depth-first walk over occupied neighbours that clears toDrop; recursion depth can reach the
     * number of connected balls.
     */
    private void markConnected(int start) {
        cells[start].visited = true;
        cells[start].toDrop = false;
        for (int dir = 0; dir < 6; dir++) {
            int neighbor = neighborIndex(start, dir);
            if (neighbor > 0 && cells[neighbor] != null && !cells[neighbor].visited && !cells[neighbor].processed) {
                markConnected(neighbor);
            }
        }
        cells[start].processed = true;
    }

    /**
     * Recursive flood fill that marks toPop and counts the balls of color connected to index,
     * including index itself. A ball of another colour is marked visited and processed but counts
     * 0 and does not spread the search.
     */
    private int countMatching(int index, int color) {
        int matches = 0;
        cells[index].visited = true;
        if (cells[index].frame == color) {
            matches++;
            cells[index].toPop = true;
            for (int dir = 0; dir < 6; dir++) {
                int neighbor = neighborIndex(index, dir);
                if (neighbor >= 0 && cells[neighbor] != null && !cells[neighbor].visited && !cells[neighbor].processed) {
                    matches += countMatching(neighbor, color);
                }
            }
        }
        cells[index].processed = true;
        return matches;
    }

    /**
     * Returns the cell next to ballIndex in direction 0 left, 1 upper-left, 2 upper-right, 3
     * right, 4 lower-right or 5 lower-left, or -1 when that cell is off the board. Because odd
     * rows sit half a cell right, one offset serves both row kinds. With columns 8, index 20 (row
     * 2, position 5) has upper-left 12, the odd-row cell at x 72.
     */
    private int neighborIndex(int ballIndex, int direction) {
        int maxInRow = 2 * columns - 1;
        int bigRows = ballIndex / maxInRow;
        int remainder = ballIndex % maxInRow;
        boolean isEvenRow = remainder < columns;
        int pos = isEvenRow ? remainder : remainder - columns;
        int bigY = 2 * bigRows + (isEvenRow ? 0 : 1);
        switch (direction) {
            case 0:
                if (pos > 0) {
                    return ballIndex - 1;
                }
                return -1;
            case 1:
                // An odd row always has a full row above it, so only even rows check the edge.
                if (bigY > 0 && (!isEvenRow || pos > 0)) {
                    return ballIndex - columns;
                }
                return -1;
            case 2:
                if (bigY > 0 && (!isEvenRow || pos < columns - 1)) {
                    return ballIndex - columns + 1;
                }
                return -1;
            case 3:
                // Even rows end at position columns - 1, odd rows at columns - 2.
                if (pos < columns - (isEvenRow ? 1 : 2)) {
                    return ballIndex + 1;
                }
                return -1;
            case 4:
                // bigY < totalRows - 1 keeps the lower neighbours inside the array.
                if (bigY < totalRows - 1 && (!isEvenRow || pos < columns - 1)) {
                    return ballIndex + columns;
                }
                return -1;
            case 5:
                if (bigY < totalRows - 1 && (!isEvenRow || pos > 0)) {
                    return ballIndex + columns - 1;
                }
                return -1;
            default:
                System.out.println("Unknown adjacency requested...");
                return -1;
        }
    }

    /**
     * Snaps the bubble into the nearest empty candidate cell from up to three rows. Ties use <=,
     * so later, lower rows win. Integer.MAX_VALUE marks a side with no cell.
     */
    public void attachBallAt(Bubble moving, int shootX, int shootY) {
        // If no empty candidate is seen, minDist keeps this value and target stays -1.
        int minDist = 99999;
        int target = -1;
        int localX = shootX - boardLeft;
        int localY = shootY - boardTop;
        int row = localY / 14;
        if (row < 0) {
            row = 0;
        }
        if (row > 0 && localY - 14 * row < 2) {
            row--;
        }
        for (int i = 0; i < 3 && row < totalRows; i++, row++) {
            if (row % 2 == 0) {
                collectNeighborsEven(localX, row, neighbors);
            } else {
                collectNeighborsOdd(localX, row, neighbors);
            }
            // Only empty cells are candidates. Distance runs from the shot point to the cell's
            // screen position, which is the same point placeBall gives the ball.
            if (neighbors.leftNeighbour == null && neighbors.leftValue != Integer.MAX_VALUE) {
                int pos = cellPosition(neighbors.leftValue);
                int px = boardLeft + (pos >> 16);
                int py = boardTop + (pos & 0x7FFF);
                int dx = shootX - px;
                int dy = shootY - py;
                int dist = dx * dx + dy * dy;
                if (dist <= minDist) {
                    minDist = dist;
                    target = neighbors.leftValue;
                }
            }
            if (neighbors.rightNeighbour == null && neighbors.rightValue != Integer.MAX_VALUE) {
                int pos = cellPosition(neighbors.rightValue);
                int px = boardLeft + (pos >> 16);
                int py = boardTop + (pos & 0x7FFF);
                int dx = shootX - px;
                int dy = shootY - py;
                int dist = dx * dx + dy * dy;
                if (dist <= minDist) {
                    minDist = dist;
                    target = neighbors.rightValue;
                }
            }
        }
        if (minDist == 99999) {
            System.out.println("Couldn't find an empty slot for the ball...");
        }
        placeBall(moving, target);
    }

    /**
     * Frame 7 keeps the balls within the eight colour slots countColors reads; the launcher's
     * queued balls get the same frame.
     */
    public void greyOutAll() {
        for (int i = 0; i < cellCount; i++) {
            if (cells[i] != null) {
                cells[i].frame = 7;
            }
        }
        launcher.freezeBalls();
    }

    public int getLastPlaced() {
        return lastPlaced;
    }

    /**
     * A 2 is reported once and reset to 0, so each landing is seen once; 0 and 1 are returned
     * unchanged.
     */
    public int pollShotState() {
        if (shotState == 2) {
            shotState = 0;
            return 2;
        }
        return shotState;
    }

    /**
     * Resetting the ball sets its state to 0, which ends its flight in Bubble.update. index must
     * be a valid cell.
     */
    private void placeBall(Bubble moving, int index) {
        cells[index] = moving;
        int pos = cellPosition(index);
        moving.reset(boardLeft + (pos >> 16), boardTop + (pos & 0x7FFF));
        moving.setLayer(2);
        lastPlaced = index;
        shotState = 2;
    }

    /**
     * Candidates in an even row: the cell under localX and the one to its right. There is no right
     * cell when localX is exactly on a column edge or in the last column.
     */
    private void collectNeighborsEven(int localX, int row, Junction out) {
        // With columns 8, localX 40 in row 2 gives col 2 and bigRow 1, so cells 17 and 18. localX
        // 32 lies on an edge and yields only 17.
        int col = localX / 16;
        int bigRow = row / 2;
        out.leftValue = col + bigRow * (2 * columns - 1);
        out.leftNeighbour = cells[out.leftValue];

        if (localX == col * 16 || col >= columns - 1) {
            out.rightValue = Integer.MAX_VALUE;
            out.rightNeighbour = null;
        } else {
            out.rightValue = col + 1 + bigRow * (2 * columns - 1);
            out.rightNeighbour = cells[out.rightValue];
        }
    }

    /**
     * Odd-row counterpart: base is the odd row's first index, and its cells start 8 pixels in. The
     * left candidate is the cell spanning localX and exists only from localX 8 on; the right one
     * is col = (localX + 8) / 16. With columns 8 in row 1, localX 20 gives left 8 (x 8) and right
     * 9 (x 24).
     */
    private void collectNeighborsOdd(int localX, int row, Junction out) {
        int bigRow = (row - 1) / 2;
        int base = bigRow * (2 * columns - 1) + columns;

        if (localX < 8) {
            out.leftValue = Integer.MAX_VALUE;
            out.leftNeighbour = null;
        } else {
            out.leftValue = base + (localX - 8) / 16;
            out.leftNeighbour = cells[out.leftValue];
        }

        int col = (localX + 8) / 16;
        if (localX == col * 16 + 8 || col >= columns - 1) {
            out.rightValue = Integer.MAX_VALUE;
            out.rightNeighbour = null;
        } else {
            out.rightValue = col + base;
            out.rightNeighbour = cells[out.rightValue];
        }
    }

    public int getCeilingRows() {
        return ceilingRows;
    }

    /**
     * Reads TOTAL_LEVEL only while totalLevel is 0, so a parse failure leaves 0 and the next call
     * retries. Level text is comma-separated frames, where -1 marks an empty cell, and cells past
     * the last value stay empty.
     */
    public void loadLevel(int levelIndex) {
        if (totalLevel == 0) {
            String rawData = roundData.findValue("TOTAL_LEVEL: ");
            try {
                totalLevel = Integer.parseInt(rawData);
            } catch (NumberFormatException ex) {
                System.out.println("TOTAL_LEVEL error");
            }
        }

        int[] levelData = new int[cellCount];
        String rawLevel = roundData.findValue("LEVEL" + levelIndex + ": ");

        StringSplitter splitter = new StringSplitter(rawLevel, ",");
        int count = 0;
        while (splitter.hasMore()) {
            levelData[count++] = Integer.parseInt(splitter.next());
        }

        System.out.println("Setting up level: " + levelIndex);

        // Restores the board's top and height, undoing every lowerCeiling shift.
        boardLeft = centerX + 16;
        boardTop = centerY + 11;
        boardWidth = columns * 16;
        boardHeight = 14 * (rows - 1) + 16;
        ceilingRows = 0;

        spawnLauncher();

        for (int i = 0; i < cellCount; i++) {
            if (i >= count) {
                cells[i] = null;
            } else if (levelData[i] == -1) {
                cells[i] = null;
            } else {
                int pos = cellPosition(i);
                Bubble ball = new Bubble(this, boardLeft + (pos >> 16), boardTop + (pos & 0x7FFF), levelData[i]);
                cells[i] = ball;
                spriteList.add(ball);
            }
        }
        // Refreshes the colour table so the launcher's first draws match the new level.
        countColors();
    }
}
