import javax.microedition.lcdui.Command;

/**
 * A portal menu item: its label and the action string that Screen.execute carries out.
 */
public final class MenuCommand extends Command {
    private final String action;

    public MenuCommand(String label, String action) {
        // Every item has the same type and priority. The action string, not the Command, tells
        // items apart.
        super(label, Command.SCREEN, 1);
        this.action = action;
    }

    public final String getAction() {
        return this.action;
    }
}
