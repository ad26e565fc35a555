/**
 * Rows ending in -1 are terminated lists, so readers must stop at the -1 rather than assume a row
 * width.
 */
public interface GameTables extends ValueTable {
    static final int[][] colorTable = new int[][] { { 1, 0 }, { 0, 11395071 }, { -1, -1 } };
    static final int[][] frameTable = new int[][] { { 3, 176, 15, 16 }, { 5, 175, 17, 18 } };
    static final int[][] itemTable = new int[][] { { 289, 5, 1, 0, 0, 1 }, { 290, 10, 1, 0, 1, 1 }, { 291, 10, 1, 0, 2, 1 }, { 292, 15, 1, 0, 3, 1 }, { 293, 10, 1, 0, 4, 1 }, { 294, 25, 1, 0, 5, 1 }, { -1, 0, 0, 1, -1, 1 }, { -1, 0, 0, 2, -1, 1 }, { 56, 0, 1, 4, -1, -1 }, { 178, 0, 1, 8, -1, -1 }, { 295, 0, 0, 16, -1, 1 } };
    static final int[][] gradientTable = new int[][] { { 102400, 13369344 }, { 270336, 13421568 }, { -1, 3329330 } };
    static final int[] petIds = new int[] { 114, 99, 174, 115 };

    static final int[][] statTable = new int[][] {
            { 0, 1, 0 }, { 1, 1, 0 }, { 2, 1, 0 }, { 3, 0, 0 }, { 4, 0, 0 },
            { 5, 0, 0 }, { 6, 0, 0 }, { 7, 0, 0 }, { 8, 0, 0 }, { 9, 1, 0 }, { 10, 1, 0 }
    };

    static final int[][] positionTable = new int[][] {
            { 245760, -225280, 0 }, { 286720, -225280, 0 }, { 327680, -225280, 40960 }, { 368640, -225280, 40960 },
            { 40960, -20480, 40960 }, { 40960, -20480, 81920 } };
    static final int[] defaultPos = new int[] { 1, 131073, 0 };

    static final int[][] petTable = new int[][] {
            { 0, -1, -1, -1, -1, 0, 0, -1, 0, 0 },
            { 2, 115, -1, -1, -1, 0, 0, -1, 0, 0 },
            { 3, 174, -1, -1, -1, 0, 0, -1, 0, 0 },
            { -1, 373, -1, -1, -1, 0, 25, -1, 1, 0 },
            { 5, 80, 5, 7, 3, 0, 25, -1, 20480, 0 },
            { 8, 74, 4, 9, 3, 0, 50, -1, 20480, 0 },
            { 6, 81, 8, 5, 4, 0, 50, -1, 20480, 0 },
            { 7, 78, 7, 9, 4, 0, 20, -1, 20480, 0 },
            { 9, -1, -1, -1, -1, 20480, 1, 0, 20480, 139264 }
    };

    /**
     * The second column holds the same four values, in the same order, as the first column of
     * menuTable; keep the two in step.
     */
    static final int[][] petAnimTable = new int[][] {
            { 4, 80 }, { 5, 74 }, { 7, 78 }, { 6, 81 },
            { -1, -1 }
    };

    static final int[][] foodIds = new int[][] {
            { 0, 114 }, { 1, 69 }, { 2, 70 }, { 3, 201 },
            { -1, -1 }
    };

    /**
     * The third column is twice the first, e.g. 102400 and 204800.
     */
    static final int[][] priceTable = new int[][] {
            { 102400, 102400, 204800 },
            { 61440, 61440, 122880 },
            { 40960, 40960, 81920 },
            { 20480, 20480, 40960 }
    };

    /**
     * The first column repeats the second column of petTable rows 4 to 7, in a different order.
     */
    static final int[][] menuTable = new int[][] {
            { 80, -1, 282, -1 },
            { 74, -1, -1, -1 },
            { 78, -1, -1, -1 },
            { 81, -1, -1, -1 },
            { -1, -1, -1, -1 }
    };

    /**
     * Rows differ in length and each ends in -1. tabIcons rows must match these lengths row for
     * row.
     */
    static final int[][] tabTable = new int[][] {
            { 2, -1 },
            { 2, 1, -1 },
            { 2, 3, -1 },
            { 2, 2, -1 }
    };

    static final int[][] tabIcons = new int[][] {
            { 7, -1 },
            { 7, 1, -1 },
            { 7, 11, -1 },
            { 7, 5, -1 }
    };

    /**
     * A permutation of 0 to 6, so each index appears exactly once.
     */
    static final int[] order = new int[] { 5, 6, 0, 2, 3, 1, 4 };
}
