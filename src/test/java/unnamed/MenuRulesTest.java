/*
 * Checks the menu rules against a started phone and the game's static state: HG options and cheat
 * code, GameState records, ButtonTables.keyMap and the Gfx sprite and frame tables. Several tests
 * change these shared statics directly or through reflection and put them back, in a finally block
 * or at the end of the test, so that later tests see the usual tables. Key presses go through
 * Phone, and the focus tests poll for their result through Phone.waitFor instead of checking at
 * once.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import game.HG;
import game.Phone;

/** The rules the menu jobs rest on: options backup, records, text wrapping, menu focus and history, the cheat code. */
public class MenuRulesTest {
   @BeforeClass
   public static void startPhone() throws Exception {
      Phone.start();
   }

   @Test
   public void optionsReadBackFromStoreZeroAndCancelRestoresTheBackup() throws Exception {
      // 30 is set before the options screen opens, so 30 is the backed-up value, and 70 is the
      // edit that cancel must throw away.
      HG.setOption(5, 30);
      HG.currentScreen().changeState(14, -1, true); // opening the options backs them up
      HG.setOption(5, 70);
      HG.handleCommand(4099, -1); // cancel: back to the backup and to the main menu
      assertEquals(30, HG.getOption(5));
      assertEquals(6, Phone.topState());

      HG.currentScreen().changeState(14, -1, true);
      HG.setOption(5, 40);
      HG.handleCommand(4098, -1); // OK: written to store 0
      // Clearing the private static options field makes getOption load them again, so reading 40
      // proves that OK wrote them to store 0.
      java.lang.reflect.Field f = HG.class.getDeclaredField("options");
      f.setAccessible(true);
      f.set(null, null); // as on the next start
      assertEquals(40, HG.getOption(5));
   }

   @Test
   public void aMenuStateWithoutItemsTakesKeysAndGoesBack() {
      // The menu starts in state 5, so going back from state 13 must land on 5.
      Menu m = new Menu(5);
      m.changeState(13, -1, true); // state 13 has no items
      assertEquals(0, m.getItemCount());
      assertEquals("no select key", -1, m.getLeftResult());
      // Key 12 is not taken because there is no select key, while key 13 is taken and goes back.
      assertFalse(m.handleKey(12, false, false));
      assertTrue("back", m.handleKey(13, false, false));
      assertEquals(5, m.stateId);
   }

   @Test
   public void keysWithoutNamesDescribeAsNothing() {
      int name = ButtonTables.keyMap[1]; // entry 12 holds only key 0, the left soft key
      // -1 marks the key as unnamed. describeKeys then gives an empty string for second argument
      // -1, and for 0 a colon line with text 45.
      ButtonTables.keyMap[1] = -1;
      try {
         assertEquals("", KeyInput.describeKeys(12, -1));
         assertEquals(":\n" + Strings.get(45) + " \n\n", KeyInput.describeKeys(12, 0));
      } finally {
         // The entry is restored even when an assertion fails, so other tests see the real key
         // table.
         ButtonTables.keyMap[1] = name;
      }
   }

   @Test
   public void aSliderWithoutASettingShowsItsOwnValue() {
      Menu m = new Menu();
      m.addItem(new SettingSlider((byte)-1, 0, 200, 50, 0));
      m.layout();
      m.handleKey(4, false, false); // right: 50 of 200, 25%
      Image img = Image.createImage(Gfx.viewWidth, Gfx.viewHeight);
      m.paint(img.getGraphics());
      int[] column = new int[img.getHeight()];
      // The handle column is inset 5 pixels on each side; with viewWidth 170, (170 - 10) * 25 /
      // 100 = 40, so x = viewLeft + 45.
      img.getRGB(column, 0, 1, m.viewLeft + 5 + (m.viewWidth - 10) * 25 / 100, 0, 1, column.length);
      boolean handle = false;
      for (int y = 0; y < column.length; ++y) {
         // Alpha is masked off on both sides, so only the RGB of colour 21 is compared anywhere in
         // that column.
         handle |= (column[y] & 0xffffff) == (Gfx.getColor(21) & 0xffffff);
      }
      assertTrue("the handle at 25%", handle);
   }

   @Test
   public void recordsKeepTheMaximaUnlessForced() {
      // The forced save writes 5, 2, 700, 30. The unforced one keeps the larger value of each
      // field, leaving 5, 4, 900, 30.
      GameState.saveScores(5, 2, 700, 30, true);
      GameState.saveScores(3, 4, 900, 10, false);
      // -1 in every field shows that loadScores really overwrites them.
      GameState.bestRounds = GameState.bestKills = GameState.bestScore = GameState.bestPointsPerHit = -1;
      assertTrue(GameState.loadScores());
      assertEquals(5, GameState.bestRounds);
      assertEquals(4, GameState.bestKills);
      assertEquals(900, GameState.bestScore);
      assertEquals(30, GameState.bestPointsPerHit);
      // A forced save of zeros replaces even the maxima, so the sum reads back as 0.
      GameState.saveScores(0, 0, 0, 0, true);
      GameState.loadScores();
      assertEquals(0, GameState.bestRounds + GameState.bestKills + GameState.bestScore + GameState.bestPointsPerHit);
   }

