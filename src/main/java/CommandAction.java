/*
 * Adds its command to a Screen on attach, passes any failure to that screen's showError, and does
 * nothing on detach.
 */
import javax.microedition.lcdui.Command;

final class CommandAction implements TaskListener {
    private final Screen screen;
    private final Command command;

    public CommandAction(Screen screen, Command command) {
        this.screen = screen;
        this.command = command;
    }

    @Override
    public final void attach() {
        this.screen.addCommand(this.command);
    }

    @Override
    public final void detach() {
    }

    @Override
    public final void fail(Exception e) {
        this.screen.showError(e);
    }
}
