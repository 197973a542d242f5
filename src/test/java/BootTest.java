/*
 * Boots the game and answers its first screens, fire and then '5', checking each state until the
 * main menu (state 10).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {
   @Test
   public void startsThroughTheSoundQuestionAndTitleToTheMainMenu() throws Exception {
      Emulator.start();
      assertEquals(1, Emulator.waitFor(1, 20000));
      Emulator.key(Emulator.FIRE);
      assertEquals(5, Emulator.waitFor(5, 20000));
      Emulator.key('5');
      assertEquals(10, Emulator.waitFor(10, 5000));
   }
}
