import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Dialog: up to 16 button slots below an optional title (tag 50). Mode 2 adds two toggles (tags
 * 2001 and 2002) whose text shows a setting: 16 when on, 17 when off.
 */
public class PetCareScreen extends LayoutGroup {
    public Widget title;
    public Widget[] slots = new Widget[16];
    public int slotCount;
    public int[] slotTextIds = new int[16];
    public int[] slotActions = new int[16];
    public byte[] titleText;
    public int titleTextId;

    public int slotWidth;
    public int mode;
    private Widget[] toggles;
    // The sound prompt's padding and spacing, set by PetsApp.
    public int padding;
    public int spacing;

    public PetCareScreen(int mode, int titleTextId, byte[] titleText) {
        super(22);
        // Only mode 2 has toggles; acceptChild and toggleFocused index this array without
        // a null check, so those paths rely on mode 2.
        if (mode == 2) {
            this.toggles = new Widget[2];
        }
        this.mode = mode;
        this.titleText = titleText;
        this.titleTextId = titleTextId;
        Font.getDefaultFont().getHeight();
        // paint fills the whole screen itself, so the base group must not fill its clip rect as
        // well.
        this.hasClip = false;
    }

    /**
     * Call before children load, since acceptChild reads the text id by tag and refuses a slot whose
     * text id is not positive. At most 16 slots; a 17th call overflows the arrays.
     */
    public final void addSlot(int textId, int action) {
        this.slotTextIds[this.slotCount] = textId;
        this.slotActions[this.slotCount] = action;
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
        // -1 means no focused item. In mode 2 any other action toggles the focused toggle; the base
        // call then closes this screen only for -1.
        if (action != -1) {
            if (this.mode == 2) {
                this.toggleFocused();
            } else {
                petsApp.handleCommand(action, this.mode);
            }
        }
        super.handleAction(action);
    }

    /**
     * Children other than the cursor and the two toggle tags are cast to Widget, so the resource must
     * hold text widgets under every other tag.
     */
    public final boolean acceptChild(WidgetBase widget) {
        boolean added = true;
        if (widget != null) {
            added = super.acceptChild(widget);
            PetsApp petsApp = PetsApp.instance;
            int tag = widget.tag;
            if (this.mode == 2) {
                if (tag == 2001) {
                    this.toggles[0] = (Widget) widget;
                    this.toggles[0].visible = true;
                    // Text 16 if setting 1 is on, otherwise 17, matching toggleFocused.
                    this.toggles[0].setTextId(17 - (petsApp.hasSetting(1) ? 1 : 0));
                }
                if (tag == 2002) {
                    this.toggles[1] = (Widget) widget;
                    this.toggles[1].visible = true;
                    this.toggles[1].setTextId(17 - (petsApp.hasSetting(2) ? 1 : 0));
                }
            }
            if (tag == 100) {
                if (this.cursor != null) {
                    this.cursor.style = 5;
                    this.cursor.value = 5925821;
                    // -8192 is -2 << 12, so the cursor sits two units up and left of the focused
                    // item.
                    this.offsetX = -8192;
                    this.offsetY = -8192;
                }
            } else if (tag != 2001 && tag != 2002) {
                Widget label = (Widget) widget;
                boolean groupAdded = false;
                if (tag == 50) {
                    this.title = label;
                    groupAdded = true;
                    if (this.titleText != null) {
                        label.setText(this.titleText, false);
                    } else {
                        label.setTextId(this.titleTextId);
                    }
                } else if (tag > 0 && tag <= 16) {
                    int slotIndex = tag - 1;
                    if (this.slotTextIds[slotIndex] > 0) {
                        this.slots[slotIndex] = label;
                        groupAdded = true;
                        label.action = this.slotActions[slotIndex];
                        label.setTextId(this.slotTextIds[slotIndex]);
                        if (this.mode == 2) {
                            label.tier = 0;
                        }
                    } else {
                        // A slot without a text id is refused, and the loader drops the widget.
                        added = false;
                    }
                }
                // slotWidth tracks the widest accepted text; layout stretches every row to it.
                if (groupAdded && label.width > this.slotWidth) {
                    this.slotWidth = label.width;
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
                    this.toggleFocused();
                } else if ((keys & 32832) != 0) {
                    this.toggleFocused();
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
        if (this.title != null) {
            this.title.setPosition(layoutX, 0);
            this.title.width = this.slotWidth;
            layoutY = layoutY + this.title.height;
            // With two or fewer slots the title grows by half its height, e.g. 40 to 60, and
            // rows start below the enlarged area.
            if (this.slotCount <= 2) {
                layoutY += this.title.height >> 1;
                this.title.height += this.title.height >> 1;
                this.title.updateBounds();
            }
        }
        Widget label;
        for (int slotIndex = 0; slotIndex < this.slotCount; ++slotIndex) {
            // Empty slots take no space, so the rows below move up.
            if (this.slots[slotIndex] == null) continue;
            // A toggle takes the position of the slot with the same index.
            if (this.toggles != null && slotIndex < this.toggles.length && this.toggles[slotIndex] != null) {
                this.toggles[slotIndex].setPosition(layoutX, layoutY);
                this.toggles[slotIndex].width = this.slotWidth;
            }
            this.slots[slotIndex].setPosition(layoutX, layoutY);
            this.slots[slotIndex].width = this.slotWidth;
            layoutY += this.slots[slotIndex].height;
        }
        if ((this.mode == 209 || this.mode == 1) && this.footer != null) {
            label = (Widget) this.footer;
            label.setTextId(5);
        }
        return super.layout();
    }

    private void toggleFocused() {
        PetsApp petsApp = PetsApp.instance;
        // Needs a focused item. Action 6 drives the first toggle and setting 1, action 7 the second
        // and setting 2; only switching a setting on triggers the follow-up call.
        if (this.focused.action == 6) {
            if (petsApp.hasSetting(1)) {
                this.toggles[0].setTextId(17);
                petsApp.clearSetting(1);
            } else {
                this.toggles[0].setTextId(16);
                petsApp.addSetting(1);
                petsApp.onSoundOn();
            }
        } else if (this.focused.action == 7) {
            if (petsApp.hasSetting(2)) {
                this.toggles[1].setTextId(17);
                petsApp.clearSetting(2);
            } else {
                this.toggles[1].setTextId(16);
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
