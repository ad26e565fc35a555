/*
 * Runs the pet room screen: it hosts a MapLevel child, binds its own widgets by tag in
 * acceptChild, and drives a state machine held in the private mode field. tick advances the map,
 * meters, countdowns and timer bars, then turns queued PetsApp events into Carousel scenes. update
 * maps the newly pressed key mask to mode-specific actions: slot toggling, the menu, the shop, the
 * feed list, key sequences and the pet dialog. setMode is the shared switch point; it rewrites the
 * header and footer labels and hides the slots for most modes. While a message's speechTimer runs,
 * tick stops before the mode switch, so an action kept in pendingAction fires only once the
 * message ends. loadChildren must finish before layout, which reads the map and the widgets found
 * while loading.
 */
import javax.microedition.lcdui.Graphics;

public final class PetRoomScreen extends LayoutGroup {
    
    // room
public WidgetBase   timerBar;
public WidgetBase   cursorSprite;
public WidgetBase   speechBubble;
/**
 * Text widget for tag 2130; showMessage fills and shows it together with speechBubble, and
 * hideMessage hides both.
 */
public Widget   speechText;
public Widget   coinCounter;
public WidgetBase   hudSprite;
public Badge   promptIcon;
public Widget   hintSprite;
public Badge   thoughtBubble;
public WidgetBase   foodSprite;
public Badge   foodIcon;
public Widget   foodLabel;
public Badge   bubbleIcon;
public Widget   bubbleLabel;
public WidgetBase   alertSprite;
/**
 * Left, top, right and bottom edges of the tag-2002 child, filled in acceptChild;
 * updateFoodSelection and updateBubbleFor shift their widgets so they stay inside this rectangle.
 */
public int[] roomBounds;
/**
 * Copy of roomBounds taken in layout, after the map has run updateBounds.
 */
public int[] savedBounds;
/**
 * Edges of the thought bubble as it was when acceptChild received it, in left, right, top, bottom
 * order of assignment.
 */
public int[] thoughtBounds;
/**
 * Countdown in tick's deltaTime units; 0 means updateTimers never hides the bubble on its own.
 * Only setThoughtVisible(true) in mode 0 starts it, at 5000.
 */
public int   thoughtTimer;
/**
 * Set to 3000 by showMessage. While positive, tick counts it down and returns before the mode
 * switch; when it runs out, pendingAction is carried out.
 */
public int   speechTimer;
/**
 * -1 means nothing is waiting. Otherwise it holds an event id, a list action to start as a path
 * sequence, or 50 for the wash branch, and tick consumes it when speechTimer expires.
 */
public int   pendingAction;
/**
 * Set in onHide when the app is still loading this scene; the next tick then tries showMainMenu
 * and clears the flag if that returns true.
 */
public boolean needsRefresh;
/**
 * Result of the last showMainMenu call; onShow clears it instead of ending a running mode-5
 * sequence.
 */
public boolean wasPaused;
/**
 * Set when tick queues a Carousel for an event, so the following onShow does not treat the return
 * as an interruption of mode 5.
 */
public boolean packetQueued;
public MapLevel map;
/**
 * Replaced with map.player on each layout; most methods dereference it without a null check, and
 * update returns early while it is null.
 */
public PetController activePet;
    /**
     * Tag-4202 bar whose value advanceProgress raises by two per deltaTime unit while mode 4 runs;
     * that value is passed to throwFromHand.
     */
    public WidgetBase progressBar;
    /**
     * 0 idle, 1 menu, 2 shop, 3 feed list, 4 throw bar, 5 random key sequence, 6 path key
     * sequence, 7 waiting for pauseTimer, 8 waiting after a list pick, 9 ring follows the pet, 10
     * two-entry dialog, 11 item list, 12 short pause after a wrong key. setMode writes it, but
     * advancePath sets 12 directly, so the labels are not changed on that path.
     */
    private int mode;
    /**
     * Five meter sprites from tags 4001 to 4005; tick copies activePet.meterValues[0..4] into
     * their value fields. setSlotsVisible needs all five, and all five slotIcons, to be present.
     */
    private WidgetBase[] slotSprites;
    private Badge[] slotIcons;
    /**
     * Tag-2000 child; its visibility doubles as the slots-shown flag read by areSlotsVisible.
     */
    private WidgetBase closeButton;
    private Widget primaryLabel;
    private Widget secondaryLabel;
    /**
     * Created in loadChildren; setSlotsVisible shows it exactly when the slots are hidden.
     */
    private Badge statusIcon;
    /**
     * Actor handed to setPendingItem and later passed to throwFromHand when mode 4 is confirmed.
     */
    private Actor pendingItem;

    // pet dialog
    private static final int CHOICES = 9;

    /**
     * Starts at 3000 in tick once the pet has a target, and counts down while updateBubbleFor
     * keeps the hint bubble on the pet.
     */
    private int hintTimer;
    /**
     * Nine hidden widgets created in layout. They are used as scratch storage:
     * activePet.collectChoices calls addChoice, which writes each offered action into a label's
     * action field.
     */
    private Widget[] choiceLabels;
    /**
     * Number of actions recorded since the last reset to 0; it also indexes the next free label
     * and stops at 9.
     */
    private int choiceCount;
    private Widget choiceText;
    private Badge selectionRing;
    private Badge[] arrowIcons;
    /**
     * Ring position before updateRing first moved it; -1 in either coordinate means nothing has
     * been saved yet.
     */
    private int savedX, savedY;
    
    /**
     * Two lists of action ids built by buildItemList: list 0 takes actions whose slotValues entry
     * is 409600 or more, list 1 the rest. choiceCount caps each list at nine ids.
     */
    private int[][] itemIds;
    private int[] itemCounts;
    /**
     * Position within the current list; refreshChoiceLabels reads it without itemOffsets, while
     * the confirm key in mode 11 adds the list's offset.
     */
    private int itemIndex;
    private int activeList;
    private int[] itemOffsets;
    /**
     * 2 or 3, chosen when the timer bar opens or with the left and right masks while the pet is
     * busy; refreshChoiceLabels shows petIds[choiceKind] in mode 0 unless it is -1.
     */
    private int choiceKind;
    /**
     * Choice fixed when the timer bar opens (2 or 3) and reset to -1 by clearChoice; a value of 3
     * when the timer expires makes the pet start washing.
     */
    private int pendingChoice;

    // sequence
    private Badge[] stepIcons;
    /**
     * Position of the last step icon acceptChild received (tags 2230 to 2234); both sequences
     * centre their icons on stepX.
     */
    private int stepX;
    private int stepY;
    /**
     * Icon frames of the current sequence, ended by a negative entry; the key code pressed must
     * equal stepFrames[stepIndex] to advance.
     */
    private int[] stepFrames;
    /**
     * Per-step values for the path sequence: setState arguments for the steps before the last, and
     * the action itself for the last.
     */
    private int[] stepTypes;
    private int stepIndex;
    /**
     * Countdown for modes 5, 6 and 12, in tick's deltaTime units.
     */
    private int stepTimer;
    /**
     * True when the chosen item came from list 1; tick then starts a path sequence for
     * pendingAction instead of dispatching it, and mode 8 waits while it stays set.
     */
    private boolean pendingFeed;
    /**
     * Correct keys pressed in the random sequence so far; advanceRandomSequence passes it to
     * map.applyResult when the sequence fails.
     */
    private int stepsDone;

    // menu and shop
    private WidgetBase menuFrame;
    private Widget         menuLabel;
    private WidgetBase  scrollUpSprite;
    private WidgetBase  scrollDownSprite;
    /**
     * Rows of text id, icon frame, action id and argument, filled by addMenuEntry up to 32 rows.
     */
    private int[][] menuItems;
    private int     menuCount;
    /**
     * Cursor row inside a five-row window; the selected entry is menuIndex + menuOffset.
     */
    private int     menuIndex;
    private int     menuOffset;

    private WidgetBase shopFrame;
    private WidgetBase shopSelector;
    private WidgetBase shopPrevArrow;
    private WidgetBase shopNextArrow;
    private Badge[] shopIcons;
    private Widget[] shopNameLabels;
    private WidgetBase[] shopPriceSprites;
    /**
     * Largest shop row index found among tags 2610, 2630 and 2640 ranges, plus one; pageShopDown
     * and pageShopUp move the offset by this amount.
     */
    private int visibleRows;
    /**
     * Rows of text id, label, target and cost; see addShopEntry for the column order.
     */
    private int[][] shopItems;
    private int     shopCount;
    private int     shopIndex;
    private int     shopOffset;
    /**
     * Mode 1, 2 or 3 recorded when leaveMode closes the menu or shop; while it is positive, the
     * default branch of setMode hides the primary label.
     */
    private int savedMode;

    public PetRoomScreen() {
        // Collaborators such as the map and widgets do not exist yet; loadChildren and acceptChild
        // supply them, so methods that use them must not run before loading.
        super(20);
        this.hasClip = false;
        this.needsRefresh = false;
        this.wasPaused = false;
        this.packetQueued = false;
        // -1 tells updateRing the ring's home position has not been captured yet.
        this.savedX = -1;
        this.savedY = -1;
        this.pendingAction = -1;
        
        this.roomBounds = new int[4];
        this.savedBounds = new int[4];
        this.thoughtBounds = new int[4];
        this.slotSprites = new WidgetBase[5];
        this.slotIcons = new Badge[5];
        this.choiceLabels = new Widget[CHOICES];
        this.arrowIcons = new Badge[4];
        // Each list has 32 slots, more than the nine actions collectChoices can report through
        // recordChoice.
        this.itemIds = new int[2][32];
        this.itemCounts = new int[2];
        this.itemOffsets = new int[2];
        this.stepIcons = new Badge[5];
        this.stepFrames = new int[5];
        this.stepTypes = new int[5];
        // 32 rows of four ints, matching the cap checked in addMenuEntry; shopItems below uses the
        // same shape and cap in addShopEntry.
        this.menuItems = new int[32][4];
        this.shopIcons = new Badge[5];
        this.shopNameLabels = new Widget[5];
        this.shopPriceSprites = new WidgetBase[5];
        this.shopItems = new int[32][4];
    }

