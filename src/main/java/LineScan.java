final class LineScan {
    public int wins = 0;
    public int losses = 0;
    public int draws = 0;
    public int score = 0;

    /**
     * The board argument is never read; every counter starts at zero.
     */
    public LineScan(Board board) {
    }

}
