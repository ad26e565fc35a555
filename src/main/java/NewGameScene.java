/**
 * A new pet (layout 23: tag 7000 shows the prompt, 7001 what is typed or chosen). First the pet's
 * name, then the owner's, typed by multi-tap on keys 2..9 (PetsApp.handleKeyInput): pressing
 * another key or RIGHT takes the shown letter, LEFT deletes, FIRE ends the name. Then the four
 * looks (pendingStats) and the companion's two values (pendingTraits), each changed with
 * LEFT/RIGHT and taken with FIRE. At the end the pet is made from the pending fields and the room
 * opens. Back returns to the title.
 */
public final class NewGameScene extends LayoutGroup {
    private Widget prompt;
    private Widget entry;
    // handleKeyInput reads the key bit from tag and the first letter's offset from action.
    private Widget keyEvent = new Widget();
    // The pressed key's letters, the shown one first.
    private Widget letters = new Widget();
    private boolean tapping;
    private int lastKey;
    private byte[] typed = new byte[11];
    private int typedLength;
    // 0 pet name, 1 owner name, 2..5 pendingStats[0..3], 6..7 pendingTraits[0..1]
    private int step;

    public NewGameScene() {
        super(23);
        PetsApp.instance.setInputMode(0);
    }

    public boolean acceptChild(WidgetBase widget) {
        if (widget.tag == 7000) {
            prompt = (Widget) widget;
        } else if (widget.tag == 7001) {
            entry = (Widget) widget;
        } else if (widget.tag == 7004 || widget.tag == 7005) {
            return false;
        }
        return super.acceptChild(widget);
    }

    public int layout() {
        show();
        return super.layout();
    }

    /**
     * Number of values of the current choice: stat i indexes partSprites[i], trait 0 picks the
     * companionSprites row and trait 1 the row's entries from 2 on.
     */
    private int limit() {
        PetsApp app = PetsApp.instance;
        if (step < 6) {
            return GameTables.partSprites[step - 2].length;
        }
        if (step == 6) {
            return GameTables.companionSprites.length;
        }
        return GameTables.companionSprites[app.pendingTraits[0]].length - 2;
    }

    private int choice() {
        PetsApp app = PetsApp.instance;
        return step < 6 ? app.pendingStats[step - 2] : app.pendingTraits[step - 6];
    }

    private void setChoice(int value) {
        PetsApp app = PetsApp.instance;
        if (step < 6) {
            app.pendingStats[step - 2] = value;
        } else {
            app.pendingTraits[step - 6] = value;
        }
    }

    private void addLetter() {
        if (tapping) {
            typed[typedLength++] = letters.text[0];
            tapping = false;
            letters.multiTap = false;
        }
    }

    private void show() {
        byte[] text;
        prompt.setTextId(406 + step);
        if (step < 2) {
            text = new byte[typedLength + 2];
            System.arraycopy(typed, 0, text, 0, typedLength);
            text[typedLength] = tapping ? letters.text[0] : (byte) '_';
        } else {
            byte[] number = Game.intToString(choice() + 1);
            int length = Game.stringLength(number);
            text = new byte[length + 5];
            text[0] = '<';
            text[1] = ' ';
            System.arraycopy(number, 0, text, 2, length);
            text[length + 2] = ' ';
            text[length + 3] = '>';
        }
        entry.setText(text, true);
    }

    public void update() {
        PetsApp app = PetsApp.instance;
        int keys = app.keysNew;
        if ((keys & 0x60000) != 0) {
            app.clearScenes();
            app.pendingOp = 0;
            return;
        }
        if (step < 2) {
            // Keys 2..9; 0 and 1 have no letters in input mode 0.
            int key = keys & 0x3fc;
            if (key != 0) {
                key &= -key;
                if (key != lastKey) {
                    addLetter();
                }
                if (typedLength < 10) {
                    keyEvent.tag = key;
                    app.handleKeyInput(keyEvent, letters);
                    tapping = letters.multiTap;
                    lastKey = key;
                }
            } else if ((keys & 0x4000) != 0) {
                if (tapping) {
                    tapping = false;
                    letters.multiTap = false;
                } else if (typedLength > 0) {
                    typedLength--;
                }
            } else if ((keys & 0x8000) != 0) {
                addLetter();
            } else if ((keys & 0x10000) != 0) {
                addLetter();
                if (typedLength > 0) {
                    byte[] name = new byte[typedLength + 1];
                    System.arraycopy(typed, 0, name, 0, typedLength);
                    if (step == 0) {
                        app.pendingName = name;
                    } else {
                        app.pendingOwner = name;
                    }
                    typedLength = 0;
                    step++;
                }
            }
        } else if ((keys & 0x4010) != 0) {
            setChoice((choice() + limit() - 1) % limit());
        } else if ((keys & 0x8040) != 0) {
            setChoice((choice() + 1) % limit());
        } else if ((keys & 0x10020) != 0) {
            step++;
            if (step == 8) {
                app.resetPet();
                app.handleCommand(0, 95);
                return;
            }
        }
        show();
    }
}
