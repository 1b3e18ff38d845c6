/**
 * The cannon. angle indexes a direction table from 0 to 34, with 17 straight up.
 */
public class Launcher extends Sprite {

    /**
     * increaseAngle and decreaseAngle clamp it to 0 to 34; setAngle does not.
     */
    public int angle;
    /**
     * Waiting ball at startX and startY; readyBall is the one fire launches, shown at endX and
     * endY.
     */
    private Bubble nextBall;
    private Bubble readyBall;
    private int endX;
    private int endY;
    private int startX;
    private int startY;
    private BallGrid grid;
    /**
     * 0 ready, 1 moving the next ball into the ready spot, 2 frozen by freezeBalls.
     */
    private int state;
    private int animFrame;
    private SoundManager sound;

    public Launcher(BallGrid grid, int x, int y, SoundManager soundManager) {
        this.x = x;
        this.y = y;
        layer = 1;
        type = 2;
        sound = soundManager;
        this.grid = grid;
        endX = x + 22;
        endY = y + 24;
        startX = x + 49;
        startY = y + 40;
    }

    public void setAngle(int newAngle) {
        angle = newAngle;
    }

    public void increaseAngle() {
        angle++;
        if (angle > 34) {
            angle = 34;
        }
    }

    public void decreaseAngle() {
        angle--;
        if (angle < 0) {
            angle = 0;
        }
    }

    public void fire() {
        // no new shot while the next ball is still moving into place
        if (state == 1) return;

        int vx = 0;
        int vy = 0;

        // Each entry is roughly the direction's cosine and sine times 1000, in 5-degree steps,
        // with y negative for up. Bubble keeps hundredths of a pixel, so every shot moves about 10
        // pixels per frame. Angle 8 is (-707, -707), 45 degrees up-left.
        if (angle == 0) { vx = -1000; vy = -87; } else if (angle == 1) { vx = -985; vy = -174; } else if (angle == 2) { vx = -966; vy = -259; }
        else if (angle == 3) { vx = -940; vy = -342; } else if (angle == 4) { vx = -906; vy = -423; } else if (angle == 5) { vx = -866; vy = -500; }
        else if (angle == 6) { vx = -819; vy = -574; } else if (angle == 7) { vx = -766; vy = -643; } else if (angle == 8) { vx = -707; vy = -707; }
        else if (angle == 9) { vx = -643; vy = -766; } else if (angle == 10) { vx = -574; vy = -819; } else if (angle == 11) { vx = -500; vy = -866; }
        else if (angle == 12) { vx = -423; vy = -906; } else if (angle == 13) { vx = -342; vy = -940; } else if (angle == 14) { vx = -259; vy = -966; }
        else if (angle == 15) { vx = -174; vy = -985; } else if (angle == 16) { vx = -87;  vy = -1000; } else if (angle == 17) { vx = 0;   vy = -1000; }
        else if (angle == 18) { vx = 87;  vy = -1000; } else if (angle == 19) { vx = 174; vy = -985; } else if (angle == 20) { vx = 259; vy = -966; }
        else if (angle == 21) { vx = 342; vy = -940; } else if (angle == 22) { vx = 423; vy = -906; } else if (angle == 23) { vx = 500; vy = -866; }
        else if (angle == 24) { vx = 574; vy = -819; } else if (angle == 25) { vx = 643; vy = -766; } else if (angle == 26) { vx = 707; vy = -707; }
        else if (angle == 27) { vx = 766; vy = -643; } else if (angle == 28) { vx = 819; vy = -574; } else if (angle == 29) { vx = 866; vy = -500; }
        else if (angle == 30) { vx = 906; vy = -423; } else if (angle == 31) { vx = 940; vy = -342; } else if (angle == 32) { vx = 966; vy = -259; }
        else if (angle == 33) { vx = 985; vy = -174; } else if (angle == 34) { vx = 1000; vy = -87;  }

        SoundManager.getInstance().playShoot();
        // Launching must come before advanceQueue, which replaces readyBall with nextBall and
        // leaves nextBall null until reloadBall.
        readyBall.launch(vx, vy);
        advanceQueue();
        // Marks a shot in flight until placeBall sets shotState to 2.
        grid.shotState = 1;
    }

    public void freezeBalls() {
        if (readyBall != null) readyBall.frame = 7;
        if (nextBall != null) nextBall.frame = 7;
        state = 2;
    }

    /**
     * countColors refreshes the colours randomColor draws from before both queue balls are
     * created.
     */
    public void prepareShot() {
        state = 0;
        setAngle(17);
        grid.countColors();
        nextBall = new Bubble(grid, startX, startY, grid.randomColor());
        spriteList.add(nextBall);
        nextBall.setLayer(2);
        readyBall = new Bubble(grid, endX, endY, grid.randomColor());
        spriteList.add(readyBall);
        readyBall.setLayer(2);
    }

    /**
     * Adds a new next ball only while some colour remains on the board.
     */
    public void reloadBall() {
        grid.countColors();
        if (grid.randomColor() >= 0) {
            nextBall = new Bubble(grid, startX, startY, grid.randomColor());
            spriteList.add(nextBall);
            nextBall.setLayer(2);
        }
    }

    private void advanceQueue() {
        state = 1;
        animFrame = 0;
        readyBall = nextBall;
        nextBall = null;
    }

    public int update() {
        switch (state) {
            case 0:
            case 2:
                break;
            case 1:
                // Linear move from start to end over 20 frames. At animFrame 10 the x offset is
                // -27 * 10 / 20 = -13, so tx = x + 36.
                int tx = (endX - startX) * animFrame / 20 + startX;
                int ty = (endY - startY) * animFrame / 20 + startY;
                readyBall.reset(tx, ty);
                // On frame 20 the ball rests at the end point and state returns to 0, which allows
                // the next fire.
                if (animFrame == 20) {
                    state = 0;
                } else {
                    animFrame++;
                }
                break;
            default:
                System.out.println("Shouldn't ever happen...");
                break;
        }
        return 0;
    }
}
