/**
 * Runs one full exchange off the UI thread: the human's move is placed, then the AI replies. Both
 * halves hand off through the static Game fields.
 */
final class AiMoveTask implements Runnable {
    private Game game;
    private int move;

    public AiMoveTask(Game game, int move) {
        this.game = game;
        this.move = move;
    }

    private static void waitForSync() {
        while (Game.animStep < 4) {
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public final void run() {
        Game.moveInProgress = true;
        Game.targetSide = Game.playerSide;
        Game.targetIndex = this.move;
        Game.lastAnimTime = 0L;
        // Setting animStep to 0 and then waiting until it reaches 4 gives the other side of the
        // handshake time to advance it before the stone goes on the board. Nothing in this method
        // raises it.
        Game.animStep = 0;
        waitForSync();
        Game.animFrame = 7;
        this.game.solver = this;
        this.game.board.placeStone(this.move, Game.playerSide);
        // Resetting animStep to -1 ends the handshake, so waitForSync only blocks again after the
        // next reset to 0.
        Game.animStep = -1;
        Game.moveCount++;
        if (Game.moveCount >= Game.boardSize) {
            Game.animFrame = -1;
            this.game.solver = null;
            // 666 marks a drawn game once the move limit is reached. It is checked before the win
            // test, so a winning stone on the last allowed move is scored as a draw.
            Game.winner = 666;
            return;
        }
        if (this.game.board.findLine(this.game.marks, this.move, Game.playerSide)) {
            Game.animFrame = -1;
            this.game.solver = null;
            MainMidlet.saveData.wins++;
            MainMidlet.saveData.save();
            // On-screen tallies are capped at 99, while the saved wins counter is not capped.
            this.game.playerWins = Math.min(this.game.playerWins + 1, 99);
            Game.lastBlinkTime = 0L;
            Game.winner = Game.playerSide;
            return;
        }
        MoveResult result = this.game.board.newResult();
        int level = MainMidlet.saveData.level;
        // level counts how many failures are left. Every retry still searches at MainMidlet.saveData.level
        // rather than at the decremented value.
        while (level >= 0) {
            try {
                result = this.game.board.findMove(Game.aiSide, MainMidlet.saveData.level);
                break;
            } catch (Exception e) {
                level--;
                // When every search attempt has thrown, the first candidate cell (value 3) in
                // board order is used as a fallback.
                if (level < 0) {
                    for (int i = 0; i < 441; i++) {
                        if (this.game.board.cells[i] == 3) {
                            result.cell = i;
                            break;
                        }
                    }
                }
            }
        }
        this.game.selectCell(result.cell);
        Game.animFrame = -1;
        Game.targetIndex = result.cell;
        Game.lastAnimTime = 0L;
        Game.targetSide = Game.aiSide;
        Game.animStep = 0;
        waitForSync();
        this.game.board.placeStone(result.cell, Game.aiSide);
        Game.animStep = -1;
        Game.moveCount++;
        if (Game.moveCount >= Game.boardSize) {
            Game.animFrame = -1;
            this.game.solver = null;
            Game.winner = 666;
            return;
        }
        if (this.game.board.findLine(this.game.marks, result.cell, Game.aiSide)) {
            this.game.aiWins = Math.min(this.game.aiWins + 1, 99);
            MainMidlet.saveData.losses++;
            MainMidlet.saveData.save();
            Game.lastBlinkTime = 0L;
            Game.winner = Game.aiSide;
        }
        // The AI-win branch does not return, so on an AI win the task is still cleared and
        // moveInProgress is reset.
        this.game.solver = null;
        Game.pendingTurn = Game.playerSide;
        Game.moveInProgress = false;
    }
}