    /**
     * Per-tick housekeeping: hides the hint sprite and counts down the thought bubble. In mode 5
     * it also keeps the bubble frame in step with the pet's lockState.
     */
    private void updateTimers(final int delta) {
        // tick calls this on each pass that gets past the needsRefresh check, so the hint sprite
        // is hidden again on every such pass.
        if (this.hintSprite != null) {
            this.hintSprite.visible = false;
        }
        if (this.thoughtBubble == null) {
            return;
        }
        // Example: a 5000 countdown with deltaTime 40 lasts 125 calls; the call that takes it to 0
        // or below clamps it to 0 and hides the bubble.
        if (this.thoughtTimer > 0) {
            this.thoughtTimer -= delta;
            if (this.thoughtTimer <= 0) {
                this.thoughtTimer = 0;
                this.thoughtBubble.visible = false;
            }
        }
        if (this.mode == 5) {
            // When the pet is the map's selected actor the bubble frame tracks lockState;
            // otherwise the pet's meterDeltas entries 2 and 4 are reset by resetDecay whenever
            // they differ from -352 and -409.
            if (this.map.selectedActor == this.activePet) {
                int eat_eating = 0;
                // lockState 2 gives frame 1, 3 gives frame 2, and any other value gives frame 0.
                switch (this.activePet.lockState) {
                    case 2: {
                        eat_eating = 1;
                        break;
                    }
                    case 3: {
                        eat_eating = 2;
                        break;
                    }
                    default: {
                        eat_eating = 0;
                        break;
                    }
                }
                if (this.thoughtBubble.frame != eat_eating) {
                    this.thoughtBubble.setFrame(eat_eating);
                }
            }
            else {
                final int statusHover = this.activePet.meterDeltas[2];
                if (statusHover != -352) {
                    this.activePet.resetDecay(2);
                }
                final int statusHunger = this.activePet.meterDeltas[4];
                if (statusHunger != -409) {
                    this.activePet.resetDecay(4);
                }
            }
        }
    }
    
    /**
     * Restores header and footer to the two labels before the switch, and the switch clears header
     * for modes that show no primary text. The switch needs layout to have captured both labels;
     * the slot hiding and the thought-bubble hiding after it run regardless.
     */
    private void setMode(final int mode) {
        boolean hideSlots = false;
        this.mode = mode;
        if (this.primaryLabel != null && this.secondaryLabel != null) {
            this.header = this.primaryLabel;
            this.footer = this.secondaryLabel;
            switch (this.mode) {
                case 1: {
                    hideSlots = true;
                    this.primaryLabel.setTextId(166);
                    this.secondaryLabel.setTextId(14);
                    // Menu mode shows both scroll sprites; updateMenuArrows can only show them, so
                    // they stay visible until closeMenu or another mode hides them.
                    this.scrollUpSprite.visible = true;
                    this.scrollDownSprite.visible = true;
                    break;
                }
                case 2: {
                    hideSlots = true;
                    this.scrollUpSprite.visible = false;
                    this.scrollDownSprite.visible = false;
                    this.primaryLabel.setTextId(166);
                    this.secondaryLabel.setTextId(14);
                    break;
                }
                case 3: {
                    hideSlots = true;
                    this.primaryLabel.setTextId(-1);
                    this.header = null;
                    this.secondaryLabel.setTextId(14);
                    this.scrollUpSprite.visible = false;
                    this.scrollDownSprite.visible = false;
                    break;
                }
                case 4: {
                    this.primaryLabel.setTextId(24);
                    this.secondaryLabel.setTextId(9);
                    hideSlots = true;
                    break;
                }
                case 5:
                case 6: {
                    this.primaryLabel.setTextId(-1);
                    this.header = null;
                    this.secondaryLabel.setTextId(9);
                    hideSlots = true;
                    break;
                }
                case 7: {
                    hideSlots = true;
                    this.primaryLabel.setTextId(-1);
                    this.header = null;
                    this.secondaryLabel.setTextId(35);
                    break;
                }
                case 8:
                case 9: {
                    this.primaryLabel.setTextId(-1);
                    this.header = null;
                    this.secondaryLabel.setTextId(35);
                    break;
                }
                case 10:
                case 11: {
                    this.primaryLabel.setTextId(166);
                    this.secondaryLabel.setTextId(9);
                    hideSlots = true;
                    break;
                }
                // Modes 0, 12 and any unlisted mode show the primary label only while the pet is
                // idle: busyTimer not positive, no saved menu or shop mode, and animationId -1.
                default: {
                    if (this.activePet.busyTimer <= 0 && this.savedMode <= 0 && this.activePet.animationId == -1) {
                        this.primaryLabel.visible = true;
                    }
                    else {
                        this.primaryLabel.visible = false;
                        this.header = null;
                    }
                    this.primaryLabel.setTextId(158);
                    this.secondaryLabel.setTextId(35);
                    break;
                }
            }
        }
        // Modes 8 and 9 and the default branch leave the slots as they are; every other listed
        // mode hides them.
        if (hideSlots) {
            this.setSlotsVisible(false);
        }
        this.setThoughtVisible(false);
    }
    
    /**
     * Showing resets the countdown and starts a new 5000 one only in mode 0; in other modes the
     * bubble stays until something hides it. Hiding also clears the countdown.
     */
    private void setThoughtVisible(final boolean visible) {
        if (this.thoughtBubble == null) {
            return;
        }
        if (visible) {
            this.thoughtTimer = 0;
            if (this.mode == 0) {
                this.thoughtTimer = 5000;
            }
            this.thoughtBubble.visible = true;
        }
        else {
            this.thoughtTimer = 0;
            this.thoughtBubble.visible = false;
        }
    }
    
    private boolean areSlotsVisible() {
        // closeButton is set by acceptChild for tag 2000 and must exist before this is called.
        return this.closeButton.visible;
    }
    
    /**
     * Slots and statusIcon are exclusive: showing the five slots and closeButton hides statusIcon,
     * and the reverse.
     */
    private void setSlotsVisible(final boolean visible) {
        for (int i = 0; i < 5; ++i) {
            this.slotSprites[i].visible = visible;
            this.slotIcons[i].visible = visible;
        }
        this.closeButton.visible = visible;
        if (this.statusIcon != null) {
            this.statusIcon.visible = !visible;
        }
    }
    
    /**
     * Runs every tick in mode 9. While tweenFrom is non-negative the ring follows the pet; once it
     * drops below 0 the ring goes back to its saved place and the screen returns to mode 0.
     */
    private void updateRing() {
        if (this.selectionRing == null) {
            return;
        }
        // A non-negative tweenFrom keeps the ring on the pet; this runs each tick while mode 9 is
        // active.
        final int selectedSlot = this.activePet.tweenFrom;
        if (selectedSlot >= 0) {
            // When lastSlot is 8 the pet's target is cleared and the hint countdown stopped, so
            // tick's hint bubble does not compete with the ring's label.
            if (this.activePet.lastSlot == 8) {
                this.activePet.setTarget(-1, -1);
                this.hintTimer = 0;
                if (this.bubbleLabel != null) {
                    this.bubbleLabel.visible = false;
                }
            }
            // The home position is saved only once, so later ticks keep the first value instead of
            // the ring's moving position.
            if (this.savedX == -1 || this.savedY == -1) {
                this.savedX = this.selectionRing.posX;
                this.savedY = this.selectionRing.posY;
            }
            this.selectionRing.visible = true;
            // In the vertical term the shift applies to the whole sum because >> binds looser than
            // + and -; for getY 40, getBottom 60 and height 20 the result is 40.
            this.selectionRing.setPosition(this.activePet.getX() + (this.selectionRing.width >> 1), this.activePet.getY() + this.activePet.getBottom() - this.selectionRing.height >> 1);
            this.bubbleLabel.setTextId(374);
            this.bubbleLabel.color = 65280;
            this.bubbleLabel.applyColor();
            this.bubbleLabel.visible = true;
            // The label sits a quarter of its width right of the ring and is raised by half the
            // height difference; a ring 20 high and a label 10 high give posY - 5.
            this.bubbleLabel.setPosition(this.selectionRing.right + (this.bubbleLabel.width >> 2), this.selectionRing.posY - (this.selectionRing.height - this.bubbleLabel.height >> 1));
            this.bubbleLabel.setLevel(this.selectionRing.level + 4096);
        }
        else {
            // Once tweenFrom is negative the ring returns home (if a home was saved), both bubble
            // widgets hide, and the screen drops to mode 0 with the pet stopped.
            this.selectionRing.visible = false;
            if (this.savedX >= 0 || this.savedY >= 0) {
                this.selectionRing.setPosition(this.savedX, this.savedY);
            }
            this.bubbleLabel.visible = false;
            this.bubbleIcon.visible = false;
            this.setMode(0);
            this.activePet.stopAll();
            this.setThoughtVisible(false);
        }
    }
    
    /**
     * A negative frame hides the food widgets. tick calls this with -1 every pass and then with
     * the preferred slot, so the food only shows when that second call passes a frame of 0 or
     * more.
     */
    private void updateFoodSelection(final int frame) {
        if (this.foodSprite == null || this.foodIcon == null) {
            return;
        }
        if (frame < 0) {
            this.foodSprite.visible = false;
            this.foodIcon.visible = false;
            this.foodLabel.visible = false;
            return;
        }
        if (frame != this.foodIcon.frame) {
            this.foodIcon.setFrame(frame);
        }
        this.foodSprite.visible = true;
        this.foodIcon.visible = true;
        // The sprite is placed once so its edges can be measured, then shifted by the overshoot;
        // for example, a top of 10 against a room top of 20 moves foodY down by 10.
        int foodX = this.activePet.getX() + (this.foodSprite.width >> 1);
        int foodY = this.activePet.getY() - (this.foodSprite.height >> 1);
        this.foodSprite.setPosition(foodX - (this.foodSprite.width >> 1), foodY - (this.foodSprite.height >> 1));
        // keep the food sprite inside the room
        if (this.foodSprite.top < this.roomBounds[1]) {
            foodY += this.roomBounds[1] - this.foodSprite.top;
        }
        else if (this.foodSprite.bottom > this.roomBounds[3]) {
            foodY += this.roomBounds[3] - this.foodSprite.bottom;
        }
        if (this.foodSprite.right > this.roomBounds[2]) {
            foodX += this.roomBounds[2] - this.foodSprite.right;
        }
        else if (this.foodSprite.left < this.roomBounds[0]) {
            foodX += this.roomBounds[0] - this.foodSprite.left;
        }
        // The second placement applies the clamped centre; foodIcon is placed at that centre point
        // itself.
        this.foodSprite.setPosition(foodX - (this.foodSprite.width >> 1), foodY - (this.foodSprite.height >> 1));
        this.foodIcon.setPosition(foodX, foodY);
    }
    
    private void updateBubbleFor(final int select, final int toggle) {
        // tick passes the pet's targetX as select and targetY as toggle; a negative value in
        // either hides the bubble.
        if (toggle < 0 || select < 0) {
            this.bubbleLabel.visible = false;
            this.bubbleIcon.visible = false;
            return;
        }
        // Toggles 0 and 1 share one colour and 2 and 3 share another; any other toggle keeps the
        // previous text and colour.
        switch (toggle) {
            case 0: {
                this.bubbleLabel.setTextId(377);
                this.bubbleLabel.color = 16711680;
                break;
            }
            case 1: {
                this.bubbleLabel.setTextId(376);
                this.bubbleLabel.color = 16711680;
                break;
            }
            case 2: {
                this.bubbleLabel.setTextId(375);
                this.bubbleLabel.color = 65280;
                break;
            }
            case 3: {
                this.bubbleLabel.setTextId(374);
                this.bubbleLabel.color = 65280;
                break;
            }
            default: {
                break;
            }
        }
        if (select != this.bubbleIcon.frame) {
            this.bubbleIcon.setFrame(select);
        }
        this.bubbleLabel.visible = true;
        this.bubbleIcon.visible = true;
        // The shift halves the sum, giving the midpoint of getX and getRight; for 100 and 140 the
        // icon is placed at 120.
        int petX = this.activePet.getX() + this.activePet.getRight() >> 1;
        int petY = this.activePet.getY() - (this.bubbleIcon.height >> 1);
        this.bubbleIcon.setPosition(petX, petY);
        if (this.bubbleIcon.top < this.roomBounds[1]) {
            petY += this.roomBounds[1] - this.bubbleIcon.top;
        }
        // Horizontal clamping checks the label's right edge but the icon's left edge, so the label
        // stays inside the room on the right side; vertically only the top edge is checked.
        if (this.bubbleLabel.right > this.roomBounds[2]) {
            petX += this.roomBounds[2] - this.bubbleLabel.right;
        }
        else if (this.bubbleIcon.left < this.roomBounds[0]) {
            petX += this.roomBounds[0] - this.bubbleIcon.left;
        }
        this.bubbleIcon.setPosition(petX, petY);
        this.bubbleLabel.setPosition(this.bubbleIcon.right + (this.bubbleLabel.width >> 1), this.bubbleIcon.top);
    }
    
