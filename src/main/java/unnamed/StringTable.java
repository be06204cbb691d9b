/*
 * Holds the game's text in public static String arrays, and the private constructor leaves the
 * class as a plain holder. Entries in texts are found only by numeric position, so
 * GameConfig.setActiveCanvas labels the fire command with texts[51], "Select", and the pause
 * command with texts[58], "Pause". Inserting or deleting an entry earlier in the array shifts both
 * labels and every later index, so add text at the end or replace an entry in place. Blank and
 * one-space entries still hold an index. The arrays are not final, so an element swapped at run
 * time is seen by every later reader.
 */
package unnamed;

/**
 * String values used in the game.
 */
public class StringTable {

    /** Array of game Strings. */
    public static String[] texts = {
            " ", // DOT
            "PAPERBOY!", // PAPER_BOY
            "0123456789", // NUMBERS
            "V1.1.12", // VERSION

            "Score:", // SCORE
            "Loading", // LOADING
            "Play}", // PLAY_GAME_MIDLET
            "Play Game", // PLAY_GAME
            "Game Data", // GAME_DATA
            "Options Menu", // OPTIONS_MENU
            "Exit", // EXIT
            "Bonus:", // BONUS
            "Hi-Score:", // HI_SCORE
            "< Easy Street >", //EASY_STREET_TITLE
            "< Middle Road >", //ROAD_TITLE
            "< Hard Way >", //HARD_WAY_TITLE
            "Extra Lives}Bonus!", //EXTRA_LIVES
            "Non-}Customers!", //NON_CUS
            "Best Score:", //BEST_SCORE
            "Previous Score:", // PREV_SCORE
            "Well Done!", // WELL_DONE
            "Complete", // COMPLETE
            "Cancelled}Subscription", //CANCELLED
            "Select Game", //SELECT_GAME
            "Main Menu", // MAIN_MENU
            "< Sound On >", // SOUND_ON
            "< Sound Off >", // SOUND_OFF
            "Continue}", // CONTINUE_GAME
            "Save Options", // SAVE_OPTIONS
            "You're Fired!", // FIRED
            "Your Score:", // YOUR_SCORE
            "Game Paused", // PAUSED
            "Data Saved", // SAVED
            "Help", // HELP
            "About", // ABOUT
            "Hi-Scores", // HI_SCORES
            "Are You Sure?", // SURE
            "Yes", // YES
            "No", // NO
            "Back", // BACK
            "End Game", // END
            "Game Options", // GAME_OPTIONS
            "Ok", // OK
            "Easy Street", //EASY_STREET
            "Middle Road", //MIDDLE_ROAD
            "Hard Way", //HARD_WAY
            "Your}Customers", //YOUR_CUSTOMERS
            "Cancel", // CANCEL
            "ABCDE123FGHIJ456KLMNO789PQRST-.0UVWXYZ<^", // LETTERS
            "\u00c0\u00c1\u00c2\u00c4\u00c3\u00c5\u00df\u00c7\u00c8\u00c9\u00ca\u00cb\u00d0?!#\u00cc\u00cd\u00ce\u00cf\u00d1\u00bf\u00a1*\u00d2\u00d3\u00d4\u00d6\u00d5\u00d8&@\u00d9\u00da\u00db\u00dc\u00dd:<^", // ACCENTED_LETTERS
            "Done", // DONE
            "Select", // SELECT
            "Enter Name", // ENTER_NAME
            "New Game", // NEW_GAME
            " ", // BLANK
            "A}Resubscriber!", // RE_SUB
            "Perfect}Delivery!", // PERFECT_PAPER
            "Error", // ERROR
            "Pause", // PAUSE
            "The Game", // THE_GAME
            "How to Play", // HOW_TO_PLAY
            "Options", // OPTIONS
            ">", // S_RIGHT
            "<", // S_LEFT
            "< >", // S_HORIZ
            "< Vibrate On >", // VIBRATE_ON
            "< Vibrate Off >", // VIBRATE_OFF
            "Monday", // MON
            "Tuesday", // TUES
            "Wednesday", // WED
            "Thursday", // THURS
            "Friday", // FRI
            "Saturday", // SAT
            "Sunday", //SUN
            " ", // DAY_NULL
            "< Volume >", // LEVEL
            "Deliver to}Customers!", //DELIVER_MESSAGE
            "Time's Up!",
            "Training Course}Ahead!",
            "Game}Paused",
            "Continue",
            "\'The Daily Sun\'", //DAILY_SUN
            "Today\'s News :-", //NEWS
            " ", //BLANK_LINE
            "Amazing Paperboy", //AMAZING_PB
            "Wins Award For", //WINS_AWARD
            "Outstanding", //OUTSTANDING
            "Paper Delivery!", //PAPER_DELIVERY
            " ", //LINE_BREAK
            "Congratulations!",
            "Cheats Active.",
            "Game data will not",
            "be saved. Reset in",
            "Options Menu.",
            "Clear Cheats",
            "You are the Paperboy!\nDeliver papers to the mailbox or doorstep of SUN houses, but be careful not to cause damage. If you damage customer houses, their inhabitants may chase you.\nThrow papers or ride over flowers to damage non-customer houses. Avoid moving and stationary objects which may cause you to crash.\nSome objects can be damaged if hit by a paper. Pick up extra paper bundles.\nUse jumps to mount curbs.\nRide swiftly to avoid swarms of bees.\n", // game help text
            "",
            "",
            "",
            "Press Right/6 or Left/4 to steer the player and press Up/2 or Down/8 to speed up or slow down.\n\n\nPress the OK/5 button to throw a paper.\nPress the right Softkey to pause the game.\n\n",
            "",
            "PAPERBOY\nVer$version$\n\nPresented by Orbitron Play\n\nUse of this program is subject to the software license terms set in its entirety at: www.orbitronplay.example\n2005 Orbitron Holdings. All rights reserved.\n\nGo to www.orbitronplay.example for exclusive tips, tricks, and cheat codes for Paperboy!\n\nPAPERBOY (C) 1985, 2005\nLakeshore Arcade Co.\nAll Rights Reserved.\nwww.lakeshore.example\n\nLakeshore Arcade Co. and it's affiliates do not monitor, endorse, or accept responsibility for the content of any non-Lakeshore website.\n\nLAKESHORE and the Lakeshore logos are trademarks of Lakeshore Funworks Partners. Used by permission under license by Harbor Code Works and Kestrel Media Works.\n",
            "",
            "",
            "",
            "",
            "",
            ""
    };

