/**
 * Holds the application title shared by the portal and the game.
 */
final class Texts {
    static final String appTitle = "Five in a Row";
}
