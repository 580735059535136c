/*
 * Settings screen that edits MainMidlet.saveData directly: level is the chosen index of easy,
 * normal or hard, and the first-move choice stores 1 for the first option and 2 for the second.
 * Each change is saved at once, and Back saves again before returning to the main menu.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

public final class SettingsForm extends Form implements CommandListener, ItemStateListener {
    private ChoiceGroup levelGroup;
    private ChoiceGroup firstMoveGroup;

    public SettingsForm() {
        super(MainMidlet.menuItems[2]);
        addCommand(new Command("Back", Command.BACK, 1));
        this.levelGroup = new ChoiceGroup("Level", Choice.EXCLUSIVE);
        this.levelGroup.append("easy", null);
        this.levelGroup.append("normal", null);
        this.levelGroup.append("hard", null);
        // The stored level is used directly as the choice index, so it is expected to be 0, 1 or
        // 2.
        this.levelGroup.setSelectedIndex(MainMidlet.saveData.level, true);
        append(this.levelGroup);
        this.firstMoveGroup = new ChoiceGroup("First move for", Choice.EXCLUSIVE);
        this.firstMoveGroup.append("mobil", null);
        this.firstMoveGroup.append("human", null);
        // A stored firstMove of 2 selects "human"; any other value selects "mobil".
        this.firstMoveGroup.setSelectedIndex(MainMidlet.saveData.firstMove == 2 ? 1 : 0, true);
        append(this.firstMoveGroup);
        setItemStateListener(this);
        setCommandListener(this);
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        switch (cmd.getCommandType()) {
            case Command.BACK:
                MainMidlet.saveData.save();
                MainMidlet.showMainMenu();
                return;
            default:
                return;
        }
    }

    public final void itemStateChanged(Item item) {
        if (item == this.levelGroup) {
            MainMidlet.saveData.level = this.levelGroup.getSelectedIndex();
        }
        if (item == this.firstMoveGroup) {
            // The group has two entries, so only indexes 0 and 1 arrive here, and firstMove is
            // only ever written as 1 or 2.
            switch (this.firstMoveGroup.getSelectedIndex()) {
                case 0:
                    MainMidlet.saveData.firstMove = 1;
                    break;
                case 1:
                    MainMidlet.saveData.firstMove = 2;
                    break;
            }
        }
        MainMidlet.saveData.save();
    }
}
