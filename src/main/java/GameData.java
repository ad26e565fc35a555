/**
 * Holds static constant int tables that other code reads by row and column; the interface declares
 * no methods and computes nothing. Several tables mark their end with -1, either as a closing row
 * or as the last element of each row, so readers can stop at the sentinel instead of relying on
 * the array length. Some tables line up with each other row by row, so editing one usually means
 * editing its partner in the same way.
 */
public interface GameData extends ValueTable {
    /**
     * The closing {-1, -1} row ends the list.
     */
    static final int[][] BACKDROP_LAYERS = {
        { 2, 0 },
        { 1, 11395071 },
        { -1, -1 }
    };
    static final int[][] ICON_SETS = {
        { 3, 176, 25, 26 },
        { 5, 175, 27, 28 }
    };
    /**
     * Sixteen rows, as many as STATE_FLAGS, each ending with -1; a row holding only -1 is empty.
     */
    static final int[][] SOUND_SETS = {
        { 47, -1 },
        { -1 },
        { 46, -1 },
        { -1 },
        { -1 },
        { -1 },
        { 39, -1 },
        { 42, -1 },
        { 44, -1 },
        { 40, -1 },
        { 41, -1 },
        { 45, -1 },
        { -1 },
        { -1 },
        { 43, -1 },
        { 48, -1 }
    };
    /**
     * Twelve rows of seven columns; in the fifth column the last six rows carry distinct single
     * bits (1, 2, 8, 16, 32, 64), while the first six carry 0 and number themselves 0 to 5 in the
     * sixth column, which is -1 in every other row.
     */
    static final int[][] SHOP_ITEMS = {
        { 289, 163, 5, 1, 0, 0, 1 },
        { 290, 163, 10, 1, 0, 1, 1 },
        { 291, 163, 10, 1, 0, 2, 1 },
        { 292, 163, 15, 1, 0, 3, 1 },
        { 293, 163, 10, 1, 0, 4, 1 },
        { 294, 163, 25, 1, 0, 5, 1 },
        { 44, 206, 0, 0, 1, -1, 1 },
        { 47, 206, 0, 0, 2, -1, 1 },
        { 56, 164, 0, 1, 8, -1, -1 },
        { 178, 206, 0, 1, 16, -1, -1 },
        { 295, 206, 15, 1, 32, -1, 1 },
        { 57, 164, 25, 1, 64, -1, 2 }
    };
    static final int[][] LEVEL_COLORS = {
        { 102400, 13369344 },
        { 270336, 13421568 },
        { -1, 3329330 }
    };
    /**
     * Fourteen rows of ten columns; each row except the fourth starts with its own distinct value,
     * and the fourth has -1 there.
     */
    static final int[][] OBJECT_DEFS = {
        { 0, -1, -1, -1, -1, 0, 0, -1, 0, 0 },
        { 2, 115, -1, -1, -1, 0, 0, -1, 0, 0 },
        { 3, 174, -1, -1, -1, 0, 0, -1, 0, 0 },
        { -1, 373, -1, -1, -1, 0, 25, -1, 1, 0 },
        { 5, 80, 5, 7, 3, 0, 25, -1, 20480, 0 },
        { 6, 74, 4, 9, 3, 0, 50, -1, 20480, 0 },
        { 7, 81, 10, 5, 4, 0, 50, -1, 20480, 0 },
        { 8, 204, 9, 14, -1, 0, 0, -1, 20480, 0 },
        { 9, 205, 12, 15, -1, 0, 0, -1, 20480, 0 },
        { 10, 77, 11, 5, -1, 0, 0, -1, 20480, 0 },
        { 11, 76, 11, 5, -1, 0, 0, -1, 20480, 0 },
        { 12, 78, 7, 9, 4, 0, 20, -1, 20480, 0 },
        { 13, 116, 13, 15, -1, 0, 0, -1, 20480, 0 },
        { 14, -1, -1, -1, -1, 20480, 1, 0, 20480, 139264 }
    };
    /**
     * The second column lists, in the same order, the first column of OBJECT_EXTRA_SPRITES, and
     * both tables end with a row of -1 values, so the two must keep the same length and order.
     */
    static final int[][] OBJECT_SPRITES = {
        { 4, 80 },
        { 5, 74 },
        { 11, 78 },
        { 6, 81 },
        { 9, 77 },
        { 10, 76 },
        { 7, 204 },
        { 12, 116 },
        { 8, 205 },
        { -1, -1 }
    };
    /**
     * The first column counts 0 to 3, and the closing {-1, -1} row ends the list.
     */
    static final int[][] MENU_TEXT_IDS = {
        { 0, 114 },
        { 1, 69 },
        { 2, 70 },
        { 3, 201 },
        { -1, -1 }
    };
    /**
     * In every row the first two values are equal and the third is their double, for example
     * 61440, 61440, 122880.
     */
    static final int[][] RANGE_LEVELS = {
        { 102400, 102400, 204800 },
        { 61440, 61440, 122880 },
        { 40960, 40960, 81920 },
        { 20480, 20480, 40960 }
    };
    /**
     * A permutation of 0 to 6, each index appearing exactly once.
     */
    static final int[] DISPLAY_ORDER = {
        5, 6, 0, 2, 3, 1, 4
    };
    /**
     * Two groups of five pairs each.
     */
    static final int[][][] TAB_ENTRIES = {
        {
            { 4, 154 },
            { 0, 300 },
            { 8, 355 },
            { 9, 357 },
            { 10, 356 }
        },
        {
            { 3, 162 },
            { 0, 354 },
            { 5, 358 },
            { 6, 300 },
            { 7, 356 }
        }
    };
    /**
     * Sixteen rows whose first column equals the row index, from 0 to 15.
     */
    static final int[][] STATE_FLAGS = {
        { 0, 1, 0 },
        { 1, 1, 0 },
        { 2, 1, 0 },
        { 3, 0, 0 },
        { 4, 0, 0 },
        { 5, 0, 0 },
        { 6, 0, 0 },
        { 7, 0, 0 },
        { 8, 0, 0 },
        { 9, 0, 0 },
        { 10, 0, 0 },
        { 11, 0, 0 },
        { 12, 0, 0 },
        { 13, 0, 0 },
        { 14, 1, 0 },
        { 15, 1, 0 }
    };
    static final int[] INITIAL_VALUES = {
        1, 131073, 0
    };
    /**
     * Only the first row has a value other than -1 after its first column.
     */
    static final int[][] OBJECT_EXTRA_SPRITES = {
        { 80, -1, 282, -1 },
        { 74, -1, -1, -1 },
        { 78, -1, -1, -1 },
        { 81, -1, -1, -1 },
        { 77, -1, -1, -1 },
        { 76, -1, -1, -1 },
        { 204, -1, -1, -1 },
        { 116, -1, -1, -1 },
        { 205, -1, -1, -1 },
        { -1, -1, -1, -1 }
    };
    static final int[][] SPAWN_POSITIONS = {
        { 245760, -225280, 0 },
        { 286720, -225280, 0 },
        { 327680, -225280, 40960 },
        { 368640, -225280, 40960 },
        { 40960, -20480, 40960 },
        { 40960, -20480, 81920 }
    };
    /**
     * Nine -1-terminated rows that match FRAME_SEQUENCES row for row in length, from two to five
     * elements; each starts with 2 where the matching frame row starts with 7.
     */
    static final int[][] STEP_SEQUENCES = {
        { 2, -1 },
        { 2, 1, -1 },
        { 2, 3, -1 },
        { 2, 2, -1 },
        { 2, 2, 1, -1 },
        { 2, 2, 3, -1 },
        { 2, 0, 0, -1 },
        { 2, 3, 0, -1 },
        { 2, 3, 0, 1, -1 }
    };
    static final int[][] FRAME_SEQUENCES = {
        { 7, -1 },
        { 7, 1, -1 },
        { 7, 11, -1 },
        { 7, 5, -1 },
        { 7, 5, 8, -1 },
        { 7, 5, 8, -1 },
        { 7, 9, 12, -1 },
        { 7, 11, 12, -1 },
        { 7, 11, 12, 12, -1 }
    };
    /**
     * The second list starts with four ids, and the rest of it is -1 padding.
     */
    static final int[][] TEXT_ID_LISTS = {
        {
            211, 301, 302, 303, 305, 304, 306, 308, 309, 310, 311, 312, 314, 88, 315, 316, 323, 324, 325, 328, 330, 333, 335, 338, 339, 223, 341, 235, 342, 26, 368
        },
        {
            369, 34, 188, 213, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
        }
    };
}
