import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen listing pets in up to 16 slots below an optional main pet (tag 50). Mode 2 adds two
 * toggle pets (tags 2001 and 2002) whose stage shows a flag: 16 when set, 17 when clear.
 */
public class PetCareScreen extends LayoutGroup {
    public Widget activePet;
    public Widget[] petSlots = new Widget[16];
    public int slotCount;
    public int[] slotCosts = new int[16];
    public int[] slotY = new int[16];
    public byte[] saveData;
    public int startLevel;

    public int slotWidth;
    public int mode;
    private Widget[] pets;
    // The sound prompt's padding and spacing, set by PetsApp.
    public int padding;
    public int spacing;

    public PetCareScreen(int mode, int startLevel, byte[] saveData) {
        super(22);
        // Only mode 2 has toggle pets; acceptChild and toggleSelectedPet index this array without
        // a null check, so those paths rely on mode 2.
        if (mode == 2) {
            this.pets = new Widget[2];
        }
        this.mode = mode;
        this.saveData = saveData;
        this.startLevel = startLevel;
        Font.getDefaultFont().getHeight();
        // paint fills the whole screen itself, so the base group must not fill its clip rect as
        // well.
        this.hasClip = false;
    }

    /**
     * Call before children load, since acceptChild reads the cost by tag and refuses a slot whose
     * cost is not positive. At most 16 slots; a 17th call overflows the arrays.
     */
    public final void addSlot(int cost, int y) {
        this.slotCosts[this.slotCount] = cost;
        this.slotY[this.slotCount] = y;
        this.slotCount++;
    }

    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, this.clipWidth >> 12, this.clipHeight >> 12);
        graphics.setColor(3689872);
        graphics.fillRect(0, 0, this.clipWidth >> 12, this.clipHeight >> 12);
        super.paint(graphics);
    }

    public final void handleAction(int action) {
        PetsApp petsApp = PetsApp.instance;
        // -1 means no focused item. In mode 2 any other action toggles the focused pet; the base
        // call then closes this screen only for -1.
        if (action != -1) {
            if (this.mode == 2) {
                this.toggleSelectedPet();
            } else {
                petsApp.handleCommand(action, this.mode);
            }
        }
        super.handleAction(action);
    }

    /**
     * Children other than the cursor and the two toggle tags are cast to Widget, so the resource must
     * hold Pets under every other tag.
     */
    public final boolean acceptChild(WidgetBase widget) {
        boolean added = true;
        if (widget != null) {
            added = super.acceptChild(widget);
            PetsApp petsApp = PetsApp.instance;
            int widgetX = widget.tag;
            if (this.mode == 2) {
                if (widgetX == 2001) {
                    this.pets[0] = (Widget) widget;
                    this.pets[0].visible = true;
                    // Stage 16 if flag 1 is set, otherwise 17, matching toggleSelectedPet.
                    this.pets[0].setTextId(17 - (petsApp.hasSetting(1) ? 1 : 0));
                }
                if (widgetX == 2002) {
                    this.pets[1] = (Widget) widget;
                    this.pets[1].visible = true;
                    this.pets[1].setTextId(17 - (petsApp.hasSetting(2) ? 1 : 0));
                }
            }
            if (widgetX == 100) {
                if (this.cursor != null) {
                    this.cursor.style = 5;
                    this.cursor.value = 5925821;
                    // -8192 is -2 << 12, so the cursor sits two units up and left of the focused
                    // item.
                    this.offsetX = -8192;
                    this.offsetY = -8192;
                }
            } else if (widgetX != 2001 && widgetX != 2002) {
                Widget pet = (Widget) widget;
                boolean groupAdded = false;
                if (widgetX == 50) {
                    this.activePet = pet;
                    groupAdded = true;
                    if (this.saveData != null) {
                        pet.setText(this.saveData, false);
                    } else {
                        pet.setTextId(this.startLevel);
                    }
                } else if (widgetX > 0 && widgetX <= 16) {
                    int slotIndex = widgetX - 1;
                    if (this.slotCosts[slotIndex] > 0) {
                        this.petSlots[slotIndex] = pet;
                        groupAdded = true;
                        pet.action = this.slotY[slotIndex];
                        pet.setTextId(this.slotCosts[slotIndex]);
                        if (this.mode == 2) {
                            pet.tier = 0;
                        }
                    } else {
                        // A slot without a cost is refused, and the loader drops the widget.
                        added = false;
                    }
                }
                // slotWidth tracks the widest accepted pet; layout stretches every row to it.
                if (groupAdded && pet.width > this.slotWidth) {
                    this.slotWidth = pet.width;
                }
            }
        }
        return added;
    }

    public final void update() {
        PetsApp petsApp = PetsApp.instance;
        int keys = petsApp.keysNew;
        switch (this.mode) {
            case 1: {
                // 393216 is 0x60000, the base group's back mask; mode 1 sends a command instead
                // and skips the base update.
                if ((keys & 393216) != 0) {
                    petsApp.handleCommand(this.mode, 1);
                    return;
                }
                super.update();
                break;
            }
            case 2: {
                if ((keys & 393216) != 0) {
                    this.handleAction(-1);
                } else if ((keys & 16400) != 0) {
                    this.toggleSelectedPet();
                } else if ((keys & 32832) != 0) {
                    this.toggleSelectedPet();
                }
                super.update();
                break;
            }
            default: {
                super.update();
            }
        }
    }

    public final int layout() {
        // Subtraction binds before the shift, so this centres the column: width 240 << 12 and
        // slotWidth 200 << 12 give 20 << 12.
        int layoutX = this.width - this.slotWidth >> 1;
        int layoutY = 0;
        if (this.activePet != null) {
            this.activePet.setPosition(layoutX, 0);
            this.activePet.width = this.slotWidth;
            layoutY = layoutY + this.activePet.height;
            // With two or fewer slots the main pet grows by half its height, e.g. 40 to 60, and
            // rows start below the enlarged area.
            if (this.slotCount <= 2) {
                layoutY += this.activePet.height >> 1;
                this.activePet.height += this.activePet.height >> 1;
                this.activePet.updateBounds();
            }
        }
        Widget pet;
        for (int slotIndex = 0; slotIndex < this.slotCount; ++slotIndex) {
            // Empty slots take no space, so the rows below move up.
            if (this.petSlots[slotIndex] == null) continue;
            // A toggle pet takes the position of the slot with the same index.
            if (this.pets != null && slotIndex < this.pets.length && this.pets[slotIndex] != null) {
                this.pets[slotIndex].setPosition(layoutX, layoutY);
                this.pets[slotIndex].width = this.slotWidth;
            }
            this.petSlots[slotIndex].setPosition(layoutX, layoutY);
            this.petSlots[slotIndex].width = this.slotWidth;
            layoutY += this.petSlots[slotIndex].height;
        }
        if ((this.mode == 209 || this.mode == 1) && this.footer != null) {
            pet = (Widget) this.footer;
            pet.setTextId(5);
        }
        return super.layout();
    }

    private void toggleSelectedPet() {
        PetsApp petsApp = PetsApp.instance;
        // Needs a focused item. Action 6 drives the first toggle and flag 1, action 7 the second
        // and flag 2; only switching a flag on triggers the follow-up call.
        if (this.focused.action == 6) {
            if (petsApp.hasSetting(1)) {
                this.pets[0].setTextId(17);
                petsApp.clearSetting(1);
            } else {
                this.pets[0].setTextId(16);
                petsApp.addSetting(1);
                petsApp.onSoundOn();
            }
        } else if (this.focused.action == 7) {
            if (petsApp.hasSetting(2)) {
                this.pets[1].setTextId(17);
                petsApp.clearSetting(2);
            } else {
                this.pets[1].setTextId(16);
                petsApp.addSetting(2);
                petsApp.onVibrationOn();
            }
        }
    }

    /**
     * Forward movement cycles only through the first slotCount focus entries, wrapping to the
     * first after entry slotCount - 1.
     */
    public final WidgetBase nextItem() {
        if (this.focusList != null) {
            if (this.focusList.indexOf(this.focused) >= this.slotCount - 1) {
                this.focused = (WidgetBase) this.focusList.elementAt(0);
            } else {
                super.nextItem();
            }
        }
        return this.focused;
    }

    public final WidgetBase prevItem() {
        if (this.focusList != null) {
            // From the first entry, wrap to the last slot entry instead of trailing focus entries;
            // with no trailing entries the base wrap gives the same result.
            if (this.focusList.indexOf(this.focused) == 0 && this.focusList.size() > this.slotCount) {
                this.focused = (WidgetBase) this.focusList.elementAt(this.slotCount - 1);
            } else {
                super.prevItem();
            }
        }
        return this.focused;
    }
}
