/**
 * A searched move: the cell index on the 21-wide grid and its score.
 */
final class MoveResult {
    int cell;
    int score;

    public MoveResult(Board board) {
    }

    /**
     * Cell and score are copied together, so a kept result never mixes two moves.
     */
    final void copyFrom(MoveResult m) {
        this.cell = m.cell;
        this.score = m.score;
    }
}
