/**
 * A creature actor whose type code decides how it acts on the stage's pet. It derives an energy
 * value from the pet's stats and its own per-slot thresholds and bonuses, tests and resolves
 * contact with rectangular bounds by reflecting and damping velocity, and pushes type-specific
 * changes onto the pet when an action starts and when it ends. prepareAction applies the override
 * fields before delegating to the superclass, and finishAction applies the restore fields and
 * undoes per-type effects. tickTimers drains cooldown, delay and timer toward zero, which is what
 * lets the delayed type 9 bonus in computeEnergy fire.
 */
public final class Creature extends Actor {
    public int type;
    /**
     * -1 means unset; prepareAction copies it into energy only when it is above -1.
     */
    public int speedOverride;
    /**
     * Copied into flags on every prepareAction, unlike the other overrides, which have a -1
     * sentinel.
     */
    public int flagsOverride;
    public int minEnergyOverride;
    public int maxEnergyOverride;
    /**
     * -1 keeps the current energy when finishAction runs; restoreFlags, by contrast, always
     * replaces flags there.
     */
    public int restoreEnergy;
    public int restoreFlags;
    /**
     * One slot per pet stat index 0..4; a slot of -1 disables its bonus in computeEnergy.
     */
    public int[] thresholds = new int[5];
    public int[] limits = new int[5];
    public int[] bonuses = new int[5];
    public int cooldown;
    public int delay;
    /**
     * Added to the fixed 4000 when message 401 arms the cooldown, giving 4250 by default.
     */
    public int cooldownBase;
    public int timer;
    /**
     * Set when the type 9 timer is armed so it is armed only once per action; finishAction clears
     * it for type 9.
     */
    public boolean activated;

    public Creature(int type, int id) {
        super(id);
        // collideWith forwards only to actors whose kind is 1, so creatures with kind 2 never
        // forward to each other.
        this.kind = 2;
        this.type = type;
        this.speedOverride = -1;
        this.restoreEnergy = -1;
        this.minEnergy = 0;
        this.maxEnergy = 409600;
        this.minEnergyOverride = -1;
        this.maxEnergyOverride = -1;
        this.cooldownBase = 250;
        // Every threshold starts at -1, so no bonus applies until setThreshold enables a slot.
        for (int i = 0; i < 5; ++i) {
            this.thresholds[i] = -1;
            this.limits[i] = -1;
        }
        this.timer = 0;
    }

    /**
     * No range check: an index outside 0..4 throws ArrayIndexOutOfBoundsException.
     */
    public final void setThreshold(int index, int value) {
        this.thresholds[index] = value;
    }

    public final void setBonus(int index, int value) {
        this.bonuses[index] = value;
    }

    // Adds bonuses for stats below their thresholds, clamped to the energy range.
    public final int computeEnergy(Pet pet) {
        // Starts from the current energy, so overrides applied in prepareAction feed in here.
        // Example: energy 100, thresholds[1] 5000, pet stat 1 at 3000 and bonuses[1] 200 give 300
        // before clamping.
        int value = this.energy;
        if (pet != null) {
            for (int i = 0; i < 5; ++i) {
                if (this.thresholds[i] > -1 && pet.stats[i] < this.thresholds[i]) {
                    value += this.bonuses[i];
                }
            }
            PetsApp app;
            // Type 9 path: the first qualifying call only arms the timer (30000 for difficulty 0,
            // 60000 for difficulty 1) and adds nothing. Any other difficulty never arms it, so the
            // bonus never comes. Once tickTimers has drained the timer, each later call adds
            // 307200 and alerts the pet.
            if ((app = (PetsApp) AppHolder.app).hasFeature(131080) && this.type == 9 && pet.values[13] < 409600) {
                if (!this.activated) {
                    if (this.difficulty == 0) {
                        this.timer = 30000;
                        this.activated = true;
                    } else if (this.difficulty == 1) {
                        this.timer = 60000;
                        this.activated = true;
                    }
                } else if (this.activated && this.timer <= 0) {
                    value += 307200;
                    pet.alert = true;
                }
            }
            // Type 12 adds the bonus only while present and while the pet's vertical speed is
            // below -40960, for example -50000.
            if (this.type == 12 && pet.values[13] < 409600) {
                int verticalSpeed = pet.verticalSpeed;
                if (((Entity) this).present && verticalSpeed < -40960) {
                    value += 409600;
                    pet.alert = true;
                }
            }
        }
        // Clamping runs after all bonuses, so 409600 plus 307200 still returns at most maxEnergy,
        // which prepareAction may have overridden.
        if (value < this.minEnergy) {
            value = this.minEnergy;
        }
        if (value > this.maxEnergy) {
            value = this.maxEnergy;
        }
        return value;
    }

