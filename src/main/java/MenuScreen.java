/*
 * Lays out a vertical menu of child items and, in mode 2, toggles two held items and saves the
 * game on leaving. Callers register slot limits and values with addSlot before the children
 * arrive, because acceptChild rejects any numbered child whose slot has no positive limit.
 * acceptChild records the header item, the slot items and the mode-2 buttons by id, and tracks the
 * widest item. chooseTarget stacks the items, centred, at that common width, while update,
 * onResult and the private toggle react to key state bits according to the mode.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends SceneNode {

    public MenuScreen(int mode, int initValue, byte[] saveData) {
        super(24);
        // Only mode 2 gets the button array; the toggle method that indexes it is called only from
        // mode-2 branches.
        if (mode == 2) {
            buttons = new Waypoint[2];
        }

        this.mode = mode;
        this.saveData = saveData;
        this.initValue = initValue;
        Font.getDefaultFont().getHeight();
        this.visible = false;
    }

    /**
     * Slots are numbered in call order; the arrays hold 16, so a seventeenth call throws.
     */
    public final void addSlot(int limit, int value) {
        this.slotLimits[this.slotCount] = limit;
        this.slotValues[this.slotCount] = value;
        ++this.slotCount;
    }

    public final void paint(Graphics g) {
        // Shifting right by 12 divides the stored size by 4096 to get the pixel rectangle that is
        // cleared before the children paint.
        g.setClip(0, 0, this.width >> 12, this.height >> 12);
        g.setColor(3689872);
        g.fillRect(0, 0, this.width >> 12, this.height >> 12);
        super.paint(g);
    }

    public final void onResult(int result) {
        PetsApp game = PetsApp.game;

        // -1 means no choice: nothing is opened or toggled, but the base class still receives the
        // result.
        if (result != -1) {
            if (this.mode == 2) {
                this.resetBounds();
            } else {
                game.openScreen(result, this.mode);
            }
        }

        super.onResult(result);

    }

    public final boolean acceptChild(GameObject child) {
        boolean accepted = true;

        if (child != null) {
            accepted = super.acceptChild(child);
            PetsApp game = PetsApp.game;
            int id = child.id;
            if (this.mode == 2) {
                if (id == 2001) {
                    this.buttons[0] = (Waypoint) child;
                    ((GameObject) this.buttons[0]).active = true;
                    // Shows 16 when item 1 is already held and 17 otherwise, the same pair of
                    // values the toggle sets.
                    this.buttons[0].setValue(17 - (game.hasItem(1) ? 1 : 0));
                }

                if (id == 2002) {
                    this.buttons[1] = (Waypoint) child;
                    ((GameObject) this.buttons[1]).active = true;
                    this.buttons[1].setValue(17 - (game.hasItem(2) ? 1 : 0));
                }
            }

            if (id != 100) {
                if (id != 2001 && id != 2002) {
                    Waypoint item = (Waypoint) child;
                    boolean placed = false;
                    if (id == 50) {
                        this.selected2 = item;
                        placed = true;
                        if (this.saveData != null) {
                            item.loadData(this.saveData, false);
                        } else {
                            item.setValue(this.initValue);
                        }
                    } else if (id > 0 && id <= 16) {
                        // Ids 1 to 16 map to slot indexes 0 to 15, so id 3 uses the limit and
                        // value from the third addSlot call.
                        --id;
                        if (this.slotLimits[id] > 0) {
                            this.slots[id] = item;
                            placed = true;
                            item.value = this.slotValues[id];
                            item.setValue(this.slotLimits[id]);
                            if (this.mode == 2) {
                                item.lockState = 0;
                            }
                        } else {
                            accepted = false;
                        }
                    }

                    // maxScore becomes the shared width used when chooseTarget lines the items up.
                    if (placed && item.width > this.maxScore) {
                        this.maxScore = item.width;
                    }
                }
            } else if (this.targetNode != null) {
                // An id of 100 restyles the target node instead of taking a slot.
                this.targetNode.mode = 6;
                this.targetNode.color = 5925821;
                this.offsetX = -8192;
                this.offsetY = -8192;
            }
        }

        return accepted;
    }

    public final void update() {
        PetsApp game = PetsApp.game;
        int state = game.state;
        switch (this.mode) {
            case 1:
                // Returning here skips the base update for this frame.
                if ((state & 393216) != 0) {
                	game.openScreen(mode,1);
                    return;
                }
                break;
            case 2:
                if ((state & 393216) != 0) {
                    // Dismisses through onResult with -1, which toggles nothing.
                    this.onResult(-1);
                } else if ((state & 16400) != 0) {
                    this.resetBounds();
                } else if ((state & 32832) != 0) {
                    this.resetBounds();
                }
                break;
            default:
                break;
        }

        super.update();
    }

    public final int chooseTarget() {
        // Centres the column: with a view width of 240 and a widest item of 200, x is 20.
        int x = (this.viewWidth - this.maxScore) >> 1;
        int y = 0;
        int headerSpacing = 0;
  
        if (this.selected2 != null) {
            this.selected2.moveTo(x, y);
            this.selected2.width = this.maxScore;
            // With two or fewer slots the header takes three times its spacing and is refreshed,
            // so the slots start further down.
            if (this.slotCount <= 2) {
                y += headerSpacing = this.selected2.spacing * 3;
                this.selected2.spacing = headerSpacing;
                this.selected2.refresh();
            } else {
                y += this.selected2.spacing;
            }
        }

        for (int i = 0; i < this.slotCount; ++i) {
            if (this.slots[i] != null) {
                // A mode-2 button shares the position and width of the slot with the same index.
                if (this.buttons != null && i < this.buttons.length && this.buttons[i] != null) {
                    this.buttons[i].moveTo(x, y);
                    (this.buttons[i]).width = this.maxScore;
                }

                this.slots[i].moveTo(x, y);
                this.slots[i].width = this.maxScore;
                y += (this.slots[i]).spacing;
            }
        }

        if (this.mode == 1) {
        	PetsApp.game.closeMenu();
        }

        if ((this.mode == 209 || this.mode == 1) && this.bottomNode != null) {
            Waypoint bottom = (Waypoint) this.bottomNode;
            bottom.setValue(5);
        }

        int next = super.chooseTarget();
        return next;
    }

    public final int leave() {
        // In mode 2 the game is saved before the base class leaves.
        if (this.mode == 2) {
        	 PetsApp.game.saveGame();
        }

        int nextNode = super.leave();
        return nextNode;
    }

    /**
     * Flips the selected entry. Actions 6 and 7 spend their item when it is held and show 17, or
     * add it and show 16. After adding item 1, the menu closes if the game's pending flag is set
     * and slot 0 is selected otherwise; adding item 2 opens a menu. Action 353 shows a new
     * SceneNode built with 26.
     */
    private final void resetBounds() {
        PetsApp game = PetsApp.game;
        if (this.selected.actionId == 6) {
            if (game.hasItem(1)) {
                this.buttons[0].setValue(17);
                game.spendItem(1); 
                game.refreshState();
            } else {
                this.buttons[0].setValue(16);
                game.addItem(1);
                if (game.pending) {
                	game.closeMenu(); 
                } else {
                    game.selectSlot(0);
                }
            }

        } else if (this.selected.actionId == 7) {
            if (game.hasItem(2)) {
                this.buttons[1].setValue(17);
                game.spendItem(2);
            } else {
                this.buttons[1].setValue(16);
                game.addItem(2);
                game.openMenu(); 
            }
        } else if (this.selected.actionId == 353) {
            game.show(new SceneNode(26));
        }

    }

    public final GameObject nextItem() {
        if (this.items != null) {
            // Wraps from the last slot to the first item: with 3 slots, moving on from index 2
            // returns index 0.
            if (this.items.indexOf(this.selected) >= this.slotCount - 1) {
                this.selected = (GameObject) (this.items.elementAt(0));
            } else {
                super.nextItem();
            }
        }

        return this.selected;
    }

    public final GameObject prevItem() {
        if (this.items != null) {
            // Wraps from the first item to the last slot only when there are more items than
            // slots; otherwise the base class decides.
            if (this.items.indexOf(this.selected) == 0 && this.items.size() > this.slotCount) {
                this.selected = (GameObject) (this.items.elementAt(this.slotCount - 1));
            } else {
                super.prevItem();
            }
        }

        return this.selected;
    }

    /**
     * Holds the two mode-2 buttons for ids 2001 and 2002; null in other modes.
     */
    private Waypoint[] buttons;
    public Waypoint[] slots = new Waypoint[16];
    public Waypoint selected2;

    public int slotCount;
    public int[] slotLimits = new int[16];
    public int[] slotValues = new int[16];
    public int initValue;
    public int maxScore;
    public int mode;
    public byte[] saveData;  
}
