import java.util.function.BooleanSupplier;

/** Test helper: starts the MIDlet once in MicroEmulator's headless host and drives it as a player. */
final class Game {
    /**
     * Guarded by the synchronized start(), so the emulator is launched only once per JVM.
     */
    private static boolean started = false;

    static synchronized void start() {
        if (!started) {
            started = true;
            // Daemon thread so the JVM can exit after the tests. The in-memory record store keeps
            // saves from outliving the run.
            Thread host = new Thread(() -> org.microemu.app.Headless.main(
                    new String[]{"--usesystemclassloader", "--rms", "memory", "Samurai"}));
            host.setDaemon(true);
            host.start();
        }
        // Runs on every call, so a later test also waits until the splash is over and the menu
        // items exist.
        waitFor(30000, () -> GameScreen.instance != null && !GameScreen.splashActive && GameScreen.instance.menuItems != null);
    }

    /** Starts a duel as the menu thread does once the versus intro is over, and waits until the fight is on. */
    static DuelScreen duel(int player, int opponent, boolean survival) {
        // These fields must be set before launchBattle, which reads them.
        BattleCanvas.survivalMode = survival;
        BattleCanvas.playerIndex = (byte) player;
        BattleCanvas.opponentIndex = (byte) opponent;
        BattleCanvas.getInstance().launchBattle();
        waitFor(20000, () -> DuelScreen.instance != null && DuelScreen.instance.fightActive);
        return DuelScreen.instance;
    }

    /** Walks the player up to the CPU fighter and slashes until the CPU is hit. */
    static void fight(DuelScreen duel) {
        // Health is captured before the loop, so the wait ends on the first hit or on any change
        // of matchState.
        int health = duel.fighters[1].health;
        waitFor(30000, () -> {
            Fighter player = duel.fighters[0];
            // Gap between the player's right edge and the CPU's left edge. For example, CPU at 100
            // and player at 40 with width 50 gives a gap of 10, so the player walks with key 54.
            // At 4 or less, key 53 slashes.
            if (duel.fighters[1].getX() - player.getX() - player.frameWidth > 4) {
                BattleCanvas.getInstance().keyPressed(54);
                sleep(200);
                BattleCanvas.getInstance().keyReleased(54);
            } else {
                press(53);
                sleep(300);
            }
            return duel.fighters[1].health < health || duel.matchState != 0;
        });
    }

    /** Wins the duel with one knock-out and waits for the menu thread's score screen. */
    static void win(DuelScreen duel) {
        // With one round already won and the CPU on 1 health, the first hit should end the duel.
        duel.fighters[0].roundsWon = 1;
        duel.fighters[1].health = 1;
        fight(duel);
        waitFor(40000, () -> GameScreen.instance != null && GameScreen.instance.screenState == 9);
    }

    /** Ends any duel as a loss and puts the menu thread back on the main menu. */
    static void toMenu() {
        if (DuelScreen.instance != null && DuelScreen.instance.running) {
            // Passing the CPU fighter with both flags false ends the round as the player's loss.
            BattleCanvas.finishRound(DuelScreen.instance.fighters[1], false, false);
        }
        waitFor(10000, () -> DuelScreen.instance == null && GameScreen.instance != null);
        // menuDirty makes the menu thread rebuild the items. The wait below ends once it has
        // cleared the flag.
        GameScreen.instance.screenState = 0;
        GameScreen.instance.menuSelection = 1;
        GameScreen.instance.menuDirty = true;
        waitFor(5000, () -> GameScreen.instance.menuItems != null && !GameScreen.instance.menuDirty);
    }

    /** Reads the record store "sa" back as the MIDlet does when it starts. */
    static void loadProgress() throws Exception {
        java.lang.reflect.Method load = BattleCanvas.class.getDeclaredMethod("loadProgress");
        load.setAccessible(true);
        load.invoke(null);
    }

    /** Moves the menu selection to the item and selects it. */
    static void select(String item) {
        waitFor(5000, () -> !GameScreen.instance.menuDirty && !GameScreen.instance.scrolling);
        // Steps down with key 56 and gives up after 11 presses, so a missing item fails instead of
        // looping.
        for (int i = 0; !item.equals(GameScreen.instance.menuItems[GameScreen.instance.menuSelection]); i++) {
            if (i > 10) {
                throw new AssertionError("no menu item " + item);
            }
            press(56);
            waitFor(5000, () -> !GameScreen.instance.scrolling);
        }
        press(53);
    }

    static void press(int key) {
        BattleCanvas.getInstance().keyPressed(key);
        // The key is held long enough for the game thread to see it pressed before it is released.
        sleep(150);
        BattleCanvas.getInstance().keyReleased(key);
        sleep(100);
    }

    static void waitFor(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // AssertionError makes a timeout fail the test instead of hanging it. The condition is
            // polled every 50 ms.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(50);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers and lambdas need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
