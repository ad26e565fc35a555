import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Forwards input, painting and visibility to PetsApp.instance; key code -10 is dropped on press
 * and release, and visibility changes are ignored once the app is finished.
 */
public final class GameScreen extends FullCanvas {
   public final void keyPressed(int keyCode) {
      if (keyCode == -10) {
         return;
      } else {
         PetsApp.instance.handleKeyPressed(keyCode);
      }
   }

   public final void keyReleased(int keyCode) {
      if (keyCode == -10) {
         return;
      } else {
         PetsApp.instance.handleKeyReleased(keyCode);
      }
   }

   public final void paint(Graphics g) {
      if (PetsApp.instance != null) {
         PetsApp.instance.paintGame(g);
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
