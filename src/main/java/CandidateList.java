/**
 * Keeps the ten highest-scoring moves in descending order. reset fills the slots with a score of
 * -2000000. insert copies a better move into the last slot and swaps it upward until it sits in
 * order.
 */
final class CandidateList {

    MoveResult[] entries;
    private final Board provider;

    public CandidateList(Board provider) {
        this.provider = provider;
        this.entries = new MoveResult[10];
    }

    final void reset() {
        for(int i = 0; i < 10; i++) {
            entries[i] = new MoveResult(provider);
            entries[i].score = -2000000;
        }
    }

    final void insert(MoveResult m) {
        if(m.score <= entries[9].score)
            return;

        MoveResult temp = new MoveResult(provider);

        entries[9].copyFrom(m);

        for(int i = 8; i >= 0; i--) {
            if(entries[i].score < entries[i + 1].score) {
                temp.copyFrom(entries[i]);
                entries[i].copyFrom(entries[i + 1]);
                entries[i + 1].copyFrom(temp);
            }
        }
    }
}
