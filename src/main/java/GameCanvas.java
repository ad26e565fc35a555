/*
 * Forwards painting and key events from the LCDUI canvas to the shared PetsApp instance, and turns
 * the canvas being hidden or shown into pausing or restarting the app, but only while that
 * instance exists and its paused flag is false.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
{
    public final void paint(final Graphics graphics) {
        if (PetsApp.instance != null) {
            PetsApp.instance.paint(graphics);
        }
    }
    
    public final void keyPressed(final int n) {
        // Unlike paint, key events assume the instance is already set.
        PetsApp.instance.keyPressed(n);
    }
    
    public final void keyReleased(final int n) {
        PetsApp.instance.keyReleased(n);
    }
    
    public final void hideNotify() {
        pauseGame();
    }
    
    public final void showNotify() {
        resumeGame();
    }
    
    private static void pauseGame() {
        if (PetsApp.instance != null && !PetsApp.instance.paused) {
            PetsApp.instance.pauseApp();
        }
    }
    
    private static void resumeGame() {
        if (PetsApp.instance != null && !PetsApp.instance.paused) {
            PetsApp.instance.startApp();
        }
    }
}
