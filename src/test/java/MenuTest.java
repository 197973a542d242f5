/*
 * Works through the main menu's rows in name order, starting from the main menu (state 10):
 * options, help, about, resetting progress, the exit question, and finally a real exit followed by
 * a new start of the MIDlet on the same record store. Every test except the last returns to the
 * main menu, because the next one reaches its row from there through row(). The last test ends the
 * MIDlet, so it must stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's rows in turn, ending with an exit and a new start on the saved record. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   @BeforeClass
   public static void boot() throws Exception {
      Emulator.toMenu();
   }

   /**
    * Steps the cursor towards the row one key at a time, DOWN when below it and UP when above it,
    * then fires; the loop ends only when cursorRow2 reaches the row.
    */
   private static void row(int row) throws Exception {
      while (Emulator.getInt("GameCanvas", "cursorRow2") != row) {
         Emulator.key(Emulator.getInt("GameCanvas", "cursorRow2") < row ? Emulator.DOWN : Emulator.UP);
      }
      Emulator.key(Emulator.FIRE);
   }

   @Test
   public void a_optionsSwitchTheSoundAndTheUnits() throws Exception {
      // Row 3 opens options (state 14). LEFT on the first row toggles soundOn twice, ending on,
      // with currentSound 0. On the second row, RIGHT must flip dirty, which this test reads as
      // the units setting.
      row(3);
      assertEquals(14, Emulator.waitFor(14, 3000));
      Emulator.key(Emulator.LEFT);
      assertFalse((Boolean) Emulator.get("GameCanvas", "soundOn"));
      Emulator.key(Emulator.LEFT);
      assertTrue((Boolean) Emulator.get("GameCanvas", "soundOn"));
      assertEquals(0, Emulator.getInt("GameCanvas", "currentSound"));
      boolean metric = (Boolean) Emulator.get("GameCanvas", "dirty");
      Emulator.key(Emulator.DOWN);
      Emulator.key(Emulator.RIGHT);
      assertEquals(!metric, Emulator.get("GameCanvas", "dirty"));
      Emulator.key(Emulator.SOFT_RIGHT);
      assertEquals(10, Emulator.waitFor(10, 3000));
   }

   @Test
   public void b_helpTurnsItsPages() throws Exception {
      row(4);
      assertEquals(7, Emulator.waitFor(7, 3000));
      Emulator.key(Emulator.DOWN);
      // DOWN in help must move colIndex from its first page to 1.
      assertEquals(1, Emulator.getInt("GameCanvas", "colIndex"));
      Emulator.key(Emulator.SOFT_RIGHT);
      assertEquals(10, Emulator.waitFor(10, 3000));
   }

   @Test
   public void c_aboutHasTheSuiteVersion() throws Exception {
      row(5);
      assertEquals(6, Emulator.waitFor(6, 3000));
      assertEquals(0, Emulator.getInt("GameCanvas", "colIndex"));
      // The version is read through the MIDlet's getAppProperty, whose properties come from the
      // jad given to the emulator at launch.
      Object midlet = Emulator.get("GloftDRVR", "instance");
      assertEquals("1.0.0", midlet.getClass().getMethod("getAppProperty", String.class).invoke(midlet, "MIDlet-Version"));
      Emulator.key(Emulator.SOFT_RIGHT);
      assertEquals(10, Emulator.waitFor(10, 3000));
   }

   @Test
   public void d_resetGameClearsTheProgressOnceConfirmed() throws Exception {
      // The bonus and mission are made non-zero first, so zeros afterwards show that the reset
      // cleared them. Options row 2 opens the confirmation (state 9), and fire on its second
      // answer confirms and returns to options.
      Emulator.set("GameCanvas", "accumulatedBonus", Integer.valueOf(500));
      Emulator.set("GameCanvas", "currentMission", Integer.valueOf(1));
      row(3);
      while (Emulator.getInt("GameCanvas", "cursorRow2") != 2) {
         Emulator.key(Emulator.DOWN);
      }
      Emulator.key(Emulator.FIRE);
      assertEquals(9, Emulator.waitFor(9, 3000));
      Emulator.key(Emulator.DOWN);
      Emulator.key(Emulator.FIRE);
      assertEquals(14, Emulator.waitFor(14, 3000));
      assertEquals(0, Emulator.getInt("GameCanvas", "accumulatedBonus"));
      assertEquals(0, Emulator.getInt("GameCanvas", "currentMission"));
      Emulator.key(Emulator.SOFT_RIGHT);
      assertEquals(10, Emulator.waitFor(10, 3000));
   }

   @Test
   public void e_exitAsksFirstAndBackDoesNotLeave() throws Exception {
      // Row 6 asks before leaving (state 8). The right soft key leaves the dialog open, and fire
      // on its first answer returns to the main menu.
      row(6);
      assertEquals(8, Emulator.waitFor(8, 3000));
      Emulator.key(Emulator.SOFT_RIGHT);
      assertEquals(8, Emulator.waitFor(8, 3000));
      Emulator.key(Emulator.FIRE);
      assertEquals(10, Emulator.waitFor(10, 3000));
   }

   @Test
   public void f_theRecordSavedInOneRunIsReadByTheNext() throws Exception {
      // dirty is kept so it can be compared after the restart. Row 2 leads to state 22, and after
      // 2.5 s the right soft key goes back to the menu within 10 s.
      boolean metric = (Boolean) Emulator.get("GameCanvas", "dirty");
      row(2);
      assertEquals(22, Emulator.waitFor(22, 3000));
      Thread.sleep(2500);
      Emulator.key(Emulator.SOFT_RIGHT);
      assertEquals(10, Emulator.waitFor(10, 10000));
      // Row 6 and then its second answer end the MIDlet. The state becomes -1, and the music
      // player's running flag must be false.
      row(6);
      Emulator.key(Emulator.DOWN);
      Emulator.key(Emulator.FIRE);
      assertEquals(-1, Emulator.waitFor(-1, 3000));
      Object music = Emulator.get("GloftDRVR", "musicPlayer");
      assertFalse((Boolean) Emulator.of(music, "running"));
      // After the restart, dirty must still match, read back from the saved record, and
      // GameCanvas.active is false at the first screen.
      Emulator.restart();
      Emulator.waitFor(1, 20000);
      assertEquals(metric, Emulator.get("GameCanvas", "dirty"));
      assertFalse((Boolean) Emulator.get("GameCanvas", "active"));
   }
}
