/*
 * Runs a two-fighter duel on one shared screen object that getInstance creates once and resets for
 * each round. Construction loads sound clips and a backdrop image from packed resource files and
 * builds Fighter objects from parallel spec arrays. The run loop paces frames by framePeriod and
 * on each unpaused frame advances the match state machine in updateMatch, lets every fighter
 * decide, moves the static cameraX, and counts the round timer; it then asks BattleCanvas to
 * repaint, which calls paint. matchState and phase together drive the round intro, the fight, the
 * result captions, the bonus tally and the hand-off to BattleCanvas.finishRound. Key input arrives
 * through onKey and onKeyReleased, and dispose runs once the loop stops because running became
 * false.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Implements Runnable so that run can serve as the body of the frame thread, while the static
 * instance lets static helpers such as dispose reach the live screen.
 */
public class DuelScreen implements Runnable {
   /**
    * Holds the single live screen. dispose sets it back to null, and getInstance builds a new one
    * only while it is null.
    */
   public static DuelScreen instance = null;
   public static byte gravity = 10;
   public Fighter[] fighters = null;
   /**
    * Has one slot per fighter, matched by index. A non-null entry is a weapon sprite that fighter
    * i has dropped, and it goes back to fighters[i] on pickup or in layoutFighters.
    */
   public JumpSprite[] looseWeapons = null;
   /**
    * Holds the last five key codes, newest at index 0, as shifted in by recordKey.
    */
   private int[] keyHistory = new int[5];
   private byte stageIndex = -1;
   public Image backdrop = null;
   public static Image shadowImage = null;
   static int shadowWidth = 0;
   static int shadowHeight = 0;
   int marker = 0;
   /**
    * Gives the milliseconds added to nextFrameTime after each frame, so 100 ms means about ten
    * updates per second when nothing lags.
    */
   private long framePeriod = 100L;
   private long nextFrameTime = 0L;
   /**
    * Is set when the canvas is hidden or the pound key is pressed. While it is true, run skips all
    * game updates but still repaints, so the pause overlay stays visible.
    */
   static boolean paused = false;
   /**
    * Is the horizontal scroll in pixels. drawBackdrop draws at -cameraX, and layoutFighters adds
    * it to the fighters' start positions.
    */
   public static int cameraX = 0;
   public boolean fightActive = false;
   public boolean exitRequested = false;
   public boolean running = true;
   int blinkColor = 268435455;
   int roundScore = 0;
   boolean showStatus = false;
   /**
    * Is a sub-step whose meaning depends on matchState: caption steps in state 2, result timing in
    * states 5, 7, 9 and 10, and bonus lines in state 8.
    */
   byte phase = 0;
   long phaseStart = 0L;
   /**
    * When positive, replaces the live clock in elapsedTime.
    */
   long frozenElapsed = 0L;
   long startTime = 0L;
   long nextTickTime = 0L;
   /**
    * Holds the seconds left in the round. It starts at 60 in resetRound and is drawn centred at
    * the top.
    */
   long countdown = 0L;
   boolean timerRunning = false;
   /**
    * Is the vertical shake offset added to the backdrop and the weapon labels. updateSlide moves
    * it in steps of 4 within plus or minus slideLimit.
    */
   byte backdropOffsetY = 0;
   byte slideLimit = 4;
   /**
    * Starts at 2 so the first frame plays the round intro captions.
    */
   byte matchState = 2;
   /**
    * Remembers the last flash colour that nextBarColor returned for a full bar.
    */
   int colorToggle = 0;
   boolean slidingIn = true;
   private static Player player;
   /**
    * Stays -1 until loadSounds reads the clip count from the header.
    */
   static int soundCount = -1;
   static byte[][] sounds = null;
   /**
    * Marks the last time playSound got past its one-second gate. It is updated even when sound is
    * off.
    */
   static long lastSoundTime = -1L;
   /**
    * Is the index of the clip currently loaded into player, or -1 when none is loaded.
    */
   static int playingSound = -1;

   /**
    * Only the first call uses its arguments. Later calls keep the existing fighters and backdrop
    * and just reset the round; for example, a second call with a different backdropIndex still
    * shows the first backdrop.
    */
   public static final DuelScreen getInstance(String[] specs, boolean[] flags, int[] values, byte backdropIndex, int playerHealth) {
      if (instance == null) {
         instance = new DuelScreen(specs, flags, values, backdropIndex, playerHealth);
      }

      instance.resetRound();
      return instance;
   }

   /**
    * specs, flags and values are read in parallel by index, so flags and values need at least
    * specs.length entries. loadBackdrop must run before resetRound is ever called, because
    * resetRound reads the backdrop width.
    */
   private DuelScreen(String[] specs, boolean[] flags, int[] values, int backdropIndex, int playerHealth) {
      this.loadSounds();
      this.stageIndex = (byte)backdropIndex;
      this.loadBackdrop();
      System.gc();
      this.fighters = new Fighter[specs.length];

      for(int i = 0; i < specs.length; ++i) {
         this.fighters[i] = Fighter.create(specs[i], flags[i], values[i], i);
      }

      // Needs at least one spec. layoutFighters later needs two, and it overwrites this health
      // with BattleCanvas.startHealth.
      this.fighters[0].health = (byte)playerHealth;
      this.looseWeapons = new JumpSprite[specs.length];
   }

   public final void resetRound() {
      BattleCanvas.stepCode = 1;
      this.countdown = 60L;
      // Centres the view on the first backdrop copy. drawBackdrop tiles the image twice, so the
      // world is twice its width; a 240 px backdrop gives cameraX 120.
      cameraX = this.backdrop.getWidth() / 2;
      // Keeps the timer stopped until state 3 starts it after the intro captions.
      this.timerRunning = false;
      this.layoutFighters();
   }

   public final void loadBackdrop() {
      BattleCanvas.stepCode = 2;
      this.backdrop = loadBackdropImage(this.stageIndex);
   }

