import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
{
    /**
     * Paint may arrive before the game is set, so it is checked here. The key handlers assume it
     * already exists.
     */
    public final void paint(final Graphics graphics) {
        if (PetsApp.game != null) {
            PetsApp.game.render(graphics);
        }
    }
    
    public final void keyPressed(final int n) {
        PetsApp.game.handleKeyPressed(n);
    }
    
    public final void keyReleased(final int n) {
        PetsApp.game.handleKeyReleased(n);
    }
    
    /**
     * Pausing and resuming are both skipped while the game's paused flag is set.
     */
    public final void hideNotify() {
        pauseGame();
    }
    
    public final void showNotify() {
        resumeGame();
    }
    
    private static void pauseGame() {
        if (PetsApp.game != null && !PetsApp.game.paused) {
            PetsApp.game.pauseApp();
        }
    }
    
    private static void resumeGame() {
        if (PetsApp.game != null && !PetsApp.game.paused) {
            PetsApp.game.startApp();
        }
    }
}
