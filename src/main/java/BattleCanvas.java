/*
 * Acts as the full-screen MIDP canvas and holds the shared game state for a one-on-one fighting
 * game. It sends paint and key events to whichever of GameScreen or DuelScreen is alive, and
 * passes control between them by starting each screen's thread. Static fields hold story and
 * survival progress, the two high-score tables and the next matchup. setPlayerIndex picks an
 * opponent, launchBattle starts the duel, and finishRound scores it, saves progress to a record
 * store and restarts the menu. The class also parses packed resource files of length-prefixed
 * blocks into fighter, weapon and image data, and draws wrapped and outlined text for both
 * screens.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance is ever built, through getInstance. Nearly every other member is static, so
 * the screens and fighters read and write the progress fields directly on the class.
 */
public class BattleCanvas extends Canvas {
    /**
     * Set when a won round brings stage to 28 or more, and persisted by saveProgress, so it
     * survives a restart.
     */
    public static boolean gameComplete = false;
    /**
     * Set when the game is completed and the story score beats any entry of rankScores.
     */
    public static boolean newHighScore = false;
    public static Random random = new Random();

    /**
     * Both stay zero until startMenu reads the canvas size. Text wrapping and the attack ranges
     * set in readFrameData are derived from screenWidth, so fighters loaded before startMenu would
     * get zero-width ranges.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static boolean storyStarted = false;
    /**
     * Switches opponent selection, the score table used and health carry-over between the story
     * path and the survival path.
     */
    public static boolean survivalMode = false;
    /**
     * Story progress, raised by one on each story win. Stages 3, 7, 11 and 15 have fixed opponents
     * in chooseSlot, and a value of 28 or more ends the game in finishRound.
     */
    public static byte stage = 0;

    /**
     * Story total: each story win adds the winning fighter's score.
     */
    static int score = 0;
    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static final Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final int[] highlightColors = new int[]{10502918, 14540270, 3355443, 8682314};
    public static final int[] shadowColors = new int[]{15781984, 11189145, 10514544, 6684672};
    public static final int[] outlineColors = new int[]{268435455, 8881150, 7667572, 11119017};
    public static boolean openingShown = false;

    
    static boolean loading = false;
    /**
     * On entry, each method below except the constructor, the event handlers, getInstance and
     * releaseScreens writes its own code here. The value therefore names the last of those methods
     * entered.
     */
    static int stepCode = 0;
    static int pendingCount = 0;
    static String lastError = null;
    /**
     * loadImage reads resources through this field, so getInstance must have run before any image
     * is loaded.
     */
    static BattleCanvas instance = null;
    /**
     * Indexed by playerIndex and opponentIndex, which range from 0 to 3, to name the two duel
     * combatants.
     */
    static String[] characterNames = new String[]{"Haohmaru", "Nakoruru", "Gen-An", "Charlotte"};
         
    static String saveName = "sa";
    /**
     * Story table names, kept parallel to rankScores. insertRank shifts both arrays together, and
     * saveProgress and loadProgress store them in index order.
     */
    static String[] rankNames = new String[]{
        "AKS", "HNZ", "UkY", "NCT",
        "KYO", "GEN", "EQK", "GAL"
    };
    /**
     * Survival table names, kept parallel to rankScoresAlt, which finishRound checks when a
     * survival run is lost.
     */
    static String[] rankNamesAlt = new String[]{
        "AKS", "HNZ", "UkY", "NCT",
        "KYO", "GEN", "EQK", "GAL"
    };
    /**
     * Kept in descending order. qualifies and insertRank rely on this, and insertRank preserves
     * the order whenever it inserts.
     */
    static int[] rankScores = new int[]{200, 189, 176, 154, 123, 121, 118, 110};
    static int[] rankScoresAlt = new int[]{200, 189, 176, 154, 123, 121, 118, 110};
   
    public static byte iconCount = 5;

    static byte survivalWins = 0;
    /**
     * Opponents already beaten in the current story stage group, with -1 marking a free entry.
     * chooseSlot rerolls any pick found here and resets the array at each group boundary.
     */
    static byte[] usedSlots = new byte[]{-1, -1, -1};

    /**
     * Health for the next duel. Story wins and any loss reset it to 100, while survival wins carry
     * the fighter's remaining health plus 25, capped at 100.
     */
    static int startHealth = 100;
    static boolean roundEnded = false;
    /**
     * Both indices point into characterNames. setPlayerIndex sets the player's index and derives
     * the opponent's from it.
     */
    static byte playerIndex = 0;
    static byte opponentIndex = 0;
    static byte maxRounds = 3;
    static boolean soundOn = true;

    static int survivalScore = 0;
    static int bonus = 0;
    /**
     * Starts at 1. finishRound raises it at set milestones but never above 3, so a single byte in
     * the save record is enough.
     */
    static int difficultyLevel = 1;
    /**
     * The opponent that randomOpponent returned last, used to reject an immediate repeat.
     */
    static int lastRandom = 0;

    /**
     * Lines from the last wrap done by drawWrapped. Callers that pass wrapText false draw from
     * this cached result instead of wrapping again.
     */
    static String[] wrappedLines = null;

    static byte[] seedBytes = new byte[]{2, 74, 58, -128, 64, 64, -45, 13, -82, -110, -80, 0};
 
    /**
     * Returns the single instance of this class, creating it on first use.
     *
     * @return the singleton canvas instance
     */
    public final static BattleCanvas getInstance() {
        // Lazy creation without locking: the first caller builds the canvas.
        if( instance == null ){
            instance = new BattleCanvas();
        }
        return instance;
    }

    /**
     * Full-screen mode is set here, before startMenu reads getWidth and getHeight, so the stored
     * sizes cover the whole display.
     */
    private BattleCanvas() {
        super();
        setFullScreenMode(true);
    }

    /**
     * GameScreen takes precedence when both screens exist. When neither exists, nothing is drawn.
     */
    public final void paint(Graphics graphics) {
        if (null != GameScreen.instance) {
            GameScreen.instance.paint(graphics);
        } else if (null != DuelScreen.instance) {
            DuelScreen.instance.paint(graphics);
        }
    }

    /**
     * Presses follow the same precedence as paint, going to the menu's handleKey or to the duel's
     * onKey.
     */
    public final void keyPressed(int key) {
        if (null != GameScreen.instance) {
            GameScreen.instance.handleKey(key);
        } else {
            if (null != DuelScreen.instance) {
                DuelScreen.instance.onKey(key);
            }
        }
    }

    /**
     * Key releases reach only the duel; the menu screen receives presses alone.
     */
    public final void keyReleased(int key) {
        if (null != DuelScreen.instance) {
            DuelScreen.instance.onKeyReleased(key);
        }
    }

    /**
     * Makes this canvas current again. A live screen is only flagged as paused. With no screen
     * alive, as on first start, saved progress is loaded before the menu starts, so the menu sees
     * the stored stage, sound setting and tables.
     */
    public final void resume() {
        stepCode = 401;
        Samurai.display.setCurrent(this);
        if (GameScreen.instance != null) {
            GameScreen.instance.paused = true;
        } else if (DuelScreen.instance != null) {
            DuelScreen.paused = true;
        } else {
            loadProgress();
            startMenu();
        }
    }

