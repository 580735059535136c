/*
 * Draws a full-screen menu: a title bar, an optional user greeting, a logo and a list of
 * MenuCommand items. Colors come from application properties, with built-in defaults passed in.
 * The list is pre-drawn into an off-screen image that is cached by screen width. Each paint draws
 * only the selected item again, in selection colors. Keys move the selection or scroll the list,
 * and fire passes the selected command to Screen.execute.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class PortalMenuCanvas extends Canvas {

    /**
     * Items in screen order; selected indexes this array.
     */
    private final MenuCommand[] items;
    private final Image logoImage;
    private final Font font;
    private final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final int fontHeight;
    private final int bgColor;
    private final int fontColor;
    private final int selectFontColor;
    private final int selectBgColor;
    private final int selectBorderColor;
    private final int titleBorderColor;
    private final int titleBgColor;
    private final int titleFontColor;
    private final boolean showUser;
    private final boolean centerLogo;
    private int selected;
    /**
     * Vertical paint offset; it is zero or negative, and more negative as the list scrolls up.
     */
    private int scrollY;
    private Image iconImage;
    private int iconSize;
    private Image titleImage;
    /**
     * Cached renderings, rebuilt only when absent or when the screen width no longer matches.
     */
    private Image itemsImage;
    private final int itemHeight;
    private final Screen app;

    /**
     * Returns null on any load failure, so a missing resource only leaves that element out.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
        }

        return null;
    }

    public PortalMenuCanvas(Screen app, MenuCommand[] items) {
        this.setTitle(Texts.appTitle);
        this.setFullScreenMode(true);

        MIDlet midlet = app.getMidlet();
        this.app = app;
        this.items = items;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        fontHeight = font.getHeight();
        // Each color is read from an application property, and the second argument is passed to
        // Screen.parseInt as the default.
        titleBgColor = Screen.parseInt(midlet.getAppProperty("MenuTitleBackgroundColor"),
                2631720);
        titleBorderColor = Screen.parseInt(midlet.getAppProperty("MenuTitleBorderColor"),
                3881787);
        titleFontColor = Screen.parseInt(midlet.getAppProperty("MenuTitleFontColor"),
                16750853);
        bgColor = Screen.parseInt(midlet.getAppProperty("MenuBackgroundColor"),
                0);
        fontColor = Screen.parseInt(midlet.getAppProperty("MenuFontColor"),
                4824021);
        selectFontColor = Screen.parseInt(midlet.getAppProperty("MenuSelectFontColor"),
                4824021);
        selectBgColor = Screen.parseInt(midlet.getAppProperty("MenuSelectBackgroundColor"),
                927802);
        selectBorderColor = Screen.parseInt(midlet.getAppProperty("MenuSelectBorderColor"),
                3289650);
        showUser = Screen.parseBoolean(midlet.getAppProperty("MenuShowUser"), true);
        centerLogo = Screen.parseBoolean(midlet.getAppProperty("MenuCenterLogo"), true);
        logoImage = loadImage("/hovr/hovr.png");
        iconImage = loadImage("/hovr/icon.png");
        if (iconImage != null) {
            // The icon strip's height sets the square frame size; without an icon iconSize stays
            // 0.
            iconSize = iconImage.getHeight();
        }
        // Row height is the larger of font and icon plus 2 pixels above and below; a 20-pixel font
        // and a 16-pixel icon give 24.
        itemHeight = (fontHeight > iconSize ? fontHeight : iconSize) + 2 + 2;
    }

    // The icon image is a horizontal strip; index selects the square frame to draw.
    private void drawIcon(Graphics g, int index, int x, int y) {
        if (iconImage != null) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.setClip(x, y, iconSize, iconSize);
            g.drawImage(iconImage, x - index * iconSize, y,
                    Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Draws every item in normal colors at offset 0; a width change, for example after a rotation,
     * forces a redraw.
     */
    private Image getItemsImage() {
        int width = this.getWidth();
        if (itemsImage == null || itemsImage.getWidth() != width) {
            itemsImage = Image.createImage(width, items.length * itemHeight);
            Graphics graphics;
            (graphics = itemsImage.getGraphics()).setFont(font);
            for (int i = 0; i < items.length; i++) {
                drawItem(items[i], graphics, width, i, 0, bgColor,
                        bgColor, fontColor);
            }
        }
        return itemsImage;
    }

    /**
     * Row top is offsetY + itemHeight * index, so the same call draws a row into the cached image
     * or over it on screen.
     */
    private void drawItem(MenuCommand item, Graphics g, int width, int index, int offsetY,
            int fillColor, int borderColor, int textColor) {
        int top = offsetY + itemHeight * index;
        g.setColor(fillColor);
        g.fillRect(0, top, width, itemHeight);
        g.setColor(borderColor);
        g.drawRect(0, top, width, itemHeight);
        String command = item.getAction();
        // Frame chosen by command string, 3 for any other command; frame 0 is used only in the
        // title bar. The icon is centred vertically in the row.
        drawIcon(g,
                "cmd:start".equals(command) ? 1
                : "cmd:login".equals(command) ? 2
                : "cmd:exit".equals(command) ? 6
                : "cmd:help".equals(command) ? 4
                : "cmd:community".equals(command) ? 5 : 3,
                5, top + (itemHeight - iconSize) / 2);
        g.setColor(textColor);
        // The text starts past the icon, which sits at x = 5.
        g.drawString(item.getLabel(), 10 + iconSize, top
                + (itemHeight - font.getHeight()) / 2, Graphics.TOP
                | Graphics.LEFT);
    }

    /**
     * Returns null when the canvas has no title. Otherwise it builds a bar as tall as the larger
     * of icon and font plus 3 pixels above and below, with a border line along its bottom.
     */
    private Image getTitleImage() {
        if (this.getTitle() == null) {
            return null;
        } else {
            int width = this.getWidth();
            if (titleImage == null || titleImage.getWidth() != width) {
                int i = iconSize > font.getHeight() ? iconSize : font.getHeight();
                int i1 = i + 3 + 3;
                titleImage = Image.createImage(width, i1);
                Graphics g;
                (g = titleImage.getGraphics()).setColor(titleBgColor);
                g.fillRect(0, 0, width, i1);
                g.setColor(titleBorderColor);
                g.drawLine(0, i1 - 1, width, i1 - 1);
                drawIcon(g, 0, 4, 3);
                g.setFont(font);
                g.setColor(titleFontColor);
                g.drawString(this.getTitle(), 8 + iconSize, (i1 - font.getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT);
            }

            return titleImage;
        }
    }

    protected final void paint(Graphics g) {
        int width = this.getWidth();
        int height = this.getHeight();
        Image image;

        int i = 0;
        g.setColor(bgColor);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        // Clipping below the title bar keeps scrolled content from drawing over it.
        if ((image = getTitleImage()) != null) {
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
            i = 0 + image.getHeight();
            g.setClip(0, image.getHeight(), width, this.getHeight() - image.getHeight());
        }

        // The translation moves everything drawn after it, including the greeting and the logo, so
        // they scroll away with the list.
        g.translate(0, scrollY);

        if (showUser) {
            String user = null;

            String[] userCredentialsArray;
            // The greeting uses a stored name only when exactly three credential values are
            // present; the first value is the name.
            if ((userCredentialsArray = CredentialStore.loadCredentials()) != null && userCredentialsArray.length == 3) {
                user = userCredentialsArray[0];
            }
            g.setColor(fontColor);
            g.setFont(smallFont);
            String s = "Unregistered";
            if (user != null) {
                s = "Welcome " + user;
            }

            g.drawString(s, width - smallFont.stringWidth(s) - 5, i,
                    Graphics.TOP | Graphics.LEFT);
            // Content below the greeting, the logo and then the items, starts where the greeting
            // ends.
            i += smallFont.getHeight();
        }

        if (logoImage != null) {
            g.drawImage(logoImage, centerLogo ? (width - logoImage.getWidth()) / 2 : 5, i,
                    Graphics.TOP | Graphics.LEFT);
            i += logoImage.getHeight();
        }

        Image image2;
        if ((image2 = getItemsImage()) != null) {
            g.drawImage(image2, 0, i, Graphics.TOP | Graphics.LEFT);
            g.setFont(font);
            // Redraws the selected row on top of the cached list, at the same offset, in selection
            // colors.
            drawItem(items[selected], g, width, selected, i, selectBgColor,
                    selectBorderColor, selectFontColor);
        }
    }

    protected final void keyPressed(int keyCode) {
        // Game actions are checked first; the number keys are consulted only when the action is
        // none of these.
        switch (this.getGameAction(keyCode)) {
            case UP:
            case LEFT: {
                selectPrevious();
                return;
            }
            case DOWN:
            case RIGHT: {
                selectNext();
                return;
            }
            case FIRE: {
                activate();
                return;
            }
        }
        switch (keyCode) {
            case Canvas.KEY_NUM5:
                activate();
                return;
            case Canvas.KEY_NUM2:
                selectPrevious();
                return;
            case Canvas.KEY_NUM8:
                selectNext();
                return;
        }
    }

    /**
     * Runs the selected command through the screen.
     */
    private final void activate() {
        MenuCommand item = this.items[this.selected];
        if (this.items != null) {
            this.app.execute(item);
        }
    }

    /**
     * If the next item would be drawn off screen, the list scrolls up by one row and the selection
     * stays put; a later press selects it once it fits. Nothing bounds how far scrollY can go
     * down.
     */
    private final void selectNext() {
        if (selected + 1 < items.length) {
            if (fitsOnScreen(selected + 1)) {
                selected++;
            } else {
                scrollY -= itemHeight;
            }

            repaint();
        }
    }

    /**
     * Scrolling back is clamped at 0, and on the first item a press scrolls back toward the top to
     * show the header again.
     */
    private final void selectPrevious() {
        if (selected - 1 >= 0) {
            if (fitsOnScreen(selected - 1)) {
                --selected;
            } else {
                scrollY += itemHeight;
                if (scrollY > 0) {
                    scrollY = 0;
                }
            }
        } else {
            scrollY += itemHeight;
            if (scrollY > 0) {
                scrollY = 0;
            }
        }
        this.repaint();
    }

    /**
     * Computes the item's top edge on screen as scrollY, plus the greeting height (always added),
     * title and logo, plus index * itemHeight. It rejects a top above itemHeight, or a top with
     * two rows below it that exceeds the screen. With a 14-pixel greeting, a 22-pixel title, no
     * logo, 24-pixel rows and item 3: 14 + 22 + 72 = 108, and 108 + 48 = 156, which fits a
     * 204-pixel screen.
     */
    private boolean fitsOnScreen(int i) {
        int i1 = scrollY + smallFont.getHeight();
        Image image;
        if ((image = getTitleImage()) != null) {
            i1 += image.getHeight();
        }

        if (logoImage != null) {
            i1 += logoImage.getHeight();
        }
        i1 += i * itemHeight;
        if (i1 < itemHeight) {
            return false;
        }
        i1 += itemHeight << 1;
        if (i1 > this.getHeight()) {
            return false;
        }
        return true;
    }

    protected final void showNotify() {
        // Full-screen mode is applied again every time the canvas is shown.
        this.setFullScreenMode(true);
    }
}