    private void advanceProgress(final int delta) {
        int progress = this.progressBar.value;
        // The increment is delta * 4096 >> 11, that is twice delta; delta 40 adds 80 per call.
        progress += delta * 4096 >> 11;
        // past full scale the value jumps to the negative end
        if (progress > 4096) {
            progress -= progress - 4096;
            progress = -progress;
        }
        this.progressBar.value = progress;
    }

    private void updateRoomTimer() {
        int remaining = this.activePet.busyTimer;
        // Mode 9 forces the expired branch, so the ring sequence runs with no timer bar.
        if (this.mode == 9) {
            remaining = -1;
        }
        if (remaining > 0) {
            // While the pet is busy, leaveMode closes any menu or shop and hides the slots on
            // every call.
            this.leaveMode();
            if (this.timerBar == null) {
                return;
            }
            if (!this.timerBar.visible) {
                this.timerBar.visible = true;
                // On the first busy tick the pet's choices are collected to find the first action
                // that is 1 or 2; the other option becomes choiceKind, which is shown first.
                int selected = -1;
                this.choiceCount = 0;
                this.activePet.collectChoices(this);
                for (int i = 0; i < this.choiceCount; ++i) {
                    if (this.choiceLabels[i] != null) {
                        selected = this.choiceLabels[i].action;
                        if (selected == 1 || selected == 2) {
                            break;
                        }
                        selected = -1;
                    }
                }
                this.choiceCount = 0;
                if (selected == 2) {
                    this.pendingChoice = 2;
                    this.choiceKind = 3;
                }
                else {
                    this.pendingChoice = 3;
                    this.choiceKind = 2;
                }
                this.refreshChoiceLabels();
            }
            // Scales 30000 to a full 4096; 15000 remaining gives 2048, and values above 30000
            // exceed 4096.
            this.timerBar.value = (remaining << 12) / 30000;
        }
        else {
            if (this.timerBar == null) {
                return;
            }
            // The expiry work runs once, on the tick the bar goes from visible to hidden.
            if (!this.timerBar.visible) {
                return;
            }
            this.timerBar.visible = false;
            switch (this.mode) {
                case 6: {
                    break;
                }
                case 9: {
                    this.activePet.setState(9);
                    break;
                }
                default: {
                    // Outside modes 6 and 9 a pending choice of 3 makes the pet start washing;
                    // clearChoice then resets pendingChoice so this cannot repeat.
                    if (this.pendingChoice == 3) {
                        this.activePet.startWashing();
                    }
                    break;
                }
            }
            this.clearChoice();
        }
    }
    
    private boolean showTip(final int action) {
        if (this.speechText == null) {
            return false;
        }
        // The scan stops at the first row whose first column is negative, so petAnimTable needs
        // such a row at its end. The text comes from petTable at row action, not at the matched
        // row.
        for (int i = 0; GameTables.petAnimTable[i][0] >= 0; ++i) {
            if (action == GameTables.petAnimTable[i][0]) {
                this.showMessage(PetsApp.getString(GameTables.petTable[action][1]));
                break;
            }
        }
        // Returns true whenever speechText exists, whether or not the action was found.
        return true;
    }
    
    private void showMessage(final byte[] text) {
        if (text == null) {
            return;
        }
        // A new message replaces any shown one and restarts the 3000 countdown, delaying whatever
        // pendingAction tick is waiting to run.
        this.speechText.setText(text, true);
        this.speechBubble.visible = true;
        this.speechText.visible = true;
        this.speechTimer = 3000;
    }
    
    private void hideMessage() {
        this.speechTimer = 0;
        this.speechText.visible = false;
        this.speechBubble.visible = false;
    }
    
    /**
     * A non-null item is selected in the map and mode 4 starts with the bar at 0. Null hides
     * the bar and returns to mode 0.
     */
    private void setPendingItem(final Actor item) {
        if (item != null) {
            if (this.map != null) {
                this.map.setSelected(item);
            }
            this.progressBar.visible = true;
            this.progressBar.value = 0;
            this.pendingItem = item;
            this.setMode(4);
            return;
        }
        this.progressBar.visible = false;
        this.pendingItem = null;
        this.setMode(0);
        this.setThoughtVisible(false);
    }
    
    public final void addChoice(final int labelIndex) {
        // Public entry used by activePet.collectChoices(this) to report each offered action.
        this.recordChoice(labelIndex);
    }
    
    private void recordChoice(final int labelIndex) {
        // Nine matches CHOICES; further actions are dropped.
        if (this.choiceCount >= 9) {
            return;
        }
        if (this.choiceLabels[this.choiceCount] != null) {
            this.choiceLabels[this.choiceCount].action = labelIndex;
        }
        // The count grows even when the label slot is null, so readers skip null labels.
        ++this.choiceCount;
    }
    
    /**
     * Also zeroes the interest of the kind-2 actor if it is showing.
     */
    private void clearChoice() {
        this.hideChoiceLabels();
        final Pet2 directTarget = this.map.findByKind(2);
        if (directTarget != null && directTarget.visible) {
            directTarget.interest = 0;
        }
        // -1 means no choice is pending until updateRoomTimer opens the timer bar again.
        this.pendingChoice = -1;
    }
    
    /**
     * cancelChoice also resets the kind-2 actor's interest and pendingChoice; abortSelection below
     * only hides the labels before returning to mode 0.
     */
    private void cancelChoice() {
        this.clearChoice();
        this.setMode(0);
    }
    
    private void abortSelection() {
        this.hideChoiceLabels();
        this.setMode(0);
    }
    
    private void nextListItem() {
        if (this.itemCounts[this.activeList] <= 0) {
            return;
        }
        // Wraps forward without touching itemOffsets; with three items, index 2 goes to 0.
        int idx = this.itemIndex + 1;
        if (idx >= this.itemCounts[this.activeList]) {
            idx = 0;
        }
        this.itemIndex = idx;
        this.refreshChoiceLabels();
    }
    
    private void prevListItem() {
        if (this.itemCounts[this.activeList] <= 0) {
            return;
        }
        // At index 0 a positive offset is reduced by one and the index kept; with offset 0 the
        // index wraps to the last item, so three items take index 0 to 2.
        int idx = this.itemIndex - 1;
        if (idx < 0) {
            if (this.itemOffsets[this.activeList] > 0) {
                --this.itemOffsets[this.activeList];
                idx = this.itemIndex;
                this.refreshItemRows();
            }
            else {
                idx = this.itemCounts[this.activeList] - 1;
            }
        }
        this.itemIndex = idx;
        this.refreshChoiceLabels();
    }
    
    private void buildItemList() {
        // Skipped while the list is already open so a second call cannot reset it.
        if (this.mode == 11) {
            return;
        }
        this.itemCounts[0] = 0;
        this.itemCounts[1] = 0;
        this.itemOffsets[0] = 0;
        this.itemOffsets[1] = 0;
        this.choiceCount = 0;
        this.activePet.collectChoices(this);
        for (int i = 0; i < this.choiceCount; ++i) {
            if (this.choiceLabels[i] != null) {
                final int selected = this.choiceLabels[i].action;
                for (int j = 0; GameTables.petAnimTable[j][0] >= 0; ++j) {
                    if (selected == GameTables.petAnimTable[j][0]) {
                        // Only actions present in petAnimTable are kept, split by slotValues:
                        // 409600 goes to list 0 and 409599 to list 1. The inner loop does not stop
                        // at a match, so an action listed twice in the table is added twice.
                        if (this.activePet.slotValues[selected] < 409600) {
                            this.itemIds[1][this.itemCounts[1]] = selected;
                            ++this.itemCounts[1];
                        }
                        else {
                            this.itemIds[0][this.itemCounts[0]] = selected;
                            ++this.itemCounts[0];
                        }
                    }
                }
            }
        }
        this.choiceCount = 0;
        // List 0 is shown first when it has entries; otherwise list 1, even if that is empty too.
        if (this.itemCounts[0] > 0) {
            this.activeList = 0;
        }
        else {
            this.activeList = 1;
        }
        this.itemIndex = 0;
        // refreshItemRows runs while the previous mode is still set, so the refreshChoiceLabels
        // after setMode(11) is the one that shows the list entry.
        this.refreshItemRows();
        this.setMode(11);
        this.refreshChoiceLabels();
    }
    
    private void refreshItemRows() {
        // Each pass either redraws or hides the labels, so the result for list 1, checked last, is
        // the one that remains.
        for (int i = 0; i < 2; ++i) {
            if (this.itemOffsets[i] + this.itemIndex < this.itemCounts[i]) {
                this.refreshChoiceLabels();
            }
            else {
                this.hideChoiceLabels();
            }
        }
    }
    
    private void hideChoiceLabels() {
        // choiceText must exist here; the four arrow icons are optional.
        this.choiceText.visible = false;
        for (int i = 0; i < 4; ++i) {
            if (this.arrowIcons[i] != null) {
                this.arrowIcons[i].visible = false;
            }
        }
    }
    
    private void refreshChoiceLabels() {
        if (this.choiceText == null) {
            return;
        }
        int iconIndex = -1;
        this.hideChoiceLabels();
        // Mode 10 offers two fixed entries from petIds; the arrow shown points toward the other
        // entry, arrow 2 for entry 0 and arrow 0 for entry 1.
        if (this.mode == 10) {
            this.choiceText.setTextId(GameTables.petIds[this.itemIndex]);
            this.choiceText.visible = true;
            if (this.itemIndex == 0) {
                iconIndex = 2;
            }
            else if (this.itemIndex == 1) {
                iconIndex = 0;
            }
        }
        else if (this.mode == 11) {
            final int selected = this.itemIds[this.activeList][this.itemIndex];
            for (int i = 0; GameTables.petAnimTable[i][0] >= 0; ++i) {
                if (selected == GameTables.petAnimTable[i][0]) {
                    this.choiceText.setTextId(GameTables.petAnimTable[i][1]);
                    this.choiceText.visible = true;
                    break;
                }
            }
            // In mode 11 arrow 2 or 0 appears only when the other list has entries, and arrows 1
            // and 3 appear when the current list has more than one item.
            if (this.activeList == 0 && this.itemCounts[1] > 0) {
                iconIndex = 2;
            }
            else if (this.activeList == 1 && this.itemCounts[0] > 0) {
                iconIndex = 0;
            }
            if (this.itemCounts[this.activeList] > 1) {
                if (this.arrowIcons[1] != null) {
                    this.arrowIcons[1].visible = true;
                }
                if (this.arrowIcons[3] != null) {
                    this.arrowIcons[3].visible = true;
                }
            }
        }
        else if (this.mode == 0 && this.choiceKind != -1) {
            this.choiceText.setTextId(GameTables.petIds[this.choiceKind]);
            this.choiceText.visible = true;
            if (this.choiceKind == 2) {
                iconIndex = 2;
            }
            else if (this.choiceKind == 3) {
                iconIndex = 0;
            }
        }
        if (iconIndex != -1 && this.arrowIcons[iconIndex] != null) {
            this.arrowIcons[iconIndex].visible = true;
        }
    }
    