    /**
     * Fixes the matchup as soon as the player picks: survival rolls a random opponent, and story
     * derives it from the current stage.
     */
    public final static void setPlayerIndex(byte selection) {
        stepCode = 402;
        playerIndex = selection;
        if (survivalMode == true) {
            opponentIndex = randomOpponent(playerIndex);
        } else {
            opponentIndex = chooseSlot(playerIndex);
        }
    }
    
    /**
     * Records the canvas size before the menu thread starts, because text layout and fighter
     * loading read screenWidth and screenHeight.
     */
    public final void startMenu() {
        stepCode = 403;
        GameScreen menu = GameScreen.getInstance();
        screenWidth = getWidth();
        screenHeight = getHeight();
        menu.running = true;
        new Thread(menu).start();
    }

    /**
     * When GameScreen is absent, the static DuelScreen.paused flag is set whether or not a duel
     * instance exists.
     */
    public final void pause() {
        stepCode = 404;
        if (GameScreen.instance != null) {
            GameScreen.instance.paused = true;
        } else {
            DuelScreen.paused = true;
        }
    }

    /**
     * Produces the second flag passed to DuelScreen. In survival, a mirror match with stages
     * remaining gives false. Once survival passes 9 wins or stage 15, the result is a coin flip
     * using randomPercent below 50. In story, stages 3, 7, 11 and 15 give false. Otherwise the
     * result is true until stage passes 15. For example, story stage 7 gives false and story stage
     * 5 gives true.
     */
    public final static boolean shouldRetryPick() {
        stepCode = 405;
        if (survivalMode == true && playerIndex == opponentIndex && BattleCanvas.hasMoreStages()) {
            return false;
        } else if (survivalMode == true && (survivalWins > 9 || stage > 15)) {
            if (randomPercent() < 50) {
                return true;
            } else {
                return false;
            }
        }
        if (survivalMode == false) {
            switch (stage) {
                case 3: 
                case 7: 
                case 11: 
                case 15: {
                    return false;
                }
                default: {
                    break;
                }
            }
        }
        if (stage > 15) {
            return false;
        }
        return true;
    }

    /**
     * True while stage is 15 or less. launchBattle and shouldRetryPick both read it.
     */
    public final static boolean hasMoreStages() {
        stepCode = 406;
        if (stage > 15) {
            return false;
        }
        return true;
    }

    /**
     * Generates a random percentage value.
     *
     * @return a random integer in the 0-99 range
     */
    public final static int randomPercent() {
        // Example: nextInt gives -123456. The remainder by 1000 is -456, abs makes it 456, and
        // dividing by 10 gives 45.
        stepCode = 407;
        return Math.abs(BattleCanvas.random.nextInt() % 1000) / 10;
    }

    /**
     * Survival opponent roll. Four equal 25-point bands of randomPercent map to indices 0, 1, 3
     * and 2. Rolls are redrawn until they pass both checks below. For example, with player 1 and
     * lastRandom 3, a roll of 62 maps to 3, equals the last opponent and is redrawn.
     */
    public final static byte randomOpponent(int playerIndex) {
        stepCode = 408;
        int roll = -1;
        boolean done = false;
        while (!done){
            if(done)break;  
            roll = BattleCanvas.randomPercent();
            if (roll < 25) {
                roll = 0;
            } else if (roll < 50) {
                roll = 1;
            } else if (roll < 75) {
                roll = 3;
            } else {
                roll = 2;
            }
            // Below stage 15 the player's own character is rejected; from stage 15 on, a mirror
            // match is allowed.
            if (BattleCanvas.stage < 15 && roll == playerIndex) continue;
            // Leaves the loop only when the pick differs from the previous one, so the same
            // survival opponent never comes twice in a row.
            if (roll != BattleCanvas.lastRandom) {
                break;
            }
        }
        // Stored so the next call can reject this opponent.
        BattleCanvas.lastRandom = roll;
        return (byte)roll;
    }

    /**
     * Story opponent choice. Stages 3, 7, 11 and 15 return a fixed index. Every other stage,
     * including the reset stages, falls through to the weighted random pick below.
     */
    public final static byte chooseSlot(int playerIndex) {
        // Map the current stage to an opponent slot and track used opponents.
        stepCode = 409;
        boolean keepPicking = true;
        int selection = -1;
        // The reset cases clear usedSlots without choosing, so selection stays -1 and a random
        // pick follows with an empty history.
        switch (BattleCanvas.stage) {
            case 3: {
                selection = 0;
                break;
            }
            case 4: 
            case 8: 
            case 12: 
            case 16: 
            case 19: 
            case 22: 
            case 25: 
            case 28: {
                BattleCanvas.usedSlots = new byte[]{-1, -1, -1};
                break;
            }
            case 7: {
                selection = 1;
                break;
            }
            case 11: {
                selection = 2;
                break;
            }
            case 15: {
                selection = 3;
                break;
            }
        }
        if (selection == -1) {
            while (keepPicking){
                // The bands give weights of 30, 20, 30 and 20 percent to indices 0, 1, 2 and 3.
                int roll = BattleCanvas.randomPercent();
                if (roll < 30) {
                    selection = 0;
                } else if (roll < 50) {
                    selection = 1;
                } else if (roll < 80) {
                    selection = 2;
                } else {
                    selection = 3;
                }
                // The player's own character is never picked as a story opponent here; a matching
                // roll is redrawn.
                if (selection == playerIndex) continue;
                int k;
                // Scans the history. A match breaks out with keepPicking still true, forcing a
                // reroll, and clearing the last entry without a match ends the loop. Example:
                // usedSlots {2,-1,-1}; a pick of 2 breaks at k=0, while a pick of 3 passes all
                // three entries and is kept.
                for (k = 0; k < BattleCanvas.usedSlots.length; ++k) {
                    if (selection != BattleCanvas.usedSlots[k]) {
                        if (k != BattleCanvas.usedSlots.length - 1) continue;
                        keepPicking = false;
                        continue;
                    }
                    break;
                }
            }
            return (byte)selection;
        }

        return (byte)selection;
    }

    /**
     * Maps stage to one of four groups: bands of four up to 15, then bands of three. Stages 0–3
     * give 0, 4–7 give 1, 8–11 give 2, 12–15 give 3, 16–18 give 0, 19–21 give 1, 22–24 give 2, and
     * 25 on gives 3. These band edges match the stages where chooseSlot resets usedSlots.
     */
    public final static byte stageGroup() {
        stepCode = 410;
        if (stage < 4) {
            return 0;
        }
        if (stage < 8) {
            return 1;
        }
        if (stage < 12) {
            return 2;
        }
        if (stage < 16) {
            return 3;
        }
        if (stage < 19) {
            return 0;
        }
        if (stage < 22) {
            return 1;
        }
        if (stage < 25) {
            return 2;
        }
        return 3;
    }

    /**
     * Stops menu and duel sound and releases the menu before the duel is built. paint and
     * keyPressed go to GameScreen whenever GameScreen.instance is set. The duel then gets both
     * names, the two stage flags as computed now, both indices and startHealth, and runs on its
     * own thread.
     */
    public final void launchBattle() {
        stepCode = 411;
        BattleCanvas.releaseScreens();
        GameScreen.release();
        DuelScreen duel = DuelScreen.getInstance(new String[]{BattleCanvas.characterNames[playerIndex], BattleCanvas.characterNames[opponentIndex]}, new boolean[]{BattleCanvas.hasMoreStages(), BattleCanvas.shouldRetryPick()}, new int[]{playerIndex, opponentIndex}, opponentIndex, startHealth);
        duel.running = true;
        new Thread(duel).start();
        System.gc();
    }

