import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Starts the game: opens the window over Screen's buffer, runs 25 updates a second and leads the
 * player from the stage menu through the levels and back. step is one whole update and needs no
 * window, so the tests drive the game through it.
 */
public final class Game {
    final static int MENU = 0;
    final static int LANDING = 1;
    final static int PLAYING = 2;
    final static int LEAVING = 3;
    final static int BACK = 4;
    
    /**
     * Player falls from 48 pixels above the top to its landing line in this many updates.
     */
    private final static int FALL = 62;
    private final static int CREATURES = 10; //spawned in each level
    private final static int INTERVAL = 75; //updates between two spawns
    private final static int MENU_X = 60; //the cursor stands left of the stage lines
    private final static boolean[] wasHeld = new boolean[10];
    static int mode, level;
    private static int choice, timer, spawned;
    
    public final static void main(String[] args) {
        JFrame window = new JFrame("Program");
        JLabel view = new JLabel(new ImageIcon(Screen.buffer));
        window.add(view);
        window.addKeyListener(Screen.keys);
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        window.setResizable(false);
        window.pack();
        window.setVisible(true);
        showMenu();
        new javax.swing.Timer(1000/25, e -> {
            step();
            view.repaint();
        }).start();
    }
    
    /**
     * Erases last update's drawing, updates unless the Timer holds play, then draws again.
     */
    final static void step() {
        Enemies.draw();
        Player.draw();
        Player.drawBanner();
        if (!Timer.tick()) {
            Player.update();
            Enemies.update();
            Player.updateBanner();
            flow();
        }
        Enemies.drawAll();
        Player.drawSprites();
        Enemies.drawActive();
        Player.drawHint();
        Player.drawBannerText();
        for (int key = 0; key < 10; key++) {
            wasHeld[key] = Screen.isHeld(key);
        }
    }
    private final static boolean pressed(int key) {
        return Screen.isHeld(key) && !wasHeld[key];
    }
    private final static void flow() {
        switch (mode) {
            case MENU:
                if (pressed(8) && choice > 0) {
                    Player.setTile(MENU_X, 32+60*--choice);
                } else if (pressed(2) && choice < 2) {
                    Player.setTile(MENU_X, 32+60*++choice);
                } else if (pressed(5)) {
                    Screen.stage = choice;
                    startLevel(0);
                }
                break;
            case LANDING:
                if (pressed(5)) {
                    Player.finishBanner();
                }
                // Play starts once the player has landed and the banner pages are done.
                if (--timer <= 0 && Player.isBannerIdle()) {
                    Player.setIdle();
                    mode = PLAYING; //timer is spent, so the first creature spawns at once
                }
                break;
            case PLAYING:
                if (spawned < CREATURES && --timer <= 0) {
                    Enemies.trySpawn();
                    spawned++;
                    timer = INTERVAL;
                }
                if (pressed(0) && Player.isWaiting()) {
                    Player.setSinking();
                    mode = BACK;
                } else if (spawned == CREATURES && Enemies.isEmpty() && Player.isWaiting()) {
                    Player.setLaunched();
                    mode = LEAVING;
                }
                break;
            case LEAVING:
                if (Player.isIdle()) {
                    startLevel(level+1);
                }
                break;
            case BACK:
                if (Player.isIdle()) {
                    showMenu();
                }
                break;
        }
    }
    final static void showMenu() {
        Enemies.setupLevel(0); //frees the slots of creatures left behind
        Screen.drawFrameColored(0, 0, Screen.width, Screen.height, 0xffffff);
        for (int i = 0; i < 3; i++) {
            Screen.drawText(i, 120, 50+60*i, -1);
        }
        choice = Screen.stage;
        Player.setTile(MENU_X, 32+60*choice);
        mode = MENU;
    }
    final static void startLevel(int levelID) {
        level = levelID;
        Enemies.setupLevel(level);
        Player.reset();
        Player.setHomeX(0);
        Player.setTargetY(0);
        Player.setFalling();
        Screen.drawFrame(0, 0, Screen.width, Screen.height);
        timer = FALL;
        spawned = 0;
        mode = LANDING;
    }
}
