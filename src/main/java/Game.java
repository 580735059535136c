/*
 * Runs a stone-placing board game on a full-screen canvas. The board is seen through a scrolling
 * window, a keypad cursor moves over 19 columns and rows, and a status bar shows win counts, turn
 * markers and results. run() queues itself again through Display.callSerially, paces frames to
 * about 20 ms, moves the thinking, placement and blink timers on and repaints. keyPressed moves
 * the cursor, or on fire starts an AiMoveTask on a new thread for the chosen cell. Cursor, view,
 * turn and animation state are static fields shared by all instances, and reset() sets them up for
 * a new game.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

    /**
     * Cell values read by paint: 1 and 2 are drawn as the two stone images, and keyPressed only
     * accepts a move on a cell holding 0 or 3.
     */
    Board board;
    /**
     * Set to null by reset; while it is null the soft keys leave for the main menu instead of
     * acting as fire.
     */
    AiMoveTask solver;
    /**
     * Cursor position in board coordinates, kept within 0..maxView by the move helpers.
     */
    private static int cursorY;
    private static int cursorX;
    /**
     * Top-left board cell of the visible window; paint subtracts these to turn board coordinates
     * into screen positions.
     */
    private static int viewX;
    private static int viewY;
    /**
     * Size of one frame of the stone strip images; the grid pitch is one pixel more.
     */
    private static int cellWidth;
    private static int cellHeight;
    /**
     * Sides are 1 and 2: side 1 is drawn with images[3] and counted in the left status slot, side
     * 2 with images[1] and the right slot.
     */
    static int playerSide;
    static int aiSide;
    /**
     * Side whose turn marker the status bar shows.
     */
    static int pendingTurn;
    /**
     * -1 hides the thinking indicator; otherwise it is an index into MainMidlet.images that cycles
     * 7, 8, 9.
     */
    static int animFrame;
    /**
     * -1 while play continues; otherwise the winning side, or 666, which shows images[0] and skips
     * the mark highlights.
     */
    static int winner;
    /**
     * Board index and side of the stone being animated; animStep is its frame from 0 to 4, or -1
     * when no stone is animating.
     */
    static int targetIndex;
    static int targetSide;
    static int animStep;
    private static int visibleCols;
    private static int visibleRows;
    /**
     * Highest cursor coordinate on both axes.
     */
    private static int maxView;
    static int boardSize;
    static int moveCount;
    static boolean moveInProgress;
    int aiWins;
    int playerWins;
    private boolean exited;
    /**
     * Board indices, boxed as Integer, that are highlighted under their stones while a result
     * blinks.
     */
    Vector marks = new Vector(8);
    private static boolean blink;
    /**
     * Timestamps of the last step of each animation, compared with the clock in run().
     */
    private static long lastFrameTime = 0L;
    static long lastAnimTime = 0L;
    static long lastBlinkTime = 0L;

    public Game() {
        this.setFullScreenMode(true);
        exited = false;
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        board = new Board();
        // images[3] is a strip of five frames, so one cell is a fifth of its width.
        cellWidth = MainMidlet.images[3].getWidth() / 5;
        cellHeight = MainMidlet.images[3].getHeight();
        // The visible grid is as many pitch-wide cells as fit into 164 by 178 pixels; a cell width
        // of 8 gives 164 / 9 = 18 columns.
        visibleCols = 164 / (cellWidth + 1);
        visibleRows = 178 / (cellHeight + 1);
        maxView = 18;
        boardSize = 361;
    }

    /**
     * Sleeps out the rest of a 20 ms frame, then queues run() again. A frame that took 5 ms sleeps
     * 15 ms, and one over 20 ms is queued at once. Interrupted sleeps are ignored.
     */
    private void scheduleFrame(long frameStart, long frameEnd) {
        long elapsed;
        if ((elapsed = frameEnd - frameStart) < 20L) {
            try {
                Thread.sleep(20L - elapsed);
            } catch (Exception e) {
            }
        }
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    public final void run() {
        // The loop stops once the game is left or another screen is current, because nothing
        // queues the next frame; showNotify starts it again.
        if (!exited && Display.getDisplay(MainMidlet.instance).getCurrent() == this) {
            long l;
            l = System.currentTimeMillis();

            // Thinking indicator advances every 150 ms.
            if (animFrame != -1 && System.currentTimeMillis() - lastFrameTime > 150L) {
                if (animFrame == 7) {
                    animFrame = 8;
                } else if (animFrame == 8) {
                    animFrame = 9;
                } else if (animFrame == 9) {
                    animFrame = 7;
                }

                lastFrameTime = System.currentTimeMillis();
            }

            // Placement animation advances every 75 ms and stays on frame 4, the frame used for a
            // settled stone.
            if (animStep != -1 && System.currentTimeMillis() - lastAnimTime > 75L) {
                animStep = animStep < 4 ? ++animStep : 4;
                lastAnimTime = System.currentTimeMillis();
            }

            // While a result is shown, blink stays on for 850 ms and off for 350 ms.
            if (winner != -1 && System.currentTimeMillis() - lastBlinkTime > (blink ? 850 : 350)) {
                blink = !blink;
                lastBlinkTime = System.currentTimeMillis();
            }

            repaint();
            scheduleFrame(l, System.currentTimeMillis());
            return;
        }
    }

    protected final void showNotify() {
        exited = false;
        // Passing zeros gives an elapsed time of 0, so the first frame waits the full 20 ms.
        scheduleFrame(0L, 0L);
    }

    protected final void keyPressed(int keyCode) {
        // 999 matches no game action, so a soft key can only reach the fire branch through
        // KEY_NUM5.
        int action = 999;
        if (Math.abs(keyCode) != 21 && Math.abs(keyCode) != 22) {
            action = getGameAction(keyCode);
        } else {
            // Soft keys leave the game when no move task exists, otherwise they act as fire.
            if (solver == null) {
                exited = true;
                MainMidlet.showMainMenu();
                return;
            }
            keyCode = Canvas.KEY_NUM5;
        }

        if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            // Any fire after the game has ended starts a new game.
            if (winner != -1) {
                reset();
                return;
            }

            int idx = Board.toIndex(cursorY, cursorX);
            int cell = board.cells[idx];
            // The turn marker switches to the AI before the task starts, so the status bar shows
            // it on the next repaint.
            if (idx >= 0 && idx < 441 && (cell == 3 || cell == 0)) {
                pendingTurn = aiSide;
                repaint();
                AiMoveTask task = new AiMoveTask(this, Board.toIndex(cursorY, cursorX));
                // The move task runs on its own thread so this event thread can keep painting.
                new Thread(task).start();
            }
        }

        if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            moveUp();
        }

        if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            moveDown();
        }

        if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            moveRight();
        }

        if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            moveLeft();
        }

        // Diagonal keys combine two single steps, and each is clamped on its own, so at an edge
        // only the free axis moves.
        if (keyCode == Canvas.KEY_NUM1) {
            moveLeft();
            moveUp();
        }

        if (keyCode == Canvas.KEY_NUM3) {
            moveRight();
            moveUp();
        }

        if (keyCode == Canvas.KEY_NUM7) {
            moveLeft();
            moveDown();
        }

        if (keyCode == Canvas.KEY_NUM9) {
            moveRight();
            moveDown();
        }
    }

    /**
     * Scrolls the view up one row when the cursor passes above its top edge.
     */
    private static void moveUp() {
        if (cursorY > 0) {
            --cursorY;
            if (cursorY - viewY < 0 && viewY > 0) {
                --viewY;
            }
        }
    }

    /**
     * Scrolls only while the view's bottom edge is short of the last row. With 10 visible rows
     * viewY stops at 9, showing rows 9 to 18.
     */
    private static void moveDown() {
        if (cursorY < maxView) {
            ++cursorY;
            if (cursorY - viewY >= visibleRows && viewY <= maxView - visibleRows) {
                ++viewY;
            }
        }
    }

    /**
     * Same rule as moveDown, applied to columns.
     */
    private static void moveRight() {
        if (cursorX < maxView) {
            ++cursorX;
            if (cursorX - viewX >= visibleCols && viewX <= maxView - visibleCols) {
                ++viewX;
            }
        }
    }

    private static void moveLeft() {
        if (cursorX > 0) {
            --cursorX;
            if (cursorX - viewX < 0 && viewX > 0) {
                --viewX;
            }
        }
    }

    /**
     * Moves the cursor to a board index as its column and row.
     */
    final void selectCell(int index) {
        moveCursorTo(Board.colOf(index), Board.rowOf(index));
    }

    /**
     * Walks the cursor one step at a time, so the view scrolls just as with key presses;
     * horizontal steps come first.
     */
    private void moveCursorTo(int x, int y) {
        int dx;
        int dy;
        dx = x - cursorX;
        dy = y - cursorY;
        int i;
        if (dx != 0) {
            if (dx > 0) {
                for (i = 0; i < dx; ++i) {
                    moveRight();
                }
            } else {
                for (dx = -dx, i = 0; i < dx; ++i) {
                    moveLeft();
                }
            }
        }

        if (dy != 0) {
            if (dy > 0) {
                for (i = 0; i < dy; ++i) {
                    moveDown();
                }
            } else {
                for (dy = -dy, i = 0; i < dy; ++i) {
                    moveUp();
                }
            }
        }
    }

    public final void paint(Graphics graphics) {
        // Fixed 176 by 204 drawing area; later steps narrow the clip to one cell and then restore
        // it.
        graphics.setClip(0, 0, 176, 204);
        graphics.drawImage(MainMidlet.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        Graphics boardGraphics = graphics;
        boardGraphics.setClip(0, 0, 176, 204);
        boardGraphics.setColor(127, 84, 33);
        // Grid origin is (7, 21), with rectangles one pixel larger than a cell.
        for (int x = 0; x < visibleCols; ++x) {
            for (int y = 0; y < visibleRows; ++y) {
                boardGraphics.drawRect(7 + x * (cellWidth + 1), 21 + y * (cellHeight + 1),
                        cellWidth + 1, cellHeight + 1);
            }
        }

        // Edge ticks show that the board continues beyond the visible area.
        if (cursorX - viewX < 0 || viewX > 0) {
            for (int i = 0; i < visibleRows; ++i) {
                int y = 21 + i * (cellHeight + 1);
                boardGraphics.drawLine(7, y, 5, y);
            }
        }

        if (cursorX - viewX >= visibleCols || viewX <= maxView - visibleCols) {
            for (int i = 0; i < visibleRows; ++i) {
                int x = 7 + visibleCols * (cellWidth + 1);
                int y = 21 + i * (cellHeight + 1);
                boardGraphics.drawLine(x, y, x + 2, y);
            }
        }

        if (cursorY - viewY < 0 || viewY > 0) {
            for (int i = 0; i < visibleCols; ++i) {
                int x = 7 + i * (cellWidth + 1);
                boardGraphics.drawLine(x, 21, x, 19);
            }
        }

        if (cursorY - viewY >= visibleRows || viewY <= maxView - visibleRows) {
            for (int i = 0; i < visibleCols; ++i) {
                int x = 7 + i * (cellWidth + 1);
                int y = 21 + visibleRows * (cellHeight + 1);
                boardGraphics.drawLine(x, y, x, y + 2);
            }
        }

        // An animating stone takes priority over the cursor, and the cursor is hidden while a move
        // is in progress.
        if (animStep != -1) {
            int x = Board.colOf(targetIndex);
            int y = Board.rowOf(targetIndex);
            x = 7 + (x - viewX) * (cellWidth + 1) + 1;
            y = 21 + (y - viewY) * (cellHeight + 1) + 1;
            boardGraphics.setClip(x, y, cellWidth, cellHeight);
            // Shifting the strip left by animStep frames shows frame animStep inside the cell
            // clip.
            boardGraphics.drawImage(MainMidlet.images[targetSide == 2 ? 1 : 3],
                    x - animStep * cellWidth, y, Graphics.TOP | Graphics.LEFT);
        } else if (!moveInProgress) {
            int x = 7 + (cursorX - viewX) * (cellWidth + 1) + 1;
            int y = 21 + (cursorY - viewY) * (cellHeight + 1) + 1;
            boardGraphics.setClip(x, y, cellWidth, cellHeight);
            boardGraphics.drawImage(MainMidlet.images[playerSide == 2 ? 2 : 4], x, y,
                    Graphics.TOP | Graphics.LEFT);
        }

        // Only cells inside the view window are drawn, and empty cells draw nothing.
        for (int col = viewX; col < viewX + visibleCols; ++col) {
            for (int row = viewY; row < viewY + visibleRows; ++row) {
                Image image = null;
                int cell;
                if ((cell = board.cells[Board.toIndex(row, col)]) == 1) {
                    image = MainMidlet.images[3];
                } else if (cell == 2) {
                    image = MainMidlet.images[1];
                }
                if (image != null) {
                    int x = 7 + (col - viewX) * (cellWidth + 1) + 1;
                    int y = 21 + (row - viewY) * (cellHeight + 1) + 1;
                    boardGraphics.setClip(x, y, cellWidth, cellHeight);
                    // Highlights are drawn beneath the stone during the off phase of the blink, so
                    // the marked stones alternate with the result message.
                    if (winner != -1 && winner != 666 && !blink) {
                        Enumeration e = marks.elements();
                        while (e.hasMoreElements()) {
                            int index = ((Integer) e.nextElement()).intValue();
                            int markCol = Board.colOf(index);
                            int markRow = Board.rowOf(index);
                            if (markCol == col && markRow == row) {
                                boardGraphics.setColor(230, 149, 58);
                                boardGraphics.fillRect(x, y, cellWidth + 1, cellHeight + 1);
                                boardGraphics.setColor(127, 84, 33);
                                boardGraphics.drawRect(x, y, cellWidth + 1, cellHeight + 1);
                            }
                        }
                    }

                    // Shifted left by four frames to show the last, settled frame of the strip.
                    boardGraphics.drawImage(image, x - (cellWidth << 2), y, Graphics.TOP
                            | Graphics.LEFT);
                }
            }
        }

        Graphics hudGraphics = graphics;
        int i = 0;
        // Left slot: a side 1 stone clipped to one frame, then its count.
        hudGraphics.setClip(3, 2, cellWidth, cellHeight);
        hudGraphics.drawImage(MainMidlet.images[3], 3 - (cellWidth << 2), 2, Graphics.TOP
                | Graphics.LEFT);
        hudGraphics.setClip(0, 0, 176, 204);
        int i2 = 3 + (cellWidth + 2);
        // playerWins is shown next to the player's stone color and aiWins next to the other.
        MainMidlet.drawNumber(playerSide == 1 ? playerWins : aiWins, 2, hudGraphics,
                MainMidlet.images[14], i2, 5);
        // Moves past the count. A digit is a tenth of images[14] wide, so 6-pixel digits advance x
        // by (6 + 1) * 2 = 14.
        i2 += MainMidlet.images[14].getWidth() / 10 + 1 << 1;
        if (pendingTurn == 1) {
            hudGraphics.setClip(0, 0, 176, 204);
            if (winner == -1) {
                hudGraphics.drawImage(MainMidlet.images[12], i2, 3, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Right slot mirrors the left one, working leftward from the screen edge.
        i2 = 176 - cellWidth - 3;
        hudGraphics.setClip(i2, 2, cellWidth, cellHeight);
        hudGraphics.drawImage(MainMidlet.images[1], i2 - (cellWidth << 2), 2, Graphics.TOP
                | Graphics.LEFT);
        hudGraphics.setClip(0, 0, 176, 204);
        i2 -= 2;
        i2 -= MainMidlet.images[14].getWidth() / 10 + 1 << 1;
        MainMidlet.drawNumber(playerSide == 2 ? playerWins : aiWins, 2, hudGraphics,
                MainMidlet.images[14], i2, 5);
        i2 -= MainMidlet.images[13].getWidth();
        i2 -= 2;
        if (pendingTurn == 2) {
            hudGraphics.setClip(0, 0, 176, 204);
            if (winner == -1) {
                hudGraphics.drawImage(MainMidlet.images[13], i2, 3, Graphics.TOP | Graphics.LEFT);
            }
        }

        // The result image shows only during the on phase of the blink; images[10] means the
        // player won and images[11] the other side.
        if (winner != -1) {
            hudGraphics.setClip(0, 0, 176, 204);
            if (blink) {
                if (winner == 666) {
                    hudGraphics.drawImage(MainMidlet.images[0], 88, 102, Graphics.HCENTER
                            | Graphics.VCENTER);
                } else {
                    hudGraphics.drawImage(MainMidlet.images[winner == playerSide ? 10 : 11], 88,
                            102, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        } else {
            hudGraphics.setClip(0, 0, 176, 204);
            // The thinking indicator is drawn beside the AI's slot: left at x 5 for side 1, right
            // at x 141 otherwise.
            if (animFrame != -1) {
                if (aiSide == 1) {
                    hudGraphics.drawImage(MainMidlet.images[5], 1, 11, Graphics.TOP | Graphics.LEFT);
                    i = 5;
                } else {
                    hudGraphics.drawImage(MainMidlet.images[6], 137, 11, Graphics.TOP | Graphics.LEFT);
                    i = 141;
                }

                hudGraphics.drawImage(MainMidlet.images[animFrame], i, 17, Graphics.TOP
                        | Graphics.LEFT);
            }
        }
    }

    public final void reset() {
        winner = -1;
        board.clear();
        // When playerSide is 2, the player starts on an empty board. Otherwise aiSide opens on
        // the centre point (9,9) and the turn passes to the player.
        aiSide = Board.opponent(playerSide = MainMidlet.saveData.firstMove);
        if (playerSide == 2) {
            pendingTurn = playerSide;
        } else {
            pendingTurn = aiSide;
        }

        winner = -1;
        solver = null;
        animFrame = -1;
        targetSide = -1;
        animStep = -1;
        moveInProgress = false;
        blink = true;
        cursorY = cursorX = 0;
        viewY = viewX = 0;
        moveCount = 0;
        // Cursor and view were zeroed just above, so this walk also scrolls the view to keep (9,9)
        // visible.
        moveCursorTo(9, 9);
        if (pendingTurn == aiSide) {
            board.placeStone(Board.toIndex(9, 9), aiSide);
            ++moveCount;
            pendingTurn = playerSide;
        }
    }
}
