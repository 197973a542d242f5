/*
 * Plays MIDI tracks on a background thread that polls static request flags. A caller sets
 * GameCanvas.currentSound with playRequested, or sets stopRequested. The loop builds a player from
 * GameCanvas.soundStreams, steps it through realize and prefetch to start, and keeps it in
 * GameCanvas.musicPlayer. stopPlayer steps it back down and closes it, and terminate ends the
 * loop.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicController extends Thread {
   public volatile boolean running = true;
   public static boolean stopRequested;
   public static boolean playRequested;
   public static int currentTrack = -1;

   /**
    * Starts a separate Thread wrapping this object, so run begins as soon as the controller is
    * built.
    */
   public MusicController() {
      new Thread(this).start();
   }

   private static void stopPlayer() {
      try {
         Player player;
         if ((player = GameCanvas.musicPlayer) != null) {
            // Each step waits for the state to change before the next, ending in close.
            if (player.getState() == Player.STARTED) {
               player.stop();
            }

            while (player.getState() == Player.STARTED) {
               Thread.yield();
            }

            if (player.getState() == Player.PREFETCHED) {
               player.deallocate();
            }

            while (player.getState() == Player.PREFETCHED) {
               Thread.yield();
            }

            if (player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED) {
               player.close();
            }

            while (player.getState() == Player.REALIZED) {
               Thread.yield();
            }

            GameCanvas.musicPlayer = null;
            GameCanvas.currentSound = -1;
         }
      } catch (Exception e) {
      }
   }

   public final void run() {
      int newTrack = 0;

      while (this.running) {
         // Read before stopPlayer clears GameCanvas.currentSound to -1, so the requested track
         // survives the stop.
         newTrack = GameCanvas.currentSound;

         if (playRequested && GameCanvas.soundOn && newTrack >= 0) {
            if (GameCanvas.musicPlayer != null) {
               stopPlayer();
            }

            try {
               currentTrack = newTrack;
               // The stream is reset before each use, since a track may be played again from the
               // same soundStreams entry.
               GameCanvas.soundStreams[currentTrack].reset();
               GameCanvas.musicPlayer = Manager.createPlayer(GameCanvas.soundStreams[currentTrack], "audio/midi");
               Player player = GameCanvas.musicPlayer;
               Thread.yield();

               if (player != null) {
                  player.realize();

                  while (player.getState() != Player.REALIZED) {
                     Thread.sleep(5L);
                  }

                  player.prefetch();

                  while (player.getState() != Player.PREFETCHED) {
                     Thread.sleep(5L);
                  }

                  ((VolumeControl)((Controllable)player).getControl("VolumeControl")).setLevel(66);
                  // Writing the track back after start restores the value stopPlayer cleared.
                  player.start();
                  GameCanvas.currentSound = currentTrack;

                  while (player.getState() != Player.STARTED) {
                     Thread.sleep(5L);
                  }
               }
            } catch (Exception e) {
            }

            // Cleared even when playback failed, so a failing track is not retried on every pass.
            playRequested = false;
         }

         if (stopRequested) {
            stopRequested = false;
            stopPlayer();
         }

         Thread.yield();
      }
   }

   /**
    * Ends run after its current pass; it does not stop a playing player, which stopRequested
    * handles.
    */
   public final void terminate() {
      this.running = false;
   }
}
