/**
 * The title menu: a dialog (layout 22) in mode 122, so its buttons reach PetsApp.handleCommand
 * with type 122. Entering the room in either location is offered only while a pet lives, and
 * "more games" only when the descriptor configures it. The title music plays while it shows.
 */
public final class TitleScene extends PetCareScreen {
    public TitleScene() {
        super(122, 402, null);
        PetsApp app = PetsApp.instance;
        if (app.isAlive()) {
            addSlot(175, 175);
            addSlot(176, 176);
        }
        addSlot(403, 362);
        addSlot(2, 2);
        addSlot(8, 8);
        addSlot(124, 124);
        // The first call only reads the descriptor.
        if (PetsApp.moreGamesMode == -1) {
            app.loadMoreGamesConfig();
        }
        if (PetsApp.moreGamesMode > 0) {
            addSlot(404, 373);
        }
        addSlot(405, 37);
        app.playMusic();
    }
}
