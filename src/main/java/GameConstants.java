/**
 * Holds fixed integer tables that implementing classes can name without qualification, because
 * interface fields are public, static and final. Most tables are arrays of rows in which -1 marks
 * an empty entry or ends a row early. colorPalette is the one table built by a method, and it is
 * built when the interface is initialised.
 */
public interface GameConstants extends ValueTable {
        public static final int[][] levelRewards = new int[][]{{1, 0}, {0, 0xaddfff}, {-1, -1}};

        public static final int[][] petTypes = new int[][]{{3, 176, 17, 18}, {5, 175, 19, 20}};

        /**
         * Thirteen rows; only the first has an entry before its -1 terminator.
         */
        public static final int[][] itemSlots = new int[][]{{21, -1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}};

        /**
         * Twelve rows of seven columns. The sixth column counts 0 to 5 in the first six rows and
         * is -1 in the rest. The fifth column holds 0 in those first rows and the distinct
         * single-bit values 1, 2, 8, 16, 32 and 64 below them.
         */
        public static final int[][] itemTable = new int[][]{
            {289, 163, 5, 1, 0, 0, 1},
            {290, 163, 10, 1, 0, 1, 1},
            {291, 163, 10, 1, 0, 2, 1},
            {292, 163, 15, 1, 0, 3, 1},
            {293, 163, 10, 1, 0, 4, 1},
            {294, 163, 25, 1, 0, 5, 1},
            {44, 206, 0, 0, 1, -1, 1},
            {47, 206, 0, 0, 2, -1, 1},
            {56, 164, 0, 1, 8, -1, -1},
            {178, 206, 0, 1, 16, -1, -1},
            {295, 206, 0, 0, 32, -1, 1},
            {57, 164, 25, 1, 64, -1, 2}
        };

        public static final int[][] colorTable = new int[][]{
            {0x19000, 0xcc0000},
            {0x42000, 0xcccc00},
            {-1, 0x32cd32}
        };

        public static final int[][] animTable = new int[][]{
            {0, -1, -1, -1, -1, -1},
            {2, 115, -1, -1, -1, -1},
            {3, 174, -1, -1, -1, -1},
            {-1,373, -1, -1, -1, -1},
            {5, 80, 5, 7, 3, -1},
            {8, 74, 4, 9,  3 , -1},
            {6, 81, 8,5, 4, -1},
            {7, 78, 7, 9,  4,   -1},
            {9, -1, -1, -1, -1,0}
        };

        /**
         * The second column lists the same four values, in the same order, as the first column of
         * moveTable, and a -1 row ends both tables.
         */
        public static final int[][] stageTable = new int[][]{
            {4, 80},
            {5, 74},
            {7, 78},
            {6, 81},
            {-1, -1}
        };

        public static final int[][] bonusTable = new int[][]{
            {0, 114},
            {1, 69},
            {2, 70},
            {3, 201},
            {-1, -1}
            
        };

        /**
         * In each row the third column is the sum of the first two, for example 0xf000 + 0xf000 =
         * 0x1e000.
         */
        public static final int[][] costTable = new int[][]{
            {0x19000, 0x19000, 0x32000},
            {0xf000, 0xf000, 0x1e000},
            {0xa000, 0xa000, 0x14000},
            {0x5000, 0x5000, 0xa000}
        };

        /**
         * Each value from 0 to 6 appears exactly once, so the array is a reordering of seven
         * indices.
         */
        public static final int[] slotOrder = new int[]{
            5, 6, 0, 2, 3, 1, 4};

        public static final int[][] colorPalette = createColorPalette();

        public static final int[] defaultValues = new int[]{
            1, 131073, 0};

        public static final int[][] moveTable = new int[][]{
            {80, -1, 282, -1},
            {74, -1, -1, -1},
            {78, -1, -1, -1},
            {81, -1, -1, -1},
            {-1, -1, -1, -1}
        };

        /**
         * Hex literals with the top bit set are negative ints, so 0xfffc9000 and 0xffffb000 are
         * negative values here.
         */
        public static final int[][] rangeTable =
            new int[][]{
            {0x3c000, 0xfffc9000, 0},
            {0x46000, 0xfffc9000, 0},
            {0x50000, 0xfffc9000, 0xa000},
            {0x5a000, 0xfffc9000, 0xa000},
            {0xa000, 0xffffb000, 0xa000},
            {0xa000, 0xffffb000, 0x14000}
        };

        /**
         * Row for row this has the same length as ruleTable: nine rows of two to five entries,
         * each ending in -1.
         */
        public static final int[][] pathTable = new int[][]{
            {2, -1},
            {2, 1, -1},
            {2, 3, -1},
            {2, 2, -1},
            {2, 2, 1, -1},
            {2, 2, 3, -1},
            {2, 0, 0, -1},
            {2, 3, 0, -1},
            {2, 3, 0, 1, -1}
        };

        public static final int[][] ruleTable = new int[][]{
            {7, -1},
            {7, 1, -1},
            {7, 11, -1},
            {7, 5, -1},
            {7, 5, 8, -1},
            {7, 5, 8, -1},
            {7, 9, 12, -1},
            {7, 11, 12, -1},
            {7, 11, 12, 12, -1}
        };

        /**
         * Two rows of 31 entries; the second holds two values and pads the rest with -1.
         */
        public static final int[][] skillTable = new int[][]{

            {0xd3, 0x12d, 0x12e, 0x12f, 0x131, 0x130, 0x132, 0x134, 0x135, 0x136, 0x137, 0x138, 0x13a, 0x58, 0x13b, 0x13c, 0x143, 0x144, 0x145, 0x148, 0x14a, 0x14d, 0x14f, 0x152, 0x153, 0xdf, 0xeb, 0x1a, 0x170, 0x171, 0x22},
            {0xbc, 0xd5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}
        };



    /**
     * Builds a new 11-row array on each call. Each row holds its own index from 0 to 10, then a 1
     * for rows 0 to 2, 9 and 10 and a 0 for the others, then a 0.
     */
    static  int[][] createColorPalette() {
        int[] ids = new int[]{66, 68, 63, 64, 65};
        int[] colors = new int[]{16711680, 16711680, 65280, 65280};
        int[] steps = new int[]{2, 3, 3, 4, -1};
        return (int[][]) (new int[][]{
            {0, 1, 0},
            {1, 1, 0},
            {2, 1, 0},
            {3, 0, 0},
            {4, 0, 0},
            {5, 0, 0},
            {6, 0, 0},
            {7, 0, 0},
            {8, 0, 0},
            {9, 1, 0},
            {10, 1, 0}
        });
    }
    
}
