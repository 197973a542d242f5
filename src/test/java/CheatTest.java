import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cheat menu, turned on by its key sequence on the main menu and opened with '*' when driving. */
public class CheatTest {
   @Test
   public void theSequenceTurnsTheCheatsOnAndTheirMenuGivesCashAndSkipsTheObjective() throws Exception {
      Emulator.toMenu();
      String sequence = "64636";
      for (int i = 0; i < sequence.length(); i++) {
         Emulator.key(sequence.charAt(i));
      }
      assertTrue(((Boolean) Emulator.get("GameCanvas", "cheatsUnlocked")).booleanValue());
      Emulator.toDriving();
      Emulator.key('*');
      assertEquals(41, Emulator.state());
      int cash = Emulator.getInt("GameCanvas", "accumulatedBonus");
      Emulator.key(Emulator.DOWN);
      Emulator.key(Emulator.DOWN);
      Emulator.key(Emulator.FIRE);
      assertEquals(cash + 123456, Emulator.getInt("GameCanvas", "accumulatedBonus"));
      Emulator.key(Emulator.DOWN);
      Emulator.key(Emulator.FIRE);
      assertEquals(34, Emulator.waitFor(34, 3000));
      assertEquals(1, Emulator.getInt("GameCanvas", "cursorCol"));
   }
}