    private void startPathSequence(final int action) {
        int stepCount = -1;
        int x = this.stepX;
        final int y = this.stepY;
        this.stepIndex = -1;
        this.stepFrames[0] = -1;
        // Frames and types are copied from the tabTable and tabIcons rows matching the action
        // until a negative frame. For frames {1, 3, -1} stepIndex ends at 2, stepCount is 2 and
        // stepTypes[1] becomes the action.
        for (int i = 0; GameTables.petAnimTable[i][0] >= 0; ++i) {
            if (action == GameTables.petAnimTable[i][0]) {
                do {
                    ++this.stepIndex;
                    this.stepFrames[this.stepIndex] = GameTables.tabTable[i][this.stepIndex];
                    this.stepTypes[this.stepIndex] = GameTables.tabIcons[i][this.stepIndex];
                } while (this.stepFrames[this.stepIndex] >= 0);
                stepCount = this.stepIndex;
                this.stepTypes[stepCount - 1] = action;
                break;
            }
        }
        // Icons are centred on stepX with a spacing of 102400; two steps land at stepX - 51200 and
        // stepX + 51200. An action not in the table leaves stepCount at -1, so no icon is placed
        // and stepFrames[0] stays -1.
        x -= 102400 * (stepCount - 1) >> 1;
        for (int i = 0; i < stepCount; ++i) {
            if (this.stepIcons[i] != null) {
                this.stepIcons[i].setFrame(this.stepFrames[i]);
                this.stepIcons[i].setPosition(x, y);
                this.stepIcons[i].visible = true;
            }
            x += 102400;
        }
        this.stepIndex = 0;
        this.stepTimer = 5000;
        this.setMode(6);
    }
    
    private void advancePath(final int key) {
        // A correct key on the last step dispatches its type, which startPathSequence set to the
        // action; a correct key on an earlier step only sets the pet's state for that step.
        if (key == this.stepFrames[this.stepIndex]) {
            if (this.stepFrames[this.stepIndex + 1] < 0) {
                this.hideStepIcons();
                this.map.dispatchEvent(this.stepTypes[this.stepIndex]);
                this.setMode(0);
            }
            else {
                this.activePet.setState(this.stepTypes[this.stepIndex]);
                if (this.stepIcons[this.stepIndex] != null) {
                    this.stepIcons[this.stepIndex].visible = false;
                }
                ++this.stepIndex;
            }
        }
        else if (key != -1 && key == 4) {
            this.hideStepIcons();
            this.activePet.stopAll();
            this.setMode(0);
        }
        else {
            // Any other key sets mode 12 directly, without setMode, and tick ends that mode after
            // 750.
            this.stepTimer = 750;
            this.mode = 12;
        }
    }
    
    private void hideStepIcons() {
        for (int i = 0; i < 5; ++i) {
            if (this.stepIcons[i] != null) {
                this.stepIcons[i].visible = false;
            }
        }
        // The timer bar is hidden here as well, since both sequences display their countdown on
        // it.
        if (this.timerBar != null) {
            this.timerBar.visible = false;
        }
    }
    
    private void startRandomSequence() {
        int firstF = this.stepX;
        final int y = this.stepY;
        // Three bits of the random value choose each of the four steps, so 12 bits are used.
        int pick = PetsApp.nextRandom();
        // each of the four directions can be drawn at most twice
        final int[] available = new int[8];
        for (int i = 0; i < 8; ++i) {
            available[i] = 1;
        }
        this.stepIndex = -1;
        this.stepsDone = 0;
        this.stepFrames[0] = -1;
        for (int i = 0; i < 4; ++i) {
            int slot = pick & 0x7;
            pick >>= 3;
            // A slot already used is skipped by scanning forward with wrap-around. Example: three
            // low groups of 0 give slot 0 (frame 3), slot 1 (frame 3), then slot 2 (frame 0).
            while (available[slot] == 0) {
                ++slot;
                if (slot >= 8) {
                    slot = 0;
                }
            }
            --available[slot];
            switch (slot) {
                case 0:
                case 1: {
                    this.stepFrames[i] = 3;
                    break;
                }
                case 2:
                case 3: {
                    this.stepFrames[i] = 0;
                    break;
                }
                case 4:
                case 5: {
                    this.stepFrames[i] = 2;
                    break;
                }
                case 6:
                case 7: {
                    this.stepFrames[i] = 1;
                    break;
                }
            }
        }
        // The fifth entry ends the sequence, so the fourth correct key is the last one.
        this.stepFrames[4] = -1;
        // The four icons start 153600 left of stepX and are spaced 102400 apart, so they are
        // centred on it.
        firstF -= 3 * 102400 >> 1;
        for (int i = 0; i < 4; ++i) {
            if (this.stepIcons[i] != null) {
                this.stepIcons[i].setFrame(this.stepFrames[i]);
                this.stepIcons[i].setPosition(firstF, y);
                this.stepIcons[i].visible = true;
            }
            firstF += 102400;
        }
        this.stepIndex = 0;
        // Seven thousand units to finish, shown through the timer bar in tick; the thought bubble
        // starts to the right of the pet.
        this.stepTimer = 7000;
        this.setMode(5);
        if (this.thoughtBubble != null) {
            firstF = this.activePet.getRight() + (this.activePet.width >> 1);
            final int petY = this.activePet.getY();
            this.thoughtBubble.setPosition(firstF, petY);
        }
    }
    
    private void advanceRandomSequence(final int key) {
        if (key == this.stepFrames[this.stepIndex]) {
            // Finishing all four steps reports 4 to applyResult even though stepsDone was only
            // increased for the first three.
            if (this.stepFrames[this.stepIndex + 1] < 0) {
                this.hideStepIcons();
                this.map.applyResult(4);
                this.setMode(0);
            }
            else {
                if (this.stepIcons[this.stepIndex] != null) {
                    this.stepIcons[this.stepIndex].visible = false;
                }
                ++this.stepIndex;
                ++this.stepsDone;
                if (this.thoughtBubble != null) {
                    int thoughtX = this.thoughtBubble.posX;
                    int thoughtY = this.thoughtBubble.posY;
                    // The bubble moves to the side of the pet matching the key just pressed and is
                    // shown; outside mode 0 setThoughtVisible starts no countdown, so it stays up.
                    switch (key) {
                        case 0: {
                            thoughtX = this.activePet.getRight() + (this.activePet.width >> 1);
                            thoughtY = this.activePet.getY();
                            break;
                        }
                        case 1: {
                            thoughtX = this.activePet.getX();
                            thoughtY = this.activePet.getY() + (this.activePet.height >> 1);
                            break;
                        }
                        case 2: {
                            thoughtX = this.activePet.getRight() + (this.activePet.width >> 1);
                            thoughtY = this.activePet.getBottom();
                            break;
                        }
                        case 3: {
                            thoughtX = this.activePet.getRight();
                            thoughtY = this.activePet.getY() + (this.activePet.height >> 1);
                            break;
                        }
                    }
                    this.thoughtBubble.setPosition(thoughtX, thoughtY);
                    this.setThoughtVisible(true);
                }
            }
        }
        else {
            // A wrong key, the cancel code 4 from update, or -1 from a timeout or onShow ends the
            // sequence; for a miss on the third step applyResult receives 2.
            this.hideStepIcons();
            this.map.applyResult(this.stepsDone);
            this.setMode(0);
        }
    }
    
    /**
     * Rows hold text, icon, action and argument, in a different order from addMenuEntry's
     * parameters. The current room's entry is skipped when getRoom() is 0 or 1, so the menu always has 4 or
     * 5 rows and openMenu's start index 2 is in range.
     */
    private final void buildMenu() {
        final PetsApp app = PetsApp.instance;
        this.menuCount = 0;
        this.addMenuEntry(0, 99, 122, -1);
        for (int i = 0; i < 2; ++i) {
            // For any getRoom() other than 0 or 1, both room entries are added.
            if (app.getRoom() != i) {
                this.addMenuEntry(GameTables.roomTable[i][0], GameTables.roomTable[i][1], GameTables.roomTable[i][1], -1);
            }
        }
        this.addMenuEntry(1, 112, 112, -1);
        this.addMenuEntry(6, 169, 169, -1);
        // updateMenuArrows only makes the arrows visible when there are more than five entries; it
        // never hides them.
        this.updateMenuArrows();
        this.updateMenuCursor();
    }
    
    private final void updateMenuArrows() {
        if (this.menuCount > 5) {
            if (this.scrollUpSprite != null) {
                this.scrollUpSprite.visible = true;
            }
            if (this.scrollDownSprite != null) {
                this.scrollDownSprite.visible = true;
            }
        }
    }
    
    private final void updateMenuCursor() {
        if (this.menuLabel == null) {
            return;
        }
        // A single label shows the text id of the entry under the cursor.
        final int actionEntry = this.menuIndex + this.menuOffset;
        this.menuLabel.setTextId(this.menuItems[actionEntry][0]);
    }
    
    private final void scrollMenuDown() {
        if (this.menuCount <= 0) {
            return;
        }
        // Example with seven entries: at row 4 and offset 0 the window scrolls to offset 1 and the
        // row stays 4; at offset 2, the last window, it wraps to offset 0, row 0. With four
        // entries, row 3 wraps to 0.
        int rowIndex = this.menuIndex + 1;
        if (rowIndex >= 5) {
            if (this.menuOffset < this.menuCount - 5) {
                ++this.menuOffset;
                rowIndex = this.menuIndex;
            }
            else {
                this.menuOffset = 0;
                rowIndex = 0;
            }
            this.updateMenuArrows();
        }
        else if (rowIndex >= this.menuCount) {
            rowIndex = 0;
        }
        this.menuIndex = rowIndex;
        this.updateMenuCursor();
    }
    
