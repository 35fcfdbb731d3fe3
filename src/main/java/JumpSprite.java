/*
 * Sprite that belongs to a Fighter and takes its flip from that owner. When the owner has a
 * weapon, it also takes its position: getX and getY add the owner's coordinates, so x and y act as
 * offsets; otherwise they are absolute. startJump records the current position as ground and a
 * horizontal step chosen from the flip. updateJump, called repeatedly while owner.frameClock
 * advances, raises y on a parabola and moves x until the height turns negative, then holds the
 * ground in state 2. The draw methods render the current sheet cell, flashing chevron lines that
 * follow owner.loopCount, and a gauge of coloured bars.
 */
import javax.microedition.lcdui.Graphics;

// ========================================================================
// JumpSprite — sprite positioned relative to its owning Fighter
// ========================================================================
public class JumpSprite extends TiledSprite {

    boolean visible = true;
    Fighter owner   = null;

    /** Jump arc state machine: 0=idle, 1=ascending/moving, 2=grounded */
    byte jumpState  = (byte) 0;
    int  jumpHeight = 30;
    /**
     * Horizontal pixels added to x per updateJump call, signed by the owner's flip: +jumpSpeed
     * when flip is 0, -jumpSpeed otherwise.
     */
    int  jumpStep   = (int) 0;
    int  jumpSpeed  = 10;
    int  groundY    = 0;
    /**
     * Anchor of the chevron triangle; barX of 0 means not yet placed, so drawChevrons fixes it 5
     * pixels past the frame on the facing side on its first call and reuses it afterwards.
     */
    int  barX = 0, barY = 0;
    boolean started = false;

    /**
     * Builds the sprite, lets BattleCanvas.loadWeapons return the instance to use, then attaches
     * the sheet "/<charName>.png"; setImage divides by frameWidth and frameHeight, so both must be
     * non-zero by then.
     */
    public static final JumpSprite create(String charName, Fighter owner) {
        JumpSprite sprite = new JumpSprite(charName, owner);
        sprite = BattleCanvas.loadWeapons(sprite);
        sprite.setImage(BattleCanvas.loadImage("/" + charName + ".png"));
        return sprite;
    }

    public JumpSprite(String name, Fighter owner) {
        super(name);
        this.owner = owner;
    }

    // --- Position helpers ---

    final int getScreenX() {
        BattleCanvas.stepCode = 200;
        try {
            // Unflipped, the frame's x offset is added; flipped, it is subtracted, e.g. draw x 100
            // with offset 12 gives 112 or 88. Any exception, such as a null owner or frame table,
            // yields 0.
            if (owner.flip == 0) {
                return getDrawX() + frames[frameIndex][idxOffsetX];
            }
            return getDrawX() - frames[frameIndex][idxOffsetX];
        } catch (Throwable e) { return 0; }
    }

    final int getScreenY() {
        BattleCanvas.stepCode = 201;
        try { return owner.getY() + y + frames[frameIndex][idxOffsetY]; }
        catch (Throwable e) { return 0; }
    }

    // --- Chevron and gauge effects ---

    public final int getFlashColor() {
        BattleCanvas.stepCode = 202;
        int color = 0xFFD015;
        if (BattleCanvas.randomPercent() < 50) color = 0xFF0000;
        return color;
    }

