/*
 * Drives one fighter in a two-fighter duel, controlled either by keypad input or by a random CPU
 * opponent. State is a numeric action code (idle, walk, jump, crouch, attacks, stun, knockout)
 * plus a special-pose code in subState. On each tick decide() first picks input: CPU plans become
 * simulated key presses through onKey, and a player's buffered keys are matched against two
 * command patterns. It then applies the jump arc and horizontal step, tests hit boxes against the
 * opponent and passes damage to the opponent's takeHit, and finally advanceFrame steps the
 * animation. The opponent is always fetched from DuelScreen.instance, and both fighters share the
 * static random source and BattleCanvas globals. reset must run before a round, and release ends
 * the object's use.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Position, y, flip, frame size, actionFrames and actionStep are inherited from TiledSprite; the
 * fields below add fighting state, AI odds and per-action data tables.
 */
public class Fighter extends TiledSprite {

    /**
     * Starts at the same -127 value that onKey treats as a key release; applyInput reads it only
     * while keyDown is set.
     */
    int lastKey = -127;
    /**
     * Set by onKey on a press and cleared by applyInput after the key is acted on, so each press
     * drives at most one state change.
     */
    boolean keyDown = false;

    /**
     * Twelve slots, of which the constructor fills indexes 0 to 9; the rest stay null.
     */
    String[] hints = new String[12];
    String[] quotes = null;
    /**
     * Set when a pose-5 dive lands; startAttack then drops the pose after the next landed hit.
     * setPose(0) clears it.
     */
    boolean attackQueued = false;

    /**
     * Written by create after loading, so it survives whatever loadMainData does to the instance.
     */
    public int slot = 0;
    /**
     * Builds the sprite from the data file, then keeps the reference returned by
     * BattleCanvas.loadMainData, which is the one that gets the slot and is returned.
     */
    public static final Fighter create(String datafile, boolean loadFlag, int slot, int side) {
        Fighter f = new Fighter(datafile);
        f = BattleCanvas.loadMainData(f, loadFlag, side);
        f.slot = slot;
        return f;
    }

    /**
     * Cleared on knockout in takeHit and set again by setState(0); decide deals hits only while it
     * is true.
     */
    boolean canAct = true;
    /**
     * Routes decide through planMove instead of the command checks, and makes attackDamage read
     * the difficulty column instead of column 0.
     */
    boolean cpuControlled = false;
    /**
     * Pixels added to x per tick by decide's move step; the sign sets the direction, and zero ends
     * the move step early.
     */
    int moveOffset = 0;
    /**
     * Initial upward speed of the current jump; zero means grounded, and decide uses it in the arc
     * formula.
     */
    int jumpSpeed = 0;
    /**
     * Start time in milliseconds of the current hit stun; action 10 ends once waitTime
     * milliseconds have passed since it.
     */
    long lastActionTime = 0;
    long waitTime = 0;
    /**
     * Incremented once per ordinary hit in startAttack; a special-pose hit adds two unless rage
     * doubled its damage, which adds one.
     */
    int hitCount = 0;
    /**
     * Counts how many times a pose-mode-4 chain has run out of frames; advancePose resets it to
     * zero when the chain ends.
     */
    int loopCount = 0;
    int roundsWon = 0;
    /**
     * The four range fields bound the edge-to-edge distance for special attacks: close ones for
     * pose 1, far ones for pose 2. tryAttack treats the bounds as inclusive, chooseEvade as
     * exclusive.
     */
    int closeRangeMin = 0;
    int farRangeMin = 0;
    int closeRangeMax = 0;
    int farRangeMax = 0;

    /**
     * jump resets both clocks to zero; decide advances frameClock once per tick, so frameClock
     * minus jumpStart is the tick count since the jump began.
     */
    long jumpStart = 0;
    long frameClock = 0;

    /**
     * Current action code; it indexes actionFrames, frameIds and the offset tables, and
     * actionIndex maps it to a row of the damage tables.
     */
    byte action = 0;
    /**
     * Special pose: 0 none, 1 uses slot 0 of the pose tables, 2 uses slot 1. It is written only
     * through setPose.
     */
    byte subState = 0;

    /**
     * The flip value captured when a projectile starts, so the projectile keeps its direction even
     * if the fighter turns.
     */
    int moveDirection = 0;
    /**
     * Shared by both fighters, so each fighter's draws change the other's sequence.
     */
    public static final Random random = new Random();
    /**
     * Newest key at index 0, five entries; matchesCommand compares command patterns against it
     * from index 0.
     */
    int[] keyHistory = new int[5];

    /**
     * decide and setPose snap y back to it on landing and when a pose ends.
     */
    int groundY = 0; // ground y position
    /**
     * Starts at 100; takeHit clamps it to 0 on knockout.
     */
    byte health = 100;
    /**
     * Meter from 0 to 100: each ordinary hit adds 20 with a cap at 100, and at 100 a special-pose
     * hit doubles its damage and empties the meter.
     */
    byte rage = 0;
    /**
     * Held weapon; null means bare-handed, which turns key 5 from slash into punch and blocks both
     * command attacks.
     */
    public JumpSprite weapon = null;
    /**
     * Walking moves stepSize + 4 pixels per tick, and diagonal jumps drift stepSize pixels per
     * tick.
     */
    int stepSize = 0;
    /**
     * Initial speed passed to jump for keypad jumps and for pose mode 3.
     */
    int jumpPower = 0;
    boolean perfect = false;
    int score = 0;

    /**
     * Once-flags for the two hit paths in startAttack, so a single attack animation deals damage
     * once per path. setState(0), setPose(0) and the opponent starting an attack clear them.
     */
    boolean attackStarted = false;
    boolean attackStartedAlt = false;

    /**
     * Key patterns checked against keyHistory in decide: a match of commandA tries pose 1, a match
     * of commandB tries pose 2.
     */
    byte[] commandA = null;
    byte[] commandB = null;

    /**
     * Rows come from actionIndex: 0 to 4 for normal attacks, 5 and 6 for the two special poses.
     * The column is BattleCanvas.difficultyLevel, but a player's ordinary hits use column 0.
     */
    byte[][] damage = new byte[7][4];
    /**
     * Only column 1 is read; getStunTime multiplies it by 100 to get the opponent's stun in
     * milliseconds.
     */
    byte[][] hitStun = new byte[7][2];
    /**
     * Percent thresholds by actionIndex row; chooseEvade compares its roll with column 0 to pick
     * the close-range pose over the far one.
     */
    byte[][] windowTable = new byte[7][1];
    /**
     * Current CPU odds in percent. reset copies them from the matching base values below at the
     * start of each round.
     */
    int attackOdds = 0;
    int jumpOdds = 0;
    int crouchOdds = 0;
    int jumpOddsBase = 0;
    int attackOddsBase = 0;
    int crouchOddsBase = 0;

    /**
     * Per pose slot: 0 plays a frame list, 1 fires a travelling projectile, 3 jumps while a gauge
     * is drawn, 4 chains actions 4, 5 and 6, and 5 leaps and dives at the opponent.
     */
    byte[] poseMode = new byte[2];
    /**
     * Projectile travel in pixels per tick for mode 1.
     */
    int[] poseStep = new int[2];
    /**
     * Frame list that mode 1 cycles through for the projectile image.
     */
    short[][] trajectory = new short[2][];
    /**
     * For mode 5, jumpStep is the rise per tick and jumpLimit is the y at or above which the rise
     * stops and the hover begins.
     */
    byte[] jumpStep = new byte[2];
    byte[] jumpLimit = new byte[2];
    /**
     * Per-tick dive velocity, set to a third of the distance to the target, so a dive normally
     * lands in about three ticks.
     */
    byte dropX = 0;
    byte dropY = 0;
    /**
     * Projectile x; -1 means no projectile has been placed yet.
     */
    int weaponX = -1;
    int weaponFrame = 0;
    byte trajIndex = 0;