    /**
     * Message 401 restarts the cooldown and 402 ends the action at once; any other message is
     * ignored.
     */
    public final void handleMessage(int message) {
        switch (message) {
            case 401: {
                this.cooldown = 4000 + this.cooldownBase;
                return;
            }
            case 402: {
                this.finishAction();
                return;
            }
        }
    }

    /**
     * bounds is read as x0, y0, x1, y1. An axis counts as out when the box reaches past only one
     * edge: with x bounds 0..1000, a box at 990..1010 is out, while a box at -10..1010 spans both
     * edges and is not. A dead creature never counts as out.
     */
    public final boolean isOutOfBounds(int[] bounds) {
        if (!this.dead) {
            switch (this.type) {
                case 0: 
                case 3: 
                case 10: 
                case 11: {
                    if (this.xMin <= bounds[0] && this.xMax < bounds[2] || this.xMin > bounds[0] && this.xMax >= bounds[2]
                            || this.yMin <= bounds[1] && this.yMax < bounds[3] || this.yMin > bounds[1] && this.yMax >= bounds[3]) {
                        return true;
                    }
                    // For these types, sinking below height zero also counts, so bounceOff can
                    // handle the landing.
                    if (this.height < 0) {
                        return true;
                    }
                    break;
                }
                default: {
                    if (this.xMin <= bounds[0] && this.xMax < bounds[2] || this.xMin > bounds[0] && this.xMax >= bounds[2]
                            || this.yMin <= bounds[1] && this.yMax < bounds[3] || this.yMin > bounds[1] && this.yMax >= bounds[3]) {
                        return true;
                    }
                    // Other types are also out when yMax lies below bounds[1], or when yMax passes
                    // bounds[3] while yMin stays at or above bounds[1].
                    if (this.yMax >= bounds[1] && (this.yMax <= bounds[3] || this.yMin < bounds[1])) {
                        break;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final void bounceOff(int[] bounds) {
        PetsApp app = (PetsApp) AppHolder.app;
        Stage stage = (Stage) ((Entity) this).stage;
        Pet pet = stage.pet;
        int dx = 0;
        int dy = 0;
        // Positive while falling, because velocity[2] is negative then; it decides both the impact
        // sound and the rebound.
        int fallSpeed = -this.velocity[2];
        if ((this.xMin <= bounds[0]) && (this.xMax < bounds[2]) || this.xMin > bounds[0] && (this.xMax >= bounds[2])) {
            this.velocity[0] = -this.velocity[0];
            this.accel[0] = -this.accel[0];
            // Pushes one unit past the edge to clear the overlap: xMin -5 against edge 0 gives dx
            // 6, and xMax 1010 against edge 1000 gives dx -11.
            if (this.xMin <= bounds[0]) {
                dx = bounds[0] - this.xMin;
                ++dx;
            } else {
                dx = bounds[2] - this.xMax;
                --dx;
            }
            if (fallSpeed >= 12288) {
                app.playEffect(12);
            }
        }
        if ((this.yMin <= bounds[1]) && (this.yMax < bounds[3]) || this.yMin > bounds[1] && (this.yMax >= bounds[3])) {
            this.velocity[1] = -this.velocity[1];
            this.accel[1] = -this.accel[1];
            if (this.yMin <= bounds[1]) {
                dy = bounds[1] - this.yMin;
                ++dy;
            } else {
                dy = bounds[3] - this.yMax;
                --dy;
            }
            if (fallSpeed >= 12288) {
                app.playEffect(12);
            }
        }
        // Damping runs on every call, even without an edge hit. Type 0 keeps 7/8 of each
        // horizontal velocity and others keep 3/4, so 800 becomes 700 or 600, and -800 becomes
        // -700 or -600.
        if (this.type != 0) {
            this.velocity[0] = this.velocity[0] - (this.velocity[0] >> 2);
            this.velocity[1] = this.velocity[1] - (this.velocity[1] >> 2);
        } else {
            this.velocity[0] = this.velocity[0] - (this.velocity[0] >> 3);
            this.velocity[1] = this.velocity[1] - (this.velocity[1] >> 3);
        }
        this.moveTo(this.posX + dx, this.posY + dy, this.height);
        // The landing step runs only below height zero and only while the pet has no target.
        if (pet != null && this.height < 0 && pet.target == null) {
            // Keeps about 3/8 of the fall speed: 16384 gives 16384 - (8192 + 2048) = 6144.
            int rebound = fallSpeed - ((fallSpeed >> 1) + (fallSpeed >> 3));
            // A type 3 landing below full energy sets it full, makes the pet attack unless the pet
            // is in state 8, and fills actor 2's energy too.
            if (this.energy < 409600 && this.type == 3) {
                this.energy = 409600;
                if (pet.state != 8) {
                    pet.attack(0, 0, this);
                }
                Actor actor;
                if ((actor = stage.getActor(2)) != null) {
                    actor.energy = 409600;
                }
            }
            // With 6144 the creature bounces silently, because the sound needs 12288. The next
            // fall at 6144 leaves 2304, which is not above 4096, so the vertical motion stops.
            // Types 0, 10 and 11 never bounce.
            if (rebound > 4096 && this.type != 0 && this.type != 10 && this.type != 11) {
                this.velocity[2] = rebound;
                if (rebound >= 12288) {
                    app.playEffect(12);
                }
            } else {
                this.velocity[2] = 0;
                this.accel[2] = 0;
                this.clearTarget();
                // After the stop, the pet attacks again only if it still has no target; types 10
                // and 11 skip this.
                if (pet.target == null && this.type != 10 && this.type != 11) {
                    if (pet.state != 8) {
                        pet.attack(0, 0, this);
                    }
                    this.energy = 409600;
                }
            }
            this.setFrame(0);
        }
    }

    public final void collideWith(Actor other) {
        // The other actor's own handler decides the outcome; contact with other kinds is ignored
        // here.
        if (other.kind == 1) {
            other.collideWith(this);
        }
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void resetState() {
        super.resetState();
        // Only in mode 0 does visibility follow active after the superclass reset; other modes
        // leave visible as it was.
        if (this.mode == 0) {
            ((Entity) this).visible = ((Entity) this).active;
        }
    }

    public final void prepareAction() {
        PetsApp app = (PetsApp) AppHolder.app;
        Stage stage;
        Pet pet;
        if ((pet = (stage = (Stage) ((Entity) this).stage).pet) != null) {
            // Zeroes the pet's bases 1 to 4 while base 0 keeps its value.
            for (int i = 0; i < 5; ++i) {
                if (i != 0) {
                    pet.setBase(i, 0);
                }
            }
        }
        if ((this.type == 3 || this.type == 11) && pet != null) {
            pet.lockTime = 30000;
        }
        if (stage != null && pet != null) {
            switch (this.type) {
                // Types 0 and 3 take 12288 from pet stats 1 and 3 and add the combined 24576 to
                // stat 2.
                case 0: 
                case 3: {
                    this.clearTarget();
                    pet.setStat(1, pet.stats[1] - 12288);
                    pet.setStat(3, pet.stats[3] - 12288);
                    pet.setStat(2, pet.stats[2] + 24576);
                    break;
                }
                case 1: {
                    // An idle pet is reset outright; otherwise it is put back to action 0 unless
                    // already in state 0.
                    if (pet.idle) {
                        pet.reset();
                        break;
                    }
                    if (pet.state != 0) {
                        pet.setAction(0);
                    }
                    break;
                }
                case 2: {
                    if (pet.target != null && (pet.target.type == 3 || pet.target.type == 0)) {
                        pet.send(1);
                    }
                    pet.cooldown = 10000;
                    break;
                }
                case 4: {
                    // Moves the pet onto this creature and pins it; finishAction for type 4 unpins
                    // it.
                    pet.setAction(8);
                    pet.moveTo(this.posX, this.posY, pet.height);
                    pet.pinned = true;
                    break;
                }
                case 5: {
                    // Skipped entirely once pet stat 3 reaches 327680.
                    if (pet.stats[3] >= 327680) break;
                    int frame = stage.frame;
                    pet.setAction(4);
                    pet.moveTo(this.posX, this.posY, 0);
                    pet.addStat(3, 40960);
                    // Frames 2 and 3 add an extra 6144 to stat 2, frames 4 and 5 add it to stat 3,
                    // and other frames add nothing.
                    switch (frame) {
                        case 2: 
                        case 3: {
                            pet.addStat(2, 6144);
                            break;
                        }
                        case 4: 
                        case 5: {
                            pet.addStat(3, 6144);
                        }
                    }
                    // Each base becomes the updated stat plus the frame's row in Tables.frames,
                    // with columns 0, 2 and 1 feeding bases 3, 2 and 0.
                    pet.setBase(3, pet.stats[3] + Tables.frames[frame][0]);
                    pet.setBase(2, pet.stats[2] + Tables.frames[frame][2]);
                    pet.setBase(0, pet.stats[0] + Tables.frames[frame][1]);
                    break;
                }
                case 8: {
                    pet.cooldown = 2000;
                    stage.reset();
                    break;
                }
                case 11: {
                    app.playEffect(15);
                    pet.setStat(2, pet.stats[2] + 24576);
                }
            }
        }
        // Overrides apply after the per-type work, and the cooldown is cleared so a later 401
        // message starts a fresh one.
        if (this.speedOverride > -1) {
            this.energy = this.speedOverride;
        }
        this.flags = this.flagsOverride;
        if (this.minEnergyOverride > -1) {
            this.minEnergy = this.minEnergyOverride;
        }
        if (this.maxEnergyOverride > -1) {
            this.maxEnergy = this.maxEnergyOverride;
        }
        this.cooldown = 0;
        super.prepareAction();
    }

    public final void finishAction() {
        Stage stage = (Stage) ((Entity) this).stage;
        Pet pet = stage.pet;
        // Restore fields run before the per-type cleanup, so the type 3 branch can still zero
        // energy afterwards.
        if (this.restoreEnergy > -1) {
            this.energy = this.restoreEnergy;
        }
        this.flags = this.restoreFlags;
        this.cooldown = 0;
        if (stage != null && pet != null) {
            switch (this.type) {
                case 0: {
                    pet.release();
                    pet.setPhase(2, 2);
                    break;
                }
                case 2: {
                    Actor first = stage.getActor(3);
                    Actor second = stage.getActor(0);
                    // Unless both actor 3 and actor 0 exist and report done, the pet receives
                    // messages 1 through 4.
                    if (first == null || first != null && !first.isDone() || second == null || second != null && !second.isDone()) {
                        for (int i = 1; i < 5; ++i) {
                            pet.send(i);
                        }
                    }
                    Creature creature = stage.getActor(11);
                    Creature fallback = stage.getActor(10);
                    // Only one partner gets full energy: actor 11 if present, otherwise actor 10.
                    if (creature != null && ((Entity) creature).present) {
                        ((Actor) creature).energy = 409600;
                        break;
                    }
                    if (fallback != null && ((Entity) fallback).present) {
                        ((Actor) fallback).energy = 409600;
                    }
                    break;
                }
                case 3: {
                    // The pet is released and this creature's energy zeroed only when the pet's
                    // target is not stage actor 3.
                    if (pet.target != stage.getActor(3)) {
                        pet.release();
                        this.energy = 0;
                        pet.setPhase(2, 2);
                    }
                    break;
                }
                case 4: {
                    if (pet.pinned) {
                        pet.pinned = false;
                    }
                    pet.send(1);
                    pet.setPhase(1, 2);
                    break;
                }
                case 5: {
                    Entity pivot = stage.pivot;
                    // Acts only when the pet's energy level 3 is above zero: it hides the stage
                    // pivot, releases the pet and takes 12288 from stat 0.
                    if (pet.energyLevels[3] > 0) {
                        if (pivot != null) {
                            pivot.present = false;
                        }
                        pet.release();
                        pet.addStat(0, -12288);
                        pet.setPhase(3, 3);
                    }
                    break;
                }
                case 9: {
                    // Clearing this lets the next computeEnergy call arm a fresh timer.
                    this.activated = false;
                }
            }
        }
        // The superclass runs last, after the restore fields and the per-type effects.
        super.finishAction();
    }

    public final void tickTimers(int elapsed) {
        // Each counter drops by elapsed and stops at zero: a timer at 20 with elapsed 50 becomes
        // 0, not -30. A timer at 30000 needs 600 ticks of 50 to expire.
        if (this.cooldown > 0) {
            this.cooldown -= elapsed;
            if (this.cooldown <= 0) {
                this.cooldown = 0;
            }
        }
        if (this.delay > 0) {
            this.delay -= elapsed;
            if (this.delay < 0) {
                this.delay = 0;
            }
        }
        if (this.timer > 0) {
            this.timer -= elapsed;
            if (this.timer < 0) {
                this.timer = 0;
            }
        }
        super.tickTimers(elapsed);
    }

    /**
     * Handles only the horizontal edge, using the stage's sampled x for the two corners instead of
     * the raw box edges.
     */
    public final void bounceOffHorizontal(int[] bounds) {
        PetsApp app = (PetsApp) AppHolder.app;
        Stage stage = (Stage) ((Entity) this).stage;
        Pet pet = stage.pet;
        int dx = 0;
        int fallSpeed = -this.velocity[2];
        int[] range = new int[4];
        range[0] = stage.sampleRange(this.xMin, this.yMin)[0];
        range[2] = stage.sampleRange(this.xMax, this.yMax)[0];
        if (range[0] <= bounds[0] && range[2] < bounds[2] || range[0] > bounds[0] && range[2] >= bounds[2]) {
            this.velocity[0] = -this.velocity[0];
            this.accel[0] = -this.accel[0];
            if (range[0] <= bounds[0]) {
                dx = bounds[0] - range[0];
                ++dx;
            } else {
                dx = bounds[2] - range[2];
                --dx;
            }
            if (fallSpeed >= 12288) {
                app.playEffect(12);
            }
        }
        // Damping is always 3/4 here, with no special case for type 0.
        this.velocity[0] -= this.velocity[0] >> 2;
        this.velocity[1] -= this.velocity[1] >> 2;
        int[] slid;
        // The push is routed through stage.slideBy, and only the first component of its result
        // moves the creature.
        int slideX = (slid = stage.slideBy(dx, 0))[0];
        this.moveTo(this.posX + slideX, this.posY, this.height);
        if (pet != null && this.height < 0 && pet.target == null) {
            // Keeps half the fall speed, so 16384 gives 8192 and still bounces, where bounceOff
            // would give 6144.
            int rebound = fallSpeed - (fallSpeed >> 1);
            if (this.type != 3) {
                this.clearTarget();
            }
            // Unlike bounceOff, any type landing below full energy is filled and triggers the pet
            // attack.
            if (this.energy < 409600) {
                this.energy = 409600;
                if (pet.state != 8) {
                    pet.attack(0, 0, this);
                }
                Actor actor;
                if ((actor = stage.getActor(2)) != null) {
                    actor.energy = 409600;
                }
            }
            if (rebound > 4096 && this.type != 0) {
                this.velocity[2] = rebound;
                if (rebound >= 12288) {
                    app.playEffect(12);
                }
            } else {
                this.velocity[2] = 0;
                this.accel[2] = 0;
                this.clearTarget();
            }
            this.setFrame(0);
        }
    }

    /**
     * Uses the same edge rule as isOutOfBounds on the sampled x range only; types 0 and 3 are also
     * blocked below height zero.
     */
    public final boolean isBlocked(int[] bounds) {
        Stage stage = (Stage) ((Entity) this).stage;
        int[] range = new int[4];
        range[0] = stage.sampleRange(this.xMin, this.yMin)[0];
        range[2] = stage.sampleRange(this.xMax, this.yMax)[0];
        if (!this.dead) {
            switch (this.type) {
                case 0: 
                case 3: {
                    if (range[0] <= bounds[0] && range[2] < bounds[2] || range[0] > bounds[0] && range[2] >= bounds[2]) {
                        return true;
                    }
                    if (this.height < 0) {
                        return true;
                    }
                    break;
                }
                default: {
                    if (range[0] <= bounds[0] && range[2] < bounds[2] || range[0] > bounds[0] && range[2] >= bounds[2]) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    public final boolean stepAndReset(int steps) {
        boolean stepped;
        // When the superclass reports a step, the position is reset to 0, 0; the superclass result
        // is returned either way.
        if (stepped = super.stepAndReset(steps)) {
            this.resetPosition(0, 0, false);
        }
        return stepped;
    }
}