    public final void drawChevrons(Graphics graphics) {
        BattleCanvas.stepCode = 203;
        if (barX == 0) {
            if (owner.flip == 0) { barX = getDrawX() + frameWidth + 5; barY = getY(); }
            else                 { barX = getDrawX() - frameWidth - 5; barY = getY(); }
        }
        // Each level adds one side of a triangle, where w is frameWidth and base is
        // barY+frameHeight. The sides run up-right to (barX+2w, base-10), back down to (barX+w,
        // base+10), then back to barX. Every side is five nearly parallel lines offset by a pixel
        // or two to thicken it.
        if (owner.loopCount > 0) {
            graphics.setColor(getFlashColor());
            graphics.drawLine(barX, barY + frameHeight, barX + frameWidth*2, barY + frameHeight - 10);
            graphics.setColor(getFlashColor());
            graphics.drawLine(barX + 1, barY + frameHeight, barX + frameWidth*2, barY + frameHeight - 10);
            graphics.setColor(getFlashColor());
            graphics.drawLine(barX + 2, barY + frameHeight + 2, barX + frameWidth*2, barY + frameHeight - 11);
            graphics.setColor(getFlashColor());
            graphics.drawLine(barX + 3, barY + frameHeight + 2, barX + frameWidth*2, barY + frameHeight - 11);
            graphics.setColor(getFlashColor());
            graphics.drawLine(barX + 4, barY + frameHeight + 4, barX + frameWidth*2, barY + frameHeight - 12);
        }
        if (owner.loopCount > 1) {
            graphics.setColor(getFlashColor());
            graphics.drawLine(barX+frameWidth*2,barY+frameHeight-10, barX+frameWidth,barY+frameHeight+10);
            graphics.setColor(getFlashColor());
            graphics.drawLine(barX+frameWidth*2+1,barY+frameHeight-10, barX+frameWidth,barY+frameHeight+10);
            graphics.setColor(getFlashColor());
            graphics.drawLine(barX+frameWidth*2+2,barY+frameHeight-11, barX+frameWidth,barY+frameHeight+11);
            graphics.setColor(getFlashColor());
            graphics.drawLine(barX+frameWidth*2+3,barY+frameHeight-11, barX+frameWidth,barY+frameHeight+11);
            graphics.setColor(getFlashColor());
            graphics.drawLine(barX+frameWidth*2+4,barY+frameHeight-12, barX+frameWidth,barY+frameHeight+12);
        }
        if (owner.loopCount > 2) {
            graphics.setColor(getFlashColor());
            graphics.drawLine(barX+frameWidth,barY+frameHeight+10, barX,barY+frameHeight);
            graphics.setColor(getFlashColor());
            graphics.drawLine(barX+frameWidth+1,barY+frameHeight+10, barX,barY+frameHeight);
            graphics.setColor(getFlashColor());
            graphics.drawLine(barX+frameWidth+2,barY+frameHeight+11, barX+2,barY+frameHeight+2);
            graphics.setColor(getFlashColor());
            graphics.drawLine(barX+frameWidth+3,barY+frameHeight+11, barX+2,barY+frameHeight+2);
            graphics.setColor(getFlashColor());
            graphics.drawLine(barX+frameWidth+4,barY+frameHeight+12, barX+4,barY+frameHeight+4);
        }
    }

    public final void drawGauge(Graphics graphics) {
        BattleCanvas.stepCode = 204;
        // Draws only while the sprite's top is above the owner's ground line plus the current
        // action-step entry of owner.frameIds.
        if ((owner.groundY + owner.frameIds[owner.action][owner.actionStep]) > getY()) {
            int gaugeTop = getY() + frameHeight;
            if (gaugeTop < 0) gaugeTop = 0;
            // Five columns at x offsets 0, 3, 8, 14 and 19 with widths 1, 3, 4, 3 and 1, each
            // owner.groundY - gaugeTop + frameHeight tall; e.g. groundY 200, top 100, frameHeight
            // 20 gives gaugeTop 120 and bars 100 pixels tall.
            graphics.setColor(0xFFA21D); graphics.fillRect(getDrawX(),   gaugeTop - 6, 1, owner.groundY - gaugeTop + frameHeight);
            graphics.setColor(0x42FF55); graphics.fillRect(getDrawX()+3, gaugeTop - 2, 3, owner.groundY - gaugeTop + frameHeight);
            graphics.setColor(0xFFDD69); graphics.fillRect(getDrawX()+8, gaugeTop + 4, 4, owner.groundY - gaugeTop + frameHeight);
            graphics.setColor(0x42FF55); graphics.fillRect(getDrawX()+14,gaugeTop - 2, 3, owner.groundY - gaugeTop + frameHeight);
            graphics.setColor(0xFFA21D); graphics.fillRect(getDrawX()+19,gaugeTop - 6, 1, owner.groundY - gaugeTop + frameHeight);
        }
    }

    // --- Jump physics ---

    public final void startJump() {
        BattleCanvas.stepCode = 205;
        jumpState = 1;
        owner.jumpStart = 0L;
        owner.frameClock = 0L;
        // x and y take what getX and getY return now, which includes the owner's position when the
        // owner has a weapon.
        x = getX();
        y = getY();
        jumpHeight = 20;
        groundY = y;
        if (owner.flip == 0) jumpStep = jumpSpeed;
        else                 jumpStep = -jumpSpeed;
    }