    /**
     * Ends a duel and returns to the menu thread. A win updates progress for the current mode,
     * checks for game completion and saves. A loss chooses the menu state depending on whether the
     * mode's total beats an entry of its table.
     */
    public final static void finishRound(Fighter fighter, boolean playerWon, boolean extraRound) {
        stepCode = 412;
        DuelScreen.instance.running = false;
        GameScreen menu = GameScreen.getInstance();
        if (playerWon) {
            // In story mode with extraRound set, the beaten opponent goes into the first free
            // usedSlots entry. The done flag stops the loop from filling more than one entry.
            if (!BattleCanvas.survivalMode && extraRound) {
                int i;
                boolean done = false;
                for (i = 0; i < BattleCanvas.usedSlots.length; ++i) {
                    if (BattleCanvas.usedSlots[i] != -1 || done != false) continue;
                    BattleCanvas.usedSlots[i] = opponentIndex;
                    done = true;
                }
            }
            BattleCanvas.roundEnded = true;
            if (!BattleCanvas.survivalMode) {
                menu.screenState = 9;
                // Example: winning stage 8 makes stage 9, which raises difficultyLevel from 1 to 2
                // if it was below 3. Reaching stage 18 raises it again.
                ++BattleCanvas.stage;
                if ((BattleCanvas.stage == 9 || BattleCanvas.stage == 18) && BattleCanvas.difficultyLevel < 3) {
                    ++BattleCanvas.difficultyLevel;
                }
                BattleCanvas.startHealth = 100;
                BattleCanvas.bonus = fighter.score;
                BattleCanvas.score += BattleCanvas.bonus;
            } else {
                ++BattleCanvas.survivalWins;
                // Survival raises difficulty after the 4th and 8th wins, with the same cap of 3.
                if ((BattleCanvas.survivalWins == 4 || BattleCanvas.survivalWins == 8) && BattleCanvas.difficultyLevel < 3) {
                    ++BattleCanvas.difficultyLevel;
                }
                menu.screenState = 9;
                BattleCanvas.bonus = fighter.score;
                BattleCanvas.survivalScore += BattleCanvas.bonus;
                // Example: a survival winner with 90 health starts the next duel at 115, clamped
                // to 100. One with 40 health starts at 65.
                BattleCanvas.startHealth = fighter.health + 25;
                if (BattleCanvas.startHealth > 100) {
                    BattleCanvas.startHealth = 100;
                }
            }
            // Checked after both branches. At stage 28 or more the run is complete: the history is
            // cleared and the story score is tested against rankScores.
            if (BattleCanvas.stage >= 28) {
                BattleCanvas.gameComplete = true;
                menu.logoImage = null;
                menu.screenState = 9;
                BattleCanvas.usedSlots = new byte[]{-1, -1, -1};
                BattleCanvas.newHighScore = BattleCanvas.qualifies(BattleCanvas.rankScores, BattleCanvas.score);
            }
            
            // Progress is saved only after a win; a loss leaves the stored record as it was.
            BattleCanvas.saveProgress();
            
        } else {
            // Survival losses test survivalScore against rankScoresAlt, and story losses test
            // score against rankScores. Either match selects menu state 12, and anything else
            // selects state 0.
            if (BattleCanvas.survivalMode && BattleCanvas.qualifies(rankScoresAlt, BattleCanvas.survivalScore)) {
                menu.screenState = 12;
            } else if (!BattleCanvas.survivalMode && BattleCanvas.qualifies(BattleCanvas.rankScores, BattleCanvas.score)) {
                menu.screenState = 12;
            } else {
                menu.screenState = 0;
            }
            BattleCanvas.startHealth = 100;
        }
        // The menu is flagged running before its thread starts. The fighter is released first so
        // its data can be collected.
        menu.running = true;      
        fighter.release();
        fighter = null;
        System.gc();
        new Thread(menu).start();
        
    }

    /**
     * Reads record 1 of the store named by saveName. The fields come in the exact order
     * saveProgress writes them: an int score, two booleans, three bytes, two more booleans, 3
     * history bytes, then 8 ints and 8 UTF strings for the story table and the same again for the
     * survival table. The fixed part before the names is 46 bytes.
     */
    private final static void loadProgress() {
        stepCode = 413;
        DataInputStream stream = null;
        RecordStore store = null;
        try {

            // Passing false means a missing store is not created. openRecordStore then throws, the
            // catch swallows it, and every field keeps its default.
            store = RecordStore.openRecordStore(saveName, false);
            System.gc();
            if (store != null) {
                byte[] rec = store.getRecord(1);
                stream = new DataInputStream(new ByteArrayInputStream(rec));
                BattleCanvas.score = stream.readInt();
                BattleCanvas.soundOn = stream.readBoolean();
                BattleCanvas.storyStarted = stream.readBoolean();
                BattleCanvas.stage = stream.readByte();
                BattleCanvas.survivalWins = stream.readByte();
                BattleCanvas.difficultyLevel = stream.readByte();
                BattleCanvas.openingShown = stream.readBoolean();
                BattleCanvas.gameComplete = stream.readBoolean();
                // Loop counts come from the current array lengths, so they must match the table
                // sizes saveProgress used when writing.
                int i = 0;
                while (i < BattleCanvas.usedSlots.length) {
                    BattleCanvas.usedSlots[i] = stream.readByte();
                    ++i;
                }
                i = 0;
                while (i < BattleCanvas.rankScores.length) {
                    BattleCanvas.rankScores[i] = stream.readInt();
                    ++i;
                }
                i = 0;
                while (i < BattleCanvas.rankNames.length) {
                    BattleCanvas.rankNames[i] = stream.readUTF();
                    ++i;
                }
                i = 0;
                while (i < BattleCanvas.rankScoresAlt.length) {
                    BattleCanvas.rankScoresAlt[i] = stream.readInt();
                    ++i;
                }
                i = 0;
                while (i < BattleCanvas.rankNamesAlt.length) {
                    BattleCanvas.rankNamesAlt[i] = stream.readUTF();
                    ++i;
                }
                stream.close();
                stream = null;
                rec = null;
            }
        }
        catch(Throwable t){
        }
        finally{
            try{
                // When the store never opened, this call fails on null and the catch absorbs it.
                store.closeRecordStore();
            } catch (Throwable t) {
            }          
        }
    }

