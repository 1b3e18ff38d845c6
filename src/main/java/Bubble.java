/**
 * A ball sprite whose state selects its update: 0 still, 1 flying after launch, 2 falling after a
 * short wait, 3 showing a pop frame before removal. Every update that keeps the sprite copies posX
 * and posY into the sprite's x and y.
 */
public class Bubble extends Sprite {

    /**
     * Search flags set and cleared by BallGrid's flood fills.
     */
    public boolean visited;
    public boolean processed;
    public boolean toPop;
    public boolean toDrop;
    private int state;
    BallGrid grid;
    public int driftX;
    public int fallSpeed;
    public int posX;
    public int posY;
    private long velocityX;
    private long velocityY;
    /**
     * Flight position in hundredths of a pixel, so a velocity of 1000 moves 10 pixels per frame.
     */
    private long exactX;
    private long exactY;
    private int lifeFrames;
    private int waitFrames;

    public Bubble(BallGrid grid, int x, int y, int colorType) {
        this(x, y, colorType);
        this.grid = grid;
    }

    public Bubble(int x, int y, int colorType) {
        this.posX = x;
        this.posY = y;
        this.frame = colorType;
        type = 1;
        layer = 2;
        state = 0;
    }

    public void reset(int x, int y) {
        state = 0;
        fallSpeed = 0;
        driftX = 0;
        posX = x;
        posY = y;
    }

    public void shiftDown() {
        posY += 14;
    }

    public boolean collidesWith(int px, int py) {
        int dx = px - posX;
        int dy = py - posY;
        // 225 is 15 squared, so a hit means strictly within 15 pixels.
        return dx * dx + dy * dy < 225;
    }

    public void launch(int dx, int dy) {
        state = 1;
        exactX = x * 100;
        exactY = y * 100;
        velocityX = dx;
        velocityY = dy;
    }

    public void startPop() {
        state = 3;
        frame = 8;
        lifeFrames = 3;
    }

    public void startDrop() {
        state = 2;
        driftX = 0;
        fallSpeed = 0;
        waitFrames = 3;
    }

    public int update() {
        switch (state) {
            case 1:
                // positions are kept in hundredths of a pixel
                long ex = exactX + velocityX;
                int cx = (int) (exactX + velocityX) / 100;
                int cy = (int) (exactY + velocityY) / 100;
                int leftBound = grid.boardLeft;
                int rightBound = grid.boardLeft + grid.boardWidth - 10;

                // A wall reflects the position about the bound and flips the horizontal velocity;
                // with leftBound 16, a step to 13 lands at 19.
                if (cx < leftBound) {
                    cx = leftBound + (leftBound - cx);
                    ex = leftBound * 200 - ex;
                    velocityX = -velocityX;
                } else if (cx > rightBound) {
                    cx = rightBound - (cx - rightBound);
                    ex = rightBound * 100 - (ex - rightBound * 100);
                    velocityX = -velocityX;
                }

                // The ball snaps into the grid when it touches another ball or passes boardTop;
                // otherwise the new position is kept.
                if (grid.hitsBall(cx, cy)) {
                    grid.attachBallAt(this, cx, cy);
                } else if (cy < grid.boardTop) {
                    grid.attachBallAt(this, cx, cy);
                } else {
                    posX = cx;
                    posY = cy;
                    exactX = ex;
                    exactY += velocityY;
                }
                break;
            case 2:
                // waitFrames 3 holds the ball for four frames; fallSpeed then goes 8, 16, 24 and
                // stays at 24.
                if (waitFrames >= 0) {
                    waitFrames--;
                    break;
                }
                if (fallSpeed < 20) {
                    fallSpeed += 8;
                }
                posX += driftX;
                posY += fallSpeed;
                // Returning 2 after leaving the sprite list signals that the sprite is gone.
                if (posY > grid.canvasHeight) {
                    spriteList.remove(this);
                    return 2;
                }
                break;
            case 3:
                // The pop frame survives four updates; the fifth removes it.
                if (lifeFrames-- < 0) {
                    spriteList.remove(this);
                    return 2;
                }
                break;
            default:
                break;
        }
        x = posX;
        y = posY;
        return 0;
    }
}
