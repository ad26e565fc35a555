import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Built step by step through loadChildren. Map sizes and positions use 12-bit fixed point (4096 =
 * 1.0) with 16 px tiles.
 */
public final class MapLevel extends LayoutGroup {
    private int rowIndex;     // cursor for loading map data row by row
    private int mapWidth;
    private int mapHeight;
    private byte[] tileIndices; // tile index grid from map file
    private byte[] tileTypes;   // tile type/marker grid from map file
    public Image tileImage;
    public int[][] forwardMatrix = new int[4][4];
    public int[][] inverseMatrix = new int[4][4];
    public int anchorX;
    public int anchorY;
    public int[] pendingRect = new int[4];
    public int[] cameraBounds = new int[4]; // movement bounds: [0]=left, [1]=top, [2]=right, [3]=bottom
    public int[] zoneRect = new int[4];
    public int[] scratchPoint = new int[4];
    public int[] savedRect = new int[4];
    public Actor selectedActor;         // currently highlighted/focused entity
    public PetController player;            // main player entity
    public int selectedSlot = -1;       // selected slot index (-1 = none)
    public Vector activeActors; // selectable entities
    public Vector physicsActors; // entities that participate in collision detection
    public Vector sprites;        // pet entities, looked up by kind

    /**
     * Loads the level data from a packed resource file.
     * Reads map dimensions, tile index grid, and tile type/marker grid.
     */
    private void loadLevel() {
        PetsApp app = PetsApp.instance;
        int mapResId = GameTables.roomTable[app.getRoom()][2];
        int tileImgResId = GameTables.roomTable[app.getRoom()][3];
        InputStream in = null;
        in = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(mapResId & 0xFFF).toString());
        DataInputStream dataIn = new DataInputStream(in);
        int bytesRead = 0;
        try {
            dataIn.skip(24L); // skip header
            int nameLen = 0;
            // nameLen counts every byte read, including the terminating 0.
            do {
                nameLen++;
            } while (dataIn.read() != 0); // read name until null terminator
            // This pads to a multiple of 4: a 5-byte name skips 3 more bytes, a 4-byte name none.
            dataIn.skip(((nameLen + 3) & ~3) - nameLen); // align to 4-byte boundary
            dataIn.skip(4L);

            // Little-endian 16-bit: the bytes 0x20, 0x01 give 288.
            mapWidth = (dataIn.read() & 0xFF) + ((dataIn.read() & 0xFF) << 8);
            mapHeight = (dataIn.read() & 0xFF) + ((dataIn.read() & 0xFF) << 8);
            dataIn.skip(12L);

            int cellCount = mapWidth * mapHeight;
            // cellCount 30 rounds up to 32, so padding is 2.
            int padding = ((cellCount + 3) & ~3) - cellCount;

            // tile index layer
            tileIndices = new byte[cellCount];
            dataIn.readFully(tileIndices);
            dataIn.skip(padding);

            // The middle layer is not kept. Its cellCount bytes are skipped together with another
            // padding amount.
            dataIn.skip(padding + cellCount); // skip the next layer

            // tile type/marker layer
            tileTypes = new byte[cellCount];
            dataIn.readFully(tileTypes);
            dataIn.skip(padding);

            dataIn.close();

            tileImage = Image.createImage(new StringBuffer().append("/").append(tileImgResId & 0xFFF).toString());
            // 16 px per tile × 4096 = 1 << 16 per tile.
            width = mapWidth << 16;
            height = mapHeight << 16;
        } catch (Exception e) {
        }
    }

    /**
     * Initializes the forward and inverse projection matrices (4096 = 1.0).
     */
    private void initMatrices() {
        // Only the [0..1][0..1] entries are used by the projections. At 4096 = 1.0, 2896 ≈ 0.707
        // and 724 ≈ 0.177, so x' ≈ 0.707(x + y) and y' ≈ 0.177(y − x).
        forwardMatrix[0][0] = 2896;
        forwardMatrix[1][0] = 2896;
        forwardMatrix[0][1] = -724;
        forwardMatrix[1][1] = 724;
        forwardMatrix[2][2] = 4096;
        forwardMatrix[3][3] = 4096;

        // This gives x ≈ 0.708x' − 2.834y' and y ≈ 0.708x' + 2.833y'. A forward then inverse round
        // trip comes out near 1.002x rather than exactly x.
        inverseMatrix[0][0] = 2901;
        inverseMatrix[1][0] = -11607;
        inverseMatrix[0][1] = 2901;
        inverseMatrix[1][1] = 11606;
        inverseMatrix[2][2] = 4099;
        inverseMatrix[3][3] = 4099;
    }

    /**
     * Applies the forward matrix to (x, y).
     * @return scratchPoint with the result in [0] and [1]
     */
    public final int[] projectForward(int x, int y) {
        // Products are taken in long so large fixed-point coordinates cannot overflow before the
        // >> 12. The result lives in the shared scratchPoint and is overwritten by the next
        // projection. Example: (4096, 0) gives (2896, -724).
        scratchPoint[0] = (int) (((long) forwardMatrix[0][0] * x + (long) forwardMatrix[1][0] * y) >> 12);
        scratchPoint[1] = (int) (((long) forwardMatrix[0][1] * x + (long) forwardMatrix[1][1] * y) >> 12);
        return scratchPoint;
    }

    /**
     * Applies the inverse matrix to (x, y).
     * @return scratchPoint with the result in [0] and [1]
     */
    public final int[] projectInverse(int x, int y) {
        scratchPoint[0] = (int) (((long) inverseMatrix[0][0] * x + (long) inverseMatrix[1][0] * y) >> 12);
        scratchPoint[1] = (int) (((long) inverseMatrix[0][1] * x + (long) inverseMatrix[1][1] * y) >> 12);
        return scratchPoint;
    }

    /**
     * Moves an entity by a random offset and clamps the result
     * to the movement bounds.
     */
    public final void clampEntity(Actor actor) {
        int rnd = PetsApp.nextRandom();
        // For a non-negative rnd the offset is 100.0 to 124.0 units (409600 + 0..24 × 4096), and
        // bit 12 picks the sign. A negative rnd makes rnd % 25 negative, so the offset can drop to
        // 76.0.
        int offsetX = 409600 + (rnd % 25 << 12);
        if (((rnd >>= 12) & 1) != 0) offsetX = -offsetX;
        // y takes its magnitude from bits 13 and up of the original value and its sign from bit
        // 25.
        rnd >>= 1;
        int offsetY = 409600 + (rnd % 25 << 12);
        if (((rnd >>= 12) & 1) != 0) offsetY = -offsetY;

        int targetX = offsetX + actor.mapX;
        int targetY = offsetY + actor.mapY;

        // clamp to movement bounds
        if (targetX < cameraBounds[0]) targetX = cameraBounds[0];
        // If left > right, this later check wins and x ends on the right bound. For y the top
        // check runs last and wins.
        if (targetX > cameraBounds[2]) targetX = cameraBounds[2];
        if (targetY > cameraBounds[3]) targetY = cameraBounds[3];
        if (targetY < cameraBounds[1]) targetY = cameraBounds[1];

        actor.moveTo(targetX, targetY, actor.altitude);
    }

    /**
     * Checks if the zone rectangle intersects with the given entity's bounds.
     */
    public final boolean intersects(Actor actor) {
        // A null actor never intersects. Comparisons are strict, so bounds that only touch
        // zoneRect's edge do not count.
        if (actor == null) {
            return false;
        } else if (zoneRect[0] < actor.hitRight && zoneRect[2] > actor.hitLeft &&
                   zoneRect[1] < actor.hitBottom && zoneRect[3] > actor.hitTop) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies the result of the player's pending action: maps the action
     * counter to a stat ID and magnitude, scales it by quality, adjusts
     * the player's stat and target, and resets the player state.
     *
     * @param quality result quality; 0 or less applies nothing
     */
    public final void applyResult(int quality) {
        int magnitude = 0;
        int statId = -1;

        // map action counter to stat and magnitude
        switch (player.lockState) {
            // Any other counter, including 0, leaves statId at -1. Nothing is added, but with
            // quality > 0, setTarget still receives -1.
            default:
                break;
            case 1:
                magnitude = 307200;
                statId = 2;
                break;
            case 2:
                magnitude = 81920;
                statId = 4;
                break;
            case 3:
                magnitude = 327680;
                statId = 4;
                break;
        }

        if (quality > 0) {
            if (statId > -1) {
                // scale magnitude by quality level
                magnitude = PetsApp.mulFixed(magnitude, quality * 1024);
                player.addMeter(statId, magnitude);
            }
            if (quality <= 2) {
                player.setTarget(statId, 2);
            } else if (statId == 4 && magnitude <= 81920) {
                player.setTarget(4, 2);
            } else {
                player.setTarget(statId, 3);
            }
        }

        // reset the action counter and return to state 9
        player.lockState = 0;
        // setState(9) is skipped when already in state 9. stopAll always runs, and the counter
        // is cleared even when quality ≤ 0.
        if (player.stateId != 9) {
            player.setState(9);
        }
        player.stopAll();
    }

    /**
     * Launches a pet along the given offset with a strength-scaled speed
     * and applies a force against its resulting velocity.
     */
    public static void applyKickForce(Pet2 target, int srcX, int srcY, int dist, int strength) {
        int forceX = 0;
        int forceY = 0;
        int zForce = -40140;

        if (target != null) {
            // launch target along the offset with the scaled strength
            int magnitude = PetsApp.abs(PetsApp.mulFixed(73728, strength));
            target.launch(srcX, srcY, dist, magnitude);

            // Each axis gets a 2048 (0.5) push against the velocity that launch produced, and a
            // zero component gets none. abs above keeps the launch speed positive for a negative
            // strength.
            if (target.velocity[0] < 0) forceX = 2048;
            else if (target.velocity[0] > 0) forceX = -2048;

            if (target.velocity[1] < 0) forceY = 2048;
            else if (target.velocity[1] > 0) forceY = -2048;

            target.setFacing(1);
            target.applyForce(forceX, forceY, zForce);
        }
    }

    /**
     * If the selected entity is the kind-2 pet, stops it;
     * then updates the selected entity.
     */
    private void resetSelection() {
        // Requires a non-null selectedActor, since update() is called on it unconditionally.
        if (selectedActor == findByKind(2)) {
            selectedActor.setFacing(0);
            selectedActor.setInterest(0);
        }
        selectedActor.update();
    }

    /**
     * Registers an entity as a collision-active participant.
     */
    private void registerActor(Actor actor) {
        if (actor != null && physicsActors.indexOf(actor) == -1) {
            physicsActors.addElement(actor);
        }
    }

    /**
     * Adds an entity to the selectable target list.
     */
    private void addSelectable(Actor actor) {
        if (activeActors != null && actor != null && activeActors.indexOf(actor) < 0) {
            activeActors.addElement(actor);
        }
    }

    /**
     * Adds a pet to the sprites list.
     */
    private void addSprite(Pet2 pet) {
        if (sprites != null && pet != null && sprites.indexOf(pet) < 0) {
            sprites.addElement(pet);
        }
    }

    /**
     * Removes all visible solid entities from the selectable and collision
     * lists, releasing them from the player first, then returns the player
     * to state 9.
     */
    public final void initBounds() {
        Actor entity = null;
        // Only visible solid entities are removed. Kinds 2, 4 and 5 are created solid, so any of
        // them that is showing is hidden here.
        if (activeActors != null && physicsActors != null) {
            int i = 0;
            while (i < activeActors.size()) {
                entity = (Actor) activeActors.elementAt(i);
                if (entity != null && entity.visible && entity.solid) {
                    // if this entity is the player's interact target, release it
                    if (player != null) {
                        if (entity == player.currentTarget) {
                            player.changeTarget(1, 0, null);
                        }
                        if (entity == player.heldObject) {
                            entity.visible = false;
                            player.stopAll();
                        }
                    }
                    entity.visible = false;
                    entity.active = false;
                    activeActors.removeElementAt(i);
                    physicsActors.removeElement(entity);
                    i--; // re-check same index after removal
                }
                i++;
            }
            // Clearing the selection makes selectNext start from index 0.
            selectedActor = null;
            selectNext();
        }
        // Runs even when the lists are missing, so player must already exist.
        player.setState(9);
    }

    /**
     * Removes the currently selected entity from all tracking lists
     * and advances selection to the next target.
     */
    private void removeSelected() {
        Actor entity = null;
        if (activeActors == null || physicsActors == null) return;

        int i = 0;
        while (i < activeActors.size()) {
            entity = (Actor) activeActors.elementAt(i);
            if (entity != null && entity.visible && entity == selectedActor) {
                entity.visible = false;
                activeActors.removeElementAt(i);
                physicsActors.removeElement(entity);
                i--;
            }
            i++;
        }
        selectedActor = null;
        selectNext();
    }

    /**
     * Selects the previous valid (visible, alive, not held) target.
     * Cycles backward through the selectable list.
     */
    private boolean selectPrevious() {
        if (activeActors == null || activeActors.size() <= 0) return false;

        Actor entity = null;
        int idx = -1;
        if (selectedActor != null) {
            idx = activeActors.indexOf(selectedActor);
        }

        // With no selection, or one not in the list, idx is -1 and the first step wraps to the
        // last element. A null element ends the loop with the selection cleared.
        do {
            idx--;
            if (idx < 0) idx = activeActors.size() - 1; // wrap around
            entity = (Actor) activeActors.elementAt(idx);
        } while (entity != null && (!entity.visible || entity.hp <= 0 || entity == player.heldObject));

        selectedActor = entity;
        return true;
    }

    /**
     * Selects the next valid target entity.
     */
    private boolean selectNext() {
        if (activeActors == null || activeActors.size() <= 0) return false;

        Actor entity = null;
        int idx = -1;
        if (selectedActor != null) {
            idx = activeActors.indexOf(selectedActor);
        }

        // idx -1 makes the search start at index 0.
        do {
            idx++;
            if (idx >= activeActors.size()) idx = 0; // wrap around
            entity = (Actor) activeActors.elementAt(idx);
        } while (entity != null && (!entity.visible || entity.hp <= 0 || entity == player.heldObject));

        selectedActor = entity;
        return true;
    }

    /**
     * Directly assigns an entity as the current selection.
     */
    public final void setSelected(Actor actor) {
        // The add helpers never store null, so indexOf rejects a null actor before its fields are
        // read. Rejected actors leave the selection unchanged.
        if (activeActors.indexOf(actor) > -1 && actor.visible && actor.hp > 0 && actor != player.heldObject) {
            selectedActor = actor;
        }
    }

    /**
     * Throws the given entity from the kind-1 pet toward a target position:
     * moves it above that pet, launches it toward the target point and
     * signals the player to shorten its idle timer.
     */
    public final void throwFromHand(Actor target, int targetPosX, int targetPosY, int strength) {
        // target must be a Pet2, or the cast fails.
        Pet2 thrown = (Pet2) target;
        Actor hand = findByKind(1);
        // Without a kind-1 pet nothing happens, not even the selection change.
        if (hand == null) return;

        // The held object is released through event 403 instead of being selected.
        if (player.heldObject == thrown) {
            player.onSignal(null, 403);
        } else {
            setSelected(target);
        }

        // move source above the kind-1 pet's position
        thrown.moveTo(hand.mapX, hand.mapY, hand.altitude + 131072);

        // direction from the kind-1 pet to the target point
        int deltaX = 0;
        int deltaY = 0;
        int distance = 0;

        deltaX = targetPosX - hand.mapX;
        deltaY = targetPosY - hand.mapY;

        // compute magnitude of direction vector
        distance = PetsApp.mulFixed(deltaX, deltaX) + PetsApp.mulFixed(deltaY, deltaY);
        if (distance != 0) {
            distance = PetsApp.isqrt(distance);
        }

        // Strength is cut by an eighth: 800 becomes 700.
        applyKickForce(thrown, deltaX, deltaY, distance, strength - (strength >> 3));
        player.shortenBusyTimer();
    }

    /**
     * Looks through the sprites list (iterated from end to start) to find the first entity of the given type.
     */
    public final Pet2 findByKind(int kind) {
        Pet2 pet = null;
        // Scanning from the end makes the most recently added pet of a kind win. sprites must
        // exist, which happens in state 0.
        for (int i = sprites.size(); --i >= 0;) {
            pet = (Pet2) sprites.elementAt(i);
            if (pet.kind == kind) {
                return pet;
            }
        }
        return null;
    }

    /**
     * centers the camera on the currently selected entity.
     */
    private void centerOnSelected() {
        if (selectedActor != null) {
            PetsApp app = PetsApp.instance;

            int camX = selectedActor.posX;
            int camY = selectedActor.posY;

            // if player is selected, shift the camera up
            if (selectedActor == player) {
                camY -= selectedActor.halfWidth() << 10;
            }

            // Half the screen in fixed point: a width of 240 px gives 240 << 12 >> 1 = 491520,
            // which keeps the selection at screen center.
            setPosition(camX - (app.screenWidth << 12 >> 1), camY - (app.screenHeight << 12 >> 1));
        }
    }

    /**
     * Resolves collisions between all registered actors.
     * First resolves boundary violations, then checks pairwise overlaps
     * using layer-mask intersection to determine collision responses.
     */
    private void resolveCollisions() {
        Actor entity = null;
        Actor other = null;
        // count is read once, so removing entries during the pass would make elementAt run past
        // the end.
        int count = physicsActors.size();

        // boundary pass: bounce any entity outside savedRect
        for (int i = 0; i < count; i++) {
            // Boundary bounces run first, so pair overlaps are tested on positions that have
            // already been bounced.
            entity = (Actor) physicsActors.elementAt(i);
            if (entity != null && entity.isOutOfBounds(savedRect)) {
                entity.bounceInBounds(savedRect);
            }
        }

        // pairwise collision pass
        for (int i = 0; i < count; i++) {
            entity = (Actor) physicsActors.elementAt(i);
            if (entity == null) continue;
            for (int j = i + 1; j < count; j++) {
                other = (Actor) physicsActors.elementAt(j);

                // check if one entity hits the other's layer
                if ((entity.layerMask & other.hitMask) != 0) {
                    // The first matching mask wins. If both directions match, only
                    // other.collideWith(entity) runs, and a failed overlap test does not fall
                    // through to the reverse check.
                    if (other.overlaps(entity)) {
                        other.collideWith(entity);
                    }
                } else if ((entity.hitMask & other.layerMask) != 0) {
                    if (entity.overlaps(other)) {
                        entity.collideWith(other);
                    }
                }
            }
        }
    }

    /**
     * Scans all active actors except the player for the highest
     * positive interestFor(player) score.
     */
    public final Actor findBestTarget() {
        int bestScore = 0;
        Actor bestEntity = null;
        int idx = 0;

        if (activeActors != null && activeActors.size() > 0) {
            while (idx < activeActors.size()) {
                Actor entity;
                int score;
                // Every non-player entry is cast to Pet2. Ties keep the earlier entry, and null
                // means no score was positive.
                if ((entity = (Actor) activeActors.elementAt(idx)) != player &&
                    (score = ((Pet2) entity).interestFor(player)) > bestScore && score > 0) {
                    bestScore = score;
                    bestEntity = entity;
                }
                idx++;
            }
        }
        return bestEntity;
    }

    /**
     * Activates the entity for the given slot at the kind-1 pet's position.
     * Slot 7 uses the kind-4 pet, slot 8 the kind-2 pet, slot 11 the kind-5 pet
     * at the player's position; otherwise the kind-1 pet itself is used.
     */
    public final void activateSlot(int slot) {
        int posX = 0;
        int posY = 0;
        Pet2 entityToActivate = null;

        entityToActivate = findByKind(1);
        if (entityToActivate != null) {
            // Without a kind-1 pet, slots 7, 8 and 11 place their pet at (0, 0) (slot 11 takes the
            // player's position).
            posX = findByKind(1).mapX;
            posY = findByKind(1).mapY;
        }

        // Slots not listed keep the kind-1 pet as the one to activate.
        switch (slot) {
            default:
                break;
            case 8:
                // slot 8 → kind 2, only deploy if not already visible
                entityToActivate = findByKind(2);
                if (entityToActivate != null && entityToActivate.visible) {
                    entityToActivate = null;
                }
                break;
            // Slots 7 and 11 read visible without a null check, so the kind-4 and kind-5 pets must
            // exist.
            case 7:
                // slot 7 → kind 4 if hidden
                if (!findByKind(4).visible) {
                    entityToActivate = findByKind(4);
                }
                break;
            case 11:
                // slot 11 → kind 5 if hidden, placed at the player's position
                if (!findByKind(5).visible) {
                    entityToActivate = findByKind(5);
                    posX = player.mapX;
                    posY = player.mapY;
                }
                break;
        }

        if (entityToActivate != null) {
            // clear visible solid entities first, then re-add the activated one
            initBounds();
            // Order matters here. initBounds hides and unlists every shown solid pet, so the new
            // one is re-added afterwards. resetSelection needs a non-null selection, which
            // selectPrevious may leave.
            selectPrevious();

            entityToActivate.visible = true;
            resetSelection();
            addSelectable(entityToActivate);
            registerActor(entityToActivate);

            entityToActivate.moveTo(posX, posY, entityToActivate.altitude);

            // slot 8 also becomes the selected target
            if (slot == 8) {
                entityToActivate.active = false;
                setSelected(entityToActivate);
            }
        }
    }

    /**
     * Dispatches an action event by ID.
     * Unhandled IDs are passed to player.selectAction().
     */
    public final void dispatchEvent(int eventId) {
        Actor target = null;
        switch (eventId) {
            case 0:
                // Cases 0, 2100 and 2200 assume the kind-1 pet exists. 409600 is 100.0.
                target = findByKind(1);
                target.interest = 409600;
                player.lockState = 1;
                if (player.preferredSlot >= 5) {
                    player.preferSlot(-1);
                    return;
                }
            // Below priority 5, case 0 falls through to here and returns, so both of its paths end
            // without further action.
            case 1100:
                return;
            case 1200:
                target = (Pet2) selectedActor;
                if (target != null) {
                    target.interest = 409600;
                }
                player.changeTarget(0, 0, target);
                player.shortenBusyTimer();
                return;
            case 1900:
            case 2000:
                // Without a kind-5 pet this event does nothing.
                if (findByKind(5) != null) {
                    removeSelected();
                    return;
                }
                break;
            // Cases 1300..1800 fall through. The first one reached fills an empty slot with its
            // index (1500 gives 2), and the later lines keep it. A slot that is already set is
            // left alone.
            case 1300:
                selectedSlot = selectedSlot == -1 ? 0 : selectedSlot;
            case 1400:
                selectedSlot = selectedSlot == -1 ? 1 : selectedSlot;
            case 1500:
                selectedSlot = selectedSlot == -1 ? 2 : selectedSlot;
            case 1600:
                selectedSlot = selectedSlot == -1 ? 3 : selectedSlot;
            case 1700:
                selectedSlot = selectedSlot == -1 ? 4 : selectedSlot;
            case 1800:
                selectedSlot = selectedSlot == -1 ? 5 : selectedSlot;
                // show the kind-4 pet if hidden and make it the interaction target
                target = findByKind(4);
                if (target != null) {
                    if (!target.visible) {
                        activateSlot(7);
                    }
                    // In state 8 the pet is still shown, but no interaction starts.
                    if (player.stateId != 8) {
                        target.interest = 409600;
                        player.changeTarget(0, 0, target);
                    }
                    player.shortenBusyTimer();
                    return;
                }
                break;
            case 2100:
                target = findByKind(1);
                target.interest = 409600;
                player.lockState = 2;
                return;
            case 2200:
                target = findByKind(1);
                target.interest = 409600;
                player.setState(7);
                player.lockState = 3;
                return;
            default: // delegate to player
                player.selectAction(eventId);
                break;
        }
    }

    /**
     * Projects the loaded marker rectangles and the anchor point through
     * the inverse matrix, then centers the kind-1 pet in the zone rectangle.
     */
    private void updateBounds2() {
        // Each projection overwrites scratchPoint, so both values are copied out before the next
        // call. savedRect takes x from the bottom-middle into [0] and from the top-middle into
        // [2], with y into [3] and [1]. No rectangle is re-sorted after projection.
        projectInverse(pendingRect[0] + pendingRect[2] >> 1, pendingRect[3]); // bottom-middle
        savedRect[0] = scratchPoint[0];
        savedRect[3] = scratchPoint[1];

        projectInverse(pendingRect[0] + pendingRect[2] >> 1, pendingRect[1]); // top-middle
        savedRect[2] = scratchPoint[0];
        savedRect[1] = scratchPoint[1];

        projectInverse(cameraBounds[0], cameraBounds[1]); // corner 1
        cameraBounds[0] = scratchPoint[0];
        cameraBounds[1] = scratchPoint[1];

        projectInverse(cameraBounds[2], cameraBounds[3]); // corner 2
        cameraBounds[2] = scratchPoint[0];
        cameraBounds[3] = scratchPoint[1];

        projectInverse(zoneRect[0], zoneRect[1]); // zone rect corner 1
        zoneRect[0] = scratchPoint[0];
        zoneRect[1] = scratchPoint[1];

        projectInverse(zoneRect[2], zoneRect[3]); // zone rect corner 2
        zoneRect[2] = scratchPoint[0];
        zoneRect[3] = scratchPoint[1];

        projectInverse(anchorX, anchorY); // anchor point
        anchorX = scratchPoint[0];
        anchorY = scratchPoint[1];

        Pet2 petActor = null;
        petActor = findByKind(1);
        // Requires the kind-1 pet from state 25, which is centered in the projected zone at z 0.
        petActor.moveTo(zoneRect[2] + zoneRect[0] >> 1, zoneRect[3] + zoneRect[1] >> 1, 0);
    }

    /**
     * Performs one step of level loading and returns the next state.
     * States 30 to 89 process one map row per call, creating entities and
     * setting bounds from the tile marker values.
     */
    public final int loadChildren(int state) {
        PetsApp app = PetsApp.instance;
        Pet2 petActor = null;
        int cellX = 0;
        int cellY = 0;
        Pet2 entity = null;

        // Steps run in the order 0, 10, 15, 20, 25, rows 30..89, 90, 95, ending at 100. Each step
        // uses objects made by the earlier ones.
        switch (state) {
            default:
                // Any state not listed lands here, including 100 and above. Once all rows are read
                // it returns 90, which would run the bound projection a second time, so callers
                // stop at 100. With mapHeight 0 the first call already returns 90.
                if (rowIndex >= mapHeight) {
                    state = 90; // all rows loaded → move to next phase
                } else if (30 <= state && state < 90) {
                    // process one row per call; state advances 30 → 90 as rows are consumed
                    for (int i = 0; i < mapWidth; i++) {
                        cellX = 0;
                        cellY = 0;
                        entity = null;
                        // Only the marker layer is read here. 0 is an empty cell, and unknown
                        // values are ignored.
                        int cellType = tileTypes[rowIndex * mapWidth + i] & 0xFF;
                        if (cellType > 0) {
                            // convert flat index to cell center coordinates
                            cellX = ((rowIndex * mapWidth + i) % mapWidth << 4) + 8 << 12;
                            cellY = ((rowIndex * mapWidth + i) / mapWidth << 4) + 8 << 12;
                            projectInverse(cellX, cellY);

                            switch (cellType) {
                                case 101: // movement bounds top-left
                                    // Markers sit at tile centers. ±32768 is ±8 px, so bounds land
                                    // on the outer tile edges.
                                    cameraBounds[0] = cellX - 32768;
                                    cameraBounds[1] = cellY - 32768;
                                    break;
                                case 102: // movement bounds bottom-right
                                    cameraBounds[2] = cellX + 32768;
                                    cameraBounds[3] = cellY + 32768;
                                    break;
                                case 201: // zone rect top-left
                                    zoneRect[0] = cellX - 32768;
                                    zoneRect[1] = cellY - 32768;
                                    break;
                                case 202: // zone rect bottom-right
                                    zoneRect[2] = cellX + 32768;
                                    zoneRect[3] = cellY + 32768;
                                    break;
                                case 111: // anchor point
                                    anchorX = cellX + 32768;
                                    anchorY = cellY + 32768;
                                    break;
                                case 1: // pending rect top-left
                                    pendingRect[0] = cellX - 32768;
                                    pendingRect[1] = cellY - 32768;
                                    break;
                                case 2: // pending rect bottom-right
                                    pendingRect[2] = cellX + 32768;
                                    pendingRect[3] = cellY + 32768;
                                    break;
                                case 3: // kind-3 pet
                                    entity = new Pet2(3, 0);
                                    entity.accepts(11);
                                    // visibility depends on current item index
                                    if (app.getRoom() == 0) {
                                        entity.visible = true;
                                    } else {
                                        entity.visible = false;
                                    }
                                    entity.interestAfter = 0;
                                    entity.interestOverride = 409600;
                                    addSelectable(entity);
                                    registerActor(entity);
                                    break;
                                case 4: // kind-4 pet, hidden at start
                                    // Unlike kind 3, this pet is neither selectable nor
                                    // collision-active until activateSlot shows it for slot 7. The
                                    // kind-2 pet below waits the same way for slot 8.
                                    entity = new Pet2(4, 0);
                                    entity.accepts(12);
                                    entity.visible = false;
                                    entity.interestAfter = 0;
                                    entity.interestOverride = 409600;
                                    entity.solid = true;
                                    break;
                                case 7: // start position: the cell's inverse projection, kept
                                    // before player.moveTo overwrites scratchPoint
                                    cellX = scratchPoint[0];
                                    cellY = scratchPoint[1];
                                    if (player != null) {
                                        player.moveTo(cellX, cellY, 0);
                                    }
                                    entity = findByKind(0);
                                    if (entity != null) {
                                        entity.moveTo(cellX, cellY, 0);
                                        entity = null;
                                    }
                                    break;
                                case 8: // kind-2 pet, hidden at start
                                    entity = new Pet2(2, 0);
                                    entity.accepts(13);
                                    entity.visible = false;
                                    entity.interestAfter = 0;
                                    entity.solid = true;
                                    entity.setEvent(1100, 24);
                                    break;
                            }
                        }
                        // register spawned entity with the level
                        if (entity != null) {
                            addChild(entity);
                            addSprite(entity);
                            // Spawned pets stand on the marker cell: scratchPoint still holds
                            // its inverse projection, taken before the switch.
                            entity.moveTo(scratchPoint[0], scratchPoint[1], 0);
                        }
                    }
                    rowIndex++;
                    // advance state from 30 toward 90 as rows are loaded
                    if (rowIndex < mapHeight) {
                        // This maps rows onto states 30..89: with 40 rows, after row 10 the state
                        // is 30 + 600 / 40 = 45. After the last row the state is kept, and the
                        // next call returns 90.
                        state = 30 + rowIndex * 60 / mapHeight;
                    }
                }
                break;
            case 0: { // initialize containers for all loaded entities
                super.loadChildren(state);
                physicsActors = new Vector();
                activeActors = new Vector();
                sprites = new Vector();
                state = 10;
                break;
            }
            case 10: { // load level file and map data
                loadLevel();
                initMatrices();
                state = 15;
                break;
            }
            case 15: { // create the kind-0 pet
                petActor = new Pet2(0, 0);
                addChild(petActor);
                addSprite(petActor);

                petActor.setRadiusX(40960); // 10 * 4096
                petActor.setRadiusY(40960); // 10

                petActor.width = 4096; // 1.0
                petActor.height = 4096;
                petActor.drawOrder = -12288;
                petActor.priority = 4096;
                petActor.interestOverride = -1;
                petActor.interestAfter = -1;
                petActor.setRestInterest(307200);
                petActor.setInterestDecay(2048);
                petActor.countdown = 2000; // 0x7D0
                petActor.updateInteraction();

                addSelectable(petActor);
                registerActor(petActor);
                state = 20;
                break;
            }
            case 20: { // initialize player entity
                player = new PetController(this);
                player.accepts(4);

                // sync player slot values from persistent app data
                for (int i = 0; i < 9; i++) {
                    // Nine slot values, the same count that dispose writes back.
                    player.setSlotValue(i, app.getTimer(i));
                }
                player.active = false;
                addChild(player);
                addSelectable(player);
                registerActor(player);
                player.initSprites();

                // kind-5 pet, hidden initially
                petActor = new Pet2(5, 0);
                petActor.accepts(14);
                petActor.visible = false;
                petActor.solid = true;
                addChild(petActor);
                addSprite(petActor);
                // Selectable, but not registered for collisions until activateSlot shows it.
                addSelectable(petActor);

                // bind event 1900
                petActor.setEvent(1900, -1);
                state = 25;
                break;
            }
            case 25: { // create the kind-1 pet
                petActor = new Pet2(1, 0);
                addChild(petActor);
                addSprite(petActor);
                petActor.setRadiusX(40960); // 10 * 4096
                petActor.setRadiusY(40960); // 10
                petActor.width = 4096; // 1.0
                petActor.height = 4096;
                addSelectable(petActor);
                petActor.interestAfter = 0;
                registerActor(petActor);
                state = 30;
                break;
            }
            case 90: // project the loaded bounds, then move to spawn phase
                // Must run once, after every marker row is read. It converts the stored values in
                // place, so a second call would project them twice.
                updateBounds2();
                state = 95;
                break;
            case 95: { // select default actor and reposition entities
                selectNext();

                Actor witness = findByKind(0);
                if (witness != null) {
                    witness.moveTo(cameraBounds[2] + cameraBounds[0] >> 1,
                                   cameraBounds[3] + cameraBounds[1] >> 1, 0);
                }
                // cameraBounds are already projected in state 90. The player starts on the right
                // bound, vertically centered.
                player.moveTo(cameraBounds[2], cameraBounds[3] + cameraBounds[1] >> 1, 0);
                state = 100;
                break;
            }
        }
        return state;
    }

    /**
     * per-tick update: camera positioning, collision, and focusing the player
     * while it holds the kind-2 object.
     */
    public final void tick(int deltaTime) {
        super.tick(deltaTime);
        // The camera follows positions from super.tick. Collision responses made below reach the
        // camera on the next tick.
        centerOnSelected();
        sortChildren();
        resolveCollisions();
        // While the pet holds the kind-2 object, the selection is held on the player every tick.
        if (player.heldObject != null && player.heldObject.kind == 2
                && selectedActor != player) {
            selectedActor = player;
        }
    }

    /**
     * Saves player stats back to the persistent app data before disposing.
     */
    public final int dispose() {
        PetsApp app;
        (app = PetsApp.instance).setLevel(player.meterLimits[0]);
        for (int i = 0; i < 5; i++) {
            app.setSlotValue(i, player.meterValues[i]);
        }
        for (int i = 0; i < 9; i++) {
            app.setTimer(i, player.slotValues[i]);
        }
        return super.dispose();
    }

    /**
     * renders the visible tile region and all child objects.
     */
    public final void paint(Graphics g) {
        // fill background with black
        g.setColor(0);
        g.fillRect(clipRect[0] >> 12, clipRect[1] >> 12,
                   super.clipWidth >> 12, clipHeight >> 12);

        // map origin on screen, and the visible start clamped to the clip area
        int offsetX = -posX;
        int offsetY = -posY;
        int startCellX = offsetX;
        int startCellY = offsetY;

        if (offsetX < clipRect[0]) offsetX = clipRect[0];
        if (offsetY < clipRect[1]) offsetY = clipRect[1];

        // pixel offset of the visible start inside the map
        int subTileOffsetX = offsetX - startCellX >> 12;
        int subTileOffsetY = offsetY - startCellY >> 12;
        int screenStartX = offsetX >> 12;
        int screenStartY = (offsetY >> 12) - 32; // overscan buffer

        // pixel offset within the first visible tile
        int tileGridX = (subTileOffsetX & 0xF);
        int tileGridY = (subTileOffsetY & 0xF);
        // The low four bits are the pixel offset inside a 16 px tile. A 37 px scroll gives 5 px
        // into row (37 - 5) >> 4 = 2, so the index starts at 2 × mapWidth.
        int tileRowStart = (subTileOffsetY - tileGridY >> 4) * mapWidth;

        // iterate visible tile rows (with overscan)
        for (int tileY = screenStartY - tileGridY; tileY < screenStartY + (clipHeight >> 12) + 32; tileY += 16) {
            int tileX = screenStartX - tileGridX;
            for (int tileCol = subTileOffsetX - tileGridX >> 4;
                    tileX < screenStartX + (super.clipWidth >> 12) && tileRowStart + tileCol < tileIndices.length;
                    tileCol++, tileX += 16) {
                // tile index from index grid selects a 16px column of the tile sheet
                int tileIndex = tileIndices[tileRowStart + tileCol] - 1 & 0xFF;
                g.setClip(tileX, tileY, 16, 16);
                // The 16×16 clip shows one column of the sheet, shifted left by tileIndex × 16.
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawImage(tileImage, tileX - tileIndex * 16, tileY, 20);
            }
            tileRowStart += mapWidth;
        }

        // set clip to visible region and paint super (child objects)
        g.setClip(clipRect[0] >> 12, clipRect[1] >> 12,
                  super.clipWidth >> 12, clipHeight >> 12);
        // The tile loop leaves the clip on the last tile drawn, so the full clip has to be
        // restored before children paint.
        super.paint(g);
    }
}