   /**
    * Reads every block of background.dat through BattleCanvas.readBlocks but decodes only
    * blocks[index] into an Image, so index must be below the block count. Each call also reloads
    * the shadow strip and resets its cell size.
    */
   public static final Image loadBackdropImage(int index) {
      BattleCanvas.stepCode = 3;
      InputStream resourceStream = BattleCanvas.getInstance().getClass().getResourceAsStream("/background.dat");
      byte[][] blocks = BattleCanvas.readBlocks(new DataInputStream(resourceStream));
      Image image = Image.createImage(blocks[index], 0, blocks[index].length);
      System.gc();

      try {
         resourceStream.close();
      } catch (Throwable e) {
      }

      // Sets the size of one shadow cell. drawShadow clips to one cell and shifts the whole strip
      // by whole cells to choose which one shows.
      shadowWidth = 61;
      shadowHeight = 7;
      shadowImage = BattleCanvas.loadImage("/Shadows.png");
      return image;
   }

   /**
    * Releases each fighter, then drops the references so they can be collected. Afterwards
    * instance is null, so static paths that read instance need a new getInstance first.
    */
   public static final void dispose() {
      BattleCanvas.stepCode = 4;
      instance.running = false;

      for(int i = 0; i < instance.fighters.length; ++i) {
         instance.fighters[i].release();
      }

      instance.fighters = null;
      instance.backdrop = null;
      instance = null;
      System.gc();
   }

   public final void layoutFighters() {
      BattleCanvas.stepCode = 5;
      this.fighters[0].reset(0, 0 + cameraX, 175 - this.fighters[0].frameHeight);
      this.fighters[0].health = (byte)BattleCanvas.startHealth;
      this.fighters[1].reset(2, BattleCanvas.instance.getWidth() - this.fighters[1].frameWidth + cameraX, 175 - this.fighters[1].frameHeight);
      this.fighters[1].cpuControlled = true;
      this.fighters[1].health = 100;
      // Hands every dropped weapon back to its owner, so each round starts with both fighters
      // armed.
      if (this.looseWeapons != null) {
         for(int i = 0; i < this.looseWeapons.length; ++i) {
            if (this.looseWeapons[i] != null) {
               this.fighters[i].weapon = this.looseWeapons[i];
               this.fighters[i].weapon.jumpState = 0;
               this.looseWeapons[i] = null;
            }
         }

      }

   }

   /**
    * Draws nothing while the canvas is hidden. The listed states draw the full scene and then fall
    * through into the pause block, so the pause overlay is drawn in every state. Any error in
    * painting is swallowed.
    */
   public final void paint(Graphics g) {
      try {
         if (!BattleCanvas.instance.isShown()) {
            return;
         }

         switch(this.matchState) {
         case 0:
         case 2:
         case 3:
         case 5:
         case 7:
         case 8:
         case 9:
         case 10:
            this.drawBackdrop(g);
            // Picks the draw order. When fighter 0 is in subState 1 or 2, it is drawn last and so
            // appears on top; otherwise fighter 1 is on top. Each shadow is drawn just before its
            // fighter.
            if (this.fighters[0].subState != 2 && this.fighters[0].subState != 1) {
               this.drawShadow(g, this.fighters[0]);
               this.fighters[0].draw(g);
               this.drawShadow(g, this.fighters[1]);
               this.fighters[1].draw(g);
            } else {
               this.drawShadow(g, this.fighters[1]);
               this.fighters[1].draw(g);
               this.drawShadow(g, this.fighters[0]);
               this.fighters[0].draw(g);
            }

            // Restores the full clip, because drawShadow narrows it with clipRect, which
            // intersects with the current clip rather than replacing it.
            g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            if (this.showStatus) {
               this.drawRoundText(g);
            }

            this.drawStatusBars(g);
            BattleCanvas.drawLargeOutlined(g, Long.toString(this.countdown), BattleCanvas.instance.getWidth() / 2 - BattleCanvas.mediumFont.stringWidth(Long.toString(this.countdown)) / 2, 3, 16752439, 0);
            this.drawNames(g);
            g.setColor(0);
         case 1:
         case 4:
         case 6:
         default:
            if (paused) {
               BattleCanvas.drawMediumOutlined(g, "PAUSE", BattleCanvas.instance.getWidth() / 2 - BattleCanvas.mediumFont.stringWidth("PAUSE") / 2, BattleCanvas.instance.getHeight() / 2 - BattleCanvas.mediumFont.getHeight() / 2);
               BattleCanvas.drawFooter(g, "CONTINUE", "QUIT");
            }
         }
      } catch (Throwable e) {
      }

   }

   /**
    * Clips to one 61 by 7 cell at y 170 and draws the whole strip shifted left by shadowOffset
    * cells, so only that cell shows. With offset 2, the strip is drawn 122 px left of the clip and
    * the third cell appears. Facing flip 0 anchors the shadow 2 px right of the fighter and any
    * other flip anchors it 10 px right.
    */
   private final void drawShadow(Graphics g, Fighter fighter) {
      BattleCanvas.stepCode = 7;

      try {
         if (fighter.flip == 0) {
            g.clipRect(fighter.getDrawX() + 2, 170, shadowWidth, shadowHeight);
            g.drawRegion(shadowImage, 0, 0, shadowImage.getWidth(), shadowImage.getHeight(), fighter.flip, fighter.getDrawX() - shadowWidth * this.shadowOffset(fighter) + 2, 170, Graphics.TOP | Graphics.LEFT);
         } else {
            g.clipRect(fighter.getDrawX() + 10, 170, shadowWidth, shadowHeight);
            g.drawRegion(shadowImage, 0, 0, shadowImage.getWidth(), shadowImage.getHeight(), fighter.flip, fighter.getDrawX() - shadowWidth * this.shadowOffset(fighter) + 10, 170, Graphics.TOP | Graphics.LEFT);
         }
      } catch (Throwable e) {
      }

   }

   /**
    * Chooses shadow cell 0, 1 or 2 from the fighter's action and facing. Action 2 and actions 4 to
    * 8 use mirrored choices of cell 0 or 2, and every other action uses the middle cell 1.
    */
   private final int shadowOffset(Fighter fighter) {
      BattleCanvas.stepCode = 8;
      switch(fighter.action) {
      case 2:
         if (fighter.flip == 0) {
            return 2;
         }

         return 0;
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
         if (fighter.flip == 0) {
            return 0;
         }

         return 2;
      case 3:
      default:
         return 1;
      }
   }