    /**
     * Indexed by action then step; setFrame passes these values to weapon.reset to keep the held
     * weapon aligned with each body frame.
     */
    byte[][] frameIds = null;
    byte[][] offsetsX = null;
    byte[][] offsetsY = null;

    /**
     * Per pose slot: the frame list, and the three arguments passed to weapon.reset while pose
     * frames are still playing.
     */
    short[][] poseFrames = new short[2][];
    byte[][] poseDx = new byte[2][];
    byte[][] poseDy = new byte[2][];
    byte[][] poseDz = new byte[2][];

    /**
     * Subtracted from y on top of the jump height; decide sets it to 10 during knockout and clears
     * it on landing.
     */
    int brakeOffset = 0;
    /**
     * False while a pose is still producing frames; advanceFrame then returns before the normal
     * action animation can overwrite them.
     */
    boolean frameDone = true;
    /**
     * True while pose frames or a projectile are live; advanceFrame cycles poseFrames only while
     * it is set.
     */
    boolean weaponActive = false;
    /**
     * Toggled by each takeHit and cleared on the attacker when it lands a hit. A fighter who takes
     * two hits in a row without landing one, and whose rage is full, loses that rage on the second
     * hit.
     */
    boolean alternate = false;
    /**
     * planMove skips a choice equal to this one, so the same plan is not re-issued on consecutive
     * decisions.
     */
    int lastMove = 0;
    /**
     * CPU decides again only once ticks minus lastDecideTime exceeds nextDecideGap.
     */
    long lastDecideTime = 0;
    public static int reactionGap = 4; // ticks between decisions
    long nextDecideGap = 0;
    /**
     * Counts decide calls since reset; it is the clock for CPU decision spacing.
     */
    long ticks = 0;
    /**
     * Set by chooseMove from the stage number, or from survival wins in survival mode, and added
     * to several CPU odds.
     */
    int aggression = 0;
    /**
     * Dive target x and landing y, captured when a mode-5 dive leaves the ground.
     */
    int targetX = -1;
    int targetHome = -1;
    /**
     * Marks that a projectile or dive has taken its first step, so the start-up branch runs once.
     */
    boolean movingStarted = false;
    /**
     * Time in milliseconds when the dive reached its peak; the fighter hovers for 700 ms from it.
     */
    long pauseStart = 0;
    /**
     * Scratch bounds written by the two collision tests before they call DuelScreen's overlap
     * checks.
     */
    int myLeft = 0;
    int myTop = 0;
    int myWidth = 0;
    int myHeight = 0;
    int otherLeft = 0;
    int otherTop = 0;
    int otherWidth = 0;
    int otherHeight = 0;

    private Fighter(String datafile) {
        super(datafile);
        // Twelve rows, one per action code 0 to 11.
        this.actionFrames = new short[12][];
        this.hints[0] = "Press 6 to walk right";
        this.hints[1] = "Press 4 to walk left";
        this.hints[2] = "Press 2 to Jump";
        this.hints[3] = "Press 3 to jump to the right";
        this.hints[4] = "Press 1 to jump to the left";
        this.hints[5] = "Press 8 to crouch";
        this.hints[6] = "Press 5 to slash.";
        this.hints[7] = "Press 8 to crouch and then 9 to crouch kick.";
        this.hints[8] = "Press 9 to kick.";
        this.hints[9] = "When not in possession of a weapon press 5 to punch";
    }

    /**
     * Puts the fighter on the ground line at x facing flip, restores the CPU odds from their bases
     * and clears jump, pose and dive state for a new round.
     */
    public final void reset(int flip, int x, int homeY) {
        BattleCanvas.stepCode = 300;
        this.setFrame(1);
        this.setFlip(flip);
        this.groundY = homeY;
        this.y = homeY;
        this.setX(x);
        this.rage = 0;
        this.ticks = 0;
        this.brakeOffset = 0;
        this.crouchOdds = this.crouchOddsBase;
        this.jumpOdds = this.jumpOddsBase;
        this.attackOdds = this.attackOddsBase;
        // setState(0) runs before setPose(0) so that both the action flags and the pose fields are
        // back at rest.
        this.setState((byte)0);
        this.moveOffset = 0;
        this.jumpSpeed = 0;
        this.setPose((byte)0);
        this.nextDecideGap = reactionGap;
        this.ticks = 0;
        this.lastDecideTime = 0;
        // This zero is the value that stands, so the first CPU decision comes on the second tick,
        // when ticks 1 minus lastDecideTime 0 exceeds 0.
        this.nextDecideGap = 0L;
        this.dropX = 0;
        this.dropY = 0;
        this.targetX = 0;
        this.targetHome = 0;
    }

    /**
     * Subtracts damage, then either knocks the fighter out or puts it into stun for waitMs
     * milliseconds, and updates the rage toggle. Returns the rage after that update.
     */
    public final int takeHit(byte amount, int spare, int waitMs) {
        BattleCanvas.stepCode = 301;
        // Compound byte subtraction: health 10 hit for 30 becomes -20, which the knockout branch
        // clamps to 0.
        this.health -= amount;
        if (this.health <= 0) {
            this.canAct = false;
            // jump sets action 2 and speed 30; setState(11) then replaces the action but keeps the
            // speed, so the knocked-out body follows a jump arc.
            this.jump(30);
            this.health = 0;
            this.setState((byte)11);
            DuelScreen.instance.getOpponent(this).setState((byte)0);
            this.setPose((byte)0);
            this.canAct = false;
            // Moves the body down by one frame height from its current position.
            this.y = this.getY() + this.frameHeight;
        } else {
            this.setState((byte)10);
            this.lastActionTime = System.currentTimeMillis();
            if (this.health > 0) {
                this.waitTime = waitMs;
            }
        }
        // With alternate set and rage full, the fighter's rage is emptied; either way the toggle
        // flips.
        if (this.alternate) {
            if (this.rage == 100) {
                this.rage = 0;
            }
            this.alternate = false;
        } else {
            this.alternate = true;
        }
        return this.rage;
    }

    /**
     * Sets action 2 and zeroes both jump clocks; decide then computes height t*e - e*e*gravity/2
     * for e ticks.
     */
    public final void jump(int t) {
        BattleCanvas.stepCode = 302;
        this.setState((byte)2);
        this.jumpStart = 0L;
        this.frameClock = 0L;
        this.jumpSpeed = t;
    }

    public final void setWeapon(JumpSprite a) {
        BattleCanvas.stepCode = 303;
        this.weapon = a;
    }

    /**
     * After the superclass releases its resources, the fighter releases its weapon and drops every
     * table. Methods that read these tables cannot run on this fighter afterwards.
     */
    public final void release() {
        BattleCanvas.stepCode = 304;
        super.release();
        if (this.weapon != null) {
            this.weapon.release();
            this.weapon = null;
        }
        int i;
        if (this.hints != null) {
            for (i = 0; i < this.hints.length; ++i) {
                this.hints[i] = null;
            }
            this.hints = null;
        }
        if (this.quotes != null) {
            for (i = 0; i < this.quotes.length; ++i) {
                this.quotes[i] = null;
            }
            this.quotes = null;
        }
        this.keyHistory = null;
        this.commandA = null;
        this.commandB = null;
        this.damage = null;
        this.hitStun = null;
        this.windowTable = null;
        this.poseMode = null;
        this.poseStep = null;
        this.trajectory = null;
        this.jumpStep = null;
        this.jumpLimit = null;
        this.frameIds = null;
        this.offsetsX = null;
        this.offsetsY = null;
        this.poseFrames = null;
        this.poseDx = null;
        this.poseDy = null;
        this.poseDz = null;
        System.gc();
    }