    private final void scrollMenuUp() {
        if (this.menuCount <= 0) {
            return;
        }
        // At row 0 the window scrolls up if it can; at offset 0 with seven entries it jumps to
        // offset 2, row 4, and with four entries to row 3.
        int rowIndex = this.menuIndex - 1;
        if (rowIndex < 0) {
            if (this.menuOffset > 0) {
                --this.menuOffset;
                rowIndex = this.menuIndex;
                this.updateMenuArrows();
            }
            else if (this.menuCount > 5) {
                this.menuOffset = this.menuCount - 5;
                rowIndex = 4;
                this.updateMenuArrows();
            }
            else {
                rowIndex = this.menuCount - 1;
            }
        }
        this.menuIndex = rowIndex;
        this.updateMenuCursor();
    }
    
    private final void openMenu() {
        // Already in menu mode: returning keeps the cursor and avoids rebuilding the entries.
        if (this.mode == 1) {
            return;
        }
        this.menuIndex = 2;
        this.menuOffset = 0;
        this.buildMenu();
        if (this.menuFrame != null) {
            this.menuFrame.visible = true;
        }
        if (this.menuLabel != null) {
            this.menuLabel.visible = true;
        }
        this.setMode(1);
    }
    
    private final void closeMenu() {
        if (this.scrollUpSprite != null) {
            this.scrollUpSprite.visible = false;
        }
        if (this.scrollDownSprite != null) {
            this.scrollDownSprite.visible = false;
        }
        if (this.menuFrame != null) {
            this.menuFrame.visible = false;
        }
        if (this.menuLabel != null) {
            this.menuLabel.visible = false;
        }
        this.setMode(0);
    }
    
    private final void activateMenuItem() {
        if (this.menuCount <= 0) {
            return;
        }
        final PetsApp app = PetsApp.instance;
        final int actionEntry = this.menuIndex + this.menuOffset;
        // Dispatches on the action column: shop, two commands forwarded to handleCommand with 35,
        // the info panel, or the feed list. Actions not listed do nothing.
        switch (this.menuItems[actionEntry][2]) {
            case 112: {
                this.openShop();
                break;
            }
            case 175: 
            case 176: {
                app.handleCommand(this.menuItems[actionEntry][2], 35);
                break;
            }
            case 169: {
                app.showInfoPanel();
                break;
            }
            case 122: {
                this.openFeedScreen();
                break;
            }
        }
    }
    
    private final void addMenuEntry(final int iconFrame, final int textId, final int actionId, final int arg) {
        // Rows beyond 32 are dropped, matching the size of menuItems.
        if (this.menuCount >= 32) {
            return;
        }
        this.menuItems[this.menuCount][0] = textId;
        this.menuItems[this.menuCount][1] = iconFrame;
        this.menuItems[this.menuCount][2] = actionId;
        this.menuItems[this.menuCount][3] = arg;
        ++this.menuCount;
    }
    
    private final void leaveMode() {
        // Cases 1 to 3 fall through on purpose: they save the mode, close the shop (hideShop sets
        // mode 1) and then the menu (closeMenu sets mode 0), and then also hide the slots like any
        // other mode.
        switch (this.mode) {
            case 1:
            case 2:
            case 3: {
                this.savedMode = this.mode;
                this.hideShop();
                this.closeMenu();
            }
            default: {
                this.setSlotsVisible(false);
            }
        }
    }
    
    /**
     * Columns hold the id shown as text, the label, the target and the cost. Cost -1 shows plain
     * text; a cost of 0 or more is formatted in by buildDialog. Entries beyond 32 are dropped.
     */
    private final void addShopEntry(final int labelId, final int iconId, final int targetId, final int cost) {
        if (this.shopCount >= 32) {
            return;
        }
        this.shopItems[this.shopCount][0] = iconId;
        this.shopItems[this.shopCount][1] = labelId;
        this.shopItems[this.shopCount][2] = targetId;
        this.shopItems[this.shopCount][3] = cost;
        ++this.shopCount;
    }
    
    private final void hideShop() {
        // The two arrows, the frame and the selector must exist; only the first two name and price
        // rows are hidden.
        this.shopPrevArrow.visible = false;
        this.shopNextArrow.visible = false;
        this.shopFrame.visible = false;
        this.shopSelector.visible = false;
        for (int i = 0; i < 2; ++i) {
            if (this.shopNameLabels[i] != null) {
                this.shopNameLabels[i].visible = false;
            }
            if (this.shopPriceSprites[i] != null) {
                this.shopPriceSprites[i].visible = false;
            }
        }
        if (this.coinCounter != null) {
            this.coinCounter.visible = false;
        }
        if (this.hudSprite != null) {
            this.hudSprite.visible = false;
        }
        if (this.promptIcon != null) {
            this.promptIcon.visible = false;
        }
        // Ends in mode 1, so backing out of the shop or feed list returns to the menu, whose
        // widgets closeMenu did not hide.
        this.setMode(1);
    }
    
    private final void updateShopSelector() {
        final Widget label = this.shopNameLabels[this.shopIndex];
        if (label == null || this.shopSelector == null) {
            return;
        }
        // The selector keeps its x position and takes the position and size of the current label
        // row.
        this.shopSelector.setPosition(this.shopSelector.posX, label.posY);
        this.shopSelector.width = label.width;
        this.shopSelector.height = label.height;
        this.shopSelector.visible = true;
    }
    
    private final void buildShopItems() {
        if (this.mode == 2) {
            return;
        }
        final PetsApp app = PetsApp.instance;
        int slot = 0;
        int itemWidth;
        for (int j = 0; j < 2; ++j) {
            if (this.shopNameLabels[j] != null && this.shopPriceSprites[j] != null) {
                // Each name label is widened to reach the right edge of its price sprite, since
                // the shop shows prices inside the label text.
                itemWidth = this.shopPriceSprites[j].right - this.shopNameLabels[j].left;
                this.shopNameLabels[j].width = itemWidth;
            }
        }
        this.shopCount = 0;
        // Room 0 selects items with bit 1 in column 5 and room 1 selects bit 2. Any other room
        // gives mask 0, leaving only the closing entry.
        switch (app.getRoom()) {
            case 0: {
                slot = 1;
                break;
            }
            case 1: {
                slot = 2;
                break;
            }
        }
        // Only the first 11 item rows are scanned; a row needs a non-zero column 2 and a room bit
        // in column 5. A non-zero column 3 gives cost -1 (no price shown), otherwise column 1 is
        // the price.
        for (int i = 0; i < 11; ++i) {
            if (GameTables.itemTable[i][2] != 0) {
                if ((GameTables.itemTable[i][5] & slot) != 0) {
                    if (GameTables.itemTable[i][3] != 0) {
                        this.addShopEntry(0, GameTables.itemTable[i][0], i, -1);
                    }
                    else {
                        this.addShopEntry(0, GameTables.itemTable[i][0], i, GameTables.itemTable[i][1]);
                    }
                }
            }
        }
        // The closing entry uses target 1000, which buyShopItem treats as leaving the shop.
        this.addShopEntry(9, 152, 1000, -1);
        this.updateShopRows();
        if (this.shopCount > 0) {
            this.updateShopSelector();
        }
        else if (this.shopSelector != null) {
            this.shopSelector.visible = false;
        }
    }
    
    private final void updateShopRows() {
        final PetsApp app = PetsApp.instance;
        for (int i = 0; i < 2; ++i) {
            if (this.shopNameLabels[i] != null) {
                if (this.shopOffset + i < this.shopCount) {
                    final int textId = this.shopItems[this.shopOffset + i][0];
                    final int colonPos = this.shopItems[this.shopOffset + i][3];
                    // Cost 0 or more is formatted into the text by buildDialog; -1 shows the plain
                    // text id.
                    if (colonPos >= 0) {
                        this.shopNameLabels[i].setText(app.buildDialog(textId, colonPos), true);
                    }
                    else {
                        this.shopNameLabels[i].setTextId(textId);
                    }
                    this.shopNameLabels[i].visible = true;
                }
                else {
                    this.shopNameLabels[i].visible = false;
                }
            }
        }
        // The arrows are only turned on; hideShop turns them off.
        if (this.shopCount > 2) {
            this.shopPrevArrow.visible = true;
            this.shopNextArrow.visible = true;
        }
    }
    
    private final void moveShopCursorDown() {
        if (this.shopCount <= 0) {
            return;
        }
        // Two-row window: with five entries the offset rises to 3, then the next step wraps to
        // offset 0, row 0.
        int rowIndex = this.shopIndex + 1;
        if (rowIndex >= 2) {
            if (this.shopOffset < this.shopCount - 2) {
                ++this.shopOffset;
                rowIndex = this.shopIndex;
            }
            else {
                this.shopOffset = 0;
                rowIndex = 0;
            }
            this.updateShopRows();
        }
        else if (rowIndex >= this.shopCount) {
            rowIndex = 0;
        }
        this.shopIndex = rowIndex;
        this.updateShopSelector();
    }
    
    private final void moveShopCursorUp() {
        if (this.shopCount <= 0) {
            return;
        }
        // At the top of offset 0 with more than two entries the cursor jumps to the last window,
        // offset count - 2, row 1.
        int rowIndex = this.shopIndex - 1;
        if (rowIndex < 0) {
            if (this.shopOffset > 0) {
                --this.shopOffset;
                rowIndex = this.shopIndex;
                this.updateShopRows();
            }
            else if (this.shopCount > 2) {
                this.shopOffset = this.shopCount - 2;
                rowIndex = 1;
                this.updateShopRows();
            }
            else {
                rowIndex = this.shopCount - 1;
            }
        }
        this.shopIndex = rowIndex;
        this.updateShopSelector();
    }
    
    private final void openShop() {
        if (this.mode == 2) {
            return;
        }
        // The cursor and window are reset before buildShopItems, which draws rows and the selector
        // from them.
        this.shopIndex = 0;
        this.shopOffset = 0;
        this.buildShopItems();
        if (this.shopFrame != null) {
            this.shopFrame.visible = true;
        }
        if (this.coinCounter != null) {
            this.coinCounter.visible = true;
        }
        if (this.hudSprite != null) {
            this.hudSprite.visible = true;
        }
        if (this.promptIcon != null) {
            this.promptIcon.visible = true;
        }
        this.setMode(2);
    }
    
