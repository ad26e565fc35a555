/**
 * The player's virtual pet. Its behaviour is driven by five needs, the levels
 * of the items it looks after and a mood derived from the needs.
 * The pet acts on its own and reacts to the objects the player offers it.
 */
public final class Pet extends Sprite {

    // =====================
    // Behaviour modes
    // =====================
    private static final int MODE_NORMAL = 0;
    private static final int MODE_HUNGRY = 1;
    private static final int MODE_DROP_ITEM = 2;
    private static final int MODE_CARRY_ITEM = 3;
    private static final int MODE_PICKUP_ITEM = 4;
    private static final int MODE_GIFT = 5;
    private static final int MODE_IDLE = 6;
    private static final int MODE_CHASE = 7;
    private static final int MODE_EAT = 8;
    private static final int MODE_DIE = 9;
    private static final int MODE_WAIT_FOR_PET = 10;
    private static final int MODE_WAIT = 11;
    private static final int MODE_ACTION_WAIT = 12;
    private static final int MODE_RESET = 13;

    // =====
    // Needs
    // =====

    // Need levels (0 - 409600)
    public int[] needs = new int[5];
    // Need limits
    public int[] limits = new int[5];
    // Need change rates
    public int[] rates = new int[5];
    // Item levels (0 - 409600)
    public int[] itemLevels = new int[9];
    // Mood, negative while the needs are below half on average
    public int mood;
    // Index of the need the pet attends to first
    public int neediestIndex;
    // Time spent on the priority need
    public int lostTimer;
    // Delay before thrown objects are picked up
    public int waitTimer;
    // Set when a need is critical while the mood is negative
    public boolean needsHelp;

    // Object the pet is interacting with
    public Animal current;

    // =============
    // Pet behaviour
    // =============

    public int mode;
    public int queuedMode;
    public int touchCount;
    public int idleCooldown;
    public int activeIndex;
    public int urgentNeed;
    public int targetSlot;
    public int lastTask;
    public int taskTimer;
    public int pendingTask;
    public int boostTimer;
    public int fromValue;
    public int toValue;
    public int transitionTimer;
    public boolean needsRefill;
    public boolean wakePending;
    public int actionTimer;
    public int cooldown;
    public int settleTimer;
    public int sulkTimer;
    public int sulkCount;
    public int targetX;
    public int targetY;
    public boolean boosting;
    public boolean blockedX;
    public boolean blockedY;
    public int pendingMode;
    public boolean isReady;
    public int streak;
    public boolean wasReset;
    public boolean recallPending;
    public Animal carried;
    public Scene game;
  
    public Pet(Scene scene) {
        super(99311);
        
        kind = 1; 
        layer = 2;
       
        // Pet states
        game = scene;
        state = 0;
        current = null;

        // Pet need properties
        sulkCount = 0;
        cooldown = 0;
        lostTimer = 0;
        boosting = false;
        neediestIndex = -1;
        targetX = -1;
        targetY = -1;
        urgentNeed = -1;
        needsRefill = false;
        fromValue = -1;
        targetSlot = -1;
        lastTask = -1;
        pendingTask = -1;

        mode = MODE_DIE;
        touchCount = 0;
        lastTask = -1;
        queuedMode = -1;
        idleCooldown = 1;
    }

    /**
     * Moves the carried object to the pet's mouth bone.
     */
    private final void updateTargetPosition() {
        if (carried != null && depth() >= 4) {
            Scene scene = (Scene) this.scene;
            getBonePosition(3, bonePoint);
            final int mouthY = bonePoint[1];
            getBonePosition(2, bonePoint);
            // The rotation comes from the vertical gap between bones 3 and 2, in 4096 units.
            final int targetRotation = bonePoint[1] - mouthY << 12;
            final int offsetX = bonePoint[0] - centerX();
            final int offsetY = bonePoint[1] - centerY();
            // The offsets are scaled into fixed point before rotating by the scene.
            int[] rotated = scene.rotate(offsetX << 12, offsetY << 12);
            carried.moveTo(posX + rotated[0], posY + rotated[1], heading + targetRotation);
        }
    }

