/**
 * The forced-move lookahead's position: how many plies deep it is and whose turn it is.
 */
final class SearchState {
    /**
     * depth counts plies from the searched position. player is the side to move at that depth.
     */
    int depth;
    int player;

    public SearchState(Board board) {
    }
}
