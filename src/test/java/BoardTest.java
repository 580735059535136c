/*
 * Unit tests of Board's rules and move search. Each test builds a fresh board with clear and
 * placeStone, then checks findMove's choice, placeStone's refusals or findLine's result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * The rules the game rests on. Coordinates are (row, col) on the 19x19 playing area.
 */
public class BoardTest {

    /**
     * Places every given stone for one side, converting (row, col) to a cell index with toIndex.
     */
    private static Board board(int side, int[][] stones) {
        Board board = new Board();
        board.clear();
        for (int i = 0; i < stones.length; i++) {
            board.placeStone(Board.toIndex(stones[i][0], stones[i][1]), side);
        }
        return board;
    }

    @Test
    public void anOpenWinIsTakenBeforeABlock() {
        // Side 1 holds four in row 9 (cols 5–8), while side 2 holds four in col 3 (rows 3–6).
        Board board = board(1, new int[][]{{9, 5}, {9, 6}, {9, 7}, {9, 8}});
        board.placeStone(Board.toIndex(3, 3), 2);
        board.placeStone(Board.toIndex(4, 3), 2);
        board.placeStone(Board.toIndex(5, 3), 2);
        board.placeStone(Board.toIndex(6, 3), 2);
        // Side 1 is expected to finish its own five at (9,4) or (9,9), scoring 9999, rather than
        // block side 2's column.
        MoveResult move = board.findMove(1, 1);
        assertEquals(9999, move.score);
        assertTrue(move.cell == Board.toIndex(9, 4) || move.cell == Board.toIndex(9, 9));
    }

    @Test
    public void theOpponentsFiveIsBlocked() {
        // Side 2's diagonal starts at the (0,0) corner, so the border closes one end and (4,4) is
        // the only cell that stops five.
        Board board = board(2, new int[][]{{0, 0}, {1, 1}, {2, 2}, {3, 3}});
        board.placeStone(Board.toIndex(12, 12), 1);
        MoveResult move = board.findMove(1, 1);
        assertEquals(Board.toIndex(4, 4), move.cell);
    }

    @Test
    public void theSearchAnswersOnACandidateCell() {
        Board board = board(2, new int[][]{{9, 9}});
        // Levels 0 to 2 are all checked: the cell the search returns must hold 3 in cells.
        for (int level = 0; level <= 2; level++) {
            int cell = board.findMove(1, level).cell;
            assertEquals(3, board.cells[cell]);
        }
    }

    @Test
    public void aBorderOrTakenCellIsRefused() {
        Board board = board(1, new int[][]{{9, 9}});
        assertFalse(board.placeStone(Board.toIndex(9, 9), 2));
        // (-1,4) lies outside the 19x19 area, and 441 is one past the last index of the 21x21
        // grid.
        assertFalse(board.placeStone(Board.toIndex(-1, 4), 2));
        assertFalse(board.placeStone(441, 2));
        // The refused placement must leave the original side-1 stone in place.
        assertEquals(1, board.cells[Board.toIndex(9, 9)]);
    }

    @Test
    public void findLineGivesTheWinningFiveOnly() {
        // Four side-2 stones run up the anti-diagonal from (17,15) to (14,18); the stone at
        // (13,13) lies apart from that line.
        Board board = board(2, new int[][]{{14, 18}, {15, 17}, {16, 16}, {17, 15}, {13, 13}});
        Vector line = new Vector();
        // With four stones there is no five, so findLine returns false.
        assertFalse(board.findLine(line, Board.toIndex(17, 15), 2));
        board.placeStone(Board.toIndex(18, 14), 2);
        // The fifth stone at (18,14) completes the line, and the same Vector is then filled with
        // exactly those five cells.
        assertTrue(board.findLine(line, Board.toIndex(18, 14), 2));
        assertEquals(5, line.size());
        assertTrue(line.contains(Integer.valueOf(Board.toIndex(14, 18))));
        assertFalse(line.contains(Integer.valueOf(Board.toIndex(13, 13))));
    }
}