    /**
     * Switches to a new action and always restarts its animation at step 0, with side effects for
     * idle, attacks and knockout.
     */
    public final void setState(byte nextAction) {
        BattleCanvas.stepCode = 305;
        // Going idle restores control and drops the projectile x and both hit once-flags; y is
        // snapped to ground only when no pose is active and a duel screen exists.
        if (nextAction == 0) {
            this.canAct = true;
            this.moveOffset = 0;
            if (this.subState == 0 && DuelScreen.instance != null) {
                this.jumpSpeed = 0;
                this.y = this.groundY;
            }
            this.weaponX = -1;
            this.attackStarted = false;
            this.attackStartedAlt = false;
        } else if (this.subState == 0 && (nextAction == 7 || nextAction == 4 || nextAction == 9 || nextAction == 8)) {
            if (DuelScreen.instance != null) {
                Fighter other = DuelScreen.instance.getOpponent(this);
                other.attackStarted = false;
                other.attackStartedAlt = false;
            }
        } else if (nextAction == 11) {
            Fighter other = DuelScreen.instance.getOpponent(this);
            other.setState((byte)0);
            other.setPose((byte)0);
        }
        this.actionStep = 0;
        this.action = nextAction;
    }

    public final void setMoveOffset(int delta) {
        BattleCanvas.stepCode = 306;
        this.moveOffset = delta;
    }

    /**
     * Records a key press, or with -127 releases the held key and ends walking or crouching.
     */
    public final void onKey(int key) {
        BattleCanvas.stepCode = 307;
        try {
            // -127 clears the held key
            if (key == -127) {
                BattleCanvas.pendingCount = 1;
                switch (this.action) {
                    // Walking falls through into the crouch case, so both return to idle with no
                    // move offset.
                    case 1:
                        this.setX(this.getX());
                    case 3:
                        this.setState((byte)0);
                        this.moveOffset = 0;
                        break;
                }
                this.keyDown = false;
            } else {
                BattleCanvas.pendingCount = 2;
                this.keyDown = true;
                this.recordKey(key);
                this.lastKey = key;
            }
            return;
        }
        catch (Throwable e) {
            // Any failure is stored with the key in BattleCanvas.lastError instead of being
            // thrown.
            BattleCanvas.lastError = "F.setKey(" + key + ") : " + e.getMessage();
        }
    }

    /**
     * Shifts history right and puts the new key at index 0, dropping the oldest: history 5, 8
     * followed by key 9 becomes 9, 5, 8.
     */
    private final void recordKey(int key) {
        BattleCanvas.stepCode = 308;
        int i = this.keyHistory.length - 1;
        while (i > 0) {
            this.keyHistory[i] = this.keyHistory[i - 1];
            --i;
        }
        this.keyHistory[0] = key;
    }

    public final void setImage(Image img) {
        BattleCanvas.stepCode = 309;
        this.image = img;
        System.gc();
    }

    /**
     * Sets the body frame, then realigns the held weapon. Pose tables are used while pose frames
     * play; otherwise the per-action tables are used. The weapon tables are indexed by actionStep,
     * not by the frame number passed in.
     */
    public final void setFrame(int frame) {
        BattleCanvas.stepCode = 310;
        super.setFrame(frame);
        if (this.weapon != null) {
            if (this.subState == 1 && this.poseDx != null && !this.frameDone) {
                this.weapon.reset(this.poseDx[0][this.actionStep], this.poseDy[0][this.actionStep], this.poseDz[0][this.actionStep]);
            } else if (this.subState == 2 && this.poseDx != null && !this.frameDone) {
                this.weapon.reset(this.poseDx[1][this.actionStep], this.poseDy[1][this.actionStep], this.poseDz[1][this.actionStep]);
            } else {
                this.weapon.reset(this.frameIds[this.action][this.actionStep], this.offsetsX[this.action][this.actionStep], this.offsetsY[this.action][this.actionStep]);
            }
        }
    }

    /**
     * Starts special pose 1 when poseIndex is 1, and pose 2 otherwise. Returns false without
     * change when the edge-to-edge distance is outside that pose's inclusive band, the opponent is
     * in a pose, or no weapon is held. Example: close band 10 to 40 and distance 45 gives false.
     */
    public final boolean tryAttack(int poseIndex) {
        BattleCanvas.stepCode = 311;
        if (DuelScreen.instance != null) {
            Fighter other = DuelScreen.instance.getOpponent(this);
            int dist = this.distanceTo(other);
            if (poseIndex == 1) {
                if (dist < this.closeRangeMin || dist > this.closeRangeMax || other.subState != 0 || this.weapon == null) {
                    return false;
                }
            } else if (dist < this.farRangeMin || dist > this.farRangeMax || other.subState != 0 || this.weapon == null) {
                return false;
            }
        }
        this.moveOffset = 0;
        this.jumpSpeed = 0;
        if (poseIndex == 1) {
            this.setPose((byte)1);
        } else {
            this.setPose((byte)2);
            // Pose 2 may hand over to the action chain when its mode is 4.
            this.checkCounter(this.subState);
        }
        return true;
    }

    public final void act() {
        BattleCanvas.stepCode = 312;
        this.decide();
    }

