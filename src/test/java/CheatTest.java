import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cheat menu, turned on by its key sequence on the main menu and opened with '*' when driving. */
public class CheatTest {
   /** '*' when driving; pressed again when the game did not see its release (see the sequence). */
   private static void openCheats() throws Exception {
      for (int tries = 0; tries < 3 && Emulator.state() != 41; tries++) {
         Emulator.key('*');
         Emulator.waitFor(41, 1000);
      }
      assertEquals(41, Emulator.state());
   }

   @Test
   public void theSequenceTurnsTheCheatsOnAndEachEntryOfTheirMenuDoesWhatItNames() throws Exception {
      Emulator.toMenu();
      String sequence = "64636";
      // a release that comes between the game's check of the sequence and its key update is not
      // seen, as on a phone; the key is pressed again then, as a player would
      for (int i = 0; i < sequence.length(); i++) {
         for (int tries = 0; tries < 3 && Emulator.getInt("GameCanvas", "cooldown2") == i; tries++) {
            Emulator.key(sequence.charAt(i));
         }
      }
      assertTrue(((Boolean) Emulator.get("GameCanvas", "cheatsUnlocked")).booleanValue());
      Emulator.toDriving();
      openCheats();
      Emulator.call(Emulator.get("GameCanvas", "player"), "damage", new Object[]{Integer.valueOf(50)});
      Emulator.set("GameCanvas", "fadeOutTicks", Integer.valueOf(40));
      Emulator.key(Emulator.FIRE);
      assertEquals(0, Emulator.getInt("GameCanvas", "countdown"));
      Emulator.key(Emulator.DOWN);
      Emulator.key(Emulator.FIRE);
      assertEquals(0, Emulator.getInt("GameCanvas", "fadeOutTicks"));
      int cash = Emulator.getInt("GameCanvas", "accumulatedBonus");
      Emulator.key(Emulator.DOWN);
      Emulator.key(Emulator.FIRE);
      assertEquals(cash + 123456, Emulator.getInt("GameCanvas", "accumulatedBonus"));
      for (int i = 0; i < 3; i++) {
         Emulator.key(Emulator.DOWN);
      }
      Emulator.key(Emulator.FIRE);
      Emulator.key(Emulator.DOWN);
      Emulator.key(Emulator.FIRE);
      assertEquals(1, Emulator.getInt("GameCanvas", "cursorRow"));
      assertEquals(17, Emulator.pagesTo(17));
      assertEquals(2, Emulator.getInt("GameCanvas", "gameMode"));
      openCheats();
      for (int i = 0; i < 3; i++) {
         Emulator.key(Emulator.DOWN);
      }
      Emulator.key(Emulator.FIRE);
      assertEquals(34, Emulator.waitFor(34, 3000));
      assertEquals(1, Emulator.getInt("GameCanvas", "cursorCol"));
      assertEquals(17, Emulator.pagesTo(17));
      openCheats();
      for (int i = 0; i < 4; i++) {
         Emulator.key(Emulator.DOWN);
      }
      Emulator.key(Emulator.FIRE);
      assertEquals(32, Emulator.pagesTo(32));
   }
}