    /**
     * Serialises the progress fields into one byte array in the layout loadProgress expects, then
     * writes it as a single record. survivalScore and survivalMode are not part of the record.
     */
    static final void saveProgress() {
        stepCode = 414;
        ByteArrayOutputStream byteBuf = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(byteBuf);
        int i;
        try {
            try {
                stream.writeInt(BattleCanvas.score);
                stream.writeBoolean(BattleCanvas.soundOn);
                stream.writeBoolean(BattleCanvas.storyStarted);
                stream.writeByte(BattleCanvas.stage);
                stream.writeByte(BattleCanvas.survivalWins);
                // Only the low byte of difficultyLevel is written. This is enough because
                // finishRound caps it at 3.
                stream.writeByte(BattleCanvas.difficultyLevel);
                stream.writeBoolean(BattleCanvas.openingShown);
                stream.writeBoolean(BattleCanvas.gameComplete);
                i = 0;
                while (i < BattleCanvas.usedSlots.length) {
                    stream.writeByte(BattleCanvas.usedSlots[i]);
                    ++i;
                }
                i = 0;
                while (i < BattleCanvas.rankScores.length) {
                    stream.writeInt(BattleCanvas.rankScores[i]);
                    ++i;
                }
                i = 0;
                while (i < BattleCanvas.rankNames.length) {
                    stream.writeUTF(BattleCanvas.rankNames[i]);
                    ++i;
                }
                i = 0;
                while (i < BattleCanvas.rankScoresAlt.length) {
                    stream.writeInt(BattleCanvas.rankScoresAlt[i]);
                    ++i;
                }
                i = 0;
                while (i < BattleCanvas.rankNamesAlt.length) {
                    stream.writeUTF(BattleCanvas.rankNamesAlt[i]);
                    ++i;
                }
                // Any exception while writing is swallowed, so a failed save leaves the previous
                // record in place.
                BattleCanvas.writeRecord(byteBuf.toByteArray(), BattleCanvas.saveName);
            }
            catch (Exception e) {
            }
        }
        finally{
            try{
                stream.close();
                stream = null;
            }catch (Throwable t) {
            } 
        }
    }

    /**
     * Checks whether a score qualifies for the table.
     *
     * @param array the score table
     * @param candidate the candidate score
     * @return true when the score beats an entry of the table
     */
    public final static boolean qualifies(int[] array, int candidate) {
        // Returns on the first entry the candidate beats. On a descending table this amounts to
        // beating the lowest entry. Example: against the initial table, 111 beats 110 and
        // qualifies, while 110 does not, because a tie is not enough.
        stepCode = 415;
        int k = 0;
        while (k < array.length) {
            if (candidate > array[k]) {
                return true;
            }
            ++k;
        }
        return false;
    }

    /**
     * Inserts a score and its name into the ordered table, shifting lower entries down.
     *
     * @param scores the score table being mutated
     * @param names the name table kept parallel to the scores
     * @param score the candidate score
     * @param playerName the name stored with the score
     * @return true when the score was inserted
     */
    public final static boolean insertRank(int[] scores, String[] names, int score, String playerName) {
        // Example: inserting 150 into {200,189,176,154,123,121,118,110}. The first entry below 150
        // is 123 at index 4. Entries 4 to 6 move down one place and 110 drops off, giving
        // {200,189,176,154,150,123,121,118}, with names moved in step.
        stepCode = 416;
        int insertAt = 0;
        while (insertAt < scores.length) {
            if (score > scores[insertAt]) {
                // shift everything down from the end to insertAt
                for (int j = scores.length - 1; j > insertAt; j--) {
                    scores[j] = scores[j - 1];
                    names[j] = names[j - 1];
                }
                names[insertAt] = playerName;
                scores[insertAt] = score;
                return true;
            }
            insertAt++;
        } 
        return false;
    }

    /**
     * Opens the store, creating it if missing. The first save adds a record; later saves overwrite
     * record 1. Every exception is swallowed, and the store is closed whenever it was opened.
     */
    public final static void writeRecord(byte[] data, String name) {
        stepCode = 417;
        RecordStore store = null;
        try{
        store = RecordStore.openRecordStore(name, true);
        // A new record store numbers its first record 1, so the added record is the same id that
        // setRecord and loadProgress use afterwards.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        data = null;
        }catch (Exception e) {
        }
        finally{
            if (store != null) {
                try{
                    store.closeRecordStore();
                    store = null;
                }catch (Throwable t) {
                } 
                store = null;
                data = null;
                System.gc();
            }
        }
        
    }

