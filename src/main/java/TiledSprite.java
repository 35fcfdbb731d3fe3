/*
 * Sprite drawn from one sheet image cut into equal cells of frameWidth by frameHeight; a frame
 * number maps to a row and column, giving the source offsets flipOffsetX and flipOffsetY. Drawing
 * clips the Graphics to the destination cell and draws the whole sheet shifted by those offsets,
 * so only that cell shows. A non-zero flip is passed as the drawRegion transform and mirrors the
 * source x. When DuelScreen.instance exists, positions shift by DuelScreen.cameraX and
 * backdropOffsetY. The frames table gives each frame's bounding box for the screen-position and
 * size getters.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ========================================================================
// TiledSprite — tile-sheet sprite
// ========================================================================
public class TiledSprite {

    public Image image = null;

    /** Per-frame data, indexed by the constants below: {offsetX, offsetY, width, height} */
    short [][] frames = null;

    public int x = 0;
    public int y = 0;

    /**
     * Source offset of the current cell inside the sheet, set by setFrame; draw mirrors
     * flipOffsetX in place when flipped.
     */
    public int flipOffsetX          = 0;
    public int flipOffsetY          = 0;
    /**
     * Cell counts set by setImage; rows is one less than the number of cell rows and only decides
     * whether setFrame and drawRegion divide the frame number by columns.
     */
    public int columns              = 0;
    public int rows                 = 0;
    short frameWidth                = 0;
    short frameHeight               = 0;
    protected int  flip             = 0;
    public String name              = null;
    short actionStep                = 0;
    int frameIndex                  = 0;
    int side                        = 0;

    /** Indices into a frame's data row */
    public static byte idxOffsetX = 0;
    public static byte idxOffsetY = 1;
    public static byte idxWidth   = 2;
    public static byte idxHeight  = 3;
    short [][] actionFrames       = null;
    /**
     * Toggled by every drawBlink call.
     */
    boolean blinkOn               = true;

    protected TiledSprite(String name) {
        this.name = name;
    }

    public final void setX(int x) { BattleCanvas.stepCode = 100; this.x = x; }
    public void placeX(int x)       { BattleCanvas.stepCode = 101; this.x = x; }
    public int getX()               { BattleCanvas.stepCode = 102; return x; }
    public int getY()               { BattleCanvas.stepCode = 103; return y; }
    public final void setY(int y) { BattleCanvas.stepCode = 104; this.y = y; }

    /** Get screen X position of top-left frame corner */
    int getScreenX() {
        BattleCanvas.stepCode = 105;
        if (flip == 0) {
            return getDrawX() + frames[frameIndex][idxOffsetX];
        }
        // Flipped, the box is mirrored inside the cell: e.g. frameWidth 40, x offset 5, box width
        // 20 places the left edge at draw x + 15.
        return getDrawX() + frameWidth - frames[frameIndex][idxOffsetX] - frames[frameIndex][idxWidth];
    }

    /** Get screen Y position of top-left frame corner */
    int getScreenY() {
        BattleCanvas.stepCode = 106;
        try { return y + frames[frameIndex][idxOffsetY]; }
        catch (Throwable e) { return 0; }
    }

    final int getFrameWidth() {
        BattleCanvas.stepCode = 107;
        try { return frames[frameIndex][idxWidth]; } catch (Throwable e) { return 0; }
    }

    final int getFrameHeight() {
        BattleCanvas.stepCode = 108;
        try { return frames[frameIndex][idxHeight]; } catch (Throwable e) { return 0; }
    }

    /** 0 = not flipped; a non-zero value is passed as the drawRegion transform */
    public final void setFlip(int direction) { BattleCanvas.stepCode = 109; flip = direction; }
    public final int getFlip()               { BattleCanvas.stepCode = 110; return flip; }

    /** Set sprite image and compute tile grid dimensions */
    public void setImage(Image image) {
        BattleCanvas.stepCode = 111;
        this.image = image;
        // e.g. a 120x90 sheet of 40x30 cells gives columns 3 and rows 2; a zero frame size throws
        // ArithmeticException.
        this.columns = this.image.getWidth() / frameWidth;
        this.rows = (this.image.getHeight() / frameHeight) - 1;
        System.gc();
    }

    public void setFrame(int frame) {
        BattleCanvas.stepCode = 112;
        int row = 0, col = 0;
        frameIndex = frame;
        // e.g. frame 7 with 3 columns gives row 2, col 1 and offsets (40, 60) for 40x30 cells; a
        // one-row sheet (rows 0) keeps row 0, so col equals the frame number.
        if (rows > 0)    row = frame / columns;
        if (columns > 0) col = frame - (columns * row);
        flipOffsetY = row * frameHeight;
        flipOffsetX = col * frameWidth;
    }

    public final int getDrawX() {
        BattleCanvas.stepCode = 113;
        // Subtracts the camera only while a duel screen exists; getX is virtual, so a subclass's
        // owner-relative position is used.
        if (DuelScreen.instance != null) {
            return getX() - DuelScreen.cameraX;
        }
        return getX();
    }

    /**
     * Draw the sprite using the loaded image and current frame offsets.
     * Flip logic: a non-zero flip mirrors the source offset and is used as the drawRegion transform.
     */
    public void draw(Graphics graphics) {
        BattleCanvas.stepCode = 114;
        // The mirrored offset is written back to flipOffsetX and is skipped while
        // DuelScreen.paused is set; the clip and position below read DuelScreen.instance, so it
        // must be set.
        if (flip != 0 && !DuelScreen.paused) {
            flipOffsetX = image.getWidth() - flipOffsetX - this.frameWidth;
        }
        graphics.setClip(getDrawX(), y + DuelScreen.instance.backdropOffsetY,
                frameWidth, frameHeight);
        graphics.drawRegion(image, 0, 0,
                image.getWidth(), image.getHeight(),
                flip,
                (getX() - flipOffsetX) - DuelScreen.cameraX,
                (y - flipOffsetY) + DuelScreen.instance.backdropOffsetY,
                Graphics.TOP | Graphics.LEFT);
    }

    /** Draw with blink effect */
    public final void drawBlink(Graphics graphics, int mode, int drawX, int drawY) {
        BattleCanvas.stepCode = 115;
        // Draws on every second call only; the first call after construction draws nothing, since
        // blinkOn starts true.
        if (this.blinkOn) {
            this.blinkOn = false;
        } else {
            this.blinkOn = true;
        }
        if (!this.blinkOn) return;
        drawRegion(graphics, mode, drawX, drawY);
    }

    /** Draw a specific frame region at a given position */
    public final void drawRegion(Graphics graphics, int mode, int drawX, int drawY) {
        BattleCanvas.stepCode = 116;
        // mode is a frame number decoded as in setFrame, but into locals, so the sprite's own
        // frame state is left unchanged.
        int offY = 0, offX = 0, row = 0, col = 0;
        if (rows > 0)    row = mode / columns;
        if (columns > 0) col = mode - (columns * row);
        offY = row * frameHeight;
        offX = col * frameWidth;
        if (flip != 0) {
            offX = image.getWidth() - offX - frameWidth;
        }
        if (DuelScreen.instance != null) {
            graphics.setClip(drawX, drawY + DuelScreen.instance.backdropOffsetY,
                    frameWidth, frameHeight);
            graphics.drawRegion(image, 0, 0,
                    image.getWidth(), image.getHeight(),
                    flip, drawX - offX, (drawY - offY) + DuelScreen.instance.backdropOffsetY,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setClip(drawX, drawY, frameWidth, frameHeight);
            graphics.drawRegion(image, 0, 0,
                    image.getWidth(), image.getHeight(),
                    flip, drawX - offX, drawY - offY,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawAt(Graphics graphics) {
        BattleCanvas.stepCode = 117;
        // Uses the raw fields for the clip and getX() for placement, without camera shift, and
        // leaves the clip set afterwards.
        int srcX = flipOffsetX;
        if (flip != 0) {
            srcX = image.getWidth() - flipOffsetX - this.frameWidth;
        }
        graphics.setClip(x, y, frameWidth, frameHeight);
        graphics.drawRegion(image, 0, 0,
                image.getWidth(), image.getHeight(),
                flip,
                getX() - srcX,
                y - flipOffsetY,
                Graphics.TOP | Graphics.LEFT);
    }

    public void release() {
        BattleCanvas.stepCode = 118;
        // Drops the sheet, frame tables and name so the following gc request can reclaim them.
        image = null;
        frames = null;
        this.name = null;
        this.actionFrames = null;
        System.gc();
    }
}
