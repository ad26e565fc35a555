public final class PetScene
extends Scene {

    // constants

    private static final int STATE_ANIM = 0;

    // construction

    private int animTimer;

    public PetScene() {
        super(71);
    }

    // data

    private Anchor anchor;
    private Widget dialogBox;
    private Companion leftItem;
    private Companion rightItem;
    private Companion shadow;
    private Widget statusBar;
    private Companion[] petParts = new Companion[4];

    // methods

    private void addPetSprites() {
        PetsApp app = (PetsApp) Game.app;

        int eye = app.getPartStyle(0);
        int nose = app.getPartStyle(1);
        int ear = app.getPartStyle(2);
        int tail = app.getPartStyle(3);

        // coordinates
        int xCenter = anchor.x + (anchor.width >> 1);
        int yCenter = anchor.y + (anchor.height >> 1);
        int baseZ = anchor.depth;
        // Depth uses 12-bit fixed point, so one layer is 1 << 12.
        int z = baseZ + (0 << 12);

        Companion companion;

        companion = new Companion();
        companion.animationSet = Tables.partSprites[1][nose][0];
        companion.setSprite(Tables.partSprites[0][eye][0]);
        companion.setDepth(z);
        companion.playAnimation(PetsApp.getStateAnimation(app.getPetState()), 0, false);
        // 0 >> 1 is 0, so this is the first slot.
        petParts[0 >> 1] = companion;

        // one layer above the first part
        companion = new Companion();
        companion.animationSet = Tables.partSprites[3][tail][0];
        companion.setSprite(Tables.partSprites[2][eye][0]);
        companion.setDepth(z + (1 << 12));
        companion.playAnimation(ear, 0, false);
        petParts[1] = companion;

        // Only the first half of petParts is placed and added, which matches the two parts created
        // above.
        for (int i = 0; i < petParts.length >> 1; i++)
            if (petParts[i] != null) {
                petParts[i].setPosition(xCenter, yCenter);
                addChild(petParts[i]);
                // The parts stay hidden until applyAltState shows them.
                petParts[i].visible = false;
            }
    }

    private void applyNormalState() {
        PetsApp app = (PetsApp) Game.app;

        if (rightItem != null && leftItem != null) {
            rightItem.visible = true;
            leftItem.visible = false;
        }

        for (int i = 0; i < 4; i++)
            if (petParts[i] != null)
                petParts[i].visible = false;

        if (shadow != null)
            shadow.visible = true;

        if (statusBar != null)
            statusBar.setText(app.getNameText(), false);

        byte[] stateData;

        if (dialogBox != null && (stateData = packPetState()) != null)
            dialogBox.setText(stateData, true);
    }

    private void applyAltState() {
        PetsApp app = (PetsApp) Game.app;

        if (rightItem != null && leftItem != null) {
            rightItem.visible = false;
            leftItem.visible = true;
        }

        if (shadow != null)
            shadow.visible = false;

        for (int i = 0; i < 4; i++)
            if (petParts[i] != null)
                petParts[i].visible = true;

        if (statusBar != null)
            statusBar.setText(app.getStatusText(), false);

        byte[] stateData;

        if (dialogBox != null && (stateData = packStatusState()) != null)
            dialogBox.setText(stateData, false);
    }

    private static byte[] packPetState() {
        PetsApp app = (PetsApp) Game.app;
        byte[] dialogData = null;
        // Slot 0 holds the name, slot 1 the accessory text, and slots 2 to 5 the four item slots.
        byte[][] parts = new byte[4 + 2][];
        final int icon = app.getAccessoryTextId();

        for (int i = 1; i < parts.length; i++)
            parts[i] = null;

        parts[0] = app.getNameText();

        if (icon > 0) {
            dialogData = Game.getText(272);
            parts[1] = Game.getText(icon);
        } else
            dialogData = Game.getText(274);

        byte[][] suffixParts2 = new byte[1][];

        for (int slot = 0; slot < 4; slot++) {
            byte[] item;
            int index = -1;
            int typeMask = app.getSlotItem(slot);
            // The high 16 bits select the item type and the low 16 bits are a bit mask.
            int type = (typeMask & 0xffff0000) >> 16;

            // index of the highest set bit in the low 16 bits
            for (int mask = typeMask & 0xffff; mask != 0; mask >>= 1)
                index++;

            // An empty mask leaves index at -1, so that slot's part stays null.
            if (index >= 0)
                switch (type) {
                    case 0:
                        item = Game.getText(275);
                        // The text id comes from the item's highest bit and its type, and types 0
                        // and 1 wrap that name in a template.
                        suffixParts2[0] = Game.getText(Tables.itemTextIds[index][type]);
                        parts[slot + 2] = Game.format(item, suffixParts2, 1);
                        break;

                    case 1:
                        item = Game.getText(276);
                        suffixParts2[0] = Game.getText(Tables.itemTextIds[index][type]);
                        parts[slot + 2] = Game.format(item, suffixParts2, 1);
                        break;

                    case 2:
                    case 3:
                        parts[slot + 2] = Game.getText(Tables.itemTextIds[index][type]);
                        break;

                    default:
                        break;
                }
        }

        dialogData = Game.format(dialogData, parts, parts.length);

        return dialogData;
    }

    private static byte[] packStatusState() {
        PetsApp app = (PetsApp) Game.app;
        byte[] dialogData = null;
        byte[][] parts = new byte[2 + 1][];
        final int stage = app.getStage();

        parts[0] = null;
        parts[1] = null;

        // Both this row and the next are read, so stage + 1 must also be a valid row of
        // stageTextIds.
        int text = Tables.stageTextIds[stage + 0][0];

        // A text id of 0 or less means the row has no text and its part stays null.
        if (text > 0) {
            dialogData = Game.getText(text);
            parts[0] = dialogData;
        }

        text = Tables.stageTextIds[stage + 1][0];

        if (text > 0) {
            dialogData = Game.getText(273);
            parts[1] = Game.getText(text);
        } else
            dialogData = Game.getText(202);

        // Slot 2 always carries the progress number.
        parts[2] = Game.toText(app.getProgress());

        dialogData = Game.format(dialogData, parts, parts.length);

        return dialogData;
    }

    public final int getWidth() {
        return super.getWidth();
    }

    public final int getHeight() {
        return super.getHeight();
    }

    public final int updateState(int state) {
        PetsApp app = (PetsApp) Game.app;

        switch (state) {
            case STATE_ANIM: {
                // animTimer is advanced by the base scene, and the state changes once it reaches
                // 100.
                animTimer = super.updateState(animTimer);

                if (animTimer >= 100)
                    state = app.hasPendingEvent() ? 50 : 96;
                break;
            }

            case 60: {
                addPetSprites();
                state = 80;
                break;
            }

            case 80: {
                shadow = new Companion();

                if (shadow != null) {
                    int actor = app.getCompanionInfo(0);
                    int stage = app.getCompanionInfo(1);

                    shadow.frame = 0;
                    shadow.animationSet = Tables.companionSprites[actor][2 + stage][0];
                    shadow.setSprite(Tables.companionSprites[actor][1][0]);
                    addChild(shadow);
                    // The shadow is centred on the anchor and moved down half its own height.
                    shadow.setPosition(anchor.x + (anchor.width >> 1), anchor.y + (anchor.height >> 1) + (shadow.height >> 1));
                }
                state = 96;
                break;
            }

            default:
                // Any other state moves up by 2 per update and stops at 100.
                if ((state += 2) > 100)
                    state = 100;
                break;
        }

        return state;
    }

    public final boolean handleEvent(Actor child) {
        if (child != null)
            switch (child.id) {
                case 600: dialogBox = (Widget) child; break;
                case 602: anchor = (Anchor) child; break;
                // The normal state is applied as soon as the status bar arrives, so dialogBox and
                // the item widgets are only used if they came earlier.
                case 603: statusBar = (Widget) child; applyNormalState(); break;
                case 605: leftItem = (Companion) child; break;
                case 606: rightItem = (Companion) child; rightItem.visible = true; break;
                // A trigger anchor only has its mode set, and no reference to it is kept.
                case 607: { Anchor trigger = (Anchor) child; trigger.mode = 5; break; }
            }

        return super.handleEvent(child);
    }

    public final void onUpdate() {
        PetsApp app = (PetsApp) Game.app;
        int input = app.keys;

        // These two keys close the scene. The next two pairs switch between the normal and
        // alternate views only when the view changes.
        if ((input & (1 << 17 | 1 << 18)) != 0) {
            app.closeScene(this);
            return;
        } else if ((input & (1 << 12 | 1 << 2)) != 0) {
            // leftItem and rightItem are used without a null check, so both children must have
            // arrived before input is handled.
            if (leftItem.visible)
                applyNormalState();
        } else if ((input & (1 << 13 | 1 << 8)) != 0) {
            if (rightItem.visible)
                applyAltState();
        } else
            super.onUpdate();
    }
}