    /**
     * Loads "/<name>Main.dat", which readBlocks splits into four blocks. Block 3 is the base
     * image, blocks 1 and 2 are alternative image pieces, and block 0 holds the animation, move,
     * combat and AI tables. The Fighter must arrive with actionFrames, damage, hitStun,
     * windowTable and hints already allocated, because the parser writes into them and sizes
     * several loops from them.
     */
    public final static Fighter loadMainData(Fighter fighter, boolean unlockMoves, int side) {
        stepCode = 418;
        System.gc();
        InputStream inStr = null;
        DataInputStream dis = null;
        byte[][] arrays = null;
        ByteArrayInputStream bis = null;
        try {
            inStr = fighter.getClass().getResourceAsStream(new StringBuffer().append("/").append(fighter.name).append("Main.dat").toString() );
            dis = new DataInputStream(inStr);
            arrays = BattleCanvas.readBlocks(dis);
            try {
                if (inStr != null) {
                    inStr.close();
                }
                inStr = null;
                dis = null;
            }
            catch (Throwable t) { 
            }
            // unlockMoves selects block 2 instead of block 1 as the piece spliced into the base
            // image.
            if (unlockMoves) {
                fighter.setImage(BattleCanvas.mergeImage(arrays[3], arrays[2]));
            } else {
                fighter.setImage(BattleCanvas.mergeImage(arrays[3], arrays[1]));
            }
            // The image blocks are dropped before block 0 is parsed, leaving only the table data
            // in memory.
            arrays[3] = null;
            arrays[2] = null;
            arrays[1] = null;
            System.gc();
            bis = new ByteArrayInputStream(arrays[0]);
            dis = new DataInputStream(bis);
 
            fighter.side = side;
            // read() returns one unsigned byte, so frame sizes, counts and string lengths read
            // this way fall between 0 and 255.
            fighter.frameWidth = (short)dis.read();
            fighter.frameHeight = (short)dis.read();
            // Example: a 240×160 sheet with 40×32 frames gives 6 columns and 160/32 - 1 = 4 rows.
            fighter.columns = fighter.image.getWidth() / fighter.frameWidth;
            fighter.rows = fighter.image.getHeight() / fighter.frameHeight - 1;
            fighter.stepSize = dis.read();
            fighter.jumpPower = dis.read();
            int frameCount = dis.read();
            fighter.frames = new short[frameCount][4];
            // The weapon name is a byte-length-prefixed string decoded with the platform's default
            // charset. The weapon is attached before any of the weapon checks below.
            int j = dis.read();
            byte[] weaponNameBytes = new byte[j];
            int k = 0;
            String weaponName = null;
            while (k < j) {
                weaponNameBytes[k] = (byte)dis.read();
                ++k;
            }
            weaponName = new String(weaponNameBytes);
            fighter.setWeapon(JumpSprite.create(weaponName, fighter));
            // Number of actions. actionFrames must already have at least this many rows.
            k = dis.read();
            int m = 0;
            if (fighter.weapon != null) {
                fighter.frameIds = new byte[k][];
                fighter.offsetsX = new byte[k][];
                fighter.offsetsY = new byte[k][];
            }
            m = 0;
            while (m < k) {
                // Each action starts with its frame count n. The weapon arrays for that action are
                // sized from n as well.
                int n = dis.readInt();
                fighter.actionFrames[m] = new short[n];
                if (fighter.weapon != null) {
                    fighter.frameIds[m] = new byte[n];
                    fighter.offsetsX[m] = new byte[n];
                    fighter.offsetsY[m] = new byte[n];
                }
                int i1 = 0;
                while (i1 < n) {
                    fighter.actionFrames[m][i1] = (short)dis.readInt();
                    ++i1;
                }
                if (fighter.weapon != null) {
                    // The int before each weapon array is read only to move the stream forward;
                    // the loops use n instead. These tables exist in the file only when a weapon
                    // was created.
                    i1 = dis.readInt();
                    int i2 = 0;
                    while (i2 < n) {
                        fighter.frameIds[m][i2] = (byte)dis.readInt();
                        ++i2;
                    }
                    i2 = dis.readInt();
                    int i3 = 0;
                    while (i3 < n) {
                        // Values are cast to byte, so anything outside -128 to 127 wraps, for
                        // example 200 becomes -56.
                        fighter.offsetsX[m][i3] = (byte)dis.readInt();
                        ++i3;
                    }
                    i3 = dis.readInt();
                    int i4 = 0;
                    while (i4 < n) {
                        fighter.offsetsY[m][i4] = (byte)dis.readInt();
                        ++i4;
                    }
                }
                ++m;
            }
            // Each of the four frame columns is preceded by an int that is read only to advance
            // the stream. Every loop runs frameCount times.
            m = dis.readInt();
            int i = 0;
            while (i < frameCount) {
                fighter.frames[i][TiledSprite.idxOffsetX] = (short)dis.readInt();
                ++i;
            }
            j = dis.readInt();
            int i5 = 0;
            while (i5 < frameCount) {
                fighter.frames[i5][TiledSprite.idxOffsetY] = (short)dis.readInt();
                ++i5;
            }
            j = dis.readInt();
            int i6 = 0;
            while (i6 < frameCount) {
                fighter.frames[i6][TiledSprite.idxWidth] = (short)dis.readInt();
                ++i6;
            }
            j = dis.readInt();
            int i7 = 0;
            while (i7 < frameCount) {
                fighter.frames[i7][TiledSprite.idxHeight] = (short)dis.readInt();
                ++i7;
            }
            // One byte is consumed here before the two hint strings.
            int i8 = dis.read();
            int i9 = 0;
            while (i9 < 2) {
                int i15 = dis.read();
                byte[] byteArr = new byte[i15];
                int i16 = 0;
                while (i16 < i15) {
                    byteArr[i16] = (byte)dis.read();
                    ++i16;
                }
                String hint = new String(byteArr);
             
                // The first string goes to hints[10] and the second to hints[11].
                if (i9 == 0) {
                    fighter.hints[10] = hint;
                } else {
                    fighter.hints[11] = hint;
                }
                ++i9;
            }
            // A flag byte above zero means two command sequences and two move descriptions follow.
            // With zero, the fighter keeps its existing commands and poses.
            m = dis.read();
          
            if (m > 0) {
                int i10 = dis.readInt();
                fighter.commandA = new byte[i10];
                int i11 = 0;
                while (i11 < i10) {
                    // Digits become key codes through digitChar, so stored commands compare
                    // directly with values from keyPressed.
                    fighter.commandA[i11] = BattleCanvas.digitChar(dis.readInt());
                    ++i11;
                }
                i11 = dis.readInt();
                fighter.commandB = new byte[i11];
                int i12 = 0;
                while (i12 < i11) {
                    fighter.commandB[i12] = BattleCanvas.digitChar(dis.readInt());
                    ++i12;
                }
                // Slot 0 fills the close-range move and slot 1 the far-range move.
                BattleCanvas.readFrameData(dis, fighter, 0);
                BattleCanvas.readFrameData(dis, fighter, 1);
            }
            int i10  = 0;
            // Each damage and hitStun row is preceded by an int that only advances the stream. The
            // row lengths come from the Fighter's preallocated arrays, so the file must match
            // them.
            while(i10 < fighter.damage.length){
                j = dis.readInt();
                int i11 = 0;
                while (i11 < fighter.damage[i10].length) {
                    fighter.damage[i10][i11] = (byte)dis.readInt();
                    ++i11;
                }
                ++i10;
            }
            int i11 = 0;
            while(i11 < fighter.hitStun.length){
                j = dis.readInt();
                int i12 = 0;
                while (i12 < fighter.hitStun[i11].length) {
                    fighter.hitStun[i11][i12] = (byte)dis.readInt();
                    ++i12;
                }
                ++i11;
            }
            int i12 = 0;
            // windowTable rows have no prefix int.
            while(i12 < fighter.windowTable.length){
                int i13 = 0;
                while (i13 < fighter.windowTable[i12].length) {
                    fighter.windowTable[i12][i13] = (byte)dis.readInt();
                    ++i13;
                }
                ++i12;
            }
          

            int[] aiOdds = new int[3];
            int i13 = 0;
            while(i13 < aiOdds.length){
                aiOdds[i13] = dis.readInt();
                ++i13;
            }
            // Each odds value goes into both the working field and its base copy, so the two start
            // equal.
            fighter.crouchOdds = aiOdds[0];
            fighter.crouchOddsBase = fighter.crouchOdds;
            fighter.jumpOdds = aiOdds[1];
            fighter.jumpOddsBase = fighter.jumpOdds;
            fighter.attackOdds = aiOdds[2];
            fighter.attackOddsBase = fighter.attackOdds;
  
            // Quotes are byte-length-prefixed strings. A count of zero leaves quotes untouched.
            m = dis.read();
            if (m > 0) {
                fighter.quotes = new String[m];
                int i14 = 0;
                while (i14 < fighter.quotes.length) {
                    int i15 = dis.read();
                    byte[] byteBuffer = new byte[i15];
                    int i16 = 0;
                    while (i16 < i15) {
                        byteBuffer[i16] = (byte)dis.read();
                        ++i16;
                    }
                    String hint = new String(byteBuffer);
                    fighter.quotes[i14] = hint;
                    ++i14;
                }
            } 
            System.gc();

        } catch (Throwable t) {
        } finally {
            try {
                if (inStr != null) {
                    inStr.close();
                }
                inStr = null;
                dis = null;
                System.gc();
            }
            catch (Throwable t) {
            }
        }
        return fighter;
    }

