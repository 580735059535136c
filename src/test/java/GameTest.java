/*
 * Runs the whole MIDlet through Phone with no extra app properties. It shows menus, presses keys
 * and waits on the current Displayable and on Game's static fields. All tests share one running
 * MIDlet and its saved data, so a test restores the settings it changes. Tests run in name order,
 * and the z prefix puts the exit test last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The game's jobs, the MIDlet started headless and driven by keys. Exit ends the MIDlet, so its
 * test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        // An empty string adds no app properties, so PortalUrl is unset; these tests never load a
        // portal page.
        Phone.start("");
    }

    /** Opens the game menu and starts a game with the given first-move setting. */
    private static Game newGame(int firstMove) {
        // firstMove is set on the shared SaveData before the game starts. FIRE on a newly shown
        // MenuCanvas is then expected to open a Game.
        MainMidlet.saveData.firstMove = firstMove;
        MainMidlet.showMainMenu();
        Phone.waitUntil(() -> Phone.current() instanceof MenuCanvas);
        Phone.press(Canvas.FIRE);
        Phone.waitUntil(() -> Phone.current() instanceof Game);
        return (Game) Phone.current();
    }

    private static int count(Game game, int side) {
        int n = 0;
        // Counts over all 441 cells of the 21x21 grid, the frame included.
        for (int i = 0; i < 441; i++) {
            n += game.board.cells[i] == side ? 1 : 0;
        }
        return n;
    }

    /** Fires on the cursor's cell and waits until the exchange is over. */
    private static void move(Game game) {
        int stones = count(game, 1) + count(game, 2);
        Phone.press(Canvas.FIRE);
        // The wait ends once a stone has been added and the search, animation and move flag are
        // all idle, or once winner has left -1 because the game ended.
        Phone.waitUntil(() -> count(game, 1) + count(game, 2) > stones && game.solver == null
                && Game.animStep == -1 && !Game.moveInProgress || Game.winner != -1);
    }

    @Test
    public void playOnThePortalMenuOpensTheGameMenu() {
        // FIRE on the portal menu's first item, Play, runs cmd:start, which opens the game menu.
        MainMidlet.screen.showMenu();
        Phone.waitUntil(() -> Phone.current() instanceof PortalMenuCanvas);
        Phone.press(Canvas.FIRE);
        Phone.waitUntil(() -> Phone.current() instanceof MenuCanvas);
    }

    @Test
    public void gameMenuWrapsAndChoosesAboutAndSettings() {
        MainMidlet.showMainMenu();
        Phone.waitUntil(() -> Phone.current() instanceof MenuCanvas);
        // UP and FIRE are mapped by getKeyCode, but '2' (50) is above 19 and is passed on as a raw
        // key code. The test expects this path to land on About.
        Phone.press(Canvas.UP, '2', Canvas.FIRE);
        Phone.waitUntil(() -> Phone.current() instanceof InfoForm);
        InfoForm about = (InfoForm) Phone.current();
        assertEquals("About", about.getTitle());
        // The About form is expected to hold two items.
        assertEquals(2, about.size());
        about.commandAction(new Command("Back", Command.OK, 1), about);
        Phone.waitUntil(() -> Phone.current() instanceof MenuCanvas);
        // -22 is not in 1..19, so it reaches keyPressed unchanged; after it the test expects the
        // SettingsForm.
        Phone.press('8', Canvas.DOWN, -22);
        Phone.waitUntil(() -> Phone.current() instanceof SettingsForm);
        assertEquals("Settings", ((SettingsForm) Phone.current()).getTitle());
    }

    @Test
    public void newGameOpensOnTheCentreForMobilAndEmptyForHuman() {
        Game game = newGame(1);
        assertEquals(2, game.board.cells[Board.toIndex(9, 9)]);
        assertEquals(1, count(game, 2));
        game = newGame(2);
        assertEquals(0, count(game, 1) + count(game, 2));
    }

    @Test
    public void aMoveIsPlacedWhereTheCursorIsAndThePhoneAnswers() {
        Game game = newGame(2);
        // This key path is expected to leave the cursor on (11,10). The player's side-2 stone
        // lands there, and the phone answers with one side-1 stone.
        Phone.press('9', Canvas.LEFT, '3', '7', Canvas.RIGHT, Canvas.DOWN);
        move(game);
        assertEquals(2, game.board.cells[Board.toIndex(11, 10)]);
        assertEquals(1, count(game, 1));
        assertEquals(-1, Game.winner);
    }

    @Test
    public void fiveInARowWinsAndIsSavedThenFireStartsTheNextGame() {
        Game game = newGame(2);
        int wins = MainMidlet.saveData.wins;
        int tally = game.playerWins;
        // Four side-2 stones at (9,5)–(9,8) are placed directly, so the cursor's move is expected
        // to make five.
        for (int col = 5; col < 9; col++) {
            game.board.placeStone(Board.toIndex(9, col), 2);
        }
        move(game);
        assertEquals(2, Game.winner);
        assertEquals(5, game.marks.size());
        assertEquals(tally + 1, game.playerWins);
        // A new SaveData reads the store back, which shows the win was written and not just
        // counted in memory.
        assertEquals(wins + 1, new SaveData().wins);
        // FIRE after a finished game starts the next one: winner returns to -1 and the board is
        // cleared of side-2 stones.
        Phone.press(Canvas.FIRE);
        assertEquals(-1, Game.winner);
        assertEquals(0, count(game, 2));
    }

    @Test
    public void thePhonesFiveIsALossAndTheLastMoveADraw() {
        Game game = newGame(2);
        int losses = MainMidlet.saveData.losses;
        // Four side-1 stones in col 2 (rows 2–5) give the phone a five to complete on its answer.
        for (int row = 2; row < 6; row++) {
            game.board.placeStone(Board.toIndex(row, 2), 1);
        }
        move(game);
        assertEquals(1, Game.winner);
        assertEquals(losses + 1, new SaveData().losses);
        game = newGame(2);
        // 360 is one short of the 19x19 area's 361 cells; the test expects the next exchange to
        // end with winner 666.
        Game.moveCount = 360;
        move(game);
        assertEquals(666, Game.winner);
    }

    @Test
    public void softKeyLeavesAndContinuePlaysOn() {
        Game game = newGame(2);
        move(game);
        // -21 goes to keyPressed as a raw code and is expected to leave the game for the game
        // menu.
        Phone.press(-21);
        Phone.waitUntil(() -> Phone.current() instanceof MenuCanvas);
        Phone.press('8', '5');
        // Continue must show the same Game object, since resumeGame shows the existing game
        // instead of making a new one.
        Phone.waitUntil(() -> Phone.current() == game);
        Phone.press(Canvas.LEFT, Canvas.LEFT, Canvas.UP);
        move(game);
        // Two exchanges leave two stones for each side.
        assertEquals(2, count(game, 1));
        assertEquals(2, count(game, 2));
    }

    @Test
    public void settingsAreSavedAtOnce() {
        MainMidlet.showSettings();
        Phone.waitUntil(() -> Phone.current() instanceof SettingsForm);
        SettingsForm settings = (SettingsForm) Phone.current();
        ChoiceGroup level = (ChoiceGroup) settings.get(0);
        ChoiceGroup firstMove = (ChoiceGroup) settings.get(1);
        level.setSelectedIndex(2, true);
        // setSelectedIndex does not notify the form, so itemStateChanged is called by hand to run
        // the save.
        settings.itemStateChanged(level);
        firstMove.setSelectedIndex(0, true);
        settings.itemStateChanged(firstMove);
        SaveData saved = new SaveData();
        // Choice index 2 is saved as level 2, and choice index 0 as firstMove 1.
        assertEquals(2, saved.level);
        assertEquals(1, saved.firstMove);
        settings.commandAction(new Command("Back", Command.BACK, 1), settings);
        Phone.waitUntil(() -> Phone.current() instanceof MenuCanvas);
        // Sets the shared in-memory level back to 1 for tests that run later.
        MainMidlet.saveData.level = 1;
    }

    @Test
    public void zExitOnTheGameMenuEndsTheMidlet() {
        MainMidlet.showMainMenu();
        Phone.waitUntil(() -> Phone.current() instanceof MenuCanvas);
        assertSame(MainMidlet.instance, MIDletBridge.getCurrentMIDlet());
        // UP from the first entry wraps to Exit, the last of the five menu items.
        Phone.press(Canvas.UP, Canvas.FIRE);
        Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != MainMidlet.instance);
        assertNotSame(MainMidlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
