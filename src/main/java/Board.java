/*
 * Runs a five-in-a-row board and the move search that plays on it. placeStone writes a stone,
 * marks empty cells within two steps as candidates and refreshes both players' cached threat
 * scores for candidates within five steps. Those cached scores feed findBestCell's greedy pick,
 * which negamax uses to order and limit its search. findMove first takes an immediate win or
 * block, then runs negamax inside an aspiration window remembered per player in lastScore. Child
 * searches run on copies made by copy(), so findMove only reads this board's cells, and every scan
 * relies on the border that clear() sets to stop.
 */
import java.util.Vector;

public final class Board {
    /**
     * Offsets to the eight neighbours on a 21-wide grid: ±1 for the cell beside, ±21 for the cell
     * one row away, and ±20 and ±22 for the two diagonals.
     */
    private int[] directions = new int[]{-22, -21, -20, -1, 1, 20, 21, 22};
    /**
     * Indexed as [count][gap][closed] by scorePosition, with count 0..4, and gap and closed each 0
     * or 1 after scorePosition folds them; filled once by the static block below.
     */
    private static int[][][] scoreTable = new int[5][2][2];
    // 0..440: board cells (0 empty, 1/2 stones, 3 candidate, 4 border);
    // 441..881 and 882..1322: threat scores of candidate cells for players 1 and 2
    int[] cells;
    /**
     * Last aspiration-search score for each player, indexed by player number 1 or 2; findMove
     * centres its next window on it.
     */
    private int[] lastScore = {0, 0, 0};

    static {
        scoreTable[0][0][0] = 0;
        scoreTable[0][0][1] = 0;
        scoreTable[0][1][0] = 0;
        scoreTable[0][1][1] = 0;
        scoreTable[1][0][0] = 10;
        scoreTable[1][0][1] = 2;
        scoreTable[1][1][0] = 8;
        scoreTable[1][1][1] = 0;
        scoreTable[2][0][0] = 42;
        scoreTable[2][0][1] = 10;
        scoreTable[2][1][0] = 42;
        scoreTable[2][1][1] = 8;
        scoreTable[3][0][0] = 400;
        scoreTable[3][0][1] = 80;
        scoreTable[3][1][0] = 120;
        scoreTable[3][1][1] = 80;
        scoreTable[4][0][0] = 1024;
        scoreTable[4][0][1] = 1024;
        scoreTable[4][1][0] = 80;
        scoreTable[4][1][1] = 80;
    }

    public final MoveResult newResult() {
        return new MoveResult(this);
    }

    public Board() {
        this.cells = new int[1323];
    }

    /**
     * Copies all 1323 ints, so the copy carries the candidate marks and both threat tables and can
     * take placeStone calls without changing this board.
     */
    private Board copy() {
        Board copy = new Board();
        for (int i = 0; i < 1323; i++) {
            copy.cells[i] = this.cells[i];
        }
        return copy;
    }

    /**
     * Zeroes the grid and both threat tables, then sets column 0, column 20, row 0 and row 20 to
     * 4. Example: at i = 0 the last loop marks cells 0 and 440, the two opposite corners.
     */
    public final void clear() {
        int i;
        for (i = 0; i < 1323; i++) {
            this.cells[i] = 0;
        }
        for (i = 0; i < 21; i++) {
            for (int j = 0; j < 21; j++) {
                this.cells[i * 21 + j] = 0;
            }
        }
        for (i = 0; i < 21; i++) {
            this.cells[(i + 1) * 21 - 1] = 4;
            this.cells[i * 21] = 4;
        }
        for (i = 0; i < 21; i++) {
            this.cells[441 - i - 1] = 4;
            this.cells[i] = 4;
        }
    }

    /**
     * Counts the player's stones touching pos on each side along step, without reading pos itself,
     * so the answer is the same before and after a stone is put there. Each walk stops at the
     * first cell that does not match, at the latest the border. Example: two stones on one side
     * and two on the other give 4, so true.
     */
    private boolean isWinningLine(int pos, int step, int player) {
        int count = 0;
        for (int i = 1; this.cells[pos + i * step] == player; i++) {
            count++;
        }
        for (int i = 1; this.cells[pos - i * step] == player; i++) {
            count++;
        }
        return count >= 4;
    }