    /**
     * Reads one move description into a pose slot. The layout is a byte-prefixed type letter,
     * int-counted frame ids, then an int count. Next come three int-prefixed offset arrays,
     * present only when the fighter has a weapon, and finally data specific to the type.
     */
    final static private void readFrameData(DataInputStream inStr, Fighter fighter, int slot) throws IOException {
        stepCode = 420;
        int i = inStr.read();
        byte[] byteBuffer = new byte[i];
        int k = 0;
        while (k < i) {
            byteBuffer[k] = (byte)inStr.read();
            ++k;
        }
        String moveType = new String(byteBuffer);
        i = inStr.readInt();
        fighter.poseFrames[slot] = new short[i];
        k = 0;
        while (k < i) {
            fighter.poseFrames[slot][k] = (short)inStr.readInt();
            ++k;
        }
        i = inStr.readInt();
        // Without a weapon, the count int is consumed but no offset arrays are read, so the file
        // for such a fighter must not contain them.
        if (fighter.weapon != null) {
            fighter.poseDx[slot] = new byte[i];
            fighter.poseDy[slot] = new byte[i];
            fighter.poseDz[slot] = new byte[i];
            k = 0;
            while (k < i) {
                fighter.poseDx[slot][k] = (byte)inStr.readInt();
                ++k;
            }
            i = inStr.readInt();
            k = 0;
            while (k < i) {
                fighter.poseDy[slot][k] = (byte)inStr.readInt();
                ++k;
            }
            i = inStr.readInt();
            k = 0;
            while (k < i) {
                fighter.poseDz[slot][k] = (byte)inStr.readInt();
                ++k;
            }
        }
        int rangeMin = 0;
        int rangeMax = 0;
        // Each letter sets poseMode and a distance range: p gives mode 1 with 18 to screenWidth, j
        // gives mode 5 with 10 to twice screenWidth, a gives mode 0 with 0 to half screenWidth,
        // and s, g and f give modes 2, 3 and 4 with 0 to screenWidth. An unknown letter leaves the
        // range at 0 to 0.
        if (moveType.equals("p")) {
            fighter.poseStep[slot] = inStr.read();
            fighter.poseMode[slot] = 1;
            rangeMin = 18;
            rangeMax = screenWidth;
            i = inStr.readInt();
            fighter.trajectory[slot] = new short[i];
            k = 0;
            while (k < i) {
                // Trajectory entries are narrowed to byte before being stored in the short array,
                // so they lie between -128 and 127.
                fighter.trajectory[slot][k] = (byte)inStr.readInt();
                ++k;
            }
        } else if (moveType.equals("j")) {
            fighter.jumpStep[slot] = (byte)inStr.read();
            fighter.poseMode[slot] = 5;
            fighter.jumpLimit[slot] = (byte)inStr.read();
            rangeMin = 10;
            // Example: with screenWidth 176 the jump range reaches 352, while an a move reaches
            // only 88.
            rangeMax = screenWidth << 1;
        } else if (moveType.equals("a")) {
            fighter.poseStep[slot] = 0;
            fighter.poseMode[slot] = 0;
            rangeMin = 0;
            rangeMax = screenWidth / 2;
        } else if (moveType.equals("s")) {
            fighter.poseStep[slot] = 0;
            fighter.poseMode[slot] = 2;
            rangeMin = 0;
            rangeMax = screenWidth;
        } else if (moveType.equals("g")) {
            rangeMin = 0;
            rangeMax = screenWidth;
            fighter.poseStep[slot] = 0;
            fighter.poseMode[slot] = 3;
        } else if (moveType.equals("f")) {
            rangeMin = 0;
            rangeMax = screenWidth;
            fighter.poseStep[slot] = 0;
            fighter.poseMode[slot] = 4;
        }
        // The range goes to the close pair for slot 0 and to the far pair for slot 1.
        if (slot == 0) {
            fighter.closeRangeMin = rangeMin;
            fighter.closeRangeMax = rangeMax;
        } else {
            fighter.farRangeMin = rangeMin;
            fighter.farRangeMax = rangeMax;
        }
    }

    /**
     * Maps a digit from 1 to 9 to its ASCII character code.
     *
     * @param number the digit
     * @return the character code, or -127 for any other value
     */
    public final static byte digitChar(int number) {
        // Example: 5 becomes Canvas.KEY_NUM5, which is 53. loadMainData uses this to turn stored
        // command digits into key codes.
        stepCode = 421;
        switch (number) {
            case 1: {
                return Canvas.KEY_NUM1;
            }
            case 2: {
                return Canvas.KEY_NUM2;
            }
            case 3: {
                return Canvas.KEY_NUM3;
            }
            case 4: {
                return Canvas.KEY_NUM4;
            }
            case 5: {
                return Canvas.KEY_NUM5;
            }
            case 6: {
                return Canvas.KEY_NUM6;
            }
            case 7: {
                return Canvas.KEY_NUM7;
            }
            case 8: {
                return Canvas.KEY_NUM8;
            }
            case 9: {
                return Canvas.KEY_NUM9;
            }
        }
        return -127;
    }

    private final static byte weaponIndex(String name) {
        // Gives each weapon's block index in "/weapons.dat". An unknown name falls back to block
        // 0, the same as the first name. The block order here is different from the one loadImage
        // uses for "/gameImages.dat".
        stepCode = 422;
        if (name.equals("charlottesword")) {
            return 0;
        }
        if (name.equals("sword")) {
            return 1;
        }
        if (name.equals("claws")) {
            return 2;
        }
        if (name.equals("nakoSword")) {
            return 3;
        }
        return 0;
    }

    public final static JumpSprite loadWeapons(JumpSprite sprite) {
        // Reads every block of "/weapons.dat", then parses the weapon's block: frame width and
        // height as unsigned bytes, a frame count, and four frame columns, each preceded by an int
        // that is read only to advance.
        stepCode = 423;
        DataInputStream dis = null;
        try {
            String string = "/weapons.dat";
            InputStream inputStream = sprite.getClass().getResourceAsStream(string);
            dis = new DataInputStream(inputStream);
            byte[][] arrays = BattleCanvas.readBlocks(dis);
            dis.close();
            ByteArrayInputStream bais = new ByteArrayInputStream(arrays[BattleCanvas.weaponIndex(sprite.name)]);
            dis = new DataInputStream(bais);
            sprite.frameWidth = (short)dis.read();
            sprite.frameHeight = (short)dis.read();
            int i = dis.read();
            sprite.frames = new short[i][4];
            dis.readInt();
            int j = 0;
            while (j < i) {
                sprite.frames[j][TiledSprite.idxOffsetX] = (short)dis.readInt();
                ++j;
            }
            dis.readInt();
            j = 0;
            while (j < i) {
                sprite.frames[j][TiledSprite.idxOffsetY] = (short)dis.readInt();
                ++j;
            }
            dis.readInt();
            j = 0;
            while (j < i) {
                sprite.frames[j][TiledSprite.idxWidth] = (short)dis.readInt();
                ++j;
            }
            dis.readInt();
            j = 0;
            while (j < i) {
                sprite.frames[j][TiledSprite.idxHeight] = (short)dis.readInt();
                ++j;
            }
            return sprite;
        }
        catch (Throwable t) {
            return sprite;
        }
        
    }