    /**
     * Checks there are urgent problems to be solved.
     * @return true if an urgent problem is detected or false for no urgent problems
     */
    public final boolean findUrgentNeed() {
        for (int i = 0; i < 4; i++) {
            // Only the first four needs are checked. The first one below 25% wins, not the lowest.
            if (needs[i] < 102400) {
                neediestIndex = i;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Selects need 5 and switches to the reset mode.
     */
    public final void restart() {
        selectNeed(5);
        setMode(MODE_RESET);
    }

    /**
     * Interrupts the current action.
     */
    public final void stopCurrentTask() {
        // Object 2's indicator is cleared, and an open interaction is ended before the mode
        // changes.
        setState(0);
        setSubState(0);
        Animal enemy = game.findObject(2);
        enemy.level = 0;
        if (current != null) {
            startAction(1, 0, null);
        }
        // Only a dead carried object is dropped here. A live one stays carried.
        if (carried != null && !carried.alive) {
            carried = null;
        }
        setMode(MODE_DIE);
    }

    /**
     * Forces the current task to expire immediately by setting its timer to 1.
     */
    public final void expireTimer() {
        if (taskTimer > 0) {
            taskTimer = 1;
        }
    }

    /**
     * Sets the target coordinates.
     * @param x the x-axis target coordinate
     * @param y the y-axis target coordinate
     */
    public final void setTarget(int x, int y) {
        targetX = x;
        targetY = y;
    }

    /**
     * Sets the value of one of the wellness factors.
     * @param index the index of the wellness factor to be set
     * @param value the new value
     */
    public final void setNeed(int index, int value) {
        needs[index] = value;
    }

    /**
     * Sets the rate of increase/decrease for a wellness factor.
     * @param index the index of the wellness factor to be set
     * @param rate the change rate
     */
    public final void setRate(int index, int rate) {
        rates[index] = rate;
    }

    /**
     * Sets the level of the specified item.
     * @param index the index of the item to be set
     * @param level the new level
     */
    public final void setItemLevel(int index, int level) {
        itemLevels[index] = level;
    }

    /**
     * Sets the limit of one of the pet's needs, clamped to 0 - 409600.
     * @param index the index of the need to set
     * @param limit the limit
     */
    public final  void setThreshold(int index, int limit) {
        // Clamping applies only through this setter. Writing to limits directly is unchecked.
        if (limit > 409600) {
            limit = 409600;
        }
        if (limit < 0) {
            limit = 0;
        }
        limits[index] = limit;
    }

    /**
     * Modifies the value of one of the wellness factors.
     * @param index the index of the factor to modify
     * @param offset the offset to add
     */
    public final void changeNeed(int index, int offset) {
        PetsApp app = PetsApp.instance;
        if (index >= 0 && index < 5) {
            int previous = needs[index];
            // Overflow is not guarded before clamping. Offsets come from small rates and task
            // values.
            needs[index] += offset;

            // Stay in range
            if (needs[index] <= 0) {
                needs[index] = 0;
            } if (needs[index] >= 409600) {
                needs[index] = 409600;
            }
            
            // urgentNeed is cleared only when the same need rises back above 102400.
            if (needs[index] > 102400 && urgentNeed == index) {
                // The need is satisfied again
                urgentNeed = -1;
            }
            
            // Crossing below half (204800) raises both events once per downward crossing.
            if (needs[index] <= 204800 && previous > 204800) {
                app.triggerEvent(16384);
                app.triggerEvent(-2147483646);
            }
            
            if (index == 0 && app.getGameMode() == 1 && needs[index] <= 204800) {
                needsRefill = true;
                game.findObject(1).level = 409600;
            }
            // This fires when the need crosses a threshold downwards, either 102400 (25%) or 40960
            // (10%). Staying below a threshold does not fire again, because the previous value
            // must be above it.
            if (needs[index] <= 102400 && previous > 102400 || needs[index] <= 40960 && previous > 40960) {
                switch (index) {
                    case 2:
                    case 3:
                    case 4:
                        game.findObject(2).level = 409600;
                        urgentNeed = index;
                        break;
                    case 1:
                        app.triggerEvent(65536);
                        GameObject item = game.findObject(4);
                        if (item != null && !item.alive) {
                            game.findObject(2).level = 409600;
                        }
                        urgentNeed = index;
                        break;
                    case 0:
                        final int cleanliness = itemLevels[8];
                        resetRate(0);
                        if (app.getGameMode() != 1) {
                            app.triggerEvent(262144);
                        }
                        if (cleanliness >= 409600 && app.getGameMode() != 1) {
                            game.findObject(2).level = 409600;
                            urgentNeed = index;
                        } else if (cleanliness != 0 && app.getGameMode() != 1) {
                            if (cleanliness > 0 && app.getGameMode() != 1) {
                                // The higher item 8 is, the likelier the need is reported through icon 2
                                final int randomChance = (PetsApp.random() & 0x7fffffff) % 100 << 12;
                                boolean doCleane = false;
                                if (needs[index] <= 40960 && randomChance <= cleanliness >> 1) {
                                    doCleane = true;
                                } else if (needs[index] <= 102400 && randomChance <= cleanliness) {
                                    doCleane = true;
                                }
                                if (doCleane) {
                                    urgentNeed = index;
                                    game.findObject(2).level = 409600;
                                } else {
                                    needsRefill = true;
                                    game.findObject(1).level = 409600;
                                }
                            }
                        } else {
                            needsRefill = true;
                            game.findObject(1).level = 409600;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Reaching zero from above gives its own reaction, separate from the threshold
            // crossings above.
            if (needs[index] <= 0 && previous > 0) {
                switch (index) {
                    case 2:
                    case 3:
                    case 4:
                        game.findObject(2).level = 409600;
                        break;
                    case 1:
                        app.triggerEvent(131072);
                        break;
                    case 0:
                        needsRefill = true;
                        game.findObject(1).level = 409600;
                        break;
                    default:
                        break;
                }
            }
        }
        // Mood update
        updateMood();
    }

    /**
     * Refreshes the mood value by calculating the deviation of
     * the total need level from the middle point (50%).
     */
    private void updateMood() {
        if (game == null) {
            // Not loaded yet
            return;
        }
        int need, total;
        need = total = 0;
        for (int i = 0; i < 5; i++) {
            // Calculate maximum
            total += 409600;
            // Add up levels
            need += needs[i];
        }
        // Half of the maximum
        int middle = total >> 1;
        // Center the mood
        mood = ((need - middle) / 12288) << 12;
        // The sulk timer only starts when it is idle and fewer than three sulks have happened.
        // chooseTarget clears sulkCount, which allows sulking again.
        if (mood < 0 && sulkTimer == 0 && sulkCount < 3) {
            // Start the sulk timer
            sulkTimer = 15000;
        }
    }

    /**
     * Resets the balance rate of a need factor.
     * @param index the index of the factor to be reset
     */
    public final void resetRate(int index) {
        PetsApp app = PetsApp.instance;
        if (index >= 0 && index < 5) {
            switch (index) {
                case 0:
                    rates[index] = -54;
                    break;
                case 1:
                    rates[index] = -153;
                    break;
                case 2:
                    rates[index] = -352;
                    break;
                case 3:
                    rates[index] = -153;
                    break;
                case 4:
                    // Need 4 only decays in game mode 1.
                    rates[index] = (app.getGameMode() == 1) ? -409 : 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resets the balance rates of all need factors.
     */
    public final void resetAllRates() {
        for (int i = 0; i < 5; i++) {
            resetRate(i);
        }
    }

    /**
     * Checks whether the item preceding the given one in the item order
     * has reached its maximum level.
     * @param index the item index
     * @return true if there is no dependency or the dependency item was completed,
     * false otherwise.
     */
    private boolean isPrerequisiteMet(int index) {
        if (index == 4) {
            return true;
        } else {
            int i = 0;
            // itemOrder ends with a row whose first value is negative. If no row matches, the item
            // has no prerequisite.
            while (GameConstants.itemOrder[i][0] > -1) {
                if (GameConstants.itemOrder[i][0] == index) {
                    // This reads the entry one before the match, so the first entry in itemOrder
                    // must not be matched here. Item 4 is the only one exempt from the check.
                    if (itemLevels[GameConstants.itemOrder[i - 1][0]] >= 409600) {
                        return true;
                    }
                    return false;
                }
                i++;
            }
        }
        return true;
    }

    /**
     * Checks if the controlled pet can perform a task.
     * @param key the index of the task
     * @return evaluation true if the pet can perform the task false otherwise
     */
    public final boolean canPerform(int key) {
        switch (key) {
            case 0:
                return true;
            case 1:
                // Tasks 1 and 2 apply only while a task is running on a valid slot, and split by
                // the item's direction column.
                if (taskTimer > 0) {
                    if (0 <= targetSlot && targetSlot < 9) {
                        if (GameConstants.itemInfo[targetSlot][5] < 0) {
                            return true;
                        } else {
                            switch (targetSlot) {
                                case 8:
                                    PetsApp app = PetsApp.instance;
                                    if (app.getGameMode() == 1) {
                                        return true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                return false;
            case 2:
                if (taskTimer > 0 && 0 <= targetSlot && targetSlot < 9 && GameConstants.itemInfo[targetSlot][5] >= 0) {
                    switch (targetSlot) {
                        case 8:
                            PetsApp app = PetsApp.instance;
                            if (app.getGameMode() != 1) {
                                return true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return false;
            case 3:
                return false;
            default:
                return current == game.findObject(2) ? true : false;
        }
    }

    /**
     * Checks if the controlled pet can activate.
     * @param controllerId the ID of the menu item to check for
     * @return evaluation true if the pet can activate, false otherwise
     */
    @Override
    public final boolean canActivate(int controllerId) {
        if (!isPrerequisiteMet(controllerId)) {
            return false;
        }
        if (taskTimer > 0) {
            return false;
        }
        if (controllerId == 50) {
            return current == game.findObject(2) ? true : false;
        }
        return super.canActivate(controllerId);
    }

    /**
     * Sets the need the pet attends to first. A need only replaces the current
     * one if it has a higher priority; -1 clears the selection.
     * @param index the index of the need
     */
    public final void selectNeed(int index) {
        // The lower needPriority value wins. Index -1 always clears the selection, and index 5 is
        // only accepted when nothing is selected or its priority is lower. needPriority is read
        // with neediestIndex, so neediestIndex must be -1 or a valid index into it.
        if (neediestIndex == -1 || index == -1 || neediestIndex > -1 && GameConstants.needPriority[index] < GameConstants.needPriority[neediestIndex]) {
            if (index != neediestIndex) {
                neediestIndex = index;
                // Moving the focus to need 0 while the pet is on an object of type 5 ends that
                // interaction.
                if (neediestIndex == 0 && current != null && current.idleTicks == 5) {
                    startAction(1, 0, null);
                }
            }
        }
    }

    /**
     * Restores the focus, starts a timed task and clears the selected need.
     */
    private void resetTimer() {
        focus = defaultFocus;
        taskTimer = 30000;
        selectNeed(-1);
    }

    /**
     * Handles the object the pet is interacting with, depending on the object's type.
     * @param target the object
     * @return true if the pet stays with the object, false otherwise
     */
    private boolean processTarget(Animal target) {
        Sprite attract = null;
        boolean attracted = true;
        int type = target.idleTicks;

        if (target.busyTime > 0) {
            return true;
        }

        // Reset collision status
        blockedX = blockedY = false;

        switch (type) {
            case 0:
            case 3:
                if (carried != null && carried == target) {
                    // Place the object just below object 1
                    attract = game.findObject(1);
                    if (attract != null) {
                        target.level = attract.level - 4096;
                        target.locked = false;
                    }
                    attracted = false;
                } else if (target.idleTicks == 0 && target.alive || target.idleTicks == 3 && target.alive) {
                    // Pick the object up
                    onEvent(target, 402);
                    target.setState(2);
                    return attracted;
                } else {
                    attract = game.findObject(1);
                    if (attract != null) {
                        target.level = attract.level - 4096;
                        target.locked = false;
                    }
                    attracted = false;
                }
                break;
            case 1:
                Animal food = game.findObject(0);
                if (game.isVisible(target) && food != null && food.alive && !food.isHeld() && game.contains(food)
                        && carried != null && carried == food) {
                    final Animal offering = game.findObject(2);
                    offering.level = 405504;
                    startAction(2, 0, null);
                    return attracted;
                }
                if (waitTimer == 0) {
                    game.pickUp(target);
                    break;
                }
                return attracted;
            case 2:
                Sprite icon = game.findObject(2);
                // Both conditions are the same test. The icon offset is reset to -8192 when it
                // differs.
                if (icon.offset != -8192 || icon.offset != -8192) {
                    icon.locked = false;
                    icon.offset = -8192;
                }
                if (carried != null) {
                    carried.setState(0);
                    onEvent(null, 403);
                } else {
                    food = game.findObject(0);
                    if (food != null && food.alive && game.contains(food)) {
                        onEvent(null, 403);
                    }
                    if (pendingMode != 0 && mode != MODE_CHASE) {
                        setMode(MODE_CHASE);
                    }
                }
                return attracted;
            case 4:
                if (needs[1] >= limits[1]) {
                    PetsApp app = PetsApp.instance;
                    int meals = app.getMealCount();
                    // Every second meal at the limit pays out and saves, then the counter
                    // restarts.
                    if (++meals >= 2) {
                        app.addCoins(224);
                        app.addScore(25);
                        app.updateScore();
                        app.addBonus(25);
                        app.saveProgress();
                        meals = 0;
                    }
                    app.setMealCount(meals);
                    resetRate(0);
                    setMode(MODE_DIE);
                    break;
                }
                return attracted;
            case 5:
                // A zero limit for need 3 ends the interaction at once.
                if (limits[3] > 0) {
                    if (needs[3] >= limits[3]) {
                        chooseIdleMode();
                        break;
                    }
                    return attracted;
                }
                return false;
            default:
                break;
        }
        attracted = false;
        return attracted;
    }

    /**
     * Switches the behaviour mode and picks the matching activity.
     * @param newMode the new mode
     */
    public final void setMode(int newMode) {
        int activity = -1;
        switch (newMode) {
            case MODE_NORMAL:
                final int roll = PetsApp.random() & 0x7fffffff;
                int key, index;
                key = index = 0;
                boolean availableActions = false;
                
                // Count the items that reached their maximum level
                int i = 0;
                while (GameConstants.itemOrder[i][0] > -1) {
                    if (itemLevels[GameConstants.itemOrder[i][0]] >= 409600) {
                        index++;
                    }
                    i++;
                }
                
                if (idleCooldown > 0) {
                    idleCooldown--;
                } else if (carried == null) {
                    // Pick a random action if the pet is free
                    key = roll & 7;
                }
                // Action 6 needs at least one completed item to choose from.
                if (index == 0 && key == 6) {
                    key = 0;
                }
                switch (key) {
                    case 7:
                        // Key 7 leads to the hungry mode only when the mood is at or above 307200.
                        // Otherwise it falls through to keeping the current activity.
                        if (mood >= 307200) {
                            chooseIdleMode();
                            return;
                        }
                        // falls through
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // Keep the activity associated with the current one
                        activity = GameConstants.activities[activeIndex][2];
                        availableActions = true;
                        break;
                    case 4:
                    case 5:
                        activity = 3;
                        break;
                    case 6:
                        // Choose one of the completed items
                        final int item = roll % index;
                        final int problem = GameConstants.itemOrder[item][0];
                        activity = GameConstants.itemInfo[problem][2];
                        break;
                    default:
                       break;
                }
                setSubState(state);
                setState(2);
                if (idleCooldown <= 0 && !availableActions) {
                    // After a free random pick, the next 2 - 5 calls keep the default action,
                    // using bits 16 - 17 of the roll.
                    idleCooldown = 2 + (roll >> 16 & 3);
                }
                // PetsApp.random() is not masked here, so the timer can range from 1001 to 4999
                // ms.
                actionTimer = 3000 + (PetsApp.random() % 2000);
                break;
            case MODE_HUNGRY:
                activity = 4;
                break;
            case MODE_DROP_ITEM:
            case MODE_CARRY_ITEM:
                return;
            case MODE_PICKUP_ITEM:
                activity = 3;
                break;
            case MODE_GIFT:
                activity = 8;
                break;
            case MODE_CHASE:
                activity = 5;
                break;
            case MODE_EAT:
                activity = 6;
                break;
            case MODE_DIE:
                if (current != null && current.idleTicks == 2 && current.flagged) {
                    activity = 0;
                } else {
                    // Back to the default activity
                    activity = GameConstants.activities[activeIndex][2];
                }
                break;
            case MODE_ACTION_WAIT:
                activity = pendingTask;
                if (targetSlot == -1) {
                    pendingTask = -1;
                    taskTimer = 0;
                    if (current != null && current.idleTicks == 2) {
                        current.level = 0;
                    }
                    startAction(1, 0, null);
                    setState(2);
                    setSubState(0);
                    actionTimer = 2000;
                }
                break;
            case MODE_RESET:
                activity = 0;
                break;
            default:
                break;
        }
        if (activity > -1) {
            if (activeIndex != activity) {
                setActivity(activity);
                // Switching into activity 4 also shows message 0.
                if (activeIndex == 4) {
                    PetsApp app = PetsApp.instance;
                    app.showMessage(0);
                }
            }
        }
        mode = newMode;
    }

    /**
     * Switches to the hungry mode; on a random half of the calls it is repeated once more later.
     */
    private void chooseIdleMode() {
         int index;
         if ((index = (PetsApp.random()) & 1) == 0) {
            setMode(MODE_HUNGRY);
        } else {
            setMode(MODE_HUNGRY);
            wakePending = true;
        }
    }

    /**
     * Rolls whether the pet picks up a touched object; the chance grows with the streak.
     * @return evaluation true if the roll succeeded
     */
    private final boolean rollChance() {
        int limit;
        // The roll is 0 - 99 in 4096 units, so it compares directly with limits written as 4096 *
        // percent.
        int roll = (PetsApp.random() & 0x7fffffff) % 100 << 12;
        int requirement = (streak);
        if (!isReady) {
            requirement--;
        }
        // With the ready flag, requirement equals the streak; without it, it is one less.
        // Requirement 1 gives 20%, below that the roll always fails, and from 2 the limit is
        // streak * 20%, so a streak of 5 always succeeds.
        if (requirement == 1) {
            // 20%
            limit = 4096 * 20;
        } else {
            if (requirement < 2) {
                return false;
            } else {
                // 20% per streak step
                limit = 4096 * streak * 20;
            }
        }
        return roll <= limit;
    }

    /**
     * Raises or lowers the level of an item.
     * @param item the index of the item
     * @param key the column in the effect table
     * @param state the row in the effect table
     * @param end the kind of action (1 or 2)
     */
    private void adjustItem(int item, int key, int state, int end) {
        int levelAfter, keyAfter, mode,  alternator, levelBefore;
        levelAfter = keyAfter = mode = alternator = 0;
        boolean increase = true;
        PetsApp app = PetsApp.instance;
        levelBefore = itemLevels[item];
        keyAfter = GameConstants.itemEffects[state][key];
        mode = GameConstants.itemInfo[item][5];

        if (mode > -1) {
            // An item whose direction matches the action kind goes up. Item 8 in game mode 1 is
            // inverted.
            if (mode == 0 && end == 1 || mode == 1 && end == 2) {
                increase = item == 8 && app.getGameMode() == 1;
            } else {
                if (item == 8 && app.getGameMode() == 1) {
                    increase = false;
                }
            }
        } else {
            if (end == 2) {
                increase = false;
            }
        }
        // The amount to add or subtract
        alternator = PetsApp.multiply(keyAfter, 4096);
        if (increase) {
            levelAfter = levelBefore + alternator;
        } else {
            levelAfter = levelBefore - alternator;
        }
        if (levelAfter >= 409600) {
            levelAfter = 409600;
            // Item has just been completed
            if (levelAfter > levelBefore) {
                if (item != 8) {
                    app.unlockItem(item);
                    // Report the position of the item in the item order
                    int i = 0;
                    while (GameConstants.itemOrder[i][0] > -1) {
                        if (GameConstants.itemOrder[i][0] == item) {
                            // The achievement bit is the item's position in itemOrder, so the
                            // position must stay below 31.
                            app.addAchievements((1 << i) | (0));
                            break;
                        }
                        i++;
                    }
                } else {
                    app.triggerEvent(4194304);
                    app.addAchievements(131073);
                }
            }
        } else if (levelAfter < 0) {
            levelAfter = 0;
        }

        // Start the level transition
        if (levelAfter != levelBefore) {
            // A negative value marks a fresh transition. update() flips it to 2500 on the next
            // frame before it interpolates.
            transitionTimer = -2500;
            fromValue = levelBefore;
            toValue = levelAfter;
        }
        Sprite badge = game.findObject(2);
        if (current != badge) {
           badge.level = 409600;
        }
        // Update item level
        setItemLevel(item, levelAfter);
        game.refresh();
    }

   /**
    * Registers the need slots and item slots and marks the pet alive.
    */
    public final void resetAllItems(){
        int i = 0;
        while (GameConstants.needSlots[i][0] >= 0) {
            addNeedSlot(GameConstants.needSlots[i][0], GameConstants.needSlots[i][1]);
            i++;
        }
        i = 0;
        while (GameConstants.itemOrder[i][0] >= 0) {
            addItemSlot(GameConstants.itemOrder[i][0], GameConstants.itemOrder[i][1]);
            i++;
        }
        alive = true;
    }

    /**
     * Handles received events.
     * @param source the object the event concerns
     * @param event the event
     */
    public final void onEvent(GameObject source, int event) {
        Animal whichOne;
        switch (event) {
            case 401:
                advanceSubState();
                switch (state) {
                    case 0:
                    case 2:
                        if (mode == MODE_ACTION_WAIT || mode == MODE_NORMAL) {
                            setMode(MODE_DIE);
                        }
                        break;
                    case 3:
                        if (current == null) {
                            whichOne = (Animal) game.findTarget();
                            if (whichOne != null) {
                                startAction(0, 0, whichOne);
                            }
                        }
                        if (current != null) {
                            current.locked = false;
                            walkBy(current.posX - posX, current.posY - posY, 0, 24576);
                        }
                        setSubState(1);
                        break;
                    default:
                        break;
                }
                break;
            case 402:
                // Picking up a new object while carrying another drops the old one first through
                // event 403, then points the pet at the badge.
                if (carried != null && carried != source) {
                    onEvent(source, 403);
                    Sprite badge = game.findObject(2);
                    startAction(0, 0, badge);
                    badge.level = 409600;
                }
                if (game != null) {
                    game.setFocus(this);
                }
                // Start carrying the object
                carried = (Animal) source;
                setMode(MODE_DROP_ITEM);
                setSubState(state);
                setState(2);
                break;
            case 403:
                if (carried != null) {
                    // Release the carried object
                    carried.paused = false;
                    carried.release();
                    setMode(MODE_CARRY_ITEM);
                    Sprite prize = game.findObject(1);
                    // Objects of type 0 are handed back through an interaction with object 1.
                    // Other objects are placed just above object 1's level.
                    if (carried.idleTicks != 0) {
                        carried.level = prize.level + 4096;
                        carried.locked = false;
                        prize = game.findObject(2);
                        prize.locked = false;
                        prize.level = 409600;
                    } else {
                        startAction(1, 0, carried);
                        carried.level = 0;
                        startAction(0, 0, prize);
                        prize.level = 409600;
                    }
                    carried.moveTo(carried.posX, carried.posY, 0);
                    carried = null;
                    // The pick-up delay and settle timer restart from zero for the released
                    // object.
                    waitTimer = 0;
                    settleTimer = 0;
                    whichOne = game.findObject(0);
                    if (whichOne != null && whichOne.alive) {
                        game.setFocus(whichOne);
                    } else {
                        setSubState(0);
                    }
                }
                break;
            case 404:
                setMode(MODE_WAIT_FOR_PET);
                setSubState(state);
                setState(2);
                break;
            case 405:
                if (carried != null) {
                    // Drop the carried object at a random offset
                    carried.paused = false;
                    carried.release();
                    // The offsets are not masked, so each can be negative: -4095 to 4095, less
                    // than one unit in fixed point.
                    int randomX = PetsApp.random() % 4096;
                    int randomY = PetsApp.random() % 4096;
                    Scene.drop(carried, randomX, randomY, 0, 1024);
                    carried.level = 409600;
                    carried = null;
                }
                if (state == 2) {
                    advanceSubState();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts, ends or resets the interaction with an object.
     * 
     * @param action 0 to start with the given object, 1 to end the current one,
     *               2 and 3 to reset the pose and behaviour
     * @param dependent value passed on when the current interaction is ended
     * @param parent the object for action 0
     * @return true if the action was executed, false otherwise
     */
    public final boolean startAction(int action, int dependent, Sprite parent) {
        boolean initiated = false;
        switch (action) {
            case 0:
                actionTimer = 0;
                if (current != null) {
                    // Ending the previous interaction first releases that object before current is
                    // replaced.
                    startAction(1, dependent, null);
                }
                current = (Animal) parent;
                if (current != null) {
                    actionTimer = 250;
                }
                if (mode == 0) {
                    setMode(MODE_DIE);
                }
                setState(2);
                setSubState(3);
                initiated = true;
                break;
            case 1:
                setState(2);
                actionTimer = 0;
                if (current != null) {
                    // Only flagged objects can be badge object 2, which also resets focus and the
                    // need selection.
                    if (current.flagged) {
                        current.release();
                        if (current == game.findObject(2)) {
                            focus = 0;
                            current.locked = false;
                            selectNeed(-1);
                        }
                    } else {
                        current.release();
                    }
                }
                current = null;
                setSubState(0);
                initiated = true;
                break;
            case 2:
                // Action 3 does not set initiated, but action 2 returns true after it.
                startAction(3, 0, null);
                setActivity(0);
                initiated = true;
                break;
            case 3:
                stopMoving();
                setSubState(state);
                setState(4);
                setMode(MODE_DIE);
                break;
            default:
                break;
        }
        return initiated;
    }

    /**
     * Resets the rates and the first need limit, refills need 0 if object 7 exists,
     * and restarts the behaviour.
     */
    public final void onReset() {
        PetsApp app = PetsApp.instance;
        GameObject enemy = null;
        resetAllRates();
        // The limit of need 0 is cleared, so load-time rate logic does not apply until it is set
        // again.
        setThreshold(0 ,0);

        if (game != null) {
            if (carried != null) {
                carried = null;
            }
            enemy = game.findObject(7);
            if (enemy != null) {
                if (!enemy.alive) {
                    enemy.alive = false;
                }
                game.activate(12);
                // A refill is applied through changeNeed, so the events for crossing upwards do
                // not fire but the mood is updated.
                changeNeed(0, 409600);
                wasReset = false;
            }
        }
        if (itemLevels[8] < 409600) {
            targetSlot = 8;
            taskTimer = 30000;
        }

        setMode(MODE_DIE);
        needsRefill = false;
        // Written directly, so this is neither clamped nor followed by a mood update until the
        // next update().
        needs[4] -= 122880;
        setTarget(4, 1);

        app.onPetReset();
    }

    /**
     * Checks whether the current activity has its action flag set.
     * @return true if the flag is set, false otherwise
     */
    private boolean hasActionFlag() {
        if (GameConstants.activities[activeIndex][1] != 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Updates the interaction with the current object depending on the state.
     */
    private void updateBehavior() {
        switch (state) {
            case 0:
                Animal gift;
                if (current == null) {
                    gift = (Animal) game.findTarget();
                    if (gift != null) {
                        startAction(0, 0, gift);
                        break;
                    }
                }
                break;
            case 1:
                int interest = 0;
                Animal faced;
                // Interest in the best object in the scene
                if ((faced = (Animal) game.findTarget()) != null && faced != current) {
                    interest = faced.interestFor(this);
                }
                boolean turn = false;
                if (current != null) {                 
                    turn |= !processTarget(current);
                    // Leave the current object if it is of no interest or a better one exists
                    turn |= (current.interestFor(this) != 0 && current.interestFor(this) >= interest) ? false : true;
                } else {
                    turn = true;
                }
                if (turn) {
                    startAction(1, 0, null);
                }
                break;
            case 2:
                if (!waiting) {
                    waiting = true;
                    break;
                }
                break;
            case 3:
                if (mode != MODE_IDLE) {
                    setMode(MODE_IDLE);
                    break;
                }
                if (hasActionFlag()) {
                    Animal target;
                    if (game != null && (target = (Animal) game.findTarget()) != null && target != current) {
                        if (current != null) {
                            // Switch to a more interesting object
                            if (current.interestFor(this) <= 0 || current.interestFor(this) < target.interestFor(this)) {
                                startAction(1, 0, null);
                                break;
                            }
                        }
                    }
                    setSubState(1);
                    waiting = false;
                    if (current != null) {
                        int deltaX, deltaY;
                        deltaX = deltaY = 0;

                        // Walk towards the object if the bounding boxes don't overlap
                        if (current.left > right && !blockedX) {
                            deltaX = current.left - right;
                            setActivity(2);
                        } else if (left > current.right && !blockedX) {
                            deltaX = current.right - left;
                            setActivity(9);
                        } else if (bottom < current.top && !blockedY) {
                            deltaY = current.top - bottom;
                            setActivity(1);
                        } else if (top > current.bottom && !blockedY) {
                            deltaY = current.bottom - top;
                            setActivity(10);
                        } else if (bottom >= current.top && top <= current.bottom) {
                            blockedX = blockedY = false;
                        }
                        if (deltaX != 0 || deltaY != 0) {
                            // Speed 12288 is used only when need 0 is at least 10% and need 1 is
                            // below 10%.
                            if (needs[0] >= 40960) {
                                if (needs[1] < 40960) {
                                    walkBy(deltaX, deltaY, 0, 12288);
                                    break;
                                }
                            }
                            walkBy(deltaX, deltaY, 0, 28672);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles a menu choice.
     * @param itemIndex the chosen entry, or -1 for none
     */
    @Override
    public final void chooseTarget(int itemIndex) {
        PetsApp app = PetsApp.instance;
        Sprite icon = null;

        icon = game.findObject(2);
        icon.level = 409600;
        icon.locked = false;
        icon.offset = -8192;
        needsHelp = false;
        sulkCount = 0;
        if (itemIndex == -1) {
            if (taskTimer <= 0) {
                focus = 0;
                if (current == game.findObject(2)) {
                    current.locked = false;
                }
            }
            return;
        }
        if (neediestIndex == 5 ||neediestIndex == 6) {
            selectNeed(-1);
        }
        switch (itemIndex) {
            case 0:
            case 3:
            case 50:
                super.chooseTarget(itemIndex);
                break;
            case 1:
                // Both task answers apply the item effect to targetSlot, which is expected to be
                // set. Raising or lowering need 2 by 81920 is 20%.
                changeNeed(2, 81920);
                adjustItem(targetSlot, 1, 0, 1);
                taskTimer = 0;
                setMode(11);
                lastTask = targetSlot;
                targetSlot = -1;
                super.chooseTarget(itemIndex);
                break;
            case 2:
                changeNeed(2, -81920);
                setMode(11);
                adjustItem(targetSlot, 0, 0, 2);
                taskTimer = 0;
                lastTask = targetSlot;
                targetSlot = -1;
                super.chooseTarget(itemIndex);
                break;
        
            default:
                for (int i = 0; i < 4; i++) {
                    if (needs[i] < 102400) {
                        needsHelp = true;
                    }
                }
                // Only refuse if the mood is also negative
                needsHelp &= mood < 0;
                // Tasks are refused only when some need below 25% coincides with a negative mood.
                if (!needsHelp) {
                    changeNeed(2, 40960);
    
                    int requirement = itemLevels[itemIndex];
                    if (requirement < 409600) {
                        targetSlot = itemIndex;
                    }
                    pendingTask = GameConstants.itemInfo[itemIndex][2];
                    if (pendingTask != -1) {
                        setMode(MODE_ACTION_WAIT);
                        if (current != null) {
                            current.locked = true;
                        }
                        setSubState(state);
                        setState(2);
                    } else {
                        taskTimer = 30000;
                    }
                 
                    // A completed item starts no task
                    if (requirement >= 409600) {
                        pendingTask = -1;
                        taskTimer = 0;
                    }
                } else {
                    // On refusal, need 6 is selected and the chosen item is remembered, and thrown
                    // objects are ignored for 2000 ms.
                    selectNeed(6);
                    app.showMessage(2);
                    waitTimer = 2000;
                    targetSlot = itemIndex;
                }
                if (mode != MODE_ACTION_WAIT ) {
                    setMode(MODE_WAIT);
                }
                break;
        }
    }

    /**
     * Advances the controlled pet's simulation.
     */
    @Override
    public final boolean updateLogic() {
        PetsApp app = PetsApp.instance;
        boolean isAlive = super.updateLogic();

        // A task queued by chooseTarget is consumed here once. boostTimer later starts the 30000
        // ms task in update().
        if (mode == MODE_ACTION_WAIT && pendingTask != -1) {
            if (targetSlot != -1) {
                boostTimer = 2000;
                app.triggerEvent(1024);
            }
            pendingTask = -1;
        }

        if (mode == MODE_ACTION_WAIT || mode == MODE_WAIT) {
            if (queuedMode > -1) {
                setMode(queuedMode);
                queuedMode = -1;
            }
        }
        
        // Activities 4 and 5 report the pet as not alive for this frame.
        if (activeIndex == 5 || activeIndex == 4) {
            isAlive = false;
        }
        if (carried != null) {
            Animal target = game.findObject(0);
            if (target != null && carried == target) {
                Sprite icon = game.findObject(2);
                if (current != icon) {
                    startAction(0, 0, icon);
                    icon.level = 409600;
                }
            }
        }
        if (activeIndex == 4) {
            setActivity(0);
        }
        // Mode 1 is the hungry mode and lasts a single logic step. wakePending from chooseIdleMode
        // repeats it once.
        if (mode == 1 || mode == MODE_RESET) {
            if (wakePending) {
                wakePending = false;
                setMode(1);
            } else {
                setMode(MODE_DIE);
            }
        }
        // The action timer ran out
        if (state == 2 && actionTimer <= 0) {
            if (current != null) {
                level = current.level;
                advanceSubState();
                if (state == 3) {
                    setSubState(1);
                }
            } else {
                setState(0);
                setSubState(0);
            }
        }
        return isAlive;
    }

    /**
     * Called when the pet is called over by the player.
     */
    public final void onCalled() {
        Sprite icon = game.findObject(2);
        if (current != icon) {
            icon.level = 405504;
            recallPending = true;
            lostTimer = 0;
        } else {
            focus = defaultFocus;
            lostTimer = 0;
        }
        if (mode == MODE_NORMAL && activeIndex == 0) {
            setMode(MODE_DIE);
        }
    }

    /**
     * Checks whether the pet's bounding box is shifted against the given bounds.
     * @param bounds left, top, right and bottom
     * @return true if the box sticks out on either axis
     */
    public final boolean isOutside(int[] bounds) {
        if (!paused) {
            // The box counts as outside when exactly one edge crosses on an axis. Equal edges
            // count as crossing on the low side.
            if (left <= bounds[0] && right < bounds[2] || left > bounds[0] && right >= bounds[2]) {
                return true;
            }
            if (top <= bounds[1] && bottom < bounds[3] || top > bounds[1] && bottom >= bounds[3]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the pet back inside the given bounds.
     * @param bounds left, top, right and bottom
     */
    public final void moveInside(int[] bounds) {
        int[] box = new int[4];
        int deltaX = 0;
        int deltaY = 0;
        box[0] = left;
        box[1] = top;
        box[2] = right;
        box[3] = bottom;
        if (box[0] <= bounds[0] && box[2] < bounds[2] || box[0] > bounds[0] && box[2] >= bounds[2]) {
            if (box[0] <= bounds[0]) {
                // Pushes one extra unit (4096) past the bound so the next check does not match
                // again.
                deltaX = bounds[0] - box[0] + 4096;
            } else {
                deltaX = bounds[2] - box[2] - 4096;
            }
        }
        if (box[1] <= bounds[1] && box[3] < bounds[3] || box[1] > bounds[1] && box[3] >= bounds[3]) {
            if (box[1] <= bounds[1]) {
                deltaY = bounds[1] - box[1] + 4096;
            } else {
                deltaY = bounds[3] - box[3] - 4096;
            }
        }
        moveTo(posX + deltaX, posY + deltaY, heading);
    }

    /**
     * Called when the pet touches another sprite.
     * @param sprite the touched sprite
     */
    public final void onTouched(Sprite sprite) {
        // Pick-ups on touch only happen in state 4, for object 0, and while nothing is carried.
        if (!game.contains(sprite) && sprite == game.findObject(0) && state == 4) {
            PetsApp app = PetsApp.instance;
            if (carried == null) {
                // Every fifth touch raises the streak, up to 5
                touchCount++;
                // The streak rises every fifth touch and is capped at 5, which makes rollChance
                // certain.
                if (touchCount >= 5) {
                    touchCount = 0;
                    if (streak < 5) {
                        streak++;
                    }
                }
                if (rollChance()) {
                    app.triggerEvent(2097152);
                    onEvent(sprite, 402);
                    sprite.setState(2);
                }
            }
        }
        if (state == 3 && current != null && sprite == current) {
            advanceSubState();
            current.touch();
            if (current.idleTicks == 2) {
                if (recallPending) {
                    focus = defaultFocus;
                    current.locked = true;
                } else if (urgentNeed >= 0) {
                    selectNeed(urgentNeed);
                    urgentNeed = -1;
                }
                recallPending = false;
                int roll = PetsApp.random() & 0x7fffffff;
                if (waitTimer == 0) {
                    if (needsHelp) {
                        resetTimer();
                        level = 409600;
                    } else if ((roll & 0x1f) == 0 && subState != 3 && mode != MODE_DIE) {
                        setMode(MODE_DIE);
                    }
                }
            }
            if (mode == MODE_IDLE) {
                setMode(MODE_DIE);
            }
            stopMoving();
        }
    }

    @Override
    public final void setState(int state) {
        // Out-of-range states are ignored silently, so callers may pass any subState.
        if (state >= 0 && state < 5) {
            this.state = state;
        }
    }

    private void setSubState(int subState) {
        if (subState >= 0 && subState < 5) {
            this.subState = subState;
        }
    }

    /**
     * Moves on to the queued state and clears the queue.
     */
    private void advanceSubState() {
        setState(subState);
        setSubState(0);
    }

    /**
     * Advances timers, needs and behaviour.
     * @param delta the elapsed time
     */
    @Override
    public final void update(int delta) {
        if (game == null) {
            super.update(delta);
            return;
        }
        Animal visitor;
        // When need 3 is below 80% (327680), a visitor in sequence 1 takes over the interaction,
        // except while the pet is eating.
        if (needs[3] < 327680 && mode != MODE_EAT && (visitor = game.findObject(5)) != null && visitor.alive
                && ((Actor) visitor).sequence == 1 && current != visitor) {
            startAction(0, 0, visitor);
            visitor.level = 409600;
        }
        if (boostTimer > 0) {
            boostTimer -= delta;
            if (boostTimer <= 0) {
                taskTimer = 30000;
                if (current != null) {
                    current.locked = true;
                }
                setSubState(state);
                setState(2);
            }
        }
        // The sulk timer only counts down while the mood is negative, so it pauses when the mood
        // recovers.
        if (mood < 0 && sulkTimer > 0 && sulkCount < 3) {
            sulkTimer -= delta;
            if (sulkTimer <= 0) {
                sulkTimer = 0;
                setMode(MODE_HUNGRY);
                PetsApp app = PetsApp.instance;
                // Below -204800 the mood counts as deep and shows message 5 instead of 10.
                if (mood < -204800) {
                    app.showMessage(5);
                } else {
                    app.showMessage(10);
                }
                sulkCount++;
            }
        }
        Animal food = game.findObject(4);
        // Food is shown while need 1 is above 0 and below 25%, unless the pet is with an object of
        // type 2.
        if (food != null && food.alive && needs[1] > 0 && needs[1] < 102400 && food.alive
                && (current == null || current != null && current.idleTicks != 2)) {
            food.level = 409600;
        }
        // This runs every frame until limit 1 is at its maximum.
        if (boosting && limits[1] != 409600) {
            setRate(1, 40960);
            setThreshold(1, 409600);
        }
        if (cooldown > 0) {
            cooldown -= delta;
            if (cooldown <= 0) {
                cooldown = 0;
                needsRefill = true;
                game.findObject(1).level = 409600;
            }
        }
        if (taskTimer > 0) {
            taskTimer -= delta;
            if (taskTimer <= 0) {
                taskTimer = 0;
                focus = 0;
            } else if (targetSlot != 8) {
                Sprite icon = game.findObject(2);
                icon.level = 409600;
                icon.locked = false;
            }
        }
        if (pendingMode != 0) {
            Sprite icon = game.findObject(2);
            icon.level = 409600;
            icon.locked = false;
        }
        // Animate the displayed item level
        if (transitionTimer != 0) {
            if (transitionTimer < 0) {
                // The first frame after adjustItem only arms the timer, so the animation starts
                // from fromValue without moving.
                transitionTimer = -transitionTimer;
            } else if (transitionTimer <= delta) {
                fromValue = toValue;
                transitionTimer = 0;
            } else {
                // This moves linearly towards toValue. It works because transitionTimer is greater
                // than delta in this branch, so it never divides by zero.
                fromValue += (toValue - fromValue) * delta / transitionTimer;
                transitionTimer -= delta;
            }
        } else if (fromValue != -1) {
            fromValue = -1;
        }
        if (urgentNeed > -1 && (current == null || current != null && current.idleTicks != 2)) {
            boolean showIcon = true;
            GameObject other = game.findObject(3);
            if (other != null && other.alive) {
                showIcon = false;
            }
            other = game.findObject(0);
            if (other != null && other.alive) {
                showIcon = false;
            }
            if (showIcon) {
                game.findObject(2).level = 409600;
            }
        }
        updateBehavior();
        if (neediestIndex >= 0) {
            lostTimer += delta;
            // After 5000 ms on one need without a change, the selection is dropped. If the pet was
            // at the badge, the task is stopped too.
            if (lostTimer >= 5000) {
                selectNeed(-1);
                if (current == game.findObject(2)) {
                    current.locked = false;
                    stopCurrentTask();
                }
                lostTimer = 0;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (i == 0 && needs[i] <= 102400) {
                // Once need 0 is at or below a quarter (102400), it drains at -6144 per 1024 ms,
                // far faster than the -54 set by resetRate. This runs on every update while it
                // stays there.
                setRate(0, -6144);
                // wasReset makes the target reset happen once per fall of need 0. onReset clears
                // it again only when object 7 exists.
                if (!wasReset) {
                    wasReset = true;
                    setTarget(0, 0);
                }
            }
            // Each need moves by rate * delta / 1024, so a rate of -54 over 1000 ms lowers need 0
            // by 52. changeNeed clamps the result to 0 - 409600 and re-runs the threshold and mood
            // checks.
            changeNeed(i, rates[i] * delta >> 10);
        }
        if (current != null) {
            level = current.level;
        }
        // Once the timer reaches 0 the event fires. The timer is then pinned at 0 and keeps
        // triggering 401 every frame while the state stays 2.
        if (actionTimer >= 0 && state == 2) {
            actionTimer -= delta;
            if (actionTimer <= 0) {
                onEvent(null, 401);
                actionTimer = 0;
            }
        }
        if (waitTimer > 0) {
            waitTimer -= delta;
            if (waitTimer < 0) {
                waitTimer = 0;
            }
        }
        if (settleTimer > 0) {
            settleTimer -= delta;
            if (settleTimer <= 0) {
                settleTimer = 0;
            }
        }
        super.update(delta);
        // The carried object follows the mouth after super.update has moved the pet, so it does
        // not lag a frame.
        if (carried != null) {
            updateTargetPosition();
            Animal thrown;
            Sprite badge;
            // While the carried object is object 0, object 1's indicator is hidden and object 2's
            // is shown.
            if ((thrown = game.findObject(0)) != null && carried == thrown && (badge = game.findObject(1)).level > 0) {
                badge.level = 0;
                game.findObject(2).level = 409600;
            }
            if (game.focused != this) {
                game.setFocus(this);
            }
        }
    }

    /**
     * Loads the saved needs and streak.
     * @return evaluation returns true on success, and false otherwise
     */
    @Override
    public final boolean loadState(int key) {
        PetsApp app = PetsApp.instance;
        boolean success;
        if (success = super.loadState(key)) {
            state = 0;
            current = null;
            streak = app.getStreak();
            // Restore the needs
            for (int i = 0; i < 5; i++) {
                needs[i] = app.getNeed(i);
            }
            // Need 0's rate is not reset on load. It is set to -12288 only when a saved limit
            // below the current level exists.
            for (int i = 1; i < 5; i++) {
                resetRate(i);
            }
            limits[0] = app.getNeedLimit();
            if (limits[0] != 0) {
                if (limits[0] < needs[0]) {
                    setRate(0, -12288);
                }
            }

            level = 0;
            offset = 12288;
        }
        return success;
    }

    // Switches to an activity and its animation sequence
    private void setActivity(int activity) {
        int sequence = GameConstants.activities[activity][0];
        if (this.sequence != sequence) {
            setSequence(sequence);
        }
        activeIndex = activity;
    }
}