    private final void buyShopItem() {
        if (this.shopCount <= 0) {
            return;
        }
        final PetsApp app = PetsApp.instance;
        final int actionEntry = this.shopIndex + this.shopOffset;
        final int actionAction = this.shopItems[actionEntry][2];
        // Leaving through the closing entry also hides anything the pet holds, stops it, resets
        // the map bounds and reselects the pet.
        if (actionAction == 1000) {
            this.hideShop();
            this.closeMenu();
            if (this.activePet.heldObject != null) {
                this.activePet.heldObject.visible = false;
            }
            this.activePet.stopAll();
            this.map.initBounds();
            this.map.setSelected(this.activePet);
            this.setMode(0);
            return;
        }
        // A non-zero column 3 marks an item that costs nothing; the shop and menu close first, so
        // startRandomSequence's mode 5 is the mode that remains.
        if (GameTables.itemTable[actionAction][3] != 0) {
            this.hideShop();
            this.closeMenu();
            switch (actionAction) {
                default: {
                    this.map.activateSlot(actionAction);
                    break;
                }
                case 9:
                case 10: {
                    final Actor slotActor = this.map.findByKind(1);
                    // The pet is moved to the slot marker's spawn point only when it lies outside
                    // the map bounds.
                    if (!this.map.intersects(this.activePet) && slotActor != null) {
                        final int targetX = slotActor.mapX;
                        final int targetY = slotActor.mapY;
                        this.activePet.moveTo(targetX, targetY, this.activePet.altitude);
                    }
                    this.startRandomSequence();
                    this.map.activateSlot(actionAction);
                    // Item 9 sends event 2100 and item 10 sends 2200 after the slot is activated.
                    if (actionAction == 9) {
                        this.map.dispatchEvent(2100);
                        break;
                    }
                    this.map.dispatchEvent(2200);
                    break;
                }
            }
        }
        else if (GameTables.itemTable[actionAction][3] == 0) {
            final int price = GameTables.itemTable[actionAction][1];
            // Too few coins leaves the shop open and queues a Carousel scene with text id 94.
            if (price > app.getCoins()) {
                app.queueScene(new Carousel(94, -1));
                return;
            }
            this.hideShop();
            this.closeMenu();
            app.spendCoins(price);
            // After paying, column 4 picks the event, from 1300 for 0 up to 1800 for 5 in steps of
            // 100; other values send nothing.
            switch (GameTables.itemTable[actionAction][4]) {
                case 0: {
                    this.map.dispatchEvent(1300);
                    break;
                }
                case 1: {
                    this.map.dispatchEvent(1400);
                    break;
                }
                case 2: {
                    this.map.dispatchEvent(1500);
                    break;
                }
                case 3: {
                    this.map.dispatchEvent(1600);
                    break;
                }
                case 4: {
                    this.map.dispatchEvent(1700);
                    break;
                }
                case 5: {
                    this.map.dispatchEvent(1800);
                    break;
                }
            }
        }
    }
    
    private final void buildFeedList() {
        if (this.mode == 3) {
            return;
        }
        int itemWidth;
        for (int i = 0; i < 2; ++i) {
            if (this.shopNameLabels[i] != null && this.shopPriceSprites[i] != null) {
                // Here the label ends 16384 before the price sprite's left edge, because the price
                // sprite shows a separate value.
                itemWidth = this.shopPriceSprites[i].left - this.shopNameLabels[i].left;
                itemWidth -= 16384;
                this.shopNameLabels[i].width = itemWidth;
            }
        }
        this.shopCount = 0;
        // One entry per petAnimTable row, valued at the pet's slotValues entry shifted right by
        // 12; 409600 shows as 100. More than 32 rows are cut off by addShopEntry.
        for (int i = 0; GameTables.petAnimTable[i][0] >= 0; ++i) {
            final int value = this.activePet.slotValues[GameTables.petAnimTable[i][0]];
            this.addShopEntry(8, GameTables.petAnimTable[i][1], GameTables.petAnimTable[i][0], value >> 12);
        }
        this.updateShopPrices();
    }
    
    private final void updateShopPrices() {
        for (int slot = 0; slot < 2; ++slot) {
            if (this.shopNameLabels[slot] != null) {
                if (this.shopOffset + slot < this.shopCount) {
                    this.shopNameLabels[slot].setTextId(this.shopItems[this.shopOffset + slot][0]);
                    this.shopNameLabels[slot].visible = true;
                    if (this.shopPriceSprites[slot] != null) {
                        // The price sprite shows column 3, the value stored by buildFeedList.
                        this.shopPriceSprites[slot].value = this.shopItems[this.shopOffset + slot][3];
                        this.shopPriceSprites[slot].visible = true;
                    }
                }
                else {
                    this.shopNameLabels[slot].visible = false;
                    if (this.shopPriceSprites[slot] != null) {
                        this.shopPriceSprites[slot].visible = false;
                    }
                }
            }
        }
        if (this.shopCount > 2) {
            this.shopPrevArrow.visible = true;
            this.shopNextArrow.visible = true;
        }
    }
    
    private final void pageShopDown() {
        // Pages move by visibleRows; with five entries and two rows the offset goes 0, 2, 4 and
        // back down the same way.
        if (this.shopOffset < this.shopCount - this.visibleRows) {
            this.shopOffset += this.visibleRows;
            this.updateShopPrices();
        }
    }
    
    private final void pageShopUp() {
        if (this.shopOffset > 0) {
            this.shopOffset -= this.visibleRows;
            this.updateShopPrices();
        }
    }
    
    private final void openFeedScreen() {
        // Feed list mode is guarded like the shop so a second open does not rebuild it.
        if (this.mode == 3) {
            return;
        }
        this.shopIndex = 0;
        this.shopOffset = 0;
        this.buildFeedList();
        if (this.shopFrame != null) {
            this.shopFrame.visible = true;
        }
        this.setMode(3);
    }
    
    @Override
    public final void onShow() {
        // Returning from the main menu or a queued Carousel keeps any running sequence; any other
        // return ends a mode-5 sequence as a failure through -1.
        if (this.wasPaused || this.packetQueued) {
            this.wasPaused = false;
            this.packetQueued = false;
        }
        else if (this.mode == 5) {
            this.advanceRandomSequence(-1);
        }
        super.onShow();
    }
    
    @Override
    public final void onHide() {
        final PetsApp app = PetsApp.instance;
        super.onHide();
        // During loading the main menu call is left to tick through needsRefresh; if this is the
        // current scene, the menu opens at once and its result is kept.
        if (app.loadingScene == this) {
            this.needsRefresh = true;
        }
        else if (app.getCurrentScene() == this) {
            this.wasPaused = app.showMainMenu();
        }
    }
    
    @Override
    public final int layout() {
        // Order matters: the pet comes from the map, the map lays out and updates bounds, then
        // roomBounds from loading are copied.
        this.activePet = this.map.player;
        this.map.layout();
        this.map.updateBounds();
        this.savedBounds[0] = this.roomBounds[0];
        this.savedBounds[2] = this.roomBounds[2];
        this.savedBounds[1] = this.roomBounds[1];
        this.savedBounds[3] = this.roomBounds[3];
        // setMode switches header and footer between these two labels, so they are taken from
        // whatever the group's layout assigned.
        this.primaryLabel = (Widget)this.header;
        this.secondaryLabel = (Widget)this.footer;
        // The choice labels sit 4096 levels above the thought bubble, or at level 0 when there is
        // none; they stay hidden and serve only as storage for addChoice.
        int style = 0;
        if (this.thoughtBubble != null) {
            style = this.thoughtBubble.level + 4096;
        }
        for (int i = 0; i < 9; ++i) {
            this.choiceLabels[i] = new Widget();
            if (this.choiceLabels[i] != null) {
                this.choiceLabels[i].visible = false;
                this.choiceLabels[i].tier = 1;
                this.choiceLabels[i].variant = 1;
                this.choiceLabels[i].setLevel(style);
                this.addChild(this.choiceLabels[i]);
            }
        }
        // closeMenu ends in setMode(0), which sets the labels for idle mode, and the two calls
        // after it hide the food and hint widgets.
        this.closeMenu();
        this.updateFoodSelection(-1);
        this.updateBubbleFor(-1, -1);
        return super.layout();
    }
    
    @Override
    public final int dispose() {
        final PetsApp app = PetsApp.instance;
        // The map is disposed and the app's mainScreen reference cleared before the group's own
        // disposal.
        this.map.dispose();
        app.mainScreen = null;
        return super.dispose();
    }
    
    @Override
    public final boolean acceptChild(final WidgetBase child) {
        // super.acceptChild runs first, and the tag then picks the child's role; each cast assumes
        // the layout gives that tag the matching widget class.
        final int childX = child.tag;
        final boolean result = super.acceptChild(child);
        if (childX == 2000) {
            child.style = 4;
            this.closeButton = child;
        }
        else if (childX == 2001) {
            child.style = 4;
        }
        else if (childX == 2002) {
            this.roomBounds[0] = child.left;
            this.roomBounds[1] = child.top;
            this.roomBounds[2] = child.right;
            this.roomBounds[3] = child.bottom;
            // The same rectangle becomes the map's camera bounds, and layout copies it to
            // savedBounds.
            this.map.setBounds(this.roomBounds[0], this.roomBounds[1], this.roomBounds[2], this.roomBounds[3]);
        }
        else if (childX == 2100) {
            this.coinCounter = (Widget)child;
            this.coinCounter.action = -1;
        }
        else if (childX == 2101) {
            this.hudSprite = child;
            this.hudSprite.style = 4;
        }
        else if (childX == 2102) {
            this.promptIcon = (Badge)child;
        }
        else if (childX == 2110) {
            this.hintSprite = (Widget)child;
        }
        else if (childX == 2130) {
            this.speechText = (Widget)child;
            this.speechText.color = 0;
        }
        else if (childX == 2135) {
            this.cursorSprite = child;
            this.cursorSprite.style = 5;
        }
        else if (2133 == childX) {
            this.speechBubble = child;
            this.speechBubble.style = 8;
        }
        else if (3000 <= childX && childX < 3005) {
            // Ranges map tags to array slots: 3000 to 3004 slot icons and 4001 to 4005 slot
            // sprites, so tag 4003 fills index 2.
            this.slotIcons[childX - 3000] = (Badge)child;
        }
        else if (4001 <= childX && childX < 4005 + 1) {
            child.style = 1;
            this.slotSprites[childX - 4001] = child;
        }
        else if (childX == 4200) {
            this.thoughtBubble = (Badge)child;
            this.thoughtBounds[0] = this.thoughtBubble.left;
            this.thoughtBounds[2] = this.thoughtBubble.right;
            this.thoughtBounds[1] = this.thoughtBubble.top;
            this.thoughtBounds[3] = this.thoughtBubble.bottom;
        }
        else if (childX == 4202) {
            this.progressBar = child;
            this.progressBar.style = 9;
        }
        else if (childX == 7001) {
            this.foodSprite = child;
            this.foodSprite.style = 8;
        }
        else if (childX == 7002) {
            this.foodIcon = (Badge)child;
        }
        else if (childX == 7003) {
            this.foodLabel = (Widget)child;
            this.foodLabel.color = 0;
        }
        else if (childX == 8001) {
            this.bubbleIcon = (Badge)child;
        }
        else if (childX == 8003) {
            this.bubbleLabel = (Widget)child;
        }
        else if (childX == 8004) {
            this.alertSprite = child;
            this.alertSprite.style = 7;
        }
        else if (childX == 6007) {
            this.timerBar = child;
            this.timerBar.style = 10;
        }
        else if (childX == 2210) {
            this.selectionRing = (Badge)child;
        }
        else if (childX == 2200) {
            this.choiceText = (Widget)child;
            this.choiceText.style = 4;
        }
        else if (2220 <= childX && childX < 2224) {
            this.arrowIcons[childX - 2220] = (Badge)child;
        }
        else if (2230 <= childX && childX < 2234 + 1) {
            // Each step icon overwrites stepX and stepY, so the last one accepted sets the
            // sequence centre.
            this.stepIcons[childX - 2230] = (Badge)child;
            this.stepX = this.stepIcons[childX - 2230].posX;
            this.stepY = this.stepIcons[childX - 2230].posY;
        }
        else if (childX == 2500) {
            this.menuFrame = child;
            this.menuFrame.style = 4;
        }
        else if (childX == 2501) {
            this.menuLabel = (Widget)child;
        }
        else if (childX == 2502) {
            this.scrollUpSprite = child;
        }
        else if (childX == 2503) {
            this.scrollDownSprite = child;
        }
        else if (childX == 2600) {
            this.shopFrame = child;
            this.shopFrame.style = 4;
        }
        else if (childX == 2602) {
            this.shopPrevArrow = child;
        }
        else if (childX == 2603) {
            this.shopNextArrow = child;
        }
        else if (childX == 2606) {
            this.shopSelector = child;
            this.shopSelector.value = 5925821;
        }
        else if (2610 <= childX && childX < 2614 + 1) {
            this.shopIcons[childX - 2610] = (Badge)child;
            final int count = childX - 2610 + 1;
            // visibleRows grows to the highest row seen; tags 2630 and 2631 give 2.
            if (count > this.visibleRows) {
                this.visibleRows = count;
            }
        }
        else if (2630 <= childX && childX < 2634 + 1) {
            this.shopNameLabels[childX - 2630] = (Widget)child;
            final int count = childX - 2630 + 1;
            if (count > this.visibleRows) {
                this.visibleRows = count;
            }
        }
        else if (2640 <= childX && childX < 2644 + 1) {
            child.style = 6;
            this.shopPriceSprites[childX - 2640] = child;
            final int count = childX - 2640 + 1;
            if (count > this.visibleRows) {
                this.visibleRows = count;
            }
        }
        return result;
    }
    