    public final static byte[][] readBlocks(DataInputStream stream) {
        // The block format is a short count, then an int length and that many bytes for each
        // block. Example: count 2 with lengths 3 and 5 takes 2+4+3+4+5 = 18 bytes. readFully keeps
        // a short read from leaving a block partly filled. Any failure returns null.
        stepCode = 424;
        try {
            byte[][] data = new byte[stream.readShort()][];
                int i = 0;
                while (i < data.length) {
                    data[i] = new byte[stream.readInt()];
                    stream.readFully(data[i]);
                    ++i;
                }
                return data;
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Splices a second byte piece into a base image before decoding it. The base block holds an
     * int length L, an int split offset i, then L bytes, and the piece block holds an int length
     * M, then M bytes. The composite is the base's first i bytes, then the whole piece, then the
     * rest of the base.
     */
    private static Image mergeImage(byte[] imageData, byte[] imageData2) {
        stepCode = 425;
        ByteArrayInputStream bais;
        DataInputStream dis;
        int i;
        byte[] byteArr;

        byte[] compositeArr;
        bais = null;
        Image image = null;
        DataInputStream dis2 = null;
        dis = null;
        byteArr = null;
        byte[] byteArr2 = null;
        try {
         
            i = 0;
            bais = new ByteArrayInputStream(imageData);
            dis = new DataInputStream(bais);
            byteArr = new byte[dis.readInt()];
            i = dis.readInt();
            dis.read(byteArr);
            dis.close();
            dis = null;

            bais = new ByteArrayInputStream(imageData2);
            dis2 = new DataInputStream(bais);
            byteArr2 = new byte[dis2.readInt()];
            dis2.read(byteArr2);

            compositeArr = new byte[byteArr.length + byteArr2.length];
            // Example: with L=1000, i=40 and M=300, the composite holds 1300 bytes. Base bytes
            // 0–39 sit at 0–39, the piece fills 40–339, and base bytes 40–999 fill 340–1299.
            System.arraycopy(byteArr, 0, compositeArr, 0, i);
            System.arraycopy(byteArr2, 0, compositeArr, i, byteArr2.length);
            System.arraycopy(byteArr, i, compositeArr, i + byteArr2.length, byteArr.length - i);

            // Any failure leaves image null, and that null is what callers receive.
            image = Image.createImage(compositeArr, 0, compositeArr.length);
            dis2 = null;

            System.gc();
        }
        catch (Throwable t) {
        } 
        return image;
     
    }

    /**
     * Draws wrapped text in the small font with the default color.
     *
     * @param graphics the graphics context
     * @param text the text
     * @param startX the starting x position
     * @param startY the starting y position
     * @param maxWidth the available width
     * @return the number of lines drawn
     */
    public static final int drawCenteredText(Graphics graphics, String text, int startX, int startY, int maxWidth) {
        // The text is anchored top-left at startX, wrapped to maxWidth minus 2, and always wrapped
        // again, with a 2-pixel gap between lines.
        stepCode = 426;
        graphics.setFont(BattleCanvas.smallFont);
        return BattleCanvas.drawWrapped(graphics, 2, 0, text, startX, startY, 16752439, BattleCanvas.smallFont, maxWidth - 2, true);
    }

    public static final void drawText(Graphics graphics, String text, int startX, int startY, int color) {
        // A single line with no wrapping: text wider than the screen simply runs past the edge.
        stepCode = 427;
        graphics.setFont(BattleCanvas.smallFont);
        BattleCanvas.drawRaw(graphics, text, startX, startY, color);
    }

    /**
     * Draws wrapped text in the small font against the screen width.
     *
     * @param graphics the graphics context
     * @param extraSpacing the extra spacing between lines
     * @param startIndex the first wrapped line to draw
     * @param text the text
     * @param startX the start x position
     * @param startY the start y position
     * @param wrapText true to wrap the text again instead of reusing the last result
     * @return the number of lines drawn
     */
    public static final int drawWrappedText(Graphics graphics, int extraSpacing, int startIndex, String text, int startX, int startY, boolean wrapText) {
        // Wraps to screenWidth minus 4. With wrapText false, the lines from the previous wrap are
        // drawn again.
        stepCode = 428;
        graphics.setFont(BattleCanvas.smallFont);
        return BattleCanvas.drawWrapped(graphics, extraSpacing, startIndex, text, startX, startY, 16752439, BattleCanvas.smallFont, BattleCanvas.screenWidth - 4, wrapText);
    }

    /**
     * Draws outlined large text.
     *
     * @param graphics the graphics context
     * @param text the text
     * @param startX the start x position
     * @param startY the start y position
     * @param fillColor the fill color
     * @param outlineColor the outline color
     */
    public static final void drawOutlinedText(Graphics graphics, String text, int startX, int startY, int fillColor, int outlineColor) {
        // Uses the large font with the one-pixel outline drawn by drawOutline.
        stepCode = 429;
        graphics.setFont(BattleCanvas.largeFont);
        BattleCanvas.drawOutline(graphics, text, startX, startY, fillColor, outlineColor);
    }

    /**
     * Draws outlined medium text.
     *
     * @param graphics the graphics context
     * @param text the text
     * @param x the start x position
     * @param y the start y position
     */
    public static final void drawMediumOutlined(Graphics graphics, String text, int x, int y) {
        // Fixed colors: the shared text color as fill and 0 as the outline.
        stepCode = 430;
        graphics.setFont(BattleCanvas.mediumFont);
        BattleCanvas.drawOutline(graphics, text, x, y, 16752439, 0);
    }

    /**
     * Draws outlined small text.
     *
     * @param graphics the graphics context
     * @param text the text
     * @param x the start x position
     * @param y the start y position
     */
    public static final void drawSmallOutlined(Graphics graphics, String text, int x, int y) {
        // Same colors as the medium variant in the small font, as used by drawFooter.
        stepCode = 431;
        graphics.setFont(BattleCanvas.smallFont);
        BattleCanvas.drawOutline(graphics, text, x, y, 16752439, 0);
    }

    /**
     * Draws outlined medium text with explicit fill and outline colors.
     *
     * @param graphics the graphics context
     * @param text the text
     * @param startX the start x position
     * @param startY the start y position
     * @param fillColor the fill color
     * @param outlineColor the outline color
     */
    public static final void drawLargeOutlined(Graphics graphics, String text, int startX, int startY, int fillColor, int outlineColor) {
        stepCode = 432;
        graphics.setFont(BattleCanvas.mediumFont);
        BattleCanvas.drawOutline(graphics, text, startX, startY, fillColor, outlineColor);
    }

    /**
     * Draws a multi-line block of wrapped text.
     *
     * @param graphics the graphics context
     * @param startIndex the first wrapped line to draw
     * @param text the text
     * @param startX the start x position
     * @param startY the start y position
     * @param color the fill color
     * @return the number of lines drawn
     */
    public static final int drawLines(Graphics graphics, int startIndex, String text, int startX, int startY, int color) {
        // Wraps to the full screenWidth with no margin and always wraps again.
        stepCode = 433;
        graphics.setFont(BattleCanvas.smallFont);
        return BattleCanvas.drawWrapped(graphics, 2, startIndex, text, startX, startY, color, BattleCanvas.smallFont, BattleCanvas.screenWidth, true);
    }

    private final static int drawWrapped(Graphics graphics, int extraSpacing, int startIndex, String text, int startX, int startY, int color, Font font, int maxWidth, boolean wrapText) {
        stepCode = 434;
        int i = 1;
        // The width is measured with the graphics context's current font while wrapping uses font.
        // Every caller sets both to smallFont, so the two measurements agree.
        if (graphics.getFont().stringWidth(text) > maxWidth) {
            if (wrapText) {
                // With wrapText false the cached wrappedLines are reused. An earlier call must
                // have wrapped, or the cache is null.
                BattleCanvas.wrappedLines = BattleCanvas.wrapText(text, 0, maxWidth, font);
            }
            i = BattleCanvas.wrappedLines.length - startIndex;
            int k = 0;
            while (k < BattleCanvas.wrappedLines.length - startIndex) {
                BattleCanvas.drawRaw(graphics, BattleCanvas.wrappedLines[k + startIndex], startX, startY + k * (font.getHeight() + extraSpacing), color);
                ++k;
            }
        } else {
            BattleCanvas.drawRaw(graphics, text, startX, startY, color);
        }
        return i;
    }

        public static final void drawFooter(Graphics graphics, String text, String prompt) {

        // Both strings sit on the bottom text row. The label is flush left, and the prompt is
        // right-aligned by subtracting its own width from screenWidth.
        stepCode = 435;
        BattleCanvas.drawSmallOutlined(graphics, text, 0, BattleCanvas.screenHeight - BattleCanvas.smallFont.getHeight());
        BattleCanvas.drawSmallOutlined(graphics, prompt, BattleCanvas.screenWidth - BattleCanvas.smallFont.stringWidth(prompt), BattleCanvas.screenHeight - BattleCanvas.smallFont.getHeight());
    }

    /**
     * Draws raw text at a position with a chosen color.
     *
     * @param graphics the graphics context
     * @param text the text
     * @param x the x position
     * @param y the y position
     * @param color the fill color
     */
    private final static void drawRaw(Graphics graphics, String text, int x, int y, int color) {
        // Anchoring at TOP|LEFT makes x and y the top-left corner of the text box.
        stepCode = 436;
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private final static void drawOutline(Graphics graphics, String text, int x, int y, int color, int outline) {
        // Draws the text four times in the outline color, shifted one pixel left, right, up and
        // down, then the fill on top. The fill must come last, or the outline would cover it.
        stepCode = 437;
        graphics.setColor(outline);
        graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Splits text into lines that fit the given width.
     *
     * @param text the input text
     * @param indentWidth the number of leading lines to drop
     * @param maxWidth the maximum line width in pixels
     * @param font the font used for measuring
     * @return the wrapped text lines
     */
    protected final static String[] wrapText(String text, int indentWidth, int maxWidth, Font font) {
        // Tabs separate paragraphs and spaces separate words. Words are packed greedily into lines
        // no wider than maxWidth, and an empty paragraph becomes a blank line. Example: with
        // 20-pixel words and 5-pixel spaces at maxWidth 60, "aa bb cc" gives "aa bb" (45 pixels)
        // and "cc", because adding cc would make 70.
        stepCode = 438;
        if (text == null) {
            return null;
        }
        Vector<String> vector = new Vector<>();
        // Null text returns null, and whitespace-only text returns a single empty line.
        if (text.trim().length() == 0) {
            vector.addElement("");
        String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        vector.setSize(0);
        vector = null;
        System.gc();
        return lines;
   
        }
        Vector<String> paragraphs = BattleCanvas.splitText(text, '\t');
        int i = 0;
        int k = 0;
        while (k < paragraphs.size()) {
            if (paragraphs.elementAt(k).length() != 0 ) {
                Vector<String> words = BattleCanvas.splitText(paragraphs.elementAt(k), ' ');
                StringBuffer line = new StringBuffer();
                
                // The first word always starts the line, even when it alone is wider than
                // maxWidth.
                line.append(words.elementAt(0));
                i = 1;
                while (i < words.size()) {
                    String word = words.elementAt(i);
                    // A word wider than maxWidth ends the current line and is cut in two at the
                    // first character that overflows.
                    if (font.stringWidth(word) > maxWidth) {
                        vector.addElement(line.toString());
                        int i3 = 0;
                        line.setLength(0);
                        while (i3 < word.length()) {
                            // Cutting always happens by the last character at the latest, since
                            // the whole word overflows, so the loop never ends without a split.
                            if (font.stringWidth(new StringBuffer().append(word.substring(0, i3)).append(word.substring(i3, i3 + 1)).toString()) > maxWidth) {
                                vector.addElement(word.substring(0, i3));
                                vector.addElement(word.substring(i3, word.length()));
                                // The word is emptied so the append below leaves the new line
                                // empty.
                                word = "";
                                break;
                            }
                            ++i3;
                        }
                    } else if (font.stringWidth(new StringBuffer().append(line.toString()).append(" ").append(word).toString()) > maxWidth) {
                        if (line.length() > 0) {
                            vector.addElement(line.toString());
                        }
                        line.setLength(0);
                    } else {
                        line.append(" ");
                    }
                    line.append(word);
                    ++i;
                }
                if (line.length() > 0) {
                    vector.addElement(line.toString());
                }
                line.setLength(0);
                words.setSize(0);
                words = null;
            } else {
                vector.addElement("");
            }
            vector.trimToSize();
            ++k;
        }
        k = 0;
        // Drops indentWidth leading lines. The value must not exceed the number of lines, or
        // removeElementAt throws.
        while (k < indentWidth) {
            vector.removeElementAt(0);
            ++k;
        }
        vector.trimToSize();
        paragraphs.setSize(0);
        paragraphs = null;
        String[] strArr = new String[vector.size()];
        vector.copyInto(strArr);
        vector.setSize(0);
        vector = null;
        System.gc();
        return strArr;
    }

    final static Vector<String> splitText(String text, char delimiter) {
        // The text is trimmed and a delimiter appended if missing, then cut at each delimiter.
        // Example: "a b" with a space becomes "a b " and yields ["a","b"]. Doubled delimiters
        // yield empty strings, so "a  b" gives ["a","","b"]. Null or empty text gives an empty
        // vector.
        stepCode = 439;
        Vector<String> vector = new Vector<>();
        if (text == null || text.length() == 0) {
            return vector;
        }
        String trimmed = text.trim();
        if (!trimmed.endsWith(String.valueOf(delimiter))) {
            trimmed = new StringBuffer().append(trimmed).append(delimiter).toString();
        }
        short start = 0;
        short end = 0;
        end = (short)trimmed.indexOf(delimiter, start);
        while (end >= 0) {
            vector.addElement(trimmed.substring(start, end));
            start = (short)(end + 1);
            end = (short)trimmed.indexOf(delimiter, start);
        }
        return vector;
    }

    public final static Image loadImage(String path) {
        // Reads the whole "/gameImages.dat" on every call, maps the path to a block index and
        // decodes that block. An unknown path falls back to block 0, the same block as
        // "/sword.png".
        stepCode = 440;

        DataInputStream dis = null;
        InputStream inStr = BattleCanvas.instance.getClass().getResourceAsStream("/gameImages.dat");
        dis = new DataInputStream(inStr);
        byte[][] arrays = BattleCanvas.readBlocks(dis);
        int i = 0;
        if (path.equals("/sword.png")) {
            i = 0;
        } else if (path.equals("/claws.png")) {
            i = 1;
        } else if (path.equals("/charlottesword.png")) {
            i = 2;
        } else if (path.equals("/nakoSword.png")) {
            i = 3;
        } else if (path.equals("/Shadows.png")) {
            i = 4;
        } else {
            i = 0;
        }
        Image image = Image.createImage(arrays[i], 0, arrays[i].length);
        arrays = null;
        System.gc();
        try {

            inStr.close();
            dis = null;
        }
        catch (Throwable t) {
        } finally {
            dis = null;
            System.gc();
        }
        return image;
    }

    public final static void releaseScreens() {
        // Stops the duel's sound and the menu song for whichever screens currently exist.
        if (null != DuelScreen.instance) {
            DuelScreen.instance.stopSound();
        }
        if (null != GameScreen.instance) {
            GameScreen.stopSong();
        }
    }

}