    /**
     * One game tick: choose input, handle pose-driven jumps, apply vertical and horizontal motion,
     * test hits, then advance animation and the tick clocks.
     */
    public final void decide() {
        BattleCanvas.stepCode = 313;
        Fighter other = null;
        // The CPU plans only while not knocked out and while the match state is 0. Otherwise, even
        // for a CPU fighter, the command checks run, commandA before commandB and only outside a
        // pose.
        if (this.action != 11 && this.cpuControlled && DuelScreen.instance.matchState == 0) {
            this.planMove();
            this.applyInput();
        } else if (this.commandA != null && this.matchesCommand(this.commandA) && this.subState == 0) {
            this.tryAttack(1);
        } else if (this.commandB != null && this.matchesCommand(this.commandB) && this.subState == 0) {
            this.tryAttack(2);
        } else if (this.subState == 0) {
            this.applyInput();
        }
        if (DuelScreen.instance != null) {
            other = DuelScreen.instance.getOpponent(this);
        }
        // This local copy of the current slot's mode stays 0 outside a pose.
        int poseMode = 0;
        switch (this.subState) {
            case 1:
                poseMode = this.poseMode[0];
                break;
            case 2:
                poseMode = this.poseMode[1];
                break;
        }
        switch (poseMode) {
            case 3:
                if (this.action != 2) {
                    // Pose mode 3 starts one jump; the check for action 2 stops it from restarting
                    // the arc on each tick.
                    this.jump(this.jumpPower);
                }
                break;
        }
        // each state falls through into the vertical update and then the horizontal move
        switch (this.action) {
            case 10:
                // Stun ends once waitTime ms have passed, unless the match is in state 2 or a pose
                // is active, and it goes idle only when not airborne.
                if (System.currentTimeMillis() - this.lastActionTime > this.waitTime && DuelScreen.instance.matchState != 2 && this.subState == 0) {
                    if (this.jumpSpeed == 0) {
                        this.setState((byte)0);
                        this.y = this.groundY;
                    }
                    if (this.action != 2) {
                        this.jumpSpeed = 0;
                    }
                }
            // Reached by stun as well as knockout, so both slide 5 pixels per tick in the
            // direction set by flip.
            case 11:
                if (this.flip == 0) {
                    this.moveOffset = -5;
                } else {
                    this.moveOffset = 5;
                }
            case 2:
            // A slash in progress, action 4, holds the fighter still both ways.
            case 4:
                if (this.action == 4) {
                    this.moveOffset = 0;
                    this.jumpSpeed = 0;
                }
            case 8:
                if (this.action == 11) {
                    this.brakeOffset = 10;
                }
                if (this.jumpSpeed > 0) {
                    // Arc height after e ticks: f = jumpSpeed*e - e*e*gravity/2. If gravity were 4
                    // with speed 30, tick 5 gives 150 - 50 = 100 pixels up, and tick 16 gives 480
                    // - 512, which is negative and means landing.
                    long elapsed = this.frameClock - this.jumpStart;
                    int f = (int)(this.jumpSpeed * elapsed - elapsed * elapsed * DuelScreen.gravity / 2L);
                    if (f < 0) {
                        // A normal landing returns to idle; inside a pose it also releases the key
                        // and drops the pose.
                        if (this.action != 11) {
                            this.setState((byte)0);
                            this.brakeOffset = 0;
                            this.jumpSpeed = 0;
                            this.moveOffset = 0;
                            if (this.subState != 0) {
                                this.onKey(-127);
                                this.setPose((byte)0);
                                this.y = this.groundY;
                            } else {
                                this.y = this.groundY;
                            }
                        } else if (this.y != this.groundY && DuelScreen.instance.matchState == 0) {
                            DuelScreen.instance.showStatus = true;
                            DuelScreen.instance.matchState = 5;
                            DuelScreen.instance.phase = 1;
                            DuelScreen.instance.phaseStart = System.currentTimeMillis();
                            this.brakeOffset = 0;
                            this.moveOffset = 0;
                            this.y = 175 - this.frameHeight;
                        }
                    } else {
                        this.y = this.groundY - f - this.brakeOffset;
                    }
                } else {
                    // A jump with no speed left turns idle directly, without the resets that
                    // setState would do.
                    if (this.action == 2) {
                        this.action = 0;
                    }
                    this.y = this.groundY - this.brakeOffset;
                }
                // With no horizontal offset there is nothing to move; otherwise control falls into
                // the walking step.
                if (this.moveOffset == 0) break;
            case 1:
                if (other == null) {
                    // Without an opponent, x + offset must stay from 5 up to less than half the
                    // screen width, or the move ends.
                    if (this.getX() + this.moveOffset >= 5 && this.getX() + this.moveOffset + this.frameWidth < BattleCanvas.screenWidth / 2 + this.frameWidth) {
                        this.placeX(this.getX() + this.moveOffset);
                    } else {
                        this.setState((byte)0);
                    }
                } else if (other.getX() > this.getX() + this.moveOffset && other.getX() + other.frameWidth + other.moveOffset - (this.getX() + this.moveOffset) <= BattleCanvas.screenWidth && this.getX() + this.moveOffset >= 0) {
                    this.placeX(this.getX() + this.moveOffset);
                } else if (other.getX() <= this.getX() + this.moveOffset && this.getX() + this.frameWidth + this.moveOffset - (other.getX() + other.moveOffset) <= BattleCanvas.screenWidth && BattleCanvas.screenWidth - (this.getX() + this.moveOffset - DuelScreen.cameraX + this.frameWidth) >= 0) {
                    this.placeX(this.getX() + this.moveOffset);
                } else if (this.action == 1) {
                    this.setState((byte)0);
                }
                break;
            default:
                break;
        }
        try {
            // The attack box is tested first and counts as the second hit path. Body contact is
            // the first path, used only outside a pose or during actions 8, 9 or 7. Any failure
            // here is ignored so the tick still finishes.
            if (other != null && other.subState == 0 && this.canAct && this.canCounter()) {
                this.startAttack(true);
            } else if (other != null && this.canAct && (this.subState == 0 || this.action == 8 || this.action == 9 || this.action == 7) && this.collidesWithOpponent()) {
                this.startAttack(false);
            }
        }
        catch (Throwable throwable) {}
        // Animation advances after hits are resolved, and frameClock moves last so the next tick's
        // arc uses one more elapsed tick.
        this.advanceFrame();
        ++this.ticks;
        ++this.frameClock;
    }

    /**
     * Deals one hit to the opponent if this path's once-flag was clear, with damage from the
     * current action or from the active pose, rage doubling and, on the second path, a chance to
     * lose the weapon.
     */
    public final void startAttack(boolean isAlt) {
        BattleCanvas.stepCode = 314;
        boolean flag = this.attackStarted;
        if (isAlt) {
            flag = this.attackStartedAlt;
        }
        Fighter other = DuelScreen.instance.getOpponent(this);
        if (!flag) {
            if (isAlt) {
                this.attackStartedAlt = true;
            } else {
                this.attackStarted = true;
            }
            byte damageValue = 0;
            boolean hitLanded = false;
            int spare = 0;
            // Only actions 4 to 9 reach the ordinary damage below; any other action breaks out and
            // leaves only a pose able to hit.
            melee: {
                switch (this.action) {
                    case 4:
                    case 5:
                    case 6:
                        switch (other.action) {
                            case 4:
                            case 5:
                            case 6:
                                // A clash sound plays when both fighters are in actions 4 to 6 and
                                // the hit came through the attack-box path.
                                if (isAlt) {
                                    DuelScreen.playSound(1);
                                }
                                break;
                        }
                        break;
                    case 7:
                    case 8:
                    case 9:
                        break;
                    default:
                        break melee;
                }
                damageValue = this.attackDamage();
                hitLanded = true;
                spare = 0;
                if (isAlt) {
                    int chance = BattleCanvas.randomPercent();
                    // On the attack-box path, with both fighters armed and no pose, a roll under
                    // 10 throws this fighter's weapon into the duel's loose-weapon slot for its
                    // side.
                    if (this.weapon != null && this.subState == 0 && other.weapon != null && chance < 10) {
                        this.weapon.startJump();
                        DuelScreen.instance.looseWeapons[this.side] = this.weapon;
                        this.weapon = null;
                    }
                }
            }
            // A pose replaces the damage with table row 5 or 6 at the difficulty column; pose 2
            // also passes 20 as the spare value.
            switch (this.subState) {
                case 1: {
                    damageValue = this.damage[5][BattleCanvas.difficultyLevel];
                    spare = 0;
                    ++this.hitCount;
                    hitLanded = true;
                    break;
                }
                case 2: {
                    damageValue = this.damage[6][BattleCanvas.difficultyLevel];
                    spare = 20;
                    ++this.hitCount;
                    hitLanded = true;
                }
            }
            if (hitLanded) {
                // Full rage in a pose doubles the hit and empties the meter: damage 15 becomes 30.
                // Otherwise rage grows by 20 and caps at 100, so 90 becomes 100.
                if (this.rage == 100 && this.subState != 0) {
                    damageValue = (byte)(damageValue * 2);
                    this.rage = 0;
                } else {
                    ++this.hitCount;
                    if (this.rage + 20 < 100) {
                        this.rage = (byte)(this.rage + 20);
                    } else {
                        this.rage = 100;
                    }
                }
                this.alternate = false;
                other.takeHit(damageValue, spare, this.getStunTime());
                if (this.attackQueued) {
                    this.setPose((byte)0);
                }
                this.attackQueued = false;
            }
        }
    }

    /**
     * Player hits read column 0 of the action's damage row; CPU hits read the difficulty column.
     */
    private final byte attackDamage() {
        BattleCanvas.stepCode = 315;
        byte actionIdx = this.actionIndex();
        byte damageAmount = !this.cpuControlled ? this.damage[actionIdx][0] : this.damage[actionIdx][BattleCanvas.difficultyLevel];
        return damageAmount;
    }

    /**
     * Column 1 of the action's stun row times 100 gives milliseconds: a value of 5 stuns for 500
     * ms.
     */
    private final int getStunTime() {
        BattleCanvas.stepCode = 316;
        byte actionIdx = this.actionIndex();
        return this.hitStun[actionIdx][1] * 100;
    }

    /**
     * Maps action codes to table rows: a grounded 8 gives 0 and an airborne 8 gives 1, 7 gives 2,
     * 9 gives 3, 4 to 6 give 4, 1 gives 5 and 2 gives 6. Any other code gives 0.
     */
    private final byte actionIndex() {
        BattleCanvas.stepCode = 317;
        switch (this.action) {
            case 1: {
                return 5;
            }
            case 2: {
                return 6;
            }
            case 4: 
            case 5: 
            case 6: {
                return 4;
            }
            case 8: {
                if (this.jumpSpeed == 0) {
                    return 0;
                }
                return 1;
            }
            case 7: {
                return 2;
            }
            case 9: {
                return 3;
            }
        }
        return 0;
    }