    @Override
    public final void paintOverlay(final Graphics g, final int time) {
        final PetsApp app = PetsApp.instance;
        // The loading display is drawn before the group's own overlay.
        app.drawLoading(g, time);
        super.paintOverlay(g, time);
    }
    
    /**
     * Loading follows the map's step count. This screen's own children and the status icon are
     * added once the map reports 100 or more.
     */
    @Override
    public final int loadChildren(final int step) {
        final PetsApp app = PetsApp.instance;
        // Step 0 creates the hidden map at level -1; each step, including 0, is passed on to the
        // map.
        if (step == 0) {
            this.map = new MapLevel();
            this.addChild(this.map);
            this.map.setLevel(-1);
            this.map.visible = false;
        }
        final int laststep = this.map.loadChildren(step);
        // Once the map reports 100 or more, the group loads its own children and a new status icon
        // is created, accepting 3 in app mode 1 and 2 otherwise, placed on the cursor sprite one
        // level band above it.
        if (laststep >= 100) {
            super.loadChildren(laststep);
            this.statusIcon = new Badge();
            if (app.getMode() == 1) {
                this.statusIcon.accepts(3);
            }
            else {
                this.statusIcon.accepts(2);
            }
            this.addChild(this.statusIcon);
            if (this.cursorSprite != null) {
                this.statusIcon.setPosition(this.cursorSprite.posX, this.cursorSprite.posY);
                this.statusIcon.setLevel(this.cursorSprite.level + 4096);
            }
        }
        return laststep;
    }
    
    @Override
    public final void tick(final int deltaTime) {
        final PetsApp app = PetsApp.instance;
        // The names are crossed: _hintX holds targetY and _hintY holds targetX, and
        // updateBubbleFor later receives targetX as the icon frame and targetY as the text choice.
        int tips = this.activePet.preferredSlot;
        int _hintX = this.activePet.targetY;
        int _hintY = this.activePet.targetX;
        // A deferred main-menu request from onHide is retried every tick until showMainMenu
        // returns true, and that tick does nothing else.
        if (this.needsRefresh) {
            this.wasPaused = app.showMainMenu();
            if (this.wasPaused) {
                this.needsRefresh = false;
                return;
            }
        }
        if (_hintX != -1 || _hintY != -1) {
            // The countdown starts only from 0, so a target that stays set does not restart it.
            if (this.hintTimer == 0) {
                this.hintTimer = 3000;
            }
        }
        if (this.thoughtBubble != null) {
            this.thoughtBubble.tick(deltaTime);
        }
        // The map does not advance while mode 2 or 3 is open.
        if (this.mode != 2 && this.mode != 3) {
            this.map.tick(deltaTime);
        }
        for (int k = 0; k < 5; ++k) {
            if (this.slotSprites[k] != null) {
                this.slotSprites[k].value = this.activePet.meterValues[k];
            }
        }
        // coinCounter.action caches the last shown total; acceptChild sets it to -1 so the first
        // tick draws the count.
        if (this.coinCounter != null && this.coinCounter.action != app.getCoins()) {
            this.coinCounter.action = app.getCoins();
            this.coinCounter.setNumber(this.coinCounter.action, true);
        }
        // Mode 5 is skipped because the random sequence owns the timer bar then.
        if (this.mode != 5) {
            this.updateRoomTimer();
        }
        this.updateFoodSelection(-1);
        this.updateTimers(deltaTime);
        if (this.speechTimer > 0) {
            this.speechTimer -= deltaTime;
            if (this.speechTimer <= 0) {
                this.hideMessage();
                // When the message ends: a list-1 pick starts a path sequence, 50 shortens the
                // busy timer and starts washing, and any other action is sent to the map as an
                // event.
                if (this.pendingAction >= 0) {
                    if (this.pendingFeed) {
                        this.startPathSequence(this.pendingAction);
                        this.pendingFeed = false;
                    }
                    else if (this.pendingAction == 50) {
                        this.activePet.shortenBusyTimer();
                        this.activePet.startWashing();
                        this.setMode(0);
                        this.setThoughtVisible(false);
                    }
                    else {
                        this.map.dispatchEvent(this.pendingAction);
                    }
                    this.pendingAction = -1;
                }
            }
            // While a message is on screen the tick ends here, so the mode switch, the hint
            // countdown and takeEvent all wait until speechTimer runs out.
            return;
        }
        switch (this.mode) {
            case 0: {
                // Restores the idle header once the pet has no preferred slot, animation, busy
                // time or state 12.
                if (this.header == null && this.mode == 0 && this.activePet.preferredSlot == -1 && this.activePet.animationId == -1 && this.activePet.busyTimer <= 0 && this.activePet.stateId != 12) {
                    this.primaryLabel.visible = true;
                    this.header = this.primaryLabel;
                    break;
                }
                break;
            }
            case 11: {
                // Modes 10 and 11 stay open only while the pet targets the kind-1 actor; the
                // cancel masks in update change that target, and the close happens here.
                if (this.activePet.currentTarget != this.map.findByKind(1)) {
                    this.abortSelection();
                    break;
                }
                break;
            }
            case 10: {
                if (this.activePet.currentTarget != this.map.findByKind(1)) {
                    this.cancelChoice();
                    break;
                }
                break;
            }
            case 9: {
                this.updateRing();
                // A tips value of -1 hides the food display for this tick; mode 7 does the same.
                tips = -1;
                break;
            }
            case 7: {
                tips = -1;
                // A positive pauseTimer opens the two-entry dialog with entry 0 selected.
                if (this.activePet.pauseTimer > 0) {
                    this.itemIndex = 0;
                    this.setMode(10);
                    this.refreshChoiceLabels();
                    break;
                }
                break;
            }
            case 5: {
                this.stepTimer -= deltaTime;
                if (this.stepTimer <= 0) {
                    this.advanceRandomSequence(-1);
                    break;
                }
                if (this.timerBar == null) {
                    break;
                }
                if (!this.timerBar.visible) {
                    this.timerBar.visible = true;
                }
                // The bar shows the remaining fraction: 3500 of 7000 gives 2048.
                this.timerBar.value = (this.stepTimer << 12) / 7000;
                break;
            }
            case 8: {
                // Mode 8 waits while the pet is idle, has no preferred slot and a feed is pending;
                // when any of these stops holding it returns to mode 0.
                if (this.activePet.busyTimer <= 0 && tips < 0 && this.pendingFeed) {
                    break;
                }
                this.pendingFeed = false;
                this.setMode(0);
                break;
            }
            case 4: {
                this.advanceProgress(deltaTime);
                break;
            }
            case 12: {
                // After a wrong path key this 750 pause ends with the icons hidden and the pet
                // stopped.
                this.stepTimer -= deltaTime;
                if (this.stepTimer <= 0) {
                    this.hideStepIcons();
                    this.activePet.stopAll();
                    this.setMode(0);
                }
                break;
            }
            case 6: {
                this.stepTimer -= deltaTime;
                // A path sequence that runs out of time makes the pet start washing instead of
                // dispatching its action.
                if (this.stepTimer <= 0) {
                    this.hideStepIcons();
                    this.activePet.startWashing();
                    this.setMode(0);
                    break;
                }
                if (this.timerBar == null) {
                    break;
                }
                if (!this.timerBar.visible) {
                    this.timerBar.visible = true;
                }
                this.timerBar.value = (this.stepTimer << 12) / 5000;
                break;
            }
        }
        // Hints and the food display only apply while the active pet is the map's selected
        // actor.
        if (this.map.selectedActor != this.activePet) {
            tips = -1;
            _hintX = -1;
            _hintY = -1;
        }
        this.updateFoodSelection(tips);
        // Each tick the bubble is redrawn for the current target; when the countdown goes below 0
        // the target is cleared and the bubble hidden.
        if (this.hintTimer > 0) {
            this.hintTimer -= deltaTime;
            this.updateBubbleFor(_hintY, _hintX);
            if (this.hintTimer < 0) {
                this.hintTimer = 0;
                this.activePet.setTarget(-1, -1);
                this.updateBubbleFor(-1, -1);
            }
        }

        
        byte[] cmd = app.takeEvent();
        // A row queued with a negative id is taken only by takeNegatedEvent and would block the queue.
        if (cmd == null) {
            cmd = app.takeNegatedEvent();
        }
        // packetQueued is set so the onShow after the Carousel closes does not end a running
        // mode-5 sequence.
        if (cmd != null) {
            final Carousel carousel = new Carousel(cmd, -1);
            this.packetQueued = true;
            app.queueScene(carousel);
        }
    }
    
