/*
 * Two parallel arrays pair 11 package names with game ids by index. The shared-data fetch in
 * ShareUtils uses them as defaults and reads gamePackages[i] for each gameIds[i], so both arrays
 * must keep the same length and order.
 */
package app.platform;

public class GameConstants {
    public static final String[] gamePackages = new String[] {
            "in.mellavo.wordtrip",
            "in.mellavo.tripcross",
            "in.crossy.daily_crossword",
            "in.WordSearch.WordBliss",
            "in.cardgame.solitaire",
            "com.littleengine.wordpal",
            "in.crossword.wordplanet",
            "in.daily_puzzle.crossword",
            "in.mellavo.wordbingo",
            "in.tripeaks.solitaire",
            "in.mellavo.wordsearch",
    };

    public static final int[] gameIds = new int[] {
            9,
            11,
            8,
            14,
            16,
            10,
            15,
            17,
            20,
            18,
            22
    };
}
