/**
 * Rows ending in -1 are terminated lists, so readers must stop at the -1 rather than assume a row
 * width.
 */
public interface GameTables extends ValueTable {
    static final int[][] splashScreens = new int[][] { { 1, 0 }, { 0, 11395071 }, { -1, -1 } };
    // Per room: menu icon, name text, map resource, tile image resource.
    static final int[][] roomTable = new int[][] { { 3, 176, 15, 16 }, { 5, 175, 17, 18 } };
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

    /**
     * Startup chain walked by PetsApp.initGame: entry 0 is the first step and entry s the step after
     * s (2 language list, 3 sound prompt, 4 title), -1 stays. Entry 1 is not used.
     */
    static final int[] startupSteps = new int[] { 2, 3, 3, 4, -1 };

    /**
     * Activity rows applied to a new pet, ending at a negative entry; none here.
     */
    static final int[] startActivities = new int[] { -1 };

    /**
     * Groups of unlock bits that exclude each other, ending at 0; none here.
     */
    static final int[] unlockGroups = new int[] { 0 };

    /**
     * Event text queued when an owned item is used, laid out as menuTable [bit][slot]; 185 adds the
     * owner's name, 0 or less queues nothing.
     */
    static final int[][] itemEvents = new int[][] {
            { 185, -1, 185, -1 },
            { 185, -1, -1, -1 },
            { 185, -1, -1, -1 },
            { 185, -1, -1, -1 },
            { -1, -1, -1, -1 }
    };

    /**
     * Age stages: name text, 0, bonus paid on reaching the stage, item-use count that ends the
     * stage (rising, -1 on the last stage). The row after the last stage has no name, since the
     * info screen also reads the next stage's name.
     */
    static final int[][] ageStages = new int[][] {
            { 420, 0, 0, 2 },
            { 421, 0, 25, 4 },
            { 422, 0, 50, -1 },
            { 0, 0, 0, -1 }
    };

    /**
     * Ascending balance bounds (20.12) for PetsApp.getIndexForValue: 20, 40, 60 and 80 percent.
     */
    static final int[] thresholds = new int[] { 81920, 163840, 245760, 327680 };

    /**
     * Per meter 0 to 3, the level (20.12) below which the pet needs care.
     */
    static final int[] meterThresholds = new int[] { 102400, 102400, 102400, 102400 };

    /**
     * One row per slot 0 to 26: slot, hint text (PetsApp.showHint), logical animation played for
     * the slot's action (-1 = none), 0, direction (-1 = praise raises and scolding lowers the slot,
     * 0 = the reverse). Slots 4 to 7 are the tricks of petAnimTable.
     */
    static final int[][] actionTable = new int[][] {
            { 0, 114, -1, 0, -1 }, { 1, 69, -1, 0, -1 }, { 2, 70, -1, 0, -1 }, { 3, 201, -1, 0, -1 },
            { 4, 80, 13, 0, -1 }, { 5, 74, 18, 0, -1 }, { 6, 81, 20, 0, -1 }, { 7, 78, 18, 0, -1 },
            { 8, -1, -1, 0, -1 }, { 9, -1, -1, 0, -1 }, { 10, -1, -1, 0, -1 }, { 11, -1, -1, 0, -1 },
            { 12, -1, -1, 0, -1 }, { 13, 201, -1, 0, 0 }, { 14, -1, -1, 0, -1 }, { 15, 114, -1, 0, -1 },
            { 16, -1, -1, 0, -1 }, { 17, -1, -1, 0, -1 }, { 18, -1, -1, 0, -1 }, { 19, -1, -1, 0, -1 },
            { 20, -1, -1, 0, -1 }, { 21, -1, -1, 0, -1 }, { 22, -1, -1, 0, 0 }, { 23, -1, -1, 0, -1 },
            { 24, -1, -1, 0, -1 }, { 25, -1, -1, 0, -1 }, { 26, -1, -1, 0, -1 }
    };

    /**
     * The pet's logical animations: sprite animation, mirrored, may start walking to a target,
     * input hint, idle animation that follows, pose group (0 standing, 1 lying, 2 transition).
     * 24 to 26 and 28 mirror 1, 2, 4 and 7; 30 and 31 are the lie-down and get-up transitions.
     * Rows are also read by sprite animation, so every sprite animation used has its own row.
     */
    static final int[][] animTable = new int[][] {
            { 0, 0, 1, 0, 0, 0 }, { 1, 0, 1, 0, 1, 0 }, { 2, 0, 1, 0, 2, 1 }, { 3, 0, 1, 0, 0, 0 },
            { 4, 0, 1, 0, 1, 0 }, { 5, 0, 1, 0, 0, 0 }, { 6, 0, 1, 0, 0, 0 }, { 7, 0, 1, 0, 2, 0 },
            { 8, 0, 1, 0, 0, 0 }, { 9, 0, 1, 0, 0, 0 }, { 10, 0, 0, 0, 2, 1 }, { 11, 0, 1, 0, 0, 0 },
            { 12, 0, 1, 0, 0, 0 }, { 13, 0, 1, 0, 0, 0 }, { 14, 0, 1, 0, 0, 0 }, { 15, 0, 1, 0, 0, 0 },
            { 16, 0, 1, 0, 0, 0 }, { 17, 0, 1, 0, 0, 0 }, { 18, 0, 1, 0, 0, 0 }, { 19, 0, 1, 0, 0, 0 },
            { 20, 0, 1, 0, 0, 0 }, { 21, 0, 1, 0, 0, 0 }, { 22, 0, 1, 0, 2, 2 }, { 23, 0, 1, 0, 0, 2 },
            { 1, 1, 1, 0, 24, 0 }, { 2, 1, 1, 0, 25, 1 }, { 4, 1, 1, 0, 24, 0 }, { 27, 0, 1, 0, 0, 0 },
            { 7, 1, 1, 0, 25, 0 }, { 29, 0, 1, 0, 0, 0 }, { 22, 0, 1, 0, 2, 2 }, { 23, 0, 1, 0, 0, 2 }
    };

    /**
     * [to group][from group]: logical animation played between two pose groups, -1 = none.
     */
    static final int[][] transitions = new int[][] {
            { -1, 31, -1 },
            { 30, -1, -1 },
            { -1, -1, -1 }
    };

    /**
     * PetScene's pet parts [part][style][0]: part 0 sprite bank by stat 0, part 1 palette by stat 1,
     * part 2 sprite bank by stat 0 (its animation is stat 2), part 3 palette by stat 3. Palette 0
     * keeps the bank's own colours.
     */
    static final int[][][] partSprites = new int[][][] {
            { { 34 }, { 35 } },
            { { 0 } },
            { { 36 }, { 37 } },
            { { 0 } }
    };

    /**
     * PetScene's companion [trait 0][row][0]: row 0 unused, row 1 sprite bank, row 2 + trait 1
     * palette.
     */
    static final int[][][] companionSprites = new int[][][] {
            { { 0 }, { 38 }, { 0 } }
    };
}
