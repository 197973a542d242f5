/*
 * Plays the start of the first mission in fixed name order, so each test begins where the previous
 * one left the game: driving, the map, the pause menu and its dialogs, two car encounters set up
 * by hand, hiding the canvas, and the quit and exit questions that end at the main menu. The
 * player's car object is read into a static field by the first test and reused by the later ones.
 * The last test draws its own small sprite onto its own image, apart from the running game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first mission of the first city, from Play to driving, the map and the pause menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrivingTest {
   /**
    * Set by a_ and read by every later test that moves or checks the car; it stays null if a_ has
    * not run.
    */
   private static Object player;

   @BeforeClass
   public static void boot() throws Exception {
      Emulator.toMenu();
   }

   @Test
   public void a_playLoadsTheCityAndTheMissionUpToDriving() throws Exception {
      Emulator.toDriving();
      assertEquals(17, Emulator.waitFor(17, 3000));
      player = Emulator.get("GameCanvas", "player");
      assertEquals(1, Emulator.number(player, "active"));
      assertEquals(0, Emulator.getInt("GameCanvas", "gameMode"));
      assertTrue(Emulator.getInt("GameCanvas", "deadline") > 100000);
      // Streams 3 to 5 are reset both before and after their four header bytes are read, so the
      // game still finds each one at its mark. Each stream must begin with the MIDI header "MThd",
      // which gives "MThdMThdMThd" for the three.
      ByteArrayInputStream[] tunes = (ByteArrayInputStream[]) Emulator.get("GameCanvas", "soundStreams");
      String heads = "";
      for (int i = 3; i <= 5; i++) {
         byte[] head = new byte[4];
         tunes[i].reset();
         tunes[i].read(head, 0, 4);
         tunes[i].reset();
         heads += new String(head);
      }
      assertEquals("the driving tunes hold MIDI data", "MThdMThdMThd", heads);
   }

   @Test
   public void b_theCarDrivesAndTurnsWhereItIsSteeredAtAJunction() throws Exception {
      // The road and progress are kept, so the test can see the car move along the road and notice
      // when it leaves it.
      int road = Emulator.number(player, "trackId");
      int start = Emulator.number(player, "progress");
      Emulator.press(Emulator.UP);
      // Holding UP for 1.5 s must give a positive speed and a larger progress than at the start.
      Thread.sleep(1500);
      assertTrue(Emulator.number(player, "speed") > 0);
      assertTrue(Emulator.number(player, "progress") > start);
      // RIGHT is held only from segment 10 on, so the turn is taken at the junction near the
      // road's end rather than earlier. The loop has no time limit and runs until trackId changes.
      // Afterwards, direction 3 (south in the heading order that placePlayer uses) shows that the
      // car turned.
      while (Emulator.number(player, "trackId") == road) {
         if (Emulator.number(player, "segment") >= 10) {
            Emulator.press(Emulator.RIGHT);
         }
         Thread.sleep(30);
      }
      Emulator.release(Emulator.RIGHT);
      Emulator.release(Emulator.UP);
      assertEquals(3, Emulator.number(player, "direction"));
   }

   @Test
   public void c_theMapOpensAndCloses() throws Exception {
      // The left soft key opens the map (state 18), and the right soft key returns to driving.
      Emulator.key(Emulator.SOFT_LEFT);
      assertEquals(18, Emulator.waitFor(18, 3000));
      Emulator.key(Emulator.SOFT_RIGHT);
      assertEquals(17, Emulator.waitFor(17, 3000));
   }

   @Test
   public void d_pauseResumesAndAsksBeforeRestarting() throws Exception {
      // The right soft key pauses (state 12) and, pressed again, resumes. The third row of the
      // pause menu, two DOWN presses from the top, asks first (state 15). Fire on the dialog's
      // first answer goes back to the pause menu. The same row is then chosen again and the second
      // answer confirms. After that, fire is pressed every 1.2 s for up to 20 s through the pages
      // until driving returns.
      Emulator.key(Emulator.SOFT_RIGHT);
      assertEquals(12, Emulator.waitFor(12, 3000));
      Emulator.key(Emulator.SOFT_RIGHT);
      assertEquals(17, Emulator.waitFor(17, 3000));
      Emulator.key(Emulator.SOFT_RIGHT);
      Emulator.key(Emulator.DOWN);
      Emulator.key(Emulator.DOWN);
      Emulator.key(Emulator.FIRE);
      assertEquals(15, Emulator.waitFor(15, 3000));
      Emulator.key(Emulator.FIRE);
      assertEquals(12, Emulator.waitFor(12, 3000));
      Emulator.key(Emulator.FIRE);
      Emulator.key(Emulator.DOWN);
      Emulator.key(Emulator.FIRE);
      long end = System.currentTimeMillis() + 20000;
      while (Emulator.state() != 17 && System.currentTimeMillis() < end) {
         Emulator.key(Emulator.FIRE);
         Thread.sleep(1200);
      }
      assertEquals(17, Emulator.waitFor(17, 3000));
      // The restart puts the car back with trackId 0 and speed 0.
      assertEquals(0, Emulator.number(player, "trackId"));
      assertEquals(0, Emulator.number(player, "speed"));
   }

   /**
    * The first enemy sprite, which the next two tests use as a pursuer.
    */
   private static Object pursuer() throws Exception {
      return ((Object[]) Emulator.get("GameCanvas", "enemySprites"))[0];
   }

   /** Freezes the game's frames while a test moves the cars by hand. */
   private static void freeze(boolean frozen) throws Exception {
      // Sets paused directly rather than through the pause menu, so the state does not change; the
      // 300 ms gives a frame that is already running time to end before the cars are moved.
      Emulator.set("GameCanvas", "paused", Boolean.valueOf(frozen));
      Thread.sleep(300);
   }

   @Test
   public void e_aCarHitFromBehindTakesTheDamageAndTheOneBehindSlowsDown() throws Exception {
      // The pursuer is put one progress step behind the player on the same road, lane and heading,
      // with segPos 800 further on, and set moving at 20 << 12 while the player stands still at
      // 200 health. The direct checkCollision call must report the hit, set countdown to 21, cut
      // the pursuer's speed to 10 << 12 and raise fadeOutTicks from 10 to 12. Clearing active
      // before the frames resume takes the pursuer out of play.
      freeze(true);
      Object pursuer = pursuer();
      Emulator.call(player, "setHealth", new Object[]{Integer.valueOf(200)});
      Emulator.set("GameCanvas", "fadeOutTicks", Integer.valueOf(10));
      Emulator.call(pursuer, "respawnAt", new Object[]{Integer.valueOf(Emulator.number(player, "trackId")), Integer.valueOf(Emulator.number(player, "progress") - 1),
            Integer.valueOf(Emulator.number(player, "laneOffset")), Integer.valueOf(Emulator.number(player, "segPos") + 800), Integer.valueOf(Emulator.number(player, "direction"))});
      pursuer.getClass().getField("speed").setInt(pursuer, 20 << 12);
      player.getClass().getField("speed").setInt(player, 0);
      assertTrue(((Boolean) Emulator.call(pursuer, "checkCollision", new Object[]{player, Boolean.FALSE})).booleanValue());
      assertEquals(21, Emulator.getInt("GameCanvas", "countdown"));
      assertEquals(10 << 12, Emulator.number(pursuer, "speed"));
      assertEquals(12, Emulator.getInt("GameCanvas", "fadeOutTicks"));
      pursuer.getClass().getField("active").setBoolean(pursuer, false);
      freeze(false);
   }

   @Test
   public void f_aPursuerTakesTheRoadThatLeadsToThePlayer() throws Exception {
      freeze(true);
      Object pursuer = pursuer();
      // The player is placed on road 10 at segment 5 heading 3, and the pursuer on road 0 at
      // segment 11 heading 2, at 20 << 12. With frames running, the pursuer must leave road 0
      // within 5 s for road 10 and take heading 3, the player's.
      Emulator.set("GameCanvas", "fadeOutTicks", Integer.valueOf(50));
      Emulator.call(player, "respawnAt", new Object[]{Integer.valueOf(10), Integer.valueOf(5), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(3)});
      Emulator.call(pursuer, "respawnAt", new Object[]{Integer.valueOf(0), Integer.valueOf(11), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(2)});
      pursuer.getClass().getField("speed").setInt(pursuer, 20 << 12);
      freeze(false);
      long end = System.currentTimeMillis() + 5000;
      while (Emulator.number(pursuer, "trackId") == 0 && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      assertEquals(10, Emulator.number(pursuer, "trackId"));
      assertEquals(3, Emulator.number(pursuer, "direction"));
      Emulator.set("GameCanvas", "fadeOutTicks", Integer.valueOf(0));
   }

   @Test
   public void g_hidingTheCanvasPausesTheGame() throws Exception {
      // hideNotify and showNotify are invoked on the canvas as the platform would. Hiding sets
      // paused, and showing brings up the pause menu (12) instead of resuming, so the right soft
      // key is needed to drive on.
      Emulator.handler("hideNotify").invoke(Emulator.canvas, new Object[0]);
      assertTrue(((Boolean) Emulator.get("GameCanvas", "paused")).booleanValue());
      Emulator.handler("showNotify").invoke(Emulator.canvas, new Object[0]);
      Thread.sleep(400);
      assertEquals(12, Emulator.waitFor(12, 3000));
      Emulator.key(Emulator.SOFT_RIGHT);
      assertEquals(17, Emulator.waitFor(17, 3000));
   }

   /**
    * Opens the pause menu and presses DOWN until cursorRow2 equals the row; a row that cursorRow2
    * never takes would keep the loop going forever.
    */
   private static void pauseRow(int row) throws Exception {
      Emulator.key(Emulator.SOFT_RIGHT);
      while (Emulator.getInt("GameCanvas", "cursorRow2") != row) {
         Emulator.key(Emulator.DOWN);
      }
      Emulator.key(Emulator.FIRE);
   }

   @Test
   public void h_quittingAndExitingAskFirstAndNoGoesBack() throws Exception {
      // Row 5 asks first (state 16), and fire on the dialog's first answer goes back to the pause
      // menu. Row 4 asks too (state 13), and its second answer, one DOWN away, leaves for the main
      // menu (state 10) within 15 s.
      pauseRow(5);
      assertEquals(16, Emulator.waitFor(16, 3000));
      Emulator.key(Emulator.FIRE);
      assertEquals(12, Emulator.waitFor(12, 3000));
      Emulator.key(Emulator.SOFT_RIGHT);
      pauseRow(4);
      assertEquals(13, Emulator.waitFor(13, 3000));
      Emulator.key(Emulator.DOWN);
      Emulator.key(Emulator.FIRE);
      assertEquals(10, Emulator.waitFor(10, 15000));
   }

   /** Frame sizes and atlas places are read as 0 to 255, so a frame as wide as the screen draws whole. */
   @Test
   public void i_framesAsWideAsTheScreenAreDrawnWhole() throws Exception {
      // one frame of 128 by 2 in colour 1, drawn at full size and at the half-size step
      byte[] wide = {0, 1, 0, (byte) 128, 2, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 0, 0, (byte) 0xFF, 0, 1};
      // At full size, pixel 127 is the frame's last column, which only draws if the width 128 is
      // read as 0 to 255. At the half-size step, the last drawn column is 63.
      assertEquals(0xFFFF0000, drawn(wide, 256, -1, 127));
      assertEquals(0xFFFF0000, drawn(wide, 256, 0, 63));
      // an atlas 130 wide whose frame of 2 by 1 sits at x 128
      byte[] atlas = {1, 1, 0, (byte) 128, 0, 2, 1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, (byte) 130, 1, 1, 2, 0, 0, 0, (byte) 0xFF, (byte) 130, 0};
      // Pixel 1 of row 0 shows only if the atlas x of 128 is read as 0 to 255 rather than as a
      // negative byte.
      assertEquals(0xFFFF0000, drawn(atlas, 130, -1, 1));
   }

   /**
    * Loads a one-frame sprite whose pixels are all colour 1, draws it at 0, 0 and reads pixel x of
    * row 0. The test's own copy of the class is used, so the game's frames do not share its graphics.
    */
   private static int drawn(byte[] head, int pixels, int scaleStep, int x) throws Exception {
      // The header is followed by the given number of pixel bytes, all colour index 1: 256 for the
      // 128 by 2 frame, and 130 for the 130 by 1 atlas.
      byte[] data = Arrays.copyOf(head, head.length + pixels);
      Arrays.fill(data, head.length, data.length, (byte) 1);
      Animation sprite = new Animation();
      sprite.load(data, 0);
      sprite.addSequence(1, 0, -1, -1, 2);
      Image image = Image.createImage(128, 2);
      // Animation draws through its static graphics field, so the field must point at the fresh
      // 128 by 2 image before drawSequenceFrames runs.
      Animation.graphics = image.getGraphics();
      sprite.drawSequenceFrames(0, 0, 0, 0, scaleStep);
      int[] rgb = new int[1];
      // Reads the single ARGB pixel at (x, 0) of the image.
      image.getRGB(rgb, 0, 1, x, 0, 1, 1);
      return rgb[0];
   }
}
