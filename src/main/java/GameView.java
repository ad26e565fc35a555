import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game's canvas: Game.run draws into its off-screen buffer (getGraphics) and flushes it, so
 * paint is not forwarded. Forwards input and visibility to PetsApp.instance; key code -10 is
 * dropped on press and release, and visibility changes are ignored once the app is finished.
 */
public final class GameView extends GameCanvas {
   public GameView() {
      super(false);
   }

   public Graphics getGraphics() {
      return super.getGraphics();
   }

   public final void keyPressed(int keyCode) {
      if (keyCode == -10) {
         return;
      } else {
         PetsApp.instance.keyPressed(keyCode);
      }
   }

   public final void keyReleased(int keyCode) {
      if (keyCode == -10) {
         return;
      } else {
         PetsApp.instance.keyReleased(keyCode);
      }
   }

   public final void hideNotify() {
      if (PetsApp.instance != null && !PetsApp.instance.finished) {
         PetsApp.instance.pauseApp();
      }
   }

   public final void showNotify() {
      if (PetsApp.instance != null && !PetsApp.instance.finished) {
         PetsApp.instance.startApp();
      }
   }
}
