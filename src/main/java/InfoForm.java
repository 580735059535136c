/*
 * Shows a titled text page with a Back command that returns to the main menu. When the title is
 * "About", an image from /l.png is placed above the text. If the image fails to load it is left
 * out.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

public final class InfoForm extends Form implements CommandListener {

    public InfoForm(String title, String text) {
        super(title);

        addCommand(new Command("Back", Command.OK, 1));

        if (title == "About") {
            try {
                Image image = Image.createImage("/l.png");
                append(new ImageItem("", image, ImageItem.LAYOUT_CENTER, ""));
            } catch (Throwable t) {
            }
        }

        StringItem ui = new StringItem("", text);
        append(ui);
        setCommandListener(this);
    }

    /**
     * Every command, whichever it is, returns to the main menu.
     */
    public final void commandAction(Command cmd, Displayable arg1) {
        MainMidlet.showMainMenu();
    }
}