   /**
    * For each dropped weapon, resets the sprite with labelOffset, writes "P1" for index 0 or "CPU"
    * for any other index 4 px left of it, raised or lowered with the backdrop shake, and then
    * draws the sprite.
    */
   public final void drawNames(Graphics g) {
      BattleCanvas.stepCode = 9;

      for(int i = 0; i < this.looseWeapons.length; ++i) {
         if (this.looseWeapons[i] != null) {
            this.looseWeapons[i].reset(this.labelOffset(this.looseWeapons[i]), this.looseWeapons[i].x, this.looseWeapons[i].y);
            if (i == 0) {
               BattleCanvas.drawLines(g, 0, "P1", this.looseWeapons[i].getDrawX() - 4, this.looseWeapons[i].getY() + instance.backdropOffsetY, 16712707);
            } else {
               BattleCanvas.drawLines(g, 0, "CPU", this.looseWeapons[i].getDrawX() - 4, this.looseWeapons[i].getY() + instance.backdropOffsetY, 16712707);
            }

            this.looseWeapons[i].draw(g);
         }
      }

   }

   /**
    * Returns 2 when the owner's slot is 0 and 0 for any other slot. The result is the first
    * argument drawNames passes to reset.
    */
   private final int labelOffset(JumpSprite sprite) {
      BattleCanvas.stepCode = 10;
      switch(sprite.owner.slot) {
      case 0:
         return 2;
      case 1:
         return 0;
      case 2:
         return 0;
      case 3:
         return 0;
      default:
         return 0;
      }
   }

   /**
    * Scales health 0 to 100 into a 39 px bar inside a 40 by 7 frame. Health 50 gives 39*50/100 =
    * 19 px. On the left bar only, a positive health that scales below 3 px is raised to 3, and
    * health of zero or less draws an empty bar.
    */
   public final void drawStatusBars(Graphics g) {
      BattleCanvas.stepCode = 11;
      int leftBar;
      if (this.fighters[0].health > 0) {
         leftBar = 39 * this.fighters[0].health / 100;
         if (leftBar > 39) {
            leftBar = 39;
         } else if (leftBar < 3) {
            leftBar = 3;
         }
      } else {
         leftBar = 0;
      }

      // Records whether the left bar has already advanced blinkColor this frame, so a low right
      // bar does not flip it a second time and both low bars flash in step.
      int leftBlinked;
      if (leftBar < 10) {
         // A bar under 10 px, which means health 25 or less since 39*25/100 = 9, swaps between two
         // colours on each paint.
         this.blinkColor = this.blinkColor == 16777215 ? 16714757 : 16777215;
         leftBlinked = 1;
         g.setColor(0);
         g.drawRect(10, 3, 40, 7);
         g.setColor(this.blinkColor);
         g.fillRect(11, 4, leftBar, 6);
      } else {
         leftBlinked = 0;
         g.setColor(0);
         g.drawRect(10, 3, 40, 7);
         g.setColor(46, 195, 43);
         g.fillRect(11, 4, leftBar, 6);
      }

      // Draws one round-won pip per win, 10 px apart, under the bar.
      for(int i = 0; i < this.fighters[0].roundsWon; ++i) {
         g.setColor(0);
         g.drawArc(10 + 10 * i, 12, 5, 5, 360, 360);
         g.setColor(46, 195, 43);
         g.fillArc(10 + 10 * i, 12, 5, 5, 360, 360);
      }

      int rightBar;
      if (this.fighters[1].health > 0) {
         rightBar = 39 * this.fighters[1].health / 100;
         if (rightBar > 39) {
            rightBar = 39;
         }
      } else {
         rightBar = 0;
      }

      if (rightBar < 10) {
         if (leftBlinked == 0) {
            this.blinkColor = this.blinkColor == 16777215 ? 16714757 : 16777215;
         }

         g.setColor(0);
         g.drawRect(BattleCanvas.instance.getWidth() - 10 - 40, 3, 40, 7);
         g.setColor(this.blinkColor);
         g.fillRect(BattleCanvas.instance.getWidth() - 9 - 40, 4, rightBar, 6);
      } else {
         g.setColor(0);
         g.drawRect(BattleCanvas.instance.getWidth() - 10 - 40, 3, 40, 7);
         g.setColor(46, 195, 43);
         g.fillRect(BattleCanvas.instance.getWidth() - 9 - 40, 4, rightBar, 6);
      }

      // Starts the right fighter's pips 2 px inside the left edge of its bar frame.
      int rightPipX = BattleCanvas.instance.getWidth() - 10 - 40 + 2;

      for(int i = 0; i < this.fighters[1].roundsWon; ++i) {
         g.setColor(0);
         g.drawArc(rightPipX + 10 * i, 12, 5, 5, 360, 360);
         g.setColor(46, 195, 43);
         g.fillArc(rightPipX + 10 * i, 12, 5, 5, 360, 360);
      }

      // Widens the clip to 20 px past screenHeight before drawing the rage bars 14 px above the
      // canvas bottom.
      g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight + 20);
      g.setColor(0);
      g.drawRect(10, BattleCanvas.instance.getHeight() - 4 - 10, 30, 4);
      g.drawRect(BattleCanvas.instance.getWidth() - 10 - 30, BattleCanvas.instance.getHeight() - 4 - 10, 30, 4);
      // Scales rage 0 to 100 into a 29 px bar. The pixel width is turned back into a percent for
      // nextBarColor, so only rage 100 reaches the flashing case: 29*100/29 = 100, while rage 99
      // gives 28 px and 96 percent.
      int leftRage;
      if (this.fighters[0].rage > 0) {
         leftRage = 29 * this.fighters[0].rage / 100;
         if (leftRage > 29) {
            leftRage = 29;
         }
      } else {
         leftRage = 0;
      }