    @Override
    public final void update() {
        final PetsApp app = PetsApp.instance;
        // Only keys newly pressed this frame are read; each mode tests groups of bits against its
        // own masks.
        int keys = app.keysNew;
        if (this.activePet == null || this.map == null) {
            return;
        }
        // Branches that leave processed false let the cancel mask at the end open the main menu.
        boolean processed = true;
        switch (this.mode) {
            case 0: {
                if ((keys & 0x1) != 0x0) {
                    this.setSlotsVisible(!this.areSlotsVisible());
                }
                else if ((keys & 0x10020) != 0x0) {
                    // While the pet is busy, confirming shows a message, enters mode 9 and keeps
                    // the action for tick.
                    if (this.activePet.busyTimer > 0) {
                        if (this.choiceKind == 2) {
                            this.showMessage(PetsApp.getString(174));
                            this.pendingAction = 2;
                        }
                        else {
                            this.showMessage(PetsApp.getString(115));
                            this.pendingAction = 1;
                        }
                        // Overrides the 1 or 2 set above, so tick takes the shortenBusyTimer and
                        // startWashing branch instead of dispatching.
                        if (this.choiceKind != this.pendingChoice) {
                            this.pendingAction = 50;
                        }
                        this.setMode(9);
                        // showMessage sets speechTimer unless the string is null, so this
                        // immediate dispatch only happens when no text was shown.
                        if (this.speechTimer <= 0) {
                            this.map.dispatchEvent(this.pendingAction);
                        }
                        // Clearing keys stops the menu mask and the main-menu check below from
                        // also acting on this press.
                        keys = 0;
                    }
                    else {
                        Pet2 directTarget = this.map.findByKind(2);
                        boolean openMenu = true;
                        if (directTarget != null && directTarget.visible) {
                            openMenu = false;
                            // The direct interaction needs the kind-2 actor to be idle and inside
                            // the map bounds, and the pet to hold nothing.
                            if (!directTarget.isBusy() && this.map.intersects(directTarget) && this.activePet.heldObject == null) {
                                this.setPendingItem(directTarget);
                                break;
                            }
                            if (this.activePet.heldObject != null) {
                                openMenu = true;
                            }
                        }
                        // A preferred slot on the pet blocks the interaction.
                        if (this.activePet.preferredSlot > -1) {
                            openMenu = false;
                        }
                        // The interaction needs the pet out of state 12 and not already targeting
                        // the kind-1 actor; holding the kind-2 actor sends the pet to the hand
                        // with interest 409600, otherwise onEnter runs.
                        if (openMenu && this.activePet.stateId != 12 && (this.activePet.currentTarget == null || (this.activePet.currentTarget != null && this.activePet.currentTarget.kind != 1))) {
                            if (this.activePet.currentAnim != 6) {
                                final Pet2 toy = this.map.findByKind(2);
                                if (this.activePet.heldObject == toy) {
                                    final Pet2 hand = this.map.findByKind(1);
                                    hand.interest = 409600;
                                    this.activePet.changeTarget(0, 0, hand);
                                }
                                else {
                                    this.activePet.onEnter();
                                }
                            }
                            if (!this.map.intersects(this.activePet)) {
                                this.showMessage(PetsApp.getString(373));
                            }
                            // Mode 7 follows unless the pet plays animation 6 or holds the kind-2
                            // actor; tick opens the dialog from it once pauseTimer is positive.
                            if (this.activePet.currentAnim != 6) {
                                final Pet2 toy = this.map.findByKind(2);
                                if (this.activePet.heldObject != toy) {
                                    this.setMode(7);
                                }
                            }
                            break;
                        }
                    }
                }
                else if (this.activePet.busyTimer > 0) {
                    // While busy, the left and right masks choose between the two options without
                    // acting.
                    if ((keys & 0x4010) != 0x0) {
                        this.choiceKind = 2;
                        this.refreshChoiceLabels();
                        keys = 0;
                    }
                    else if ((keys & 0x8040) != 0x0) {
                        this.choiceKind = 3;
                        this.refreshChoiceLabels();
                        keys = 0;
                    }
                }
                // This mask is also used for confirming, so in mode 0 it opens the menu only when
                // the branches above did not break.
                if ((keys & 0x80000) != 0x0) {
                    this.openMenu();
                    break;
                }
                // anything left over is handled like in the other modes
                processed = false;
                break;
            }
            case 1: {
                if ((keys & 0x4010) != 0x0) {
                    this.scrollMenuUp();
                    break;
                }
                if ((keys & 0x8040) != 0x0) {
                    this.scrollMenuDown();
                    break;
                }
                if ((keys & 0x90020) != 0x0) {
                    this.activateMenuItem();
                    break;
                }
                // Cancel closes the menu; the mask 0x60000 is the same one that opens the main
                // menu from unprocessed modes.
                if ((keys & 0x60000) != 0x0) {
                    this.closeMenu();
                    break;
                }
                break;
            }
            case 2: {
                if ((keys & 0x1004) != 0x0) {
                    this.moveShopCursorUp();
                    break;
                }
                if ((keys & 0x2100) != 0x0) {
                    this.moveShopCursorDown();
                    break;
                }
                if ((keys & 0x90020) != 0x0) {
                    this.buyShopItem();
                    break;
                }
                if ((keys & 0x60000) != 0x0) {
                    // Cancel in the shop returns to the menu, since hideShop sets mode 1.
                    this.hideShop();
                    break;
                }
                break;
            }
            case 3: {
                if ((keys & 0x1004) != 0x0) {
                    this.pageShopUp();
                    break;
                }
                if ((keys & 0x2100) != 0x0) {
                    this.pageShopDown();
                    break;
                }
                if ((keys & 0x60000) != 0x0) {
                    this.hideShop();
                    break;
                }
                break;
            }
            case 4: {
                if ((keys & 0xf0020) != 0x0) {
                    // Any mask in 0xf0020 ends the throw; only the confirm subset 0x90020 throws,
                    // using the current bar value.
                    if ((keys & 0x90020) != 0x0) {
                        this.map.throwFromHand(this.pendingItem, 0, 0, this.progressBar.value);
                    }
                    this.setPendingItem(null);
                    break;
                }
                break;
            }
            case 5: {
                // Keys are turned into codes 4, 0, 2, 3 and 1; code 4 never equals a step frame,
                // so cancel ends the sequence as a miss.
                if ((keys & 0x60000) != 0x0) {
                    this.advanceRandomSequence(4);
                    break;
                }
                if ((keys & 0x1004) != 0x0) {
                    this.advanceRandomSequence(0);
                    break;
                }
                if ((keys & 0x2100) != 0x0) {
                    this.advanceRandomSequence(2);
                    break;
                }
                if ((keys & 0x4010) != 0x0) {
                    this.advanceRandomSequence(3);
                    break;
                }
                if ((keys & 0x8040) != 0x0) {
                    this.advanceRandomSequence(1);
                    break;
                }
                break;
            }
            case 6: {
                if ((keys & 0x60000) != 0x0) {
                    this.advancePath(4);
                    break;
                }
                if ((keys & 0x1004) != 0x0) {
                    this.advancePath(0);
                    break;
                }
                if ((keys & 0x2100) != 0x0) {
                    this.advancePath(2);
                    break;
                }
                if ((keys & 0x4010) != 0x0) {
                    this.advancePath(3);
                    break;
                }
                if ((keys & 0x8040) != 0x0) {
                    this.advancePath(1);
                    break;
                }
                break;
            }
            case 10: {
                if ((keys & 0x90020) != 0x0) {
                    // Entry 0 starts the key sequence. Entry 1 builds the item list unless
                    // needsMeterBoost returns true.
                    if (this.itemIndex == 0) {
                        // Entry 0 clears the choice, starts the random sequence and sends event 0;
                        // entry 1 either cancels when needsMeterBoost returns true or opens the
                        // item list.
                        this.clearChoice();
                        this.startRandomSequence();
                        this.map.dispatchEvent(0);
                        break;
                    }
                    if (this.activePet.needsMeterBoost()) {
                        this.cancelChoice();
                        break;
                    }
                    this.clearChoice();
                    this.buildItemList();
                    break;
                }
                else {
                    if ((keys & 0x60000) != 0x0) {
                        // Cancel only retargets the pet away from the hand; tick then sees the
                        // changed target and closes the dialog.
                        final Pet2 hand = this.map.findByKind(1);
                        hand.interest = 0;
                        this.activePet.changeTarget(1, 0, null);
                        break;
                    }
                    if ((keys & 0x4010) != 0x0) {
                        if (this.itemIndex != 0) {
                            this.itemIndex = 0;
                            this.refreshChoiceLabels();
                            break;
                        }
                        break;
                    }
                    else {
                        if ((keys & 0x8040) != 0x0) {
                            if (this.itemIndex != 1) {
                                this.itemIndex = 1;
                                this.refreshChoiceLabels();
                                break;
                            }
                            break;
                        }
                        break;
                    }
                }
            }
            case 11: {
                // Any key sets the hand's interest to 409600.
                if (keys != 0) {
                    final Pet2 hand = this.map.findByKind(1);
                    hand.interest = 409600;
                }
                if ((keys & 0x90020) != 0x0) {
                    // The pick adds the list offset to itemIndex; abortSelection returns to mode 0
                    // before showTip and setMode(8).
                    final int selected = this.itemIds[this.activeList][this.itemIndex + this.itemOffsets[this.activeList]];
                    this.abortSelection();
                    this.showTip(selected);
                    this.pendingAction = selected;
                    this.pendingFeed = (this.activeList == 1);
                    this.setMode(8);
                    // With no message showing, speechTimer is set to 1 so the next tick expires it
                    // at once and carries out pendingAction.
                    if (this.speechTimer <= 0) {
                        this.speechTimer = 1;
                        break;
                    }
                    break;
                }
                else {
                    if ((keys & 0x60000) != 0x0) {
                        final Pet2 hand = this.map.findByKind(1);
                        hand.interest = 0;
                        this.activePet.changeTarget(1, 0, null);
                        break;
                    }
                    if ((keys & 0x1004) != 0x0) {
                        this.prevListItem();
                        break;
                    }
                    if ((keys & 0x2100) != 0x0) {
                        this.nextListItem();
                        break;
                    }
                    if ((keys & 0x4010) != 0x0) {
                        // Switching lists keeps the index but clamps it; leaving index 2 of a list
                        // for a list of one item sets it to 0.
                        if (this.activeList != 0 && this.itemCounts[0] > 0) {
                            this.activeList = 0;
                            if (this.itemIndex >= this.itemCounts[0]) {
                                this.itemIndex = this.itemCounts[0] - 1;
                            }
                            this.refreshChoiceLabels();
                            break;
                        }
                        break;
                    }
                    else {
                        if ((keys & 0x8040) != 0x0) {
                            if (this.activeList != 1 && this.itemCounts[1] > 0) {
                                this.activeList = 1;
                                if (this.itemIndex >= this.itemCounts[1]) {
                                    this.itemIndex = this.itemCounts[1] - 1;
                                }
                                this.refreshChoiceLabels();
                                break;
                            }
                            break;
                        }
                        break;
                    }
                }
            }
            // Mode 12 swallows all keys and counts as processed, so cancel cannot open the main
            // menu during the pause.
            case 12: {
                break;
            }
            default: {
                processed = false;
                break;
            }
        }
        // Leftover cancel presses open the main menu; a true result also clears any deferred
        // request from onHide.
        if (!processed && (keys & 0x60000) != 0x0) {
            this.wasPaused = app.showMainMenu();
            if (this.wasPaused) {
                this.needsRefresh = false;
            }
        }
    }
    
    @Override
    public final void paint(final Graphics g) {
        // The map is drawn before the clip is set, so it is not clipped.
        this.map.paint(g);
        // The clip fields are shifted right by 12 before being passed to Graphics.setClip.
        g.setClip(this.clipRect[0] >> 12, this.clipRect[1] >> 12, this.clipWidth >> 12, this.clipHeight >> 12);
        super.paint(g);
    }
}
