package com.welvifen.grFinger;

/**
 * A MatchingResult object stores information about a matching result, such as if both fingers matched and their matching score.
 * <p> It doesn't have any public constructor.
 */
public class MatchingResult {

    /**
     * Returns <code>true</code> if the fingers matched and <code>false</code> otherwise.
     * @return result of the matching.
     */
    public boolean doesMatched() {
        return match;
    }

    /**
     * Returns the matching score.
     * @return score of the matching.
     */
    public int getScore() {
        return score;
    }

    protected MatchingResult(int match, int score) {
        // Only a code equal to GR_MATCH gives true; any other value, GR_NOT_MATCH included, gives
        // false.
        if (match == GR_MATCH) {
            this.match = true;
        } else {
            this.match = false;
        }
        this.score = score;
    }
    private boolean match;
    private int score;
    private static final int GR_MATCH = 1;
    private static final int GR_NOT_MATCH = 0;
}