      g.setColor(this.nextBarColor(leftRage * 100 / 29));
      g.fillRect(11, BattleCanvas.instance.getHeight() - 4 - 9, leftRage, 3);
      int rightRage;
      if (this.fighters[1].rage > 0) {
         rightRage = 29 * this.fighters[1].rage / 100;
         if (rightRage > 29) {
            rightRage = 29;
         }
      } else {
         rightRage = 0;
      }

      g.setColor(this.nextBarColor(rightRage * 100 / 29));
      g.fillRect(BattleCanvas.instance.getWidth() - 9 - 30, BattleCanvas.instance.getHeight() - 4 - 9, rightRage, 3);
   }

   /**
    * Maps a percent to one of four colour bands: below 25, below 50, below 75, and 75 or more.
    * Exactly 100 instead alternates on every call through colorToggle, and both rage bars share
    * that toggle, so two full bars get different colours in the same frame.
    */
   public final int nextBarColor(int percent) {
      BattleCanvas.stepCode = 12;
      if (percent < 25) {
         return 3064619;
      } else if (percent < 50) {
         return 16251403;
      } else if (percent < 75) {
         return 16760631;
      } else if (percent == 100) {
         // a full bar flashes between white and red
         if (this.colorToggle == 16777215) {
            this.colorToggle = 16714757;
            return 16714757;
         } else {
            this.colorToggle = 16777215;
            return 16777215;
         }
      } else {
         return 16714757;
      }
   }

   /**
    * Aims the camera at the midpoint of the gap between the fighters: target is the near fighter's
    * right edge plus half the gap minus half the canvas width. For example, fighters at x 100 and
    * 200 with width 40 on a 240 px canvas give a gap of 60 and a target of 140 + 30 - 120 = 50.
    */
   public final void followCamera() {
      BattleCanvas.stepCode = 13;
      int gap;
      int target;
      if (this.fighters[0].getX() <= this.fighters[1].getX()) {
         gap = this.fighters[1].getX() - this.fighters[0].getX() - this.fighters[0].frameWidth;
         if (this.fighters[1].frameWidth > this.fighters[0].frameWidth) {
            gap -= this.fighters[1].frameWidth - this.fighters[0].frameWidth;
         } else if (this.fighters[0].frameWidth > this.fighters[1].frameWidth) {
            gap -= this.fighters[0].frameWidth - this.fighters[1].frameWidth;
         }

         target = this.fighters[0].getX() + this.fighters[0].frameWidth + gap / 2 - BattleCanvas.instance.getWidth() / 2;
         // Moves only while the target stays inside the two tiled backdrop copies. If the camera
         // is 7 px or more right of the target, it steps 7 px left; otherwise it snaps to the
         // target, so from cameraX 120 with target 50 it moves to 113.
         if (target > 0 && target < this.backdrop.getWidth() * 2 - BattleCanvas.instance.getWidth()) {
            if (cameraX - target < 7) {
               cameraX = target;
            } else {
               cameraX -= 7;
            }
         }
      } else {
         // Handles fighter 0 being right of fighter 1. Here half the width difference is added,
         // and the camera steps 7 px right, or snaps to the target when the target is less than 7
         // px to the right or lies to the left.
         gap = this.fighters[0].getX() - this.fighters[1].getX() - this.fighters[0].frameWidth;
         if (this.fighters[1].frameWidth > this.fighters[0].frameWidth) {
            gap += (this.fighters[1].frameWidth - this.fighters[0].frameWidth) / 2;
         } else if (this.fighters[0].frameWidth > this.fighters[1].frameWidth) {
            gap += (this.fighters[0].frameWidth - this.fighters[1].frameWidth) / 2;
         }

         target = this.fighters[1].getX() + this.fighters[1].frameWidth + gap / 2 - BattleCanvas.instance.getWidth() / 2;
         if (target > 0 && target < this.backdrop.getWidth() * 2 - BattleCanvas.instance.getWidth()) {
            if (target - cameraX < 7) {
               cameraX = target;
            } else {
               cameraX += 7;
            }
         }
      }

   }

   /**
    * Clears the canvas, fills the band above the backdrop with highlightColors and the band below
    * with shadowColors, then draws the backdrop twice side by side at -cameraX. The image is
    * centred vertically plus the shake offset, and stageIndex must be valid for both colour
    * arrays.
    */
   private final void drawBackdrop(Graphics g) {
      BattleCanvas.stepCode = 14;
      g.setColor(268435455);
      g.fillRect(0, 0, BattleCanvas.instance.getWidth(), BattleCanvas.instance.getHeight());
      g.setClip(0, 0, BattleCanvas.instance.getWidth(), BattleCanvas.instance.getHeight());
      g.setColor(BattleCanvas.highlightColors[this.stageIndex]);
      g.fillRect(0, 0, BattleCanvas.instance.getWidth(), BattleCanvas.instance.getHeight() / 2 - this.backdrop.getHeight() / 2 + this.backdropOffsetY);
      g.setColor(0);
      g.setColor(BattleCanvas.shadowColors[this.stageIndex]);
      g.fillRect(0, BattleCanvas.instance.getHeight() / 2 + this.backdrop.getHeight() / 2 + this.backdropOffsetY, BattleCanvas.instance.getWidth(), BattleCanvas.instance.getHeight() - (BattleCanvas.instance.getHeight() / 2 + this.backdrop.getHeight() / 2) - this.backdropOffsetY);
      g.drawImage(this.backdrop, -cameraX, BattleCanvas.instance.getHeight() / 2 - this.backdrop.getHeight() / 2 + this.backdropOffsetY, Graphics.TOP | Graphics.LEFT);
      g.drawImage(this.backdrop, -cameraX + this.backdrop.getWidth(), BattleCanvas.instance.getHeight() / 2 - this.backdrop.getHeight() / 2 + this.backdropOffsetY, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Returns the first fighter that is not the same object as the given one, or null when there is
    * none.
    */
   public final Fighter getOpponent(Fighter fighter) {
      BattleCanvas.stepCode = 15;
      for(int i = 0; i < this.fighters.length; ++i) {
         if (this.fighters[i] != fighter) {
            return this.fighters[i];
         }
      }

      return null;
   }

   /**
    * Tests whether two 1-D spans touch, with shared edges counting as overlap. Start 0 length 10
    * against start 10 length 5 gives true, because neither 0 > 15 nor 10 < 10 holds.
    */
   static final boolean overlaps(int start, int length, int otherStart, int otherLength) {
      BattleCanvas.stepCode = 16;
      if (start > otherStart + otherLength) {
         return false;
      } else if (start + length < otherStart) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Runs the same inclusive span test as overlaps. updateMatch uses it for the x axis of weapon
    * pickup.
    */
   static final boolean overlapsRange(int start, int length, int otherStart, int otherLength) {
      BattleCanvas.stepCode = 17;
      if (start > otherStart + otherLength) {
         return false;
      } else if (start + length < otherStart) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Steps backdropOffsetY by 4 toward +slideLimit and then toward -slideLimit, flipping direction
    * after a call that finds it at the limit. With a limit of 4, the offset runs 0, 4, 4, 0, -4,
    * -4, 0, 4 and so on.
    */
   public final void updateSlide() {
      BattleCanvas.stepCode = 18;
      if (this.slidingIn) {
         if (this.backdropOffsetY < this.slideLimit) {
            this.backdropOffsetY += 4;
         } else {
            this.slidingIn = false;
         }
      } else if (this.backdropOffsetY > -this.slideLimit) {
         this.backdropOffsetY -= 4;
      } else {
         this.slidingIn = true;
      }

   }

   /**
    * Releases other screens once, then loops until running is false. A hidden canvas pauses the
    * game except during the state 2 intro.
    */
   public final void run() {
      BattleCanvas.stepCode = 21;
      BattleCanvas.releaseScreens();

      while(this.running) {
         try {
            if (!BattleCanvas.instance.isShown() && this.matchState != 2) {
               paused = true;
            }

            if (!paused) {
               long now = System.currentTimeMillis();
               // When the frame is late, the schedule restarts from now instead of catching up.
               // For example, a frame due at 1000 with now at 1250 sleeps 1 ms, and the next frame
               // is due at 1351.
               if (now > this.nextFrameTime) {
                  this.nextFrameTime = now + 1L;
               }

               try {
                  Thread.yield();
                  Thread.sleep(this.nextFrameTime - now);
               } catch (Throwable e) {
               }

               // Leaves the loop right away on this path, so the dispose call after the loop does
               // not run.
               if (this.exitRequested) {
                  return;
               }

               this.nextFrameTime += this.framePeriod;
               // Outside the fight (state 0) and the intro (state 2), each fighter not in action
               // 11 is set to state 0 on every frame.
               if (this.matchState != 0 && this.matchState != 2) {
                  if (this.fighters[0].action != 11) {
                     this.fighters[0].setState((byte)0);
                  }

                  if (this.fighters[1].action != 11) {
                     this.fighters[1].setState((byte)0);
                  }
               }

               // Updates the match state first, then lets the fighters act, then lets the camera
               // follow their new positions, and finally advances the timer.
               this.updateMatch();
               this.tickFighters();
               this.followCamera();
               if (this.timerRunning) {
                  this.tickTimer();
               }

               System.gc();

               try {
                  Thread.yield();
               } catch (Throwable e) {
               }
            }

            // Repaints even while paused so the overlay appears. serviceRepaints blocks until
            // paint has returned, so drawing finishes before the next update.
            BattleCanvas.instance.repaint();
            BattleCanvas.instance.serviceRepaints();
         } catch (Throwable e) {
         }
      }

      dispose();
   }

   /**
    * Is synchronized on the screen. A positive frozenElapsed freezes the returned time.
    */
   private final synchronized long elapsedTime() {
      BattleCanvas.stepCode = 22;
      return this.frozenElapsed > 0L ? this.frozenElapsed : System.currentTimeMillis() - this.startTime;
   }

   /**
    * Decrements countdown at most once per second of elapsedTime, and never decrements it while it
    * equals 99. When it reaches zero during the fight, the round switches to the time-up sequence
    * of state 5, phase 1.
    */
   public final void tickTimer() {
      BattleCanvas.stepCode = 23;
      if (this.nextTickTime < this.elapsedTime()) {
         if (this.countdown != 99L) {
            --this.countdown;
         }

         // Measures the next tick from the current elapsed time, so a late frame pushes later
         // ticks back instead of firing several at once.
         this.nextTickTime = this.elapsedTime() + 1000L;
      }

      if (this.countdown <= 0L && this.matchState == 0) {
         this.phase = 1;
         this.phaseStart = System.currentTimeMillis();
         this.matchState = 5;
      }

   }

   public final void tickFighters() {
      BattleCanvas.stepCode = 24;

      for(int i = 0; i < this.fighters.length; ++i) {
         this.fighters[i].decide();
      }

   }

   /**
    * Chooses the caption from matchState and phase. State 2 shows three intro captions in phases 1
    * to 3, states 7, 9 and 10 show the result, and state 8 shows the current bonus line with the
    * running score.
    */
   public final void drawRoundText(Graphics g) {
      BattleCanvas.stepCode = 25;
      switch(this.matchState) {
      case 2:
         switch(this.phase) {
         case 1:
            BattleCanvas.drawOutlinedText(g, "EN GARDE", BattleCanvas.instance.getWidth() / 2 - BattleCanvas.largeFont.stringWidth("EN GARDE") / 2, BattleCanvas.instance.getHeight() / 2 - BattleCanvas.largeFont.getHeight() - 10, 16752439, 0);
            break;
         case 2:
            if (BattleCanvas.survivalMode) {
               BattleCanvas.drawOutlinedText(g, "DUEL", BattleCanvas.instance.getWidth() / 2 - BattleCanvas.largeFont.stringWidth("DUEL") / 2, BattleCanvas.instance.getHeight() / 2 - BattleCanvas.largeFont.getHeight() - 10, 16752439, 0);
            } else {
               // Counts the duel as wins so far plus one, so a 1 to 0 record shows "DUEL 2".
               int duelNumber = this.fighters[0].roundsWon + this.fighters[1].roundsWon + 1;
               BattleCanvas.drawOutlinedText(g, (new StringBuffer()).append("DUEL ").append(duelNumber).toString(), BattleCanvas.instance.getWidth() / 2 - BattleCanvas.largeFont.stringWidth((new StringBuffer()).append("DUEL ").append(duelNumber).toString()) / 2, BattleCanvas.instance.getHeight() / 2 - BattleCanvas.largeFont.getHeight() - 10, 16752439, 0);
            }
            break;
         case 3:
            BattleCanvas.drawOutlinedText(g, "BEGIN", BattleCanvas.instance.getWidth() / 2 - BattleCanvas.largeFont.stringWidth("BEGIN") / 2, BattleCanvas.instance.getHeight() / 2 - BattleCanvas.largeFont.getHeight() - 10, 16752439, 0);
         }
         break;
      case 3:
      case 4:
      case 5:
      case 6:
      default:
         break;
      case 7:
         BattleCanvas.drawOutlinedText(g, "YOU WIN", BattleCanvas.instance.getWidth() / 2 - BattleCanvas.largeFont.stringWidth("YOU WIN") / 2, BattleCanvas.instance.getHeight() / 2 - BattleCanvas.largeFont.getHeight() - 10, 16752439, 0);
         break;
      case 8:
         switch(this.phase) {
         case 1:
            BattleCanvas.drawMediumOutlined(g, (new StringBuffer()).append("HEALTH: ").append(this.roundScore).toString(), BattleCanvas.instance.getWidth() / 2 - BattleCanvas.mediumFont.stringWidth((new StringBuffer()).append("HEALTH: ").append(this.roundScore).toString()) / 2, BattleCanvas.instance.getHeight() / 2 - BattleCanvas.mediumFont.getHeight() - 30);
            break;
         case 2:
            BattleCanvas.drawMediumOutlined(g, (new StringBuffer()).append("PERFECT: ").append(this.roundScore).toString(), BattleCanvas.instance.getWidth() / 2 - BattleCanvas.mediumFont.stringWidth((new StringBuffer()).append("PERFECT: ").append(this.roundScore).toString()) / 2, BattleCanvas.instance.getHeight() / 2 - BattleCanvas.mediumFont.getHeight() - 30);
            break;
         case 3:
            BattleCanvas.drawMediumOutlined(g, (new StringBuffer()).append("HITS: ").append(this.roundScore).toString(), BattleCanvas.instance.getWidth() / 2 - BattleCanvas.mediumFont.stringWidth((new StringBuffer()).append("HITS: ").append(this.roundScore).toString()) / 2, BattleCanvas.instance.getHeight() / 2 - BattleCanvas.mediumFont.getHeight() - 30);
            break;
         case 4:
            BattleCanvas.drawMediumOutlined(g, (new StringBuffer()).append("TIME: ").append(this.roundScore).toString(), BattleCanvas.instance.getWidth() / 2 - BattleCanvas.mediumFont.stringWidth((new StringBuffer()).append("TIME: ").append(this.roundScore).toString()) / 2, BattleCanvas.instance.getHeight() / 2 - BattleCanvas.mediumFont.getHeight() - 30);
            break;
         default:
            break;
         }

         // Keeps the score line visible through bonus phases 1 to 5.
         if (this.phase > 0 && this.phase < 6) {
            BattleCanvas.drawMediumOutlined(g, (new StringBuffer()).append("SCORE: ").append(this.fighters[0].score).toString(), BattleCanvas.instance.getWidth() / 2 - BattleCanvas.mediumFont.stringWidth((new StringBuffer()).append("SCORE: ").append(this.fighters[0].score).toString()) / 2, BattleCanvas.instance.getHeight() / 2 - BattleCanvas.mediumFont.getHeight() - 10);
         }
         break;
      case 9:
         BattleCanvas.drawOutlinedText(g, "YOU LOSE", BattleCanvas.instance.getWidth() / 2 - BattleCanvas.largeFont.stringWidth("YOU LOSE") / 2, BattleCanvas.instance.getHeight() / 2 - BattleCanvas.largeFont.getHeight() - 10, 16752439, 0);
         break;
      case 10:
         BattleCanvas.drawOutlinedText(g, "DRAW", BattleCanvas.instance.getWidth() / 2 - BattleCanvas.largeFont.stringWidth("DRAW") / 2, BattleCanvas.instance.getHeight() / 2 - BattleCanvas.largeFont.getHeight() - 10, 16752439, 0);
      }

   }

   /**
    * Advances the match state machine by one step per frame. The states run 2 (intro), then 3
    * (start timer), then 0 (fight), then 5 (round end), then 7 for a win, 9 for a loss or 10 for a
    * draw; a win then goes to 8 (bonus), and each path ends in either a new round in state 2 or
    * finishRound. After the switch, it fixes facing and handles weapon pickups, and every error is
    * swallowed.
    */
   public final void updateMatch() {
      BattleCanvas.stepCode = 26;

      try {
         switch(this.matchState) {
         // Applies the same time-out check as tickTimer and re-enables input on each fight frame,
         // because fightActive gates onKey.
         case 0:
            if (this.countdown <= 0L && this.matchState == 0) {
               this.matchState = 5;
               this.phase = 1;
               this.phaseStart = System.currentTimeMillis();
            }

            this.fightActive = true;
            break;
         case 1:
         case 4:
         case 6:
         default:
            break;
         case 2:
         case 7:
         case 9:
         case 10:
            // Walks the caption phases of states 2, 7, 9 and 10. Phase 0 shows the text, and
            // phases 1 to 3 each advance after 2000 ms, so the intro reaches phase 4 after about 6
            // s.
            this.fightActive = false;
            switch(this.phase) {
            case 0:
               this.showStatus = true;
               this.phase = 1;
               this.phaseStart = System.currentTimeMillis();
               break;
            case 1:
               // A loss skips straight to phase 3 and falls through to the next case, so "YOU
               // LOSE" stays up for about 2 s before the match is decided.
               if (this.matchState == 9) {
                  this.phase = 0;
                  this.phaseStart = System.currentTimeMillis();
                  this.phase = 3;
               }
            case 2:
            case 3:
               // A win reaches phase 3 after about 4 s and then moves to the bonus tally, which
               // starts with a health bonus of health times 100; health 80 gives 8000.
               if (this.phase == 3 && this.matchState == 7) {
                  this.matchState = 8;
                  this.showStatus = true;
                  this.phase = 1;
                  this.phaseStart = System.currentTimeMillis();
                  this.roundScore = this.fighters[0].health * 100;
               } else if (System.currentTimeMillis() - this.phaseStart > 2000L) {
                  if (this.matchState != 9 && this.matchState != 10) {
                     ++this.phase;
                  } else if (System.currentTimeMillis() - this.phaseStart > 1500L) {
                     if (BattleCanvas.survivalMode) {
                        BattleCanvas.finishRound(this.fighters[1], false, true);
                     } else if (this.fighters[0].roundsWon < 2 && this.fighters[1].roundsWon < 2 && this.fighters[0].roundsWon + this.fighters[1].roundsWon < BattleCanvas.maxRounds) {
                        this.resetRound();
                        instance.matchState = 2;
                        this.phase = 0;
                        this.phaseStart = System.currentTimeMillis();
                     } else if (this.fighters[0].roundsWon > this.fighters[1].roundsWon) {
                        BattleCanvas.finishRound(this.fighters[0], true, true);
                     } else {
                        BattleCanvas.finishRound(this.fighters[1], false, true);
                     }
                  }

                  this.phaseStart = System.currentTimeMillis();
               }
               break;
            case 4:
               if (this.matchState == 2) {
                  this.matchState = 3;
                  this.phase = 0;
                  this.showStatus = false;
               }
            }
            break;
         // Lasts one frame: it starts the timer and hands over to the fight state.
         case 3:
            this.timerRunning = true;
            this.matchState = 0;
            break;
         // Sets each fighter with zero jumpSpeed to state 0 and stops the timer. Phase 1 shakes
         // the backdrop for up to 1000 ms while either fighter is in action 11, and phase 2
         // decides the result.
         case 5:
            if (this.fighters[0].jumpSpeed == 0) {
               this.fighters[0].setState((byte)0);
            }

            if (this.fighters[1].jumpSpeed == 0) {
               this.fighters[1].setState((byte)0);
            }

            this.timerRunning = false;
            switch(this.phase) {
            case 1:
               this.showStatus = true;
               if (System.currentTimeMillis() - this.phaseStart < 1000L && (this.fighters[0].action == 11 || this.fighters[1].action == 11)) {
                  instance.updateSlide();
               } else {
                  this.backdropOffsetY = 0;
                  this.phase = 2;
                  this.phaseStart = System.currentTimeMillis();
               }
               break;
            case 2:
               // Health 30 against 30 is a draw, 20 against 30 is a loss, and 40 against 30 is a
               // win. If fighter 1 is in action 11, the player wins regardless of health. Outside
               // survival mode, the winner's round count goes up.
               if (instance.fighters[1].action != 11 && instance.fighters[0].health <= instance.fighters[1].health) {
                  if (instance.fighters[1].health == instance.fighters[0].health) {
                     this.matchState = 10;
                     this.phase = 1;
                  } else {
                     this.matchState = 9;
                     if (!BattleCanvas.survivalMode) {
                        this.fighters[1].roundsWon++;
                     }

                     this.phase = 1;
                  }
               } else {
                  this.matchState = 7;
                  if (!BattleCanvas.survivalMode) {
                     this.fighters[0].roundsWon++;
                  }

                  this.phase = 1;
               }
            }
            break;
         // Drains bonuses in turn. Phase 1 drains health, phase 2 drains a 5000 perfect bonus
         // (only when health was 100), phase 3 drains hits times 100, and phase 4 drains the
         // seconds left times 100. Phase 5 waits 1500 ms and then starts the next round or
         // finishes the match.
         case 8:
            this.showStatus = true;
            switch(this.phase) {
            case 1:
               if (this.fighters[0].health == 100) {
                  this.fighters[0].perfect = true;
               }

               if (this.roundScore > 0) {
                  this.tallyBonus();
               } else {
                  if (this.fighters[0].perfect) {
                     this.roundScore = 5000;
                  }

                  ++this.phase;
                  this.phaseStart = System.currentTimeMillis();
               }
               break;
            case 2:
               if (this.fighters[0].perfect) {
                  if (this.roundScore > 0) {
                     this.tallyBonus();
                     break;
                  }

                  ++this.phase;
                  this.fighters[0].perfect = false;
                  this.roundScore = this.fighters[0].hitCount * 100;
                  this.phaseStart = System.currentTimeMillis();
                  break;
               }

               ++this.phase;
               this.fighters[0].perfect = false;
               this.roundScore = this.fighters[0].hitCount * 100;
               this.phaseStart = System.currentTimeMillis();
               break;
            case 3:
               this.phase = 3;
               if (this.roundScore > 0) {
                  this.tallyBonus();
               } else {
                  this.roundScore = (int)this.countdown * 100;
                  ++this.phase;
                  this.phaseStart = System.currentTimeMillis();
               }
               break;
            case 4:
               if (this.roundScore > 0) {
                  this.tallyBonus();
               } else {
                  ++this.phase;
                  this.phaseStart = System.currentTimeMillis();
               }
               break;
            case 5:
               if (System.currentTimeMillis() - this.phaseStart > 1500L) {
                  if (BattleCanvas.survivalMode) {
                     BattleCanvas.finishRound(this.fighters[0], true, true);
                     return;
                  } else if (this.fighters[0].roundsWon < 2 && this.fighters[1].roundsWon < 2 && this.fighters[0].roundsWon + this.fighters[1].roundsWon < BattleCanvas.maxRounds) {
                     this.resetRound();
                     instance.matchState = 2;
                     this.phase = 0;
                     this.phaseStart = System.currentTimeMillis();
                  } else if (this.fighters[0].roundsWon > this.fighters[1].roundsWon) {
                     BattleCanvas.finishRound(this.fighters[0], true, true);
                     return;
                  } else {
                     BattleCanvas.finishRound(this.fighters[1], false, true);
                     return;
                  }
               }
            }
         }

         // keep the fighters roundsWon each other
         if (this.fighters[0].getFlip() == 2 && this.fighters[0].getX() < this.fighters[1].getX()) {
            // Only fighter 0's flip is checked, and each branch sets fighter 1 to the opposite
            // value, so they end up facing each other when positions cross.
            this.fighters[0].setFlip(0);
            this.fighters[1].setFlip(2);
         } else if (this.fighters[0].getFlip() == 0 && this.fighters[1].getX() < this.fighters[0].getX()) {
            this.fighters[1].setFlip(0);
            this.fighters[0].setFlip(2);
         }

         // Gives loose weapon i back to fighter i when their boxes overlap on x or on y, resetting
         // its jump. Otherwise the weapon keeps moving through updateJump.
         for(int i = 0; i < this.looseWeapons.length; ++i) {
            if (this.looseWeapons[i] != null) {
               if (overlapsRange(this.fighters[i].getScreenX(), this.fighters[i].getFrameWidth(), this.looseWeapons[i].getScreenX(), this.looseWeapons[i].getFrameWidth()) || overlaps(this.fighters[i].getScreenY(), this.fighters[i].getFrameHeight(), this.looseWeapons[i].getScreenY(), this.looseWeapons[i].getFrameHeight())) {
                  this.fighters[i].weapon = this.looseWeapons[i];
                  this.looseWeapons[i] = null;
                  this.fighters[i].weapon.jumpState = 0;
               } else {
                  this.looseWeapons[i].updateJump();
               }
            }
         }
      } catch (Throwable e) {
      }

   }

   /**
    * Waits 1500 ms after the phase starts, then moves up to 600 points per frame, in steps of 100,
    * from roundScore to the player's score. 8000 therefore takes 14 frames, and the last frame
    * moves only 200.
    */
   private final void tallyBonus() {
      BattleCanvas.stepCode = 27;
      if (System.currentTimeMillis() - this.phaseStart > 1500L) {
         for(int i = 0; this.roundScore > 0 && i < 6; ++i) {
            this.roundScore -= 100;
            this.fighters[0].score += 100;
         }

      }
   }

   /**
    * Acts only while paused or fighting. Pound pauses; while paused, key 22 quits by ending the
    * round for fighter 1 without the final flag, and key 21 resumes. Pound pressed during a fight
    * still goes on to the fighter.
    */
   public final void onKey(int keyCode) {
      if (paused || this.fightActive) {
         if (keyCode == Canvas.KEY_POUND) {
            paused = true;
         }

         if (keyCode == 22) {
            if (paused) {
               this.fightActive = false;
               paused = false;
               BattleCanvas.finishRound(this.fighters[1], false, false);
               return;
            }
         } else if (keyCode == 21) {
            if (paused) {
               paused = false;
            }
         }

         // Clears fightActive around the forwarding call, so another onKey arriving meanwhile is
         // ignored unless the game is paused.
         if (this.fightActive) {
            this.fightActive = false;
            this.recordKey(keyCode);
            this.fighters[0].onKey(keyCode);
            this.fightActive = true;
         }

      }
   }

   /**
    * Ignores which key was released and sends -127 to fighter 0, unless fighter 0 is in action 3.
    */
   public final void onKeyReleased(int code) {
      BattleCanvas.stepCode = 30;
      if (this.fightActive && this.fighters[0].action != 3) {
         this.fighters[0].onKey(-127);
      }

   }

   /**
    * Shifts older codes one place up and drops the oldest, so a history of a, b, c, d, e becomes
    * k, a, b, c, d after key k.
    */
   private final void recordKey(int keyCode) {
      BattleCanvas.stepCode = 31;

      for(int i = this.keyHistory.length - 1; i > 0; --i) {
         this.keyHistory[i] = this.keyHistory[i - 1];
      }

      this.keyHistory[0] = keyCode;
   }

   /**
    * Swallows any read error. Clips not yet read stay null, while soundCount keeps the header
    * count.
    */
   public final void loadSounds() {
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/sounds1.dat"));

      try {
         // a short clip count, then each clip as an int length followed by its bytes
         soundCount = stream.readShort();
         sounds = new byte[soundCount][];

         for(int i = 0; i < soundCount; ++i) {
            int length = stream.readInt();
            byte[] data = new byte[length];

            for(int j = 0; j < length; ++j) {
               data[j] = stream.readByte();
            }

            sounds[i] = data;
         }

         stream.close();
      } catch (Throwable e) {
      }

   }

   /**
    * Drops calls made within 1000 ms of the last accepted one, so calls at 0 and 600 ms play only
    * the first. It does nothing while a clip is playing, reuses the player for the same index, and
    * otherwise closes the old player and builds a WAV player from the stored bytes.
    */
   public static final void playSound(int soundIndex) {
      if (System.currentTimeMillis() - lastSoundTime >= 1000L) {
         lastSoundTime = System.currentTimeMillis();
         if (BattleCanvas.soundOn) {
            try {
               if (player == null || player.getState() != Player.STARTED) {
                  if (playingSound != soundIndex) {
                     if (player != null && playingSound != -1) {
                        player.stop();
                        player.close();
                        player = null;
                     }

                     player = Manager.createPlayer(new ByteArrayInputStream(sounds[soundIndex]), "audio/x-wav");
                     playingSound = soundIndex;
                  }

                  player.start();
               }
            } catch (Throwable e) {
               // On any failure, forgets the loaded clip and closes the player, so the next call
               // starts fresh.
               playingSound = -1;

               try {
                  if (player != null) {
                     player.stop();
                     player.close();
                     player = null;
                  }
                  return;
               } catch (Throwable closeError) {
                  return;
               }
            }

         }
      }
   }

   /**
    * Setting playingSound to -1 makes the next playSound build a new player instead of restarting
    * this closed one.
    */
   public final void stopSound() {
      try {
         if (player != null) {
            player.stop();
            player.deallocate();
            player.close();
         }

         playingSound = -1;
      } catch (Throwable e) {
      }

   }
}
