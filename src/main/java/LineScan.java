/**
 * Counters for one scanned line; the constructor ignores the board.
 */
final class LineScan {
    public int run = 0;
    public int count = 0;
    public int gap = 0;
    public int closed = 0;

    public LineScan(Board board) {
    }

}