    /**
     * When the chosen pose slot has mode 4, puts the fighter into action 4, which starts the chain
     * that advancePose extends to 5 and 6.
     */
    public final void checkCounter(int poseIndex) {
        BattleCanvas.stepCode = 318;
        byte mode = 0;
        if (poseIndex == 1) {
            mode = this.poseMode[0];
        } else if (poseIndex == 2) {
            mode = this.poseMode[1];
        }
        switch (mode) {
            case 4: {
                this.setState((byte)4);
                break;
            }
        }
    }

    /**
     * While walking, refuses the step and goes idle when the fighters touch or overlap (gap 0 or
     * less) and the offset's sign matches the facing rule below; other moves go straight to the
     * superclass.
     */
    public final void placeX(int x) {
        BattleCanvas.stepCode = 319;
        if (DuelScreen.instance != null && this.action == 1) {
            Fighter other = DuelScreen.instance.getOpponent(this);
            if (this.flip == 0) {
                if (this.gapTo(other) <= 0 && this.moveOffset >= 0) {
                    this.setState((byte)0);
                } else {
                    super.placeX(x);
                }
            } else if (this.gapTo(other) <= 0 && this.moveOffset <= 0) {
                this.setState((byte)0);
            } else {
                super.placeX(x);
            }
        } else {
            super.placeX(x);
        }
    }

    /**
     * Absolute edge-to-edge gap, so overlap and separation of the same size give the same
     * distance.
     */
    private final int distanceTo(Fighter other) {
        BattleCanvas.stepCode = 320;
        int d = this.gapTo(other);
        if (d < 0) {
            d *= -1;
        }
        return d;
    }

    /**
     * Edge-to-edge gap, negative when the bodies overlap. Example: this fighter at x 50 with width
     * 40 and the other at x 100 gives 100 - 90 = 10; the other at x 80 gives -10.
     */
    private final int gapTo(Fighter other) {
        BattleCanvas.stepCode = 321;
        int dist = 0;
        dist = other.getX() < this.getX() ? this.getX() - (other.getX() + other.frameWidth) : other.getX() - (this.getX() + this.frameWidth);
        return dist;
    }

    /**
     * CPU planning step, only from idle or crouch, on the ground and outside a pose. It turns
     * chooseMove's number into a walk, jump, attack or evade; a repeat of the last choice,
     * including 0, does nothing.
     */
    public final void planMove() {
        BattleCanvas.stepCode = 322;
        Fighter other = DuelScreen.instance.getOpponent(this);
        if (this.action == 0 || this.action == 3) {
            if (this.jumpSpeed != 0) {
                return;
            }
            if (this.subState != 0) {
                return;
            }
            if (this.jumpSpeed == 0) {
                this.y = this.groundY;
            }
            int move = this.chooseMove(other);
            if (this.lastMove == move) {
                return;
            }
            this.lastMove = move;
            switch (move) {
                case 5: {
                    this.approachAttack();
                    break;
                }
                case 6: {
                    this.pickAttack(true, other, true);
                    break;
                }
                case 3: {
                    this.pickAttack(false, other, false);
                    break;
                }
                case 2: {
                    this.pickAttack(true, other, false);
                    break;
                }
                case 4: {
                    this.chooseEvade();
                    break;
                }
                case 1: {
                    this.reactToDistance(other);
                }
            }
        }
    }

    /**
     * Rolls whether to attack at all. A roll under the action's window threshold tries the close
     * pose inside the close band, otherwise the far pose inside the far band. A failed try or an
     * out-of-band distance becomes a walk or jump key whose direction depends on flip.
     */
    private final void chooseEvade() {
        BattleCanvas.stepCode = 323;
        Fighter other = DuelScreen.instance.getOpponent(this);
        if (this.subState != 0) {
            return;
        }
        int distance = this.distanceTo(other);
        int roll = BattleCanvas.randomPercent();
        if (roll < this.attackOdds + this.aggression) {
            if (roll < this.windowTable[this.actionIndex()][0]) {
                if (distance > this.closeRangeMin && distance < this.closeRangeMax) {
                    // Inside the close band with the opponent in a pose, nothing happens; the
                    // fallback runs only when tryAttack refuses.
                    if (other.subState == 0 && !this.tryAttack(1)) {
                        if (this.flip == 0) {
                            this.pickAttack(false, other, false);
                        } else {
                            this.pickAttack(true, other, false);
                        }
                    }
                } else if (this.flip == 0) {
                    this.pickAttack(false, other, false);
                } else {
                    this.pickAttack(true, other, false);
                }
            } else if (distance > this.farRangeMin && distance < this.farRangeMax) {
                if (other.subState == 0 && !this.tryAttack(2)) {
                    if (this.flip == 0) {
                        this.pickAttack(true, other, false);
                    } else {
                        this.pickAttack(false, other, false);
                    }
                }
            } else if (this.flip == 0) {
                this.pickAttack(true, other, false);
            } else {
                this.pickAttack(false, other, false);
            }
        }
    }

    /**
     * Returns a plan number 0 to 6, or 0 between decisions. It also refreshes aggression and
     * schedules the next decision.
     */
    private final int chooseMove(Fighter other) {
        BattleCanvas.stepCode = 324;
        int choice = 0;
        this.aggression = BattleCanvas.stage;
        if (BattleCanvas.survivalMode) {
            this.aggression = BattleCanvas.survivalWins;
        }
        if (this.ticks - this.lastDecideTime > this.nextDecideGap) {
            // Math.abs of a remainder by 7 gives a base choice from 0 to 6, which the distance
            // rules below may override.
            choice = Math.abs(random.nextInt() % 7);
            this.lastDecideTime = this.ticks;
            // Gap until the next decision: with difficulty 1 and reactionGap 4 it is a value from
            // 0 to 6 plus 3, so 3 to 9 ticks.
            this.nextDecideGap = Math.abs(random.nextInt() % (8 - BattleCanvas.difficultyLevel)) + (reactionGap - BattleCanvas.difficultyLevel);
            // Far apart: about half the time choice 1; otherwise a roll above 30 picks 3, or 2
            // when flip is 0; a roll of 30 or less keeps the base choice.
            if (this.distanceTo(other) > this.frameWidth / 2 - 10) {
                if (random.nextInt() % 2 == 0) {
                    choice = 1;
                } else {
                    int val = BattleCanvas.randomPercent();
                    if (val > 30) {
                        choice = 3;
                        if (this.flip == 0) {
                            choice = 2;
                        }
                    }
                }
            } else if (this.distanceTo(other) < this.frameWidth / 2 - 10) {
                // Close: choice 5, unless it was also the last choice and the roll misses 50 +
                // aggression.
                if (BattleCanvas.randomPercent() < 50 + this.aggression && this.lastMove == 5 || this.lastMove != 5) {
                    choice = 5;
                }
            } else if (other.subState != 0 && this.jumpOdds < BattleCanvas.randomPercent()) {
                choice = 6;
            }
        }
        return choice;
    }

    /**
     * Turns a plan into a simulated key: near uses keys 3 and 6, otherwise keys 1 and 4. A jump is
     * chosen when forced, with a roll under 10, or with a roll under 15 when the fighter is by the
     * screen edge and within 20 pixels of the opponent; otherwise it walks.
     */
    private final void pickAttack(boolean near, Fighter other, boolean forceAttack) {
        BattleCanvas.stepCode = 325;
        int val = BattleCanvas.randomPercent();
        if (near) {
            if (this.getDrawX() < 10 && this.gapTo(other) < 20 && val < 15) {
                this.onKey(Canvas.KEY_NUM3);
            } else if (val < 10 || forceAttack) {
                this.onKey(Canvas.KEY_NUM3);
            } else {
                this.onKey(Canvas.KEY_NUM6);
            }
        } else if (this.getDrawX() + this.frameWidth < DuelScreen.instance.backdrop.getWidth() && this.gapTo(other) < 20 && val < 15) {
            this.onKey(Canvas.KEY_NUM1);
        } else if (val < 10 || forceAttack) {
            this.onKey(Canvas.KEY_NUM1);
        } else {
            this.onKey(Canvas.KEY_NUM4);
        }
    }

