/*
 * Application entry point. The first start builds the game canvas and the music thread and runs
 * the canvas on its own thread. Later starts, such as a resume after pause, only show the canvas
 * again and restore its display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftDRVR extends MIDlet {
   public static final long _id = -1;
   public static GloftDRVR instance;
   public static GameCanvas canvas;
   public static MusicController musicPlayer;

   public static GloftDRVR getInstance() {
      return instance;
   }

   public GloftDRVR() {
      instance = this;
   }

   public final void startApp() {
      if (canvas == null) {
         canvas = new GameCanvas();
         musicPlayer = new MusicController();
         new Thread(canvas).start();
      } else {
         Display.getDisplay(this).setCurrent(canvas);
         canvas.restoreDisplay();
      }
   }

   public final void pauseApp() {
   }

   /**
    * Stops the music polling loop. If GameCanvas.errorMessage is set, passes it to
    * platformRequest, ignoring any failure, before the app ends.
    */
   public final void destroyApp(boolean unconditional) {
      musicPlayer.terminate();
      if (GameCanvas.errorMessage != null) {
         try {
            instance.platformRequest(GameCanvas.errorMessage);
         } catch (Exception e) {
         }
      }

      notifyDestroyed();
   }
}