    /** Credit Strings.*/
    public static String[] credits = {"A", "Lakeshore", "Game"};
    /**
     * Splits a heading and a name into two separate elements, the same way credits holds three
     * single words. A reader that walks the array gets the pieces in this order, so keep both the
     * element count and the order when changing the wording.
     */
    public static String[] presentedBy = {"Presented by", "Orbitron"};
    /**
     * Nine elements, each a short fragment, so one sentence of the notice runs across several
     * consecutive entries. For example, elements 5 to 8 together form the trademark sentence, and
     * reordering or dropping one of them breaks that sentence apart. Similar wording also appears
     * near the end of the long texts entry that uses newline separators, so a change here may need
     * a matching change there.
     */
    public static String[] legal = {"PAPERBOY", "(C) 1985, 2005", "Lakeshore Arcade", "Co.", "All rights reserved.", "PAPERBOY is a", "trademark of", "Lakeshore Arcade","Co."};
    /**
     * Also nine short fragments, with each sentence of the notice spread over consecutive
     * elements: elements 0 to 4 form the first sentence, 5 stands alone, and 6 to 8 form the last.
     * Edits should keep each sentence's pieces contiguous and in order. A paragraph form of
     * similar text sits inside the texts entry that contains newline separators.
     */
    public static String[] licenseText = {"LAKESHORE and the", "Lakeshore logos are", "trademarks of", "Lakeshore Funworks", "Partners.", "Used by permission.", "Distributed under", "license by", "Harbor Code Works."};

    /** Not instantiated. */
    private StringTable() {
    }

}