    /**
     * Update jump arc: parabolic arc using time-squared physics.
     * When y drops back to ground level, transition to state 2.
     */
    public final void updateJump() {
        BattleCanvas.stepCode = 206;
        switch (jumpState) {
            case 0:
                break;
            case 2:
                y = groundY;
                break;
            case 1:
                // Example with a gravity of 2 and jumpHeight 20: elapsed 5 gives 100 - 25 = 75
                // pixels up; elapsed 20 gives 400 - 400 = 0, still airborne; elapsed 21 gives 420
                // - 441 = -21, so the sprite lands. The division truncates toward zero.
                long elapsed = owner.frameClock - owner.jumpStart;
                int arcY = (int) (jumpHeight * elapsed - (elapsed * elapsed * DuelScreen.gravity) / 2);
                if (arcY >= 0) {
                    y = groundY - arcY;
                    // The horizontal step is skipped when it would reach either screen edge, but
                    // the vertical arc continues.
                    if (x + jumpStep < BattleCanvas.screenWidth && x + jumpStep > 0) {
                        x += jumpStep;
                    }
                } else {
                    y = groundY;
                    jumpState = 2;
                }
                break;
        }
    }

    public final void draw(Graphics graphics) {
        BattleCanvas.stepCode = 207;
        if (!visible) return;
        try {
            int srcX = flipOffsetX;
            if (owner.getFlip() != 0) srcX = image.getWidth() - flipOffsetX - frameWidth;
            // Clips to the frame cell and draws the entire sheet shifted so only the current cell
            // shows, then restores a full-canvas clip; any exception skips drawing without notice.
            graphics.setClip(getDrawX(), getY(), frameWidth, frameHeight);
            graphics.drawRegion(image, 0, 0,
                    image.getWidth(), image.getHeight(),
                    owner.getFlip(),
                    getDrawX() - srcX,
                    getY() - flipOffsetY,
                    Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, BattleCanvas.instance.getWidth(),
                    BattleCanvas.instance.getHeight());
        } catch (Throwable e) {}
    }

    public final void drawAt(Graphics graphics) {
        BattleCanvas.stepCode = 208;
        if (!visible) return;
        int srcX = flipOffsetX;
        if (owner.getFlip() != 0) srcX = image.getWidth() - flipOffsetX - frameWidth;
        graphics.setClip(getX(), getY(), frameWidth, frameHeight);
        graphics.drawRegion(image, 0, 0,
                image.getWidth(), image.getHeight(),
                owner.getFlip(),
                getX() - srcX,
                getY() - flipOffsetY,
                Graphics.TOP | Graphics.LEFT);
    }

    // --- Override base-class getters ---

    public final int getX() {
        BattleCanvas.stepCode = 209;
        int halfReach = 0;
        if (owner.weapon == null) return x;
        if (owner.getFlip() == 0) return owner.getX() + x;
        else {
            // Mirrors x about the owner's centre: e.g. x 10, owner width 40, frameWidth 8 gives
            // halfReach -10 and owner.getX() + 22, so the span 10-18 becomes 22-30.
            halfReach = x - owner.frameWidth / 2;
            return owner.getX() + (x - halfReach * 2 - frameWidth);
        }
    }

    public final int getY() {
        BattleCanvas.stepCode = 210;
        if (owner.weapon != null) return owner.y + y;
        return y;
    }

    public final void setFrame(int frame) {
        BattleCanvas.stepCode = 211;
        // Frame changes go through reset, which calls the base setFrame after positioning; this
        // one-argument form always throws.
        throw new RuntimeException("setFrame on object with one parameter not supported");
    }

    public final void reset(int frame, int spawnX, int spawnY) {
        BattleCanvas.stepCode = 212;
        if (frame == -1) { visible = false; return; }
        visible = true;
        placeX(spawnX);
        setY(spawnY);
        super.setFrame(frame);
    }

    public final void release() {
        super.release();
        BattleCanvas.stepCode = 213;
        owner = null;
        System.gc();
    }
}