    /**
     * Beyond one frame width, a roll above 40 + aggression moves by flip. Closer, a roll under 25
     * + aggression evades and one under 35 + aggression approaches. With aggression 5, rolls of
     * 20, 35 and 50 give evade, approach and nothing.
     */
    private final void reactToDistance(Fighter other) {
        BattleCanvas.stepCode = 328;
        BattleCanvas.randomPercent();
        int r = BattleCanvas.randomPercent();
        if (this.gapTo(other) > this.frameWidth) {
            if (r > 40 + this.aggression) {
                if (this.flip == 0) {
                    this.pickAttack(true, other, false);
                } else {
                    this.pickAttack(false, other, false);
                }
            }
        } else if (r < 25 + this.aggression) {
            this.chooseEvade();
        } else if (r < 35 + this.aggression) {
            this.approachAttack();
        }
    }

    /**
     * A roll under attackOdds + aggression presses 5. Failing that, a roll under crouchOdds +
     * jumpOdds/2 presses 8 to crouch, or 9 for a crouch kick when already crouched. Failing both,
     * full rage leads to chooseEvade.
     */
    private final void approachAttack() {
        BattleCanvas.stepCode = 329;
        int r = BattleCanvas.randomPercent();
        if (r < this.attackOdds + this.aggression) {
            this.onKey(Canvas.KEY_NUM5);
        } else if (r < this.crouchOdds + this.jumpOdds / 2) {
            if (this.action != 3) {
                this.onKey(Canvas.KEY_NUM8);
            } else {
                this.onKey(Canvas.KEY_NUM9);
            }
        } else if (this.rage == 100) {
            this.chooseEvade();
        }
    }

    /**
     * Moves animation one step: pose frames first, then, unless a pose still owns the frames, the
     * action's frame list with its end-of-list rule.
     */
    public final void advanceFrame() {
        BattleCanvas.stepCode = 330;
        ++this.actionStep;
        switch (this.subState) {
            case 1: {
                this.advancePose(0);
                if (!this.weaponActive) break;
                if (this.actionStep >= this.poseFrames[0].length) {
                    this.actionStep = 0;
                }
                this.setFrame(this.poseFrames[0][this.actionStep]);
                break;
            }
            case 2: {
                this.advancePose(1);
                if (!this.weaponActive) break;
                if (this.actionStep >= this.poseFrames[1].length) {
                    this.actionStep = 0;
                }
                this.setFrame(this.poseFrames[1][this.actionStep]);
            }
        }
        try {
            // While a pose is mid-play its frames stand and the action animation is not touched.
            if (this.subState != 0 && !this.frameDone) {
                return;
            }
            switch (this.action) {
                case 0: 
                case 1: 
                case 2: 
                case 3: 
                case 10: {
                    // Idle, walk, jump, crouch and stun loop their frames.
                    if (this.actionStep < this.actionFrames[this.action].length) break;
                    this.actionStep = 0;
                    break;
                }
                case 4: 
                case 5: 
                case 6: 
                case 9: {
                    // One-shot attacks end in the jump state if airborne and in idle otherwise.
                    if (this.actionStep < this.actionFrames[this.action].length) break;
                    this.actionStep = 0;
                    if (this.jumpSpeed != 0) {
                        this.setState((byte)2);
                        break;
                    }
                    if (this.action == 11) break;
                    if (this.action == 3) break;
                    this.setState((byte)0);
                    break;
                }
                case 7: {
                    if (this.actionStep < this.actionFrames[this.action].length) break;
                    // The crouch kick returns to crouch, not idle.
                    this.setState((byte)3);
                    this.actionStep = 0;
                    break;
                }
                case 8: {
                    if (this.actionStep < this.actionFrames[this.action].length) break;
                    this.setState((byte)0);
                    this.actionStep = 0;
                    break;
                }
                case 11: {
                    if (this.actionStep < this.actionFrames[this.action].length) break;
                    // Knockout holds its last frame.
                    this.actionStep = (short)(this.actionFrames[this.action].length - 1);
                    break;
                }
                default: {
                    if (this.actionStep < this.actionFrames[this.action].length) break;
                    this.setState((byte)0);
                    this.y = this.groundY;
                    this.actionStep = 0;
                }
            }
            this.setFrame(this.actionFrames[this.action][this.actionStep]);
        }
        catch (Throwable ignored) {
            this.actionStep = 0;
        }
    }

