import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.event.KeyEvent;
import java.util.function.BooleanSupplier;
import javax.swing.JLabel;
import org.junit.jupiter.api.Test;

/**
 * Drives the game through Game.step, with keys fed to Screen as the window feeds them.
 */
class GameTest {
    private final static JLabel window = new JLabel();
    private final static int BANNER_Y = 54; //top of a banner over the landed player
    
    private static void key(int digit, boolean down) {
        KeyEvent e = new KeyEvent(window, 0, 0, 0, KeyEvent.VK_0+digit, (char)('0'+digit));
        if (down) {
            Screen.keys.keyPressed(e);
        } else {
            Screen.keys.keyReleased(e);
        }
    }
    /** Holds the key for one update. */
    private static void press(int digit) {
        key(digit, true);
        Game.step();
        key(digit, false);
    }
    private static void stepUntil(int most, BooleanSupplier done) {
        for (int i = 0; i < most; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            Game.step();
        }
        fail("not reached in " + most + " updates");
    }
    private static void startLevel(int stage, int level) {
        Screen.stage = stage;
        Game.startLevel(level);
        for (int i = 0; i < 500 && Game.mode != Game.PLAYING; i++) {
            press(5); //skips the banner pages
            Game.step();
        }
    }
    /** Runs until the player rides a creature and gives its slot. */
    private static int ride() {
        stepUntil(2000, () -> Player.getActiveIndex() != -1 && Player.getSelected() == -1);
        return Player.getActiveIndex();
    }
    /** Waiting, or flying off after the level's last creature. */
    private static boolean isFree() {
        return Player.isWaiting() || Game.mode == Game.LEAVING;
    }
    private static int pixel(int x, int y) {
        return Screen.buffer.getRGB(x, y) & 0xffffff;
    }
    /** The first row with black text inside the banner's body, or -1. */
    private static int firstInkRow() {
        for (int y = BANNER_Y+4; y < BANNER_Y+36; y++) {
            for (int x = 102; x < 226; x++) {
                if (pixel(x, y) == 0) {
                    return y;
                }
            }
        }
        return -1;
    }
    
    @Test
    void menuStartsTheChosenStageWithItsTutorialPages() {
        Screen.stage = 0;
        Game.showMenu();
        press(2);
        assertNotEquals(0xffffff, pixel(84, 116)); //cursor on the second line
        assertEquals(0xffffff, pixel(84, 56)); //and erased from the first
        press(5);
        assertEquals(1, Screen.stage);
        int background = pixel(300, 120);
        int[] top = new int[3];
        for (int page = 0; page < 3; page++) {
            stepUntil(200, () -> pixel(227, 70) == 0 && firstInkRow() != -1); //full width, with text
            top[page] = firstInkRow();
            assertEquals(Game.LANDING, Game.mode); //no play while a page shows
            press(5);
            Game.step();
            assertEquals(-1, firstInkRow());
            assertEquals(background, pixel(110, BANNER_Y+20)); //the page is erased
        }
        assertEquals(5, top[2]-top[0], 1); //page 2 leaves its empty first line out
        stepUntil(2, () -> Game.mode == Game.PLAYING);
        stepUntil(2, () -> !Enemies.isEmpty());
    }
    
    @Test
    void placedCreaturesPlayOnTheirCornersChannelWhenItIsFree() throws InterruptedException {
        startLevel(2, 0);
        while (!Sound.isReady(0) || !Sound.isReady(1)) {
            Thread.sleep(10); //notes of the tests before
        }
        ride();
        press(9);
        stepUntil(100, () -> !Sound.isReady(1)); //upper right plays on the right
        assertTrue(Sound.isReady(0));
        assertNotEquals(pixel(300, 120), pixel(296, 20));
        ride();
        press(1);
        stepUntil(100, () -> !Sound.isReady(0)); //lower left plays on the left
        assertNotEquals(pixel(300, 120), pixel(24, 220));
        ride();
        press(7);
        Sound.play(0, Enemies.NORMAL, 0); //keeps the left channel busy while it arrives
        for (int i = 0; i < 60; i++) {
            Game.step();
        }
        while (!Sound.isReady(0)) {
            Thread.sleep(10);
        }
        Game.step();
        assertFalse(Sound.isReady(0)); //played only once the channel was free
    }
    
    @Test
    void aCalmedCreatureCanBePlacedAndPlayHoldsMeanwhile() {
        startLevel(1, 6); //normal and catchable creatures
        for (int i = 0; i < 40; i++) {
            int index = ride();
            press(5);
            int y = Enemies.yPos[index];
            Game.step();
            if (y != Enemies.yPos[index]) { //a normal one, left to escape
                stepUntil(500, () -> Player.getActiveIndex() != index);
                continue;
            }
            for (int held = 1; held < 10; held++) {
                Game.step();
                assertEquals(y, Enemies.yPos[index]);
            }
            press(7);
            assertTrue(Player.isWaiting());
            return;
        }
        fail("no catchable creature");
    }
    
    @Test
    void aCarriedCreatureIsDroppedOrCatchesThePlayer() {
        startLevel(1, 5); //normal and carried creatures
        boolean dropped = false;
        for (int i = 0; i < 100; i++) {
            if (Game.mode != Game.PLAYING) {
                startLevel(1, 5);
            }
            int index = ride();
            if (!Enemies.isCarried(index)) {
                stepUntil(500, () -> Player.getActiveIndex() != index); //a normal one escapes
            } else if (!dropped) {
                press(5);
                assertTrue(isFree());
                dropped = true;
            } else {
                for (int t = 0; t < 75 && Player.getActiveIndex() == index; t++) {
                    Game.step();
                }
                if (Player.isWaiting()) {
                    continue; //it left the play area before the time ran out
                }
                assertEquals(-1, Player.getActiveIndex()); //caught
                for (int t = 0; t < 99; t++) {
                    Game.step();
                    assertFalse(Player.isWaiting());
                }
                Game.step();
                assertTrue(isFree());
                return;
            }
        }
        fail("no carried creature");
    }
    
    @Test
    void aClearedLevelSendsThePlayerOffTheTopToTheNext() {
        startLevel(2, 0);
        stepUntil(5000, () -> Game.mode == Game.LEAVING);
        assertTrue(Enemies.isEmpty());
        stepUntil(100, () -> Game.level == 1);
        assertEquals(Game.LANDING, Game.mode);
    }
    
    @Test
    void keyZeroWhileWaitingReturnsToTheMenu() {
        startLevel(2, 0);
        press(0);
        assertEquals(Game.BACK, Game.mode);
        stepUntil(200, () -> Game.mode == Game.MENU);
        assertEquals(0xffffff, pixel(300, 10));
    }
}
