import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.Random;
import javax.imageio.ImageIO;

/**
 * Holds the one persistent back buffer that every draw call paints into and the window shows,
 * the sprite sheet, the text table, the held digit keys and the random numbers. Nothing clears
 * the buffer between updates: callers erase what they drew with drawFrame, which restores the
 * plain level background.
 */
public final class Screen {
    public final static int width = 320;
    public final static int height = 240;
    public final static int centerY = height/2;
    public static int stage;
    public static int offsetY;
    
    public final static BufferedImage buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    /**
     * Placeholder sheet of one plain colour; every region the game reads lies inside it.
     */
    public final static BufferedImage sprites;
    private final static int background = 0x5a8fc8; //plain level background
    private final static Graphics2D graphics = buffer.createGraphics();
    private final static Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
    private final static Properties text = new Properties();
    private final static Random generator = new Random();
    private final static boolean[] held = new boolean[10];
    /**
     * Fed by the window; the main keyboard's digits and the numeric keypad count alike.
     */
    public final static KeyListener keys = new KeyAdapter() {
        public void keyPressed(KeyEvent e) {setKey(e.getKeyCode(), true);}
        public void keyReleased(KeyEvent e) {setKey(e.getKeyCode(), false);}
    };
    
    static {
        try {
            sprites = ImageIO.read(Screen.class.getResource("/sprites.png"));
            text.load(Screen.class.getResourceAsStream("/text.properties"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        graphics.setFont(font);
    }
    
    private final static void setKey(int code, boolean down) {
        if (code >= KeyEvent.VK_NUMPAD0 && code <= KeyEvent.VK_NUMPAD9) {
            code += KeyEvent.VK_0-KeyEvent.VK_NUMPAD0;
        }
        if (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) {
            held[code-KeyEvent.VK_0] = down;
        }
    }
    public final static boolean isHeld(int key) {
        return held[key];
    }
    /**
     * Both ends are included.
     */
    public final static int random(int min, int max) {
        return min+generator.nextInt(max-min+1);
    }
    
    public final static void fillRect(int x, int y, int w, int h, int rgb) {
        graphics.setColor(new Color(rgb));
        graphics.fillRect(x, y, w, h);
    }
    public final static void drawFrameColored(int x, int y, int w, int h, int rgb) {
        fillRect(x, y, w, h, rgb);
    }
    /**
     * Restores the level background over the rectangle, erasing what was drawn there.
     */
    public final static void drawFrame(int x, int y, int w, int h) {
        fillRect(x, y, w, h, background);
    }
    private final static void blit(Composite mode, BufferedImage img, int x, int y, int w, int h, int srcX, int srcY) {
        graphics.setComposite(mode);
        graphics.drawImage(img, x, y, x+w, y+h, srcX, srcY, srcX+w, srcY+h, null);
        graphics.setComposite(AlphaComposite.SrcOver);
    }
    public final static void drawSpriteAlpha(BufferedImage img, int x, int y, int w, int h, int srcX, int srcY) {
        blit(AlphaComposite.SrcOver, img, x, y, w, h, srcX, srcY);
    }
    public final static void drawSprite(BufferedImage img, int x, int y, int w, int h, int srcX, int srcY) {
        blit(AlphaComposite.Src, img, x, y, w, h, srcX, srcY);
    }
    /**
     * The 28x20 pictures stand in one row below the player strips, one for each kind and variant.
     */
    public final static void drawCharacter(int kind, int variant, int x, int y) {
        drawSpriteAlpha(sprites, x, y, 28, 20, 28*(variant+5*kind), 148);
    }
    
    private final static String line(int id, int length) {
        String line = text.getProperty(Integer.toString(id), "");
        if (length != -1) {
            return line.substring(0, length);
        }
        return line;
    }
    /**
     * True where the table holds no text for the id.
     */
    public final static boolean isTextDone(int id) {
        return line(id, -1).isEmpty();
    }
    public final static int textWidth(int id, int length) {
        return graphics.getFontMetrics().stringWidth(line(id, length));
    }
    /**
     * Draws the line in black with y as the top of the text; length -1 draws the whole line.
     */
    public final static void drawText(int id, int x, int y, int length) {
        graphics.setColor(Color.BLACK);
        graphics.drawString(line(id, length), x, y+graphics.getFontMetrics().getAscent());
    }
}