    /**
     * Runs one tick of the slot's pose behaviour and sets frameDone to show whether the normal
     * action animation may run.
     */
    public final void advancePose(int slot) {
        BattleCanvas.stepCode = 331;
        this.frameDone = false;
        switch (this.poseMode[slot]) {
            case 0: {
                // Mode 0 plays the pose frames once, then returns to idle and drops the pose.
                if (this.actionStep < this.poseFrames[slot].length) {
                    this.setFrame(this.poseFrames[slot][this.actionStep]);
                } else {
                    this.actionStep = 0;
                    this.action = 0;
                    this.setPose((byte)0);
                    this.frameDone = true;
                    this.weaponActive = false;
                }
                break;
            }
            case 1: {
                // Mode 1 cycles the projectile image and moves it poseStep per tick in the
                // direction captured on the first tick. Example: step 12 from x 200 on a 240-wide
                // screen goes 212, 224, 236, 248, and at 248 the pose ends.
                short[] frames = this.trajectory[slot];
                ++this.trajIndex;
                if (this.trajIndex >= frames.length) {
                    this.trajIndex = 0;
                }
                this.weaponFrame = frames[this.trajIndex];
                if (!this.movingStarted) {
                    this.moveDirection = this.flip;
                    this.weaponX = this.getDrawX();
                    this.movingStarted = true;
                } else if (this.moveDirection == 0) {
                    this.weaponX += this.poseStep[slot];
                } else {
                    this.weaponX -= this.poseStep[slot];
                }
                this.weaponActive = true;
                if (this.weaponX - this.poseStep[slot] + this.frameWidth < 0 || this.weaponX > BattleCanvas.screenWidth) {
                    this.setState((byte)0);
                    this.weaponActive = false;
                    this.setPose((byte)0);
                }
                break;
            }
            case 3: {
                // Mode 3 only frees the action animation; the jump itself is started in decide.
                this.frameDone = true;
                break;
            }
            case 4: {
                // Mode 4: each time the current action runs out of frames the count rises; counts
                // 1 and 2 switch to actions 5 and 6, and a count above 3 ends the chain and zeroes
                // the weapon bar.
                if (this.actionStep >= this.actionFrames[this.action].length) {
                    ++this.loopCount;
                    if (this.loopCount == 1) {
                        this.setState((byte)5);
                        this.actionStep = 0;
                    } else if (this.loopCount == 2) {
                        this.setState((byte)6);
                        this.actionStep = 0;
                    }
                    if (this.loopCount > 3) {
                        this.setState((byte)0);
                        this.weapon.barX = 0;
                        this.weapon.barY = 0;
                        this.setPose((byte)0);
                        this.loopCount = 0;
                        this.onKey(-127);
                        this.frameDone = true;
                        this.actionStep = 0;
                    }
                }
                this.frameDone = true;
                break;
            }
            case 5: {
                // Mode 5 leap-and-dive. It does not run while the action is 2. Its phases are:
                // leave the ground toward the opponent's x, rise by jumpStep per tick, hover 700
                // ms at jumpLimit, then fall a third of the remaining distance per tick until it
                // lands.
                if (this.actionStep >= this.poseFrames[slot].length) {
                    this.actionStep = 0;
                }
                this.setFrame(this.poseFrames[slot][this.actionStep]);
                int targetX = 100;
                if (this.flip != 0) {
                    targetX = 0;
                }
                if (this.action == 2) {
                    break;
                }
                if (DuelScreen.instance != null) {
                    targetX = DuelScreen.instance.getOpponent(this).getDrawX();
                }
                if (this.y == this.groundY && !this.movingStarted) {
                    this.y -= this.jumpStep[slot];
                    this.movingStarted = true;
                    this.targetX = targetX;
                    this.targetHome = this.groundY;
                    break;
                }
                if (this.y <= this.jumpLimit[slot]) {
                    // The hover start is stamped once; each tick inside the 700 ms returns with
                    // the fighter held at the peak.
                    if (this.pauseStart == 0L) {
                        this.pauseStart = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - this.pauseStart < 700L) {
                        return;
                    }
                    int dx;
                    int dy;
                    if (DuelScreen.instance != null) {
                        Fighter other = DuelScreen.instance.getOpponent(this);
                        // The horizontal target is past the opponent's far edge when the opponent
                        // is to the right, and one body width short of it otherwise. Example: dy
                        // 150 - 60 = 90 gives dropY 30.
                        dx = this.targetX > this.getDrawX() ? this.targetX - this.getDrawX() + this.frameWidth + other.frameWidth : this.targetX - this.getDrawX() - this.frameWidth;
                        dy = this.targetHome - this.getY();
                    } else {
                        if (this.flip == 0) {
                            dx = BattleCanvas.screenWidth - this.getDrawX();
                        } else {
                            dx = -BattleCanvas.screenWidth;
                        }
                        dy = 175 - this.getY();
                    }
                    this.dropX = (byte)(dx / 3);
                    this.dropY = (byte)(dy / 3);
                    this.y += this.dropY;
                    break;
                }
                if (this.dropX != 0) {
                    short otherWidth = 0;
                    byte otherDropX = 0;
                    if (DuelScreen.instance != null) {
                        Fighter other = DuelScreen.instance.getOpponent(this);
                        otherWidth = other.frameWidth;
                        otherDropX = other.dropX;
                    }
                    // Horizontal dive steps are taken only while both fighters stay within one
                    // screen width and this fighter stays on screen.
                    if (this.targetX > this.getDrawX() + this.dropX) {
                        if (this.targetX + otherWidth + otherDropX - (this.getDrawX() + this.dropX) <= BattleCanvas.screenWidth && this.getDrawX() + this.dropX >= 0) {
                            this.placeX(this.getX() + this.dropX);
                        }
                    } else if (this.targetX <= this.getDrawX() + this.dropX && this.getDrawX() + this.frameWidth + this.dropX - (this.targetX + otherDropX) <= BattleCanvas.screenWidth && BattleCanvas.screenWidth - (this.getDrawX() + this.dropX + this.frameWidth) >= 0) {
                        this.placeX(this.getX() + this.dropX);
                    }
                    // Reaching the ground ends the dive and queues the pose to end after the next
                    // landed hit.
                    if (this.y + this.dropY >= this.groundY) {
                        this.y = this.groundY;
                        this.attackQueued = true;
                        this.targetX = 0;
                        this.setState((byte)0);
                        this.movingStarted = false;
                        this.dropX = 0;
                        this.dropY = 0;
                        this.pauseStart = 0L;
                        this.frameDone = true;
                        this.weaponActive = false;
                        this.setPose((byte)0);
                        break;
                    }
                    this.y += this.dropY;
                    break;
                }
                // Still below the peak and off the ground: keep rising.
                if (this.y < this.groundY) {
                    this.y -= this.jumpStep[slot];
                    break;
                }
                this.action = 0;
                this.dropX = 0;
                this.frameDone = true;
                this.setPose((byte)0);
            }
        }
    }

    /**
     * Sets the pose code; dropping to 0 also grounds the fighter and clears projectile, dive and
     * hit-flag state so the next pose starts fresh.
     */
    private void setPose(byte mode) {
        BattleCanvas.stepCode = 332;
        try {
            this.subState = mode;
            if (this.subState == 0) {
                this.y = this.groundY;
                this.movingStarted = false;
                this.trajIndex = 0;
                this.weaponFrame = 0;
                this.weaponX = -1;
                this.moveDirection = 0;
                this.attackStarted = false;
                this.attackStartedAlt = false;
                this.weaponActive = false;
                this.attackQueued = false;
                this.frameDone = true;
            }
        }
        catch (Throwable t) {
            BattleCanvas.lastError = t.getMessage();
        }
    }

    /**
     * Applies the held key once, unless the opponent is knocked out or this fighter has no health.
     * The negative codes share branches with the number keys beside them.
     */
    public final void applyInput() {
        BattleCanvas.stepCode = 333;
        if (DuelScreen.instance == null || DuelScreen.instance.getOpponent(this).action != 11 && this.health != 0) {
            if (this.keyDown) {
                switch (this.lastKey) {
                    case -4: 
                    case Canvas.KEY_NUM6: {
                        // Walking starts only from idle or crouch at stepSize + 4 per tick, so
                        // stepSize 6 walks 10 pixels; during a jump the same key steers the arc.
                        if (this.action == 0 || this.action == 3) {
                            this.setState((byte)1);
                            this.setMoveOffset(this.stepSize + 4);
                        } else if (this.action == 2) {
                            this.setMoveOffset(this.stepSize + 4);
                        }
                        break;
                    }
                    case -3: 
                    case Canvas.KEY_NUM4: {
                        if (this.action == 0 || this.action == 3) {
                            this.setState((byte)1);
                            this.setMoveOffset(-(this.stepSize + 4));
                        } else if (this.action == 2) {
                            this.setMoveOffset(-(this.stepSize + 4));
                        }
                        break;
                    }
                    case Canvas.KEY_NUM8: 
                    case -2: {
                        // Crouching is allowed only on the ground line.
                        if (this.y != this.groundY) break;
                        this.setState((byte)3);
                        this.actionStep = 0;
                        break;
                    }
                    case Canvas.KEY_NUM2: 
                    case -1: {
                        if (this.jumpSpeed != 0) break;
                        if (this.action != 0 && this.action != 3) break;
                        this.jump(this.jumpPower);
                        this.setMoveOffset(0);
                        break;
                    }
                    case Canvas.KEY_NUM5: 
                    case 20: {
                        // Bare-handed this is a punch (action 9), armed it is a slash (action 4).
                        // Sounds play only for the fighter on the local player's side, and the
                        // step resets even if the action did not change.
                        if (this.weapon == null && (this.action == 0 || this.action == 3)) {
                            this.setState((byte)9);
                            if (BattleCanvas.playerIndex == this.side) {
                                DuelScreen.playSound(0);
                            }
                        } else if (this.action == 0 || this.action == 3) {
                            this.setState((byte)4);
                            if (BattleCanvas.playerIndex == this.side) {
                                DuelScreen.playSound(2);
                            }
                        }
                        this.actionStep = 0;
                        break;
                    }
                    case Canvas.KEY_NUM1: {
                        if (this.jumpSpeed != 0) break;
                        if (this.action != 0 && this.action != 3) break;
                        this.jump(this.jumpPower);
                        this.setMoveOffset(-this.stepSize);
                        break;
                    }
                    case Canvas.KEY_NUM3: {
                        if (this.jumpSpeed != 0) break;
                        if (this.action != 0 && this.action != 3) break;
                        this.jump(this.jumpPower);
                        this.setMoveOffset(this.stepSize);
                        break;
                    }
                    case Canvas.KEY_NUM9: {
                        // From crouch or a crouch kick this is a crouch kick. Otherwise it is a
                        // kick that keeps its jump speed only when airborne, which actionIndex
                        // scores as row 1.
                        if (this.action == 3 || this.action == 7) {
                            this.setState((byte)7);
                            if (BattleCanvas.playerIndex == this.side) {
                                DuelScreen.playSound(0);
                            }
                        } else {
                            if (this.action != 2) {
                                this.jumpSpeed = 0;
                            }
                            this.setState((byte)8);
                            if (BattleCanvas.playerIndex == this.side) {
                                DuelScreen.playSound(0);
                            }
                        }
                        this.actionStep = 0;
                        break;
                    }
                    // Any other key returns to idle.
                    default: {
                        this.setState((byte)0);
                        this.moveOffset = 0;
                    }
                }
                this.keyDown = false;
            }
        }
    }