   @Test
   public void wrapBreaksAtSpacesNewlinesAndSoftHyphens() {
      Font font = Font.getDefaultFont();
      int w = font.stringWidth("word word");
      // The width holds exactly two words, so the third word wraps and the newline forces "end"
      // onto its own line; lines may keep spaces, hence trim.
      String[] lines = Strings.wrapText("word word word\nend", font, w);
      assertArrayEquals(new String[] {"word word", "word", "end"}, trim(lines));
      // "|" is a break point: when the text is too wide it breaks there and gets a "-", and when
      // it fits it vanishes.
      lines = Strings.wrapText("abcd|efgh", font, font.stringWidth("abcd-") + 1);
      assertArrayEquals("hyphenated at the marker", new String[] {"abcd-", "efgh"}, lines);
      assertArrayEquals("marker dropped when it fits", new String[] {"abcdefgh"}, Strings.wrapText("abcd|efgh", font, 1000));
      assertArrayEquals("a word too long is cut", new String[] {"abc", "def"}, Strings.wrapText("abcdef", font, font.stringWidth("abc") + 1));
   }

   /**
    * Trims in place and returns the same array.
    */
   static String[] trim(String[] s) {
      for (int i = 0; i < s.length; ++i) {
         s[i] = s[i].trim();
      }
      return s;
   }

   @Test
   public void focusWrapsAndHistoryRestoresStateAndFocus() throws Exception {
      Menu main = HG.currentScreen();
      Sprite first = main.getItem(0), last = main.getItem(main.getItemCount() - 1);
      // The main menu opens with its first item in focus.
      assertSame(first, main.getSelectedItem());
      Phone.press(Phone.UP);
      waitForFocus("up from the first wraps", main, last);
      Phone.press(Phone.DOWN);
      waitForFocus("down from the last wraps", main, first);
      Phone.press(Phone.DOWN);
      waitForFocus("second", main, main.getItem(1));
      // Passing true records state 6 in the history, so popState returns to it with item 1 focused
      // again.
      main.changeState(1, -1, true);
      assertTrue(main.stackContains(6));
      main.popState();
      assertEquals(6, main.stateId);
      assertSame("focus restored", main.getItem(1), main.getSelectedItem());
      Phone.press(Phone.UP);
      waitForFocus("first", main, main.getItem(0));
   }

   /**
    * The parameters are final so that the anonymous Condition can read them.
    */
   static void waitForFocus(String what, final Menu m, final Sprite item) throws Exception {
      Phone.waitFor(what, new Phone.Condition() {
         public boolean holds() {
            return m.getSelectedItem() == item;
         }
      });
   }

   @Test
   public void cheatDigitsCollectAsHexAndOnlyTheExactCodeMatches() {
      Menu pause = new Menu(11);
      assertEquals(0L, HG.cheatCode);
      int[] keys = {24, 15, 17, 17, 21}; // * 1 3 3 7
      for (int i = 0; i < keys.length; ++i) {
         RenderUtil.handleKeyInput(pause, keys[i]);
      }
      // The star is collected as hex digit a and each digit shifts in 4 bits: 0xa1337.
      assertEquals(0xa1337L, HG.cheatCode);
      assertTrue(GameState.checkCheat(0xa1337aL));
      assertFalse("a digit typed before the code spoils it", GameState.checkCheat(0x5a1337aL));
      // Reset so that no other test starts with collected digits.
      HG.cheatCode = 0L;
   }

   /**
    * Opens a private static field of Gfx for the tests to read or replace.
    */
   static java.lang.reflect.Field gfx(String name) throws Exception {
      java.lang.reflect.Field f = Gfx.class.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   @Test
   public void anIndexedFrameHasItsOwnWidthAndHeight() throws Exception {
      gfx("frames").set(null, new short[] {20, 12, 0, 0, 0, 0, 0}); // frame 0: 20 x 12 at 0, 0
      // Flag 0x4000 makes the size come from frame 0 of the frame table; without it the sprite's
      // own width, 8, is used.
      assertEquals(20, Gfx.getFrameWidth(5, 0x4000));
      assertEquals(12, Gfx.getFrameHeight(5, 0x4000));
      assertEquals("a packed frame has the sprite's", 8, Gfx.getFrameWidth(5, 0));
      gfx("frames").set(null, null);
   }

   @Test
   public void imagesReleaseByGroupAndEveryVariantOfAMasterLoads() throws Exception {
      short[][] sprites = (short[][])gfx("sprites").get(null);
      // Index 8 holds the group mask; with the crate alone in 0x4000, requestImagesByMask and
      // loadImages release it. Mask 1 is put back afterwards.
      sprites[28][8] = 0x4000; // the crate alone in a group
      Gfx.requestImagesByMask(0x4000, false);
      Gfx.loadImages(false);
      assertFalse("released", Gfx.isImageLoaded(28));
      sprites[28][8] = 1;

      for (int i = 50; i <= 51; ++i) { // two free ids: recolored variants of the crate
         // Both entries name sprite 28 at index 10, so requesting them must load the master and
         // each of its variants.
         sprites[i] = new short[] {0, 0, 1, 1, 3, 0, 0, Gfx.F_ANIMATED, 0, 0, 28, 0};
         Gfx.requestImage(i, true);
      }
      Gfx.loadImages(false);
      assertTrue(Gfx.isImageLoaded(28));
      assertTrue(Gfx.isImageLoaded(50));
      assertTrue("the second variant too", Gfx.isImageLoaded(51));
      sprites[50] = sprites[51] = null;
   }
}
