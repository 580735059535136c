import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it loads the art and the saved settings, opens on the portal menu and moves between
 * the game's screens.
 */
public final class MainMidlet extends MIDlet {
    static MainMidlet instance;
    static Image[] images = new Image[15];
    static Image background;
    static Image[] icons = new Image[1];
    /**
     * The game menu's entries, in the order of MenuCanvas's cases.
     */
    static String[] menuItems = {"New game", "Continue", "Settings", "About", "Exit"};
    static SaveData saveData;
    static Game game;
    static Screen screen;

    protected final void startApp() {
        // startApp also runs again after a pause. The guard keeps that second call from reloading
        // art and replacing the screen.
        if (instance != null) {
            return;
        }
        instance = this;
        try {
            // The images load from "/0.png" upward. One failure stops the loading, leaving that
            // image, later ones, the background and the logo null.
            for (int i = 0; i < images.length; i++) {
                images[i] = Image.createImage("/" + i + ".png");
            }
            background = Image.createImage("/bg.png");
            icons[0] = Image.createImage("/logo.png");
        } catch (Exception e) {
        }
        saveData = new SaveData();
        screen = new Screen(this);
        screen.showMenu();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    static void show(Displayable displayable) {
        Display.getDisplay(instance).setCurrent(displayable);
    }

    static void showMainMenu() {
        show(new MenuCanvas());
    }

    static void startNewGame() {
        // One Game is created and reused. reset prepares it for each new game.
        if (game == null) {
            game = new Game();
        }
        game.reset();
        show(game);
    }

    static void resumeGame() {
        // Continue with no game yet starts a new one.
        if (game == null) {
            startNewGame();
        } else {
            show(game);
        }
    }

    static void showSettings() {
        show(new SettingsForm());
    }

    static void showAbout() {
        show(new InfoForm("About", Texts.appTitle
                + "\nFive stones in a row, across, down or diagonally, win on the 19x19 board."));
    }

    static void quit() {
        instance.notifyDestroyed();
    }

    /**
     * Draws value with the given number of digits, from a strip of 10 glyphs, one glyph width + 1
     * apart. The clip is left on the last digit.
     */
    static void drawNumber(int value, int digits, Graphics g, Image glyphs, int x, int y) {
        int width = glyphs.getWidth() / 10;
        // Digits are drawn right to left, one per division by 10. Extra high digits are dropped,
        // and short values get leading zeros. For example, 42 with 3 digits draws 0, 4, 2.
        for (int i = digits - 1, d = value; i >= 0; i--, d /= 10) {
            int left = x + i * (width + 1);
            g.setClip(left, y, width, glyphs.getHeight());
            // The clip shows one glyph, and shifting the strip left selects it. For example, digit
            // 3 with width 8 draws the strip at left - 24.
            g.drawImage(glyphs, left - (d % 10) * width, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the text in white over a black shadow, so it reads on any background.
     */
    static void drawText(String text, Graphics g, int x, int y) {
        g.setColor(0, 0, 0);
        // The shadow goes first, 1 px down and right, so the white text lands on top of it.
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 255, 255);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
