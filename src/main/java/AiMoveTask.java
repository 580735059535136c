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
        while (Game.syncStep < 4) {
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public final void run() {
        Game.running = true;
        Game.turn = Game.humanPlayer;
        Game.lastCell = this.move;
        Game.turnStart = 0L;
        // Setting syncStep to 0 and then waiting until it reaches 4 gives the other side of the
        // handshake time to advance it before the stone goes on the board. Nothing in this method
        // raises it.
        Game.syncStep = 0;
        waitForSync();
        Game.status = 7;
        this.game.task = this;
        this.game.board.placeStone(this.move, Game.humanPlayer);
        // Resetting syncStep to -1 ends the handshake, so waitForSync only blocks again after the
        // next reset to 0.
        Game.syncStep = -1;
        Game.moveCount++;
        if (Game.moveCount >= Game.moveLimit) {
            Game.status = -1;
            this.game.task = null;
            // 666 marks a drawn game once the move limit is reached. It is checked before the win
            // test, so a winning stone on the last allowed move is scored as a draw.
            Game.result = 666;
            return;
        }
        if (this.game.board.findLine(this.game.line, this.move, Game.humanPlayer)) {
            Game.status = -1;
            this.game.task = null;
            X.saveData.wins++;
            X.saveData.save();
            // On-screen tallies are capped at 99, while the saved wins counter is not capped.
            this.game.humanWins = Math.min(this.game.humanWins + 1, 99);
            Game.lastTime = 0L;
            Game.result = Game.humanPlayer;
            return;
        }
        MoveResult result = this.game.board.newResult();
        int level = X.saveData.level;
        // level counts how many failures are left. Every retry still searches at X.saveData.level
        // rather than at the decremented value.
        while (level >= 0) {
            try {
                result = this.game.board.findMove(Game.aiPlayer, X.saveData.level);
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
        this.game.drawMove(result.cell);
        Game.status = -1;
        Game.lastCell = result.cell;
        Game.turnStart = 0L;
        Game.turn = Game.aiPlayer;
        Game.syncStep = 0;
        waitForSync();
        this.game.board.placeStone(result.cell, Game.aiPlayer);
        Game.syncStep = -1;
        Game.moveCount++;
        if (Game.moveCount >= Game.moveLimit) {
            Game.status = -1;
            this.game.task = null;
            Game.result = 666;
            return;
        }
        if (this.game.board.findLine(this.game.line, result.cell, Game.aiPlayer)) {
            this.game.aiWins = Math.min(this.game.aiWins + 1, 99);
            X.saveData.losses++;
            X.saveData.save();
            Game.lastTime = 0L;
            Game.result = Game.aiPlayer;
        }
        // The AI-win branch does not return, so on an AI win the task is still cleared and running
        // is reset.
        this.game.task = null;
        Game.lastTurn = Game.humanPlayer;
        Game.running = false;
    }
}
