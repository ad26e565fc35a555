/**
 * Steps through frames shown by the count view, one key press at a time. layout first gives that
 * view its text: the raw bytes once, or else a positive text id. It then lets the view fill
 * indexes with frame numbers, stores the count it returns, and shows the frame at index.
 * acceptChild keeps the tagged item view (given text initialValue), count view and arrow badges as
 * the base loader offers them. update replaces the base key handling: it closes on 0x60000 and
 * moves index on the 0x1004 and 0x2100 masks, and updateArrows shows the current frame and each
 * arrow only while a step that way remains.
 */
public final class Carousel extends LayoutGroup {
    private Widget itemView;
    private Widget countView;
    private Badge prevButton;
    private Badge nextButton;

    private int initialIndex;
    private int initialValue;
    private int count;
    private int index;
    /**
     * Frame numbers filled by applyFrames in layout; index picks one of the first count entries.
     */
    private int[] indexes = new int[16];
    private byte[] imageData;

    public Carousel(int initialIndex, int initialValue) {
        super(23);
        this.initialIndex = initialIndex;
        this.initialValue = initialValue;
    }

    public Carousel(byte[] imageData, int initialValue) {
        super(23);
        this.imageData = imageData;
        // -1 keeps layout from applying a text id, so the bytes are shown instead.
        this.initialIndex = -1;
        this.initialValue = initialValue;
    }

    private final void updateArrows() {
        if (this.countView != null) {
            this.countView.setFrame(this.indexes[this.index]);
        }
        if (this.nextButton != null) {
            if (this.index < this.count - 1) {
                this.nextButton.visible = true;
            } else {
                this.nextButton.visible = false;
            }
        }
        if (this.prevButton != null) {
            if (this.index > 0) {
                this.prevButton.visible = true;
            } else {
                this.prevButton.visible = false;
            }
        }
    }

    public final boolean acceptChild(WidgetBase widget) {
        int tag = widget.tag;
        // The base call runs first, so the header, footer, cursor and focusables are recorded as
        // usual.
        boolean added = super.acceptChild(widget);
        if (tag == 7000) {
            this.itemView = (Widget) widget;
            this.itemView.setTextId(this.initialValue);
        } else if (tag == 7001) {
            this.countView = (Widget) widget;
        } else if (tag == 7005) {
            this.nextButton = (Badge) widget;
        } else if (tag == 7004) {
            this.prevButton = (Badge) widget;
        }
        return added;
    }

    public final void update() {
        PetsApp petsApp = PetsApp.instance;
        int keys = petsApp.keysNew;
        if ((keys & 393216) != 0) {
            petsApp.discardScene(this);
            return;
        }
        if ((keys & 4100) != 0) {
            if (this.index != 0) {
                --this.index;
                this.updateArrows();
            }
            return;
        }
        if ((keys & 8448) != 0) {
            ++this.index;
            // The index is clamped without redrawing: with count 3, index 2 goes to 3 and back to
            // 2.
            if (this.index >= this.count) {
                this.index = this.count - 1;
            } else {
                this.updateArrows();
            }
            return;
        }
    }

    public final int layout() {
        if (this.countView != null) {
            if (this.imageData != null) {
                this.countView.setText(this.imageData, true);
                // Dropped after first use, so a later layout leaves the view's text as it is.
                this.imageData = null;
            } else if (this.initialIndex > 0) {
                this.countView.setTextId(this.initialIndex);
            }
        }
        this.count = this.countView.applyFrames(this.indexes);
        this.updateArrows();
        return super.layout();
    }
}