    /**
     * Tries the two diagonals, the column and the row in turn and stops at the first line that
     * qualifies.
     */
    private boolean isWinningMove(int pos, int player) {
        if (isWinningLine(pos, 20, player)) {
            return true;
        }
        if (isWinningLine(pos, 21, player)) {
            return true;
        }
        if (isWinningLine(pos, 22, player)) {
            return true;
        }
        return isWinningLine(pos, 1, player);
    }

    /**
     * Same walk as isWinningLine, but it appends every matching index, and pos last, to the vector
     * as Integer objects; true means at least four neighbours match.
     */
    private boolean collectLine(Vector cells, int pos, int step, int player) {
        int count = 0;
        for (int i = 1; this.cells[pos + i * step] == player; i++) {
            cells.addElement(new Integer(pos + i * step));
            count++;
        }
        for (int i = 1; this.cells[pos - i * step] == player; i++) {
            cells.addElement(new Integer(pos - i * step));
            count++;
        }
        cells.addElement(new Integer(pos));
        return count >= 4;
    }

    /**
     * The vector is emptied before each direction, so on true it holds only the cells of the line
     * found, pos included, which AiMoveTask passes in as game.marks; on false it holds the cells
     * from the row scan.
     */
    public final boolean findLine(Vector cells, int move, int player) {
        cells.removeAllElements();
        if (collectLine(cells, move, 20, player)) {
            return true;
        }
        cells.removeAllElements();
        if (collectLine(cells, move, 21, player)) {
            return true;
        }
        cells.removeAllElements();
        if (collectLine(cells, move, 22, player)) {
            return true;
        }
        cells.removeAllElements();
        return collectLine(cells, move, 1, player);
    }

