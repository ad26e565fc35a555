/**
 * Builds and drives a two-view pet screen inside a layout group. acceptChild files incoming child
 * widgets into fields by tag, and loadChildren advances a numeric load state that adds the pet
 * part sprites and the companion sprite for a living pet. The normal view shows the companion, the
 * name and a dialog from packPetState. The alternate view shows the pet parts, the owner and a
 * dialog from packStatusState. update switches between the two views on key input, or discards the
 * scene.
 */
public final class PetScene
extends LayoutGroup {

    private static final int STATE_ANIM = 0;

    /**
     * Progress of the parent group's own loading, fed back into super.loadChildren on each call
     * while in STATE_ANIM.
     */
    private int animTimer;

    public PetScene() {
        super(71);
    }

    private WidgetBase anchor;
    private Widget dialogBox;
    private Badge leftItem;
    private Badge rightItem;
    private Badge companion;
    private Widget statusBar;
    /**
     * The view switches check all four slots, but addPetSprites fills and adds only the first two.
     */
    private Badge[] petParts = new Badge[4];

    /**
     * Builds two layered part sprites from the first four stat values and centres them on the
     * anchor. The anchor must already have arrived with tag 602. The sprites start hidden, and
     * applyAltState shows them.
     */
    private void addPetSprites() {
        PetsApp app = PetsApp.instance;

        int shape = app.getStatValue(0);
        int colour = app.getStatValue(1);
        int pose = app.getStatValue(2);
        int secondColour = app.getStatValue(3);

        int xCenter = anchor.posX + (anchor.width >> 1);
        int yCenter = anchor.posY + (anchor.height >> 1);
        int z = anchor.level;

        Badge part;

        part = new Badge();
        part.animationSet = GameTables.partSprites[1][colour][0];
        part.accepts(GameTables.partSprites[0][shape][0]);
        part.setLevel(z);
        // The animation is the balance's table index plus one, so index 0 selects animation 1.
        part.setAnim(PetsApp.getIndexForValue(app.getBalance()) + 1, 0, false);
        petParts[0] = part;

        // one layer above the first part
        part = new Badge();
        part.animationSet = GameTables.partSprites[3][secondColour][0];
        part.accepts(GameTables.partSprites[2][shape][0]);
        part.setLevel(z + (1 << 12));
        part.setAnim(pose, 0, false);
        petParts[1] = part;

        // petParts.length >> 1 is 2, so only the two slots filled above are positioned and added.
        for (int i = 0; i < petParts.length >> 1; i++)
            if (petParts[i] != null) {
                petParts[i].setPosition(xCenter, yCenter);
                addChild(petParts[i]);
                petParts[i].visible = false;
            }
    }

    /**
     * Runs as soon as the status bar arrives in acceptChild, when other fields may still be null,
     * hence the null checks.
     */
    private void applyNormalState() {
        PetsApp app = PetsApp.instance;

        if (rightItem != null && leftItem != null) {
            rightItem.visible = true;
            leftItem.visible = false;
        }

        for (int i = 0; i < 4; i++)
            if (petParts[i] != null)
                petParts[i].visible = false;

        if (companion != null)
            companion.visible = true;

        if (statusBar != null)
            statusBar.setText(app.getName(), false);

        byte[] stateData;

        if (dialogBox != null && (stateData = packPetState()) != null)
            dialogBox.setText(stateData, true);
    }

    /**
     * Mirror of applyNormalState: left item shown, companion hidden, pet parts shown, and the
     * owner in the status bar.
     */
    private void applyAltState() {
        PetsApp app = PetsApp.instance;

        if (rightItem != null && leftItem != null) {
            rightItem.visible = false;
            leftItem.visible = true;
        }

        if (companion != null)
            companion.visible = false;

        for (int i = 0; i < 4; i++)
            if (petParts[i] != null)
                petParts[i].visible = true;

        if (statusBar != null)
            statusBar.setText(app.getOwner(), false);

        byte[] stateData;

        if (dialogBox != null && (stateData = packStatusState()) != null)
            dialogBox.setText(stateData, false);
    }

    /**
     * Fills six format arguments. Slot 0 is the name, and slot 1 is the preferred action text when
     * one exists (template 272, else 274). Slots 2 to 5 describe up to four recent actions.
     */
    private static byte[] packPetState() {
        PetsApp app = PetsApp.instance;
        byte[] dialogData = null;
        byte[][] parts = new byte[6][];
        final int icon = app.findPreferredAction();

        for (int i = 1; i < parts.length; i++)
            parts[i] = null;

        parts[0] = app.getName();

        if (icon > 0) {
            dialogData = Game.getString(272);
            parts[1] = Game.getString(icon);
        } else
            dialogData = Game.getString(274);

        byte[][] nameArgs = new byte[1][];

        for (int slot = 0; slot < 4; slot++) {
            byte[] item;
            int index = -1;
            int typeMask = app.getRecentAction(slot);
            // The shift is arithmetic, so a mask with its top bit set gives a negative type, which
            // falls to default and leaves the slot null.
            int type = (typeMask & 0xffff0000) >> 16;

            // index of the highest set bit in the low 16 bits
            for (int mask = typeMask & 0xffff; mask != 0; mask >>= 1)
                index++;

            // Example: low bits 0x0005 shift through 5, 2, 1 and leave index 2. An empty low half
            // leaves -1, and the slot stays null.
            if (index >= 0)
                switch (type) {
                    // Types 0 and 1 wrap the menu name in templates 275 and 276; types 2 and 3 use
                    // the name as it stands.
                    case 0:
                        item = Game.getString(275);
                        nameArgs[0] = Game.getString(GameTables.menuTable[index][type]);
                        parts[slot + 2] = Game.formatString(item, nameArgs, 1);
                        break;

                    case 1:
                        item = Game.getString(276);
                        nameArgs[0] = Game.getString(GameTables.menuTable[index][type]);
                        parts[slot + 2] = Game.formatString(item, nameArgs, 1);
                        break;

                    case 2:
                    case 3:
                        parts[slot + 2] = Game.getString(GameTables.menuTable[index][type]);
                        break;

                    default:
                        break;
                }
        }

        dialogData = Game.formatString(dialogData, parts, parts.length);

        return dialogData;
    }

    /**
     * Slot 0 holds the current stage's text and slot 2 the stage number. Slot 1 holds the next
     * stage's text under template 273, or template 202 is used when the next row has no text.
     */
    private static byte[] packStatusState() {
        PetsApp app = PetsApp.instance;
        byte[] dialogData = null;
        byte[][] parts = new byte[3][];
        final int stage = app.getAgeStage();

        parts[0] = null;
        parts[1] = null;

        // Both this row and the next are read, so stage + 1 must also be a valid row of
        // ageStages.
        int text = GameTables.ageStages[stage][0];

        if (text > 0) {
            // This text only fills slot 0, because dialogData is always replaced below by template
            // 273 or 202.
            dialogData = Game.getString(text);
            parts[0] = dialogData;
        }

        text = GameTables.ageStages[stage + 1][0];

        if (text > 0) {
            dialogData = Game.getString(273);
            parts[1] = Game.getString(text);
        } else
            dialogData = Game.getString(202);

        parts[2] = Game.intToString(app.getStage());

        dialogData = Game.formatString(dialogData, parts, parts.length);

        return dialogData;
    }

    public final int layout() {
        return super.layout();
    }

    public final int dispose() {
        return super.dispose();
    }

    /**
     * Returns the next state. A living pet goes 0, 50, 52 to 58, 60 (sprites), 80 (companion), 96,
     * 98, 100. A dead pet goes 0, 96, 98, 100 and skips both sprite steps.
     */
    public final int loadChildren(int state) {
        PetsApp app = PetsApp.instance;

        switch (state) {
            case STATE_ANIM: {
                animTimer = super.loadChildren(animTimer);

                if (animTimer >= 100)
                    state = app.isAlive() ? 50 : 96;
                break;
            }

            case 60: {
                addPetSprites();
                state = 80;
                break;
            }

            case 80: {
                companion = new Badge();

                if (companion != null) {
                    int kind = app.getTrait(0);
                    int palette = app.getTrait(1);

                    companion.frame = 0;
                    companion.animationSet = GameTables.companionSprites[kind][2 + palette][0];
                    companion.accepts(GameTables.companionSprites[kind][1][0]);
                    addChild(companion);
                    // The companion is centred on the anchor and moved down half its own height.
                    companion.setPosition(anchor.posX + (anchor.width >> 1), anchor.posY + (anchor.height >> 1) + (companion.height >> 1));
                }
                state = 96;
                break;
            }

            default:
                // Every other state steps by 2, capped at 100, so calls made at 100 keep returning
                // 100.
                if ((state += 2) > 100)
                    state = 100;
                break;
        }

        return state;
    }

    /**
     * Tag 603 switches to the normal view at once, so that view only affects children received
     * before the status bar.
     */
    public final boolean acceptChild(WidgetBase child) {
        if (child != null)
            switch (child.tag) {
                case 600: dialogBox = (Widget) child; break;
                case 602: anchor = (WidgetBase) child; break;
                case 603: statusBar = (Widget) child; applyNormalState(); break;
                case 605: leftItem = (Badge) child; break;
                case 606: rightItem = (Badge) child; rightItem.visible = true; break;
                case 607: { WidgetBase trigger = (WidgetBase) child; trigger.style = 5; break; }
            }

        return super.acceptChild(child);
    }

    /**
     * Bits 12 or 2 return to the normal view only while the left item shows. Bits 13 or 8 go to
     * the alternate view only while the right item shows. Both items must have been received, as
     * neither is null-checked.
     */
    public final void update() {
        PetsApp app = PetsApp.instance;
        int input = app.keysNew;

        if ((input & (1 << 17 | 1 << 18)) != 0) {
            app.discardScene(this);
            return;
        } else if ((input & (1 << 12 | 1 << 2)) != 0) {
            if (leftItem.visible)
                applyNormalState();
        } else if ((input & (1 << 13 | 1 << 8)) != 0) {
            if (rightItem.visible)
                applyAltState();
        } else
            super.update();
    }
}
