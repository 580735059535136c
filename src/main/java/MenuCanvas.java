/*
 * Full-screen main menu drawn over MainMidlet's background image, listing MainMidlet.menuItems
 * with the selected entry wrapped in < and >. Up and down move the selection with wrap-around, and
 * select calls a MainMidlet action chosen by position. selected is the only state, and each change
 * to it is followed by repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuCanvas extends Canvas {
    private int selected = 0;
    private Font font;
    private int lineHeight;

    public MenuCanvas() {
        setFullScreenMode(true);
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.lineHeight = this.font.getHeight();
    }

    protected final void showNotify() {
        repaint();
    }

    /**
     * Codes 21 and 22 are treated as a press of 5, which is select. Other keys are mapped to
     * game actions, and the numeric keys 8/2/5 act as down/up/select.
     */
    protected final void keyPressed(int key) {
        // 999 matches no game action, so for codes 21 and 22 only the key comparisons below can
        // apply.
        int action = 999;
        if (Math.abs(key) == 21 || Math.abs(key) == 22) {
            key = Canvas.KEY_NUM5;
        } else {
            action = getGameAction(key);
        }
        // Down past the last entry wraps to the first, and up from the first wraps to the last.
        // Example: if menuItems has five entries, down at index 4 gives 0.
        if (action == Canvas.DOWN || key == Canvas.KEY_NUM8) {
            if (this.selected < MainMidlet.menuItems.length - 1) {
                this.selected++;
            } else {
                this.selected = 0;
            }
            repaint();
            return;
        }
        if (action == Canvas.UP || key == Canvas.KEY_NUM2) {
            if (this.selected > 0) {
                this.selected--;
            } else {
                this.selected = MainMidlet.menuItems.length - 1;
            }
            repaint();
            return;
        }
        if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
            // The order of these cases must match the order of MainMidlet.menuItems.
            switch (this.selected) {
                case 0:
                    MainMidlet.startNewGame();
                    return;
                case 1:
                    MainMidlet.resumeGame();
                    return;
                case 2:
                    MainMidlet.showSettings();
                    return;
                case 3:
                    MainMidlet.showAbout();
                    return;
                case 4:
                    MainMidlet.quit();
                    return;
                default:
                    return;
            }
        }
    }

    public final void paint(Graphics g) {
        g.setFont(this.font);
        g.setColor(0, 0, 0);
        // Clears a fixed 176 by 204 area to black before the images are drawn.
        g.fillRect(0, 0, 176, 204);
        g.drawImage(MainMidlet.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(MainMidlet.icons[0], 8, 30, Graphics.TOP | Graphics.LEFT);
        // Centres the menu block in the 204-pixel height. Example: five entries with a 14-pixel
        // font give (204 - 5 * 16) / 2 = 62 as the first y.
        int y = (204 - MainMidlet.menuItems.length * (this.lineHeight + 2)) / 2;
        int indentX = 55;
        // Every label starts right of the width of "<", so the marker drawn at indentX for the
        // selected row never shifts the text.
        int textX = indentX + this.font.stringWidth("<");
        for (int i = 0; i < MainMidlet.menuItems.length; i++) {
            if (i == this.selected) {
                MainMidlet.drawText("<", g, indentX, y);
            }
            String label = new StringBuffer()
                    .append(MainMidlet.menuItems[i])
                    .append(i == this.selected ? ">" : "")
                    .toString();
            MainMidlet.drawText(label, g, textX, y);
            y += this.lineHeight + 2;
        }
    }
}