    /**
     * Returns false and changes nothing for an index outside 0..440, a border cell or a cell that
     * already holds a stone; only empty (0) and candidate (3) cells accept a stone.
     */
    public final boolean placeStone(int pos, int player) {
        if (pos < 0 || pos >= 441) {
            return false;
        }
        if (this.cells[pos] == 4) {
            return false;
        }
        if (this.cells[pos] != 3 && this.cells[pos] != 0) {
            return false;
        }
        this.cells[pos] = player;
        int i;
        // Marks every empty cell one or two steps away in each of the eight directions as a
        // candidate. Border cells hold 4, not 0, so they are never marked, and a step that wraps
        // past the last column lands in a border column and is skipped as well.
        for (i = 0; i < 8; i++) {
            for (int j = 1; j <= 2; j++) {
                int nb = pos + this.directions[i] * j;
                if (nb >= 0 && nb < 441 && this.cells[nb] == 0) {
                    this.cells[nb] = 3;
                }
            }
        }
        // Refreshes the cached player-1 score of each candidate up to five steps away in every
        // direction, the only cells that can line up with the new stone. A direction stops at the
        // border but not at other stones.
        for (i = 0; i < 8; i++) {
            for (int j = 1; j <= 5; j++) {
                int nb = pos + this.directions[i] * j;
                if (nb >= 0 && nb < 441) {
                    int val = this.cells[nb];
                    if (val == 3) {
                        this.cells[nb + 441] = evaluateThreats(nb, 1);
                    }
                    if (val == 4) {
                        break;
                    }
                }
            }
        }
        // The same refresh for player 2, into the third block. The new stone's own cell is no
        // longer a candidate; its table entries keep old values, and readers skip them because
        // they only read cells marked 3.
        for (i = 0; i < 8; i++) {
            for (int j = 1; j <= 5; j++) {
                int nb = pos + this.directions[i] * j;
                if (nb >= 0 && nb < 441) {
                    int val = this.cells[nb];
                    if (val == 3) {
                        this.cells[nb + 882] = evaluateThreats(nb, 2);
                    }
                    if (val == 4) {
                        break;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Walks from pos along step. run and count first get the number of the player's stones right
     * next to pos, and closed is 1 if that run ends on the border or an opponent stone. If the run
     * ends on an empty cell and the player's stone follows, gap becomes 1, the stones past the
     * one-cell gap are added to count, and closed comes from whatever ends that second run.
     * Example: X X . X O gives run 2, gap 1, count 3, closed 1. With no adjacent stone it returns
     * all zeros at once.
     */
    private void scanLine(int pos, int step, int player, LineScan scan) {
        scan.gap = 0;
        scan.closed = 0;
        int opponent = opponent(player);
        int len = 0;
        int val;
        do {
            len++;
            val = this.cells[pos + len * step];
        } while (val == player);
        scan.run = len - 1;
        scan.count = len - 1;
        if (scan.count == 0) {
            return;
        }
        if (val == 4 || val == opponent) {
            scan.closed = 1;
            return;
        }
        val = this.cells[pos + (len + 1) * step];
        if (val == player) {
            scan.gap = 1;
            do {
                len++;
                val = this.cells[pos + len * step];
            } while (val == player);
            if (val == 4 || val == opponent) {
                scan.closed = 1;
            }
            scan.count = len - 2;
        }
    }

    /**
     * Scores a stone at pos along one line by scanning both ways and adding the halves. Four
     * contiguous neighbours return 16384 at once. Otherwise count is capped at 4; ends closed on
     * both sides zero the count unless count plus gaps reaches 4; gaps on both sides cost two
     * stones; both values are then folded to 1 to fit scoreTable. Example: two open neighbours on
     * one side and one on the other give count 3, gap 0, closed 0, so 400.
     */
    private int scorePosition(int pos, int step, int player) {
        LineScan scan = new LineScan(this);
        scanLine(pos, step, player, scan);
        int closed = scan.closed;
        int gap = scan.gap;
        int count = scan.count;
        int run = scan.run;
        scanLine(pos, -step, player, scan);
        closed += scan.closed;
        gap += scan.gap;
        count += scan.count;
        run += scan.run;
        if (run >= 4) {
            return 16384;
        }
        if (count > 4) {
            count = 4;
        }
        if (closed == 2) {
            if (count + gap < 4) {
                count = 0;
            }
            closed = 1;
        }
        if (gap == 2) {
            count -= 2;
            if (count < 0) {
                count = 0;
            }
            gap = 1;
        }
        return scoreTable[count][gap][closed];
    }

    /**
     * Adds the four line scores and counts the lines scoring 10 or more. Two or more such lines
     * raise the total by half, and three or more also double it while it is under 80. Example: two
     * lines of 42 give 84, raised to 126; three lines of 10 give 30, raised to 45, then doubled to
     * 90. The result is capped at 16384.
     */
    private int evaluateThreats(int pos, int player) {
        int total = 0;
        int strong = 0;
        int score = scorePosition(pos, 22, player);
        total += score;
        if (score >= 10) {
            strong++;
        }
        score = scorePosition(pos, 20, player);
        total += score;
        if (score >= 10) {
            strong++;
        }
        score = scorePosition(pos, 21, player);
        total += score;
        if (score >= 10) {
            strong++;
        }
        score = scorePosition(pos, 1, player);
        total += score;
        if (score >= 10) {
            strong++;
        }
        if (strong > 1) {
            total = (total * 3) / 2;
        }
        if (strong > 2 && total < 80) {
            total <<= 1;
        }
        return total >= 16384 ? 16384 : total;
    }

    /**
     * Plain sum of the four line scores without the multi-line bonus, capped at 16384; only
     * negamax's playout test calls it.
     */
    private int sumThreats(int pos, int player) {
        int total = scorePosition(pos, 22, player);
        total += scorePosition(pos, 21, player);
        total += scorePosition(pos, 20, player);
        total += scorePosition(pos, 1, player);
        return total >= 16384 ? 16384 : total;
    }

    /**
     * Greedy pick: each candidate scores its own cached threat plus half the opponent's, capped at
     * 16384. Example: own 126 and opponent 42 give 126 + 21 = 147. The strict comparison keeps the
     * lowest index on a tie; with no candidate, score stays -1 and cell keeps the value MoveResult
     * starts with.
     */
    private MoveResult findBestCell(int player) {
        int mineBase;
        int vulnerableBase;
        if (player == 1) {
            mineBase = 441;
            vulnerableBase = 882;
        } else {
            mineBase = 882;
            vulnerableBase = 441;
        }
        MoveResult best = new MoveResult(this);
        best.score = -1;
        for (int i = 0; i < 441; i++) {
            if (this.cells[i] == 3) {
                int score = this.cells[mineBase + i] + ((this.cells[vulnerableBase + i] * 2) / 4);
                if (score > 16384) {
                    score = 16384;
                }
                if (score > best.score) {
                    best.score = score;
                    best.cell = i;
                }
            }
        }
        return best;
    }

    /**
     * Fills outer with a cell and a score seen from player's side. It starts from the greedy cell
     * and keeps it when that cell already completes five. At depth 0 it runs a forced-move playout
     * and a static count; above that it searches the ten highest-ranked candidates on board
     * copies, negating each child's score.
     */
    private void negamax(int player, MoveResult outer, int depth, int alpha, int beta) {
        MoveResult best = findBestCell(player);
        outer.copyFrom(best);
        if (isWinningMove(outer.cell, player)) {
            return;
        }
        if (depth == 0) {
            int rootPlayer = player;
            // forced-move lookahead is played out on a copy of the board
            Board scratch = copy();

            SearchState quiescence = new SearchState(this);
            MoveResult qBest = new MoveResult(scratch);
            quiescence.player = rootPlayer;
            quiescence.depth = 0;
            qBest.copyFrom(scratch.findBestCell(quiescence.player));
            boolean found = false;
            int qResult = 0;
            // Each pass plays the greedy cell for the side to move while that cell scores at least
            // 90 and its local value, its own line scores plus half the opponent's, exceeds 62,
            // then hands the move over; a quieter position ends the playout. A cell that completes
            // five ends it as a win for the side that moved, and a capped 16384 on the very first
            // pick counts as an immediate win.
            while (true) {
                if (qBest.score < 90) {
                    break;
                }
                if (quiescence.depth == 0 && qBest.score == 16384) {
                    found = true;
                    qResult = 1;
                    break;
                }
                int defenseBonus = scratch.sumThreats(qBest.cell, opponent(quiescence.player)) / 2;
                int localScore = defenseBonus + scratch.sumThreats(qBest.cell, quiescence.player);
                if (localScore <= 62) {
                    break;
                }
                // depth is raised before the win test, so a win on the first forced move is scored
                // with depth 1.
                quiescence.depth++;
                if (scratch.isWinningMove(qBest.cell, quiescence.player)) {
                    found = true;
                    qResult = quiescence.player == rootPlayer ? 1 : -1;
                    break;
                }
                scratch.placeStone(qBest.cell, quiescence.player);
                quiescence.player = opponent(quiescence.player);
                qBest.copyFrom(scratch.findBestCell(quiescence.player));
            }
            // A playout win is scored by its length: 1400 less 50 per forced move, with the length
            // capped at 12, signed for the root player. Example: an opponent win after 3 moves
            // gives (1400 - 150) * -1 = -1250; at 12 or more moves the size is 800.
            if (found) {
                if (quiescence.depth == 0) {
                    outer.score = 16384;
                } else {
                    if (quiescence.depth > 12) {
                        quiescence.depth = 12;
                    }
                    int winScore = 1400;
                    while (quiescence.depth != 0) {
                        winScore -= 50;
                        quiescence.depth--;
                    }
                    outer.score = winScore * qResult;
                }
                return;
            }
            // Static count of the final scratch position from the side to move: the highest own
            // threat among candidates plus the sum of own minus opponent threats over all
            // candidates, clamped to ±16384 and negated when the side to move is not the root
            // player. With no candidate it is -5000 before that sign change.
            int myOffset;
            int oppOffset;
            if (quiescence.player == 1) {
                myOffset = 441;
                oppOffset = 882;
            } else {
                myOffset = 882;
                oppOffset = 441;
            }
            int highDanger = -5000;
            int tempo = 0;
            for (int ci = 0; ci < 441; ci++) {
                if (scratch.cells[ci] == 3) {
                    int myThreat = scratch.cells[myOffset + ci];
                    int oppThreat = scratch.cells[oppOffset + ci];
                    tempo += myThreat - oppThreat;
                    if (myThreat > highDanger) {
                        highDanger = myThreat;
                    }
                }
            }
            int finalScore = highDanger + tempo;
            if (finalScore > 16384) {
                finalScore = 16384;
            }
            if (finalScore < -16384) {
                finalScore = -16384;
            }
            if (quiescence.player != rootPlayer) {
                finalScore = -finalScore;
            }
            outer.score = finalScore;
            return;
        }
        // Every candidate is scored as findBestCell does and passed to candidates.insert.
        CandidateList candidates = new CandidateList(this);
        MoveResult innerResult = new MoveResult(this);
        candidates.reset();
        int myThreatBase;
        int oppThreatBase;
        if (player == 1) {
            myThreatBase = 441;
            oppThreatBase = 882;
        } else {
            myThreatBase = 882;
            oppThreatBase = 441;
        }
        MoveResult mr = new MoveResult(this);
        for (int ci = 0; ci < 441; ci++) {
            if (this.cells[ci] == 3) {
                mr.cell = ci;
                mr.score = this.cells[myThreatBase + ci] + ((this.cells[oppThreatBase + ci] * 2) / 4);
                if (mr.score > 16384) {
                    mr.score = 16384;
                }
                candidates.insert(mr);
            }
        }
        int opponent = opponent(player);
        // Each child search plays its move on a fresh copy, so this board stays as it was, and
        // runs for the opponent with the window negated and swapped.
        Board ab = copy();
        // Full-window search of the top candidate first. CandidateList keeps candidates sorted
        // by score, highest first.
        int topCell = candidates.entries[0].cell;
        ab.placeStone(topCell, player);
        ab.negamax(opponent, innerResult, depth - 1, -beta, -alpha);
        int rescore = -innerResult.score;
        outer.score = rescore;
        outer.cell = topCell;
        // A score above beta or a win cuts off the remaining candidates; otherwise a better score
        // becomes the new alpha.
        if (rescore > beta || rescore >= 16384) {
            return;
        }
        if (rescore > alpha) {
            alpha = rescore;
        }
        // The next nine candidates are first probed with the zero-width window (-alpha, -alpha),
        // which only tells whether a move beats alpha. Only moves that do are searched again with
        // the full window, and a cutoff or a win in either search returns at once; outer keeps the
        // best score and cell from all of these searches.
        for (int i = 1; i < 10; i++) {
            ab = copy();
            int cell = candidates.entries[i].cell;
            ab.placeStone(cell, player);
            ab.negamax(opponent, innerResult, depth - 1, -alpha, -alpha);
            rescore = -innerResult.score;
            if (rescore > outer.score) {
                outer.score = rescore;
                outer.cell = cell;
            }
            if (rescore > alpha) {
                if (rescore > beta || rescore >= 16384) {
                    return;
                }
                ab.negamax(opponent, innerResult, depth - 1, -beta, -alpha);
                rescore = -innerResult.score;
                if (rescore > alpha) {
                    alpha = rescore;
                }
                if (rescore > outer.score) {
                    outer.score = rescore;
                    outer.cell = cell;
                }
                if (rescore > beta || rescore >= 16384) {
                    return;
                }
            }
        }
    }

    /**
     * depth is the search depth, which AiMoveTask takes from the saved level. A candidate that
     * completes five for player comes first, then one that would complete five for the opponent;
     * either returns with score 9999 and no search.
     */
    public final MoveResult findMove(int player, int depth) {
        MoveResult result = new MoveResult(this);
        boolean foundWin = false;
        for (int i = 0; i < 441; i++) {
            if (this.cells[i] == 3 && isWinningMove(i, player)) {
                result.cell = i;
                foundWin = true;
                break;
            }
        }
        if (!foundWin) {
            int opponent = opponent(player);
            for (int i = 0; i < 441; i++) {
                if (this.cells[i] == 3 && isWinningMove(i, opponent)) {
                    result.cell = i;
                    foundWin = true;
                    break;
                }
            }
        }
        if (foundWin) {
            result.score = 9999;
            return result;
        }
        // aspiration search around the previous score, widening the window on failure
        int start = this.lastScore[player] - 50;
        int end = this.lastScore[player] + 50;
        int score = 0;
        // Each pass keeps the window width: a fail high moves the window to start at the score
        // with twice the width, a fail low makes it end at the score with twice the width, and a
        // score inside sets start and end equal, which ends the loop; a score of 16384 also ends
        // it. Example: lastScore 0 gives [-50, 50]; a result of 120 moves it to [120, 320]; a
        // result of 200 there stops the loop and 200 is stored.
        while (start != end && score < 16384) {
            int size = end - start;
            negamax(player, result, depth, start, end);
            score = result.score;
            if (score > end) {
                start = score;
                end = score + (size << 1);
                continue;
            }
            if (score < start) {
                end = score;
                start = score - (size << 1);
                continue;
            }
            end = score;
            start = score;
        }
        this.lastScore[player] = score;
        return result;
    }

    /**
     * Maps 1 to 2 and every other value to 1.
     */
    public static int opponent(int player) {
        if (player == 1) {
            return 2;
        }
        return 1;
    }

    /**
     * Converts zero-based playable coordinates to an index inside the border, with x stepping by
     * rows of 21 and y by single cells; rowOf and colOf undo it. Example: toIndex(0, 0) is 22, and
     * rowOf(22) and colOf(22) are both 0.
     */
    public static int toIndex(int x, int y) {
        return ((x + 1) * 21) + (y + 1);
    }

    public static int rowOf(int cell) {
        return (cell / 21) - 1;
    }

    public static int colOf(int cell) {
        return (cell % 21) - 1;
    }
}
