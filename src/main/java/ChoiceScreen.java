/**
 * Steps through a list of up to 16 values held by a child list item, with the previous and next
 * child items enabled only while a move that way is possible. Children arrive through acceptChild
 * and are recognised by id. chooseTarget then fills the list, either by loading the byte data
 * given at construction or by setting the start value, and reads the values back. update moves the
 * index on key state bits and passes the screen to the game's choice handler when either of the
 * bits in 393216 is set.
 */
public final class ChoiceScreen extends SceneNode {

    public ChoiceScreen(int startValue, int maxValue) {
        super(25);
        this.values = new int[16];
        this.startValue = startValue;
        this.maxValue = maxValue;
    }

    public ChoiceScreen(byte[] dataBytes, int maxValue) {
        super(25);
        this.values = new int[16];
        this.dataBytes = dataBytes;
        // -1 keeps chooseTarget from calling setValue, so the list comes from the byte data alone.
        this.startValue = -1;
        this.maxValue = maxValue;
    }

    /**
     * Shows the value at the current index, enables next only below the last entry and enables
     * previous only above the first; with a count of 0 both stay disabled.
     */
    private void resetBounds() {
        if (this.listButton != null) {
            this.listButton.setItem(this.values[this.index]);
        }

        if (this.nextButton != null) {
            if (this.index < this.count - 1) {
                ((GameObject) this.nextButton).active = true;
            } else {
                ((GameObject) this.nextButton).active = false;
            }
        }

        if (this.prevButton != null) {
            if (this.index > 0) {
                ((GameObject) this.prevButton).active = true;
            } else {
                ((GameObject) this.prevButton).active = false;
            }
        }

    }

    public final boolean acceptChild(GameObject child) {
        int id = child.id;
        boolean accepted = super.acceptChild(child);
        if (id == 7000) {
            this.targetButton = (Waypoint) child;
            // The target item gets the maximum as soon as it is attached.
            this.targetButton.setValue(this.maxValue);
        } else if (id == 7001) {
            this.listButton = (Waypoint) child;
        } else if (id == 7005) {
            this.nextButton = (Actor) child;
        } else if (id == 7004) {
            this.prevButton = (Actor) child;
        }

        return accepted;
    }

    public final void update() {
        PetsApp game = PetsApp.game;
        int state = game.state;
        if ((state & 393216) != 0) {
            game.showChoice(this);
        } else {
            if ((state & 4096) != 0) {
                // Index 0 is the lower bound, so stepping back there does nothing.
                if (this.index != 0) {
                    --this.index;
                    this.resetBounds();
                }

            } else if ((state & 8192) != 0) {
                // Going past the end snaps back to the last entry, or to 0 with no entries,
                // without refreshing the buttons.
                ++this.index;
                if (this.index >= this.count) {
                    this.index = this.count > 0 ? this.count - 1 : 0;
                } else {
                    this.resetBounds();
                }

            }
        }
    }

    public final int chooseTarget() {
        if (this.listButton != null) {
            if (this.dataBytes != null) {
                this.listButton.loadData(this.dataBytes, true);
                // Cleared after one load so that a later call does not load the same bytes again.
                this.dataBytes = null;
            } else if (this.startValue > 0) {
                this.listButton.setValue(this.startValue);
            }
        }

        this.count = this.listButton.pickIndex(this.values);
        this.resetBounds();
        return super.chooseTarget();
    }
    
    private Actor prevButton;
    private Actor nextButton;
    private Waypoint listButton;
    private Waypoint targetButton;
    private int index;
    private int startValue;
    private int maxValue;
    private byte[] dataBytes;
    private int[] values;
    private int count;
}