    /**
     * Left edge of the attack box: the projectile x in mode 1 (the body until it is placed), the
     * weapon shifted by 6 or -12 by flip in modes 3 and 4, or the body in mode 5. Outside these it
     * is the weapon, or the body when unarmed or kicking.
     */
    public final int getHitX() {
        BattleCanvas.stepCode = 334;
        if (this.subState != 0) {
            int slotIdx = 0;
            if (this.subState == 2) {
                slotIdx = 1;
            }
            switch (this.poseMode[slotIdx]) {
                case 1: {
                    if (this.weaponX == -1) {
                        return this.getScreenX();
                    }
                    return this.weaponX;
                }
                case 3: 
                case 4: {
                    if (this.flip == 0) {
                        return this.weapon.getScreenX() + 6;
                    }
                    return this.weapon.getScreenX() - 12;
                }
                case 5: {
                    return this.getScreenX();
                }
            }
        }
        if (this.weapon == null || this.action == 8 || this.action == 7) {
            return this.getScreenX();
        }
        return this.weapon.getScreenX();
    }

    public final int getHitY() {
        BattleCanvas.stepCode = 335;
        if (this.subState != 0) {
            int slotIdx = 0;
            if (this.subState == 2) {
                slotIdx = 1;
            }
            switch (this.poseMode[slotIdx]) {
                case 1: {
                    // A projectile's box sits on the 175 floor line, one frame height tall.
                    return 175 - this.frameHeight;
                }
                case 5: {
                    return this.getScreenY();
                }
            }
        }
        if (this.weapon == null || this.action == 8 || this.action == 7) {
            return this.getScreenY();
        }
        return this.weapon.getScreenY();
    }

    public final int getHitWidth() {
        BattleCanvas.stepCode = 336;
        if (this.subState != 0) {
            int slotIdx = 0;
            if (this.subState == 2) {
                slotIdx = 1;
            }
            switch (this.poseMode[slotIdx]) {
                case 3: {
                    // Modes 3 and 4 widen the box by 20 pixels past the frame width.
                    return this.getFrameWidth() + 20;
                }
                case 4: {
                    return this.getFrameWidth() + 20;
                }
                case 5: {
                    return this.getFrameWidth();
                }
            }
        }
        if (this.weapon == null || this.action == 8 || this.action == 7) {
            return this.getFrameWidth();
        }
        return this.weapon.getFrameWidth();
    }

    public final int getHitHeight() {
        BattleCanvas.stepCode = 337;
        if (this.subState == 1 || this.subState == 2) {
            int slotIdx = 0;
            if (this.subState == 2) {
                slotIdx = 1;
            }
            switch (this.poseMode[slotIdx]) {
                case 1: {
                    return this.frameHeight;
                }
                case 3: {
                    // Mode 3's box reaches from the fighter's y down to the 175 floor line.
                    return 175 - this.getY();
                }
                case 4: {
                    return this.frameHeight;
                }
                case 5: {
                    return this.getFrameHeight();
                }
            }
        }
        if (this.weapon == null || this.action == 8 || this.action == 7) {
            return this.getFrameHeight();
        }
        return this.weapon.getFrameHeight();
    }

    /**
     * Draws the body, the weapon unless knocked out, and the pose overlay in poses 1 and 2.
     */
    public final void draw(Graphics g) {
        BattleCanvas.stepCode = 338;
        super.draw(g);
        if (this.weapon != null && this.action != 11) {
            this.weapon.draw(g);
        }
        if (this.subState == 1 || this.subState == 2) {
            this.paintPose(g);
        }
    }

    /**
     * Draws the current pose's overlay: the weapon gauge for mode 3, the projectile image at its x
     * on the floor row for mode 1, or the weapon's chevrons for mode 4.
     */
    public final void paintPose(Graphics g) {
        BattleCanvas.stepCode = 339;
        byte poseType = this.subState == 1 ? this.poseMode[0] : this.poseMode[1];
        switch (poseType) {
            case 3: {
                if (this.weapon == null) break;
                this.weapon.drawGauge(g);
                break;
            }
            case 1: {
                this.drawBlink(g, this.weaponFrame, this.weaponX, 175 - this.frameHeight);
                break;
            }
            case 4: {
                if (this.weapon == null) break;
                this.weapon.drawChevrons(g);
            }
        }
    }

    /**
     * Only on the ground and only while armed; being unarmed also empties the key history. Pattern
     * entries are compared newest first, so the Canvas key codes for 9 then 8 match pressing 8 and
     * then 9. A match clears the history so the same presses cannot fire twice.
     */
    private final boolean matchesCommand(byte[] pattern) {
        BattleCanvas.stepCode = 340;
        if (this.getY() != this.groundY) {
            return false;
        }
        if (this.weapon == null) {
            this.keyHistory = new int[]{-1, -1, -1, -1, -1};
            return false;
        }
        int i = pattern.length;
        int j = 0;
        while (j < i) {
            if (this.keyHistory[j] != pattern[j]) {
                return false;
            }
            ++j;
        }
        this.keyHistory = new int[]{-1, -1, -1, -1, -1};
        return true;
    }

    /**
     * Each overlay is drawn with the clip reset to the full screen, and the clip is left at full
     * screen on return.
     */
    public final void drawAt(Graphics g) {
        BattleCanvas.stepCode = 341;
        super.drawAt(g);
        if (this.weapon != null) {
            g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            this.weapon.drawAt(g);
        }
        if (this.subState != 0) {
            g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            this.paintPose(g);
        }
        g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
    }

    /**
     * Body-against-body test: the horizontal spans go to overlapsRange and the vertical spans to
     * overlaps, and both must pass.
     */
    private final boolean collidesWithOpponent() {
        BattleCanvas.stepCode = 342;
        Fighter other = DuelScreen.instance.getOpponent(this);
        this.myLeft = this.getScreenX();
        this.myTop = this.getScreenY();
        this.myWidth = this.getFrameWidth();
        this.myHeight = this.getFrameHeight();
        this.otherLeft = other.getScreenX();
        this.otherTop = other.getScreenY();
        this.otherWidth = other.getFrameWidth();
        this.otherHeight = other.getFrameHeight();
        if (DuelScreen.overlapsRange(this.myLeft, this.myWidth, this.otherLeft, this.otherWidth) && DuelScreen.overlaps(this.myTop, this.myHeight, this.otherTop, this.otherHeight)) {
            return true;
        }
        return false;
    }

    /**
     * Attack-box test against the opponent's body. It runs only during a slash or a pose and is
     * skipped when the opponent is firing a mode-1 projectile from pose 2.
     */
    private final boolean canCounter() {
        BattleCanvas.stepCode = 343;
        Fighter other = DuelScreen.instance.getOpponent(this);
        if (this.action != 4 && this.subState == 0) {
            return false;
        }
        if (other.subState == 2 && other.poseMode[1] == 1) {
            return false;
        }
        this.myLeft = this.getHitX();
        this.myTop = this.getHitY();
        this.myWidth = this.getHitWidth();
        this.myHeight = this.getHitHeight();
        this.otherLeft = other.getScreenX();
        this.otherTop = other.getScreenY();
        this.otherWidth = other.getFrameWidth();
        this.otherHeight = other.getFrameHeight();
        if (DuelScreen.overlapsRange(this.myLeft, this.myWidth, this.otherLeft, this.otherWidth) && DuelScreen.overlaps(this.myTop, this.myHeight, this.otherTop, this.otherHeight)) {
            return true;
        }
        return false;
    }
}
