/*
 * Drives Sofialet's map screen through Phone. Each test starts the program in the emulator,
 * presses keys or picks commands by label, then checks MapView's static fields, read by name, or
 * the texts and pixels of the last paint. Phone.start first ends any program still running. Each
 * key or command waits for the worker and the display events before returning, so the assertions
 * after it see the finished state. The coordinates asserted here come from the region map loaded
 * at start, whose start crossing is (2600, 1800).
 */
package sofia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class MapTest {
  @Test
  public void firstStartShowsTheCentreWithItsHintAndStreets() throws Exception {
    Phone phone = Phone.start();
    assertTrue(phone.onMap());
    // Phone.painted holds the separate texts of the last paint, so contains on it needs a whole
    // text, while map() joins them and matches any part, such as "^ РАКОВСКИ".
    assertTrue(Phone.map(), Phone.painted.contains("ЦЕНТЪР"));
    assertTrue(Phone.map(), Phone.map().contains("ГРАФ ИГНАТИЕВ"));
    assertTrue(Phone.map(), Phone.map().contains("^ РАКОВСКИ"));
  }

  @Test
  public void aSecondStartAsksForThePasswordAndEndsWithoutIt() throws Exception {
    // Deleting the emulator's file store makes the next start a first one; the reverse order
    // deletes children before their directories, so each directory is empty when its turn comes.
    File home = new File(System.getProperty("user.home"), ".microemulator");
    if (home.exists()) {
      try (Stream<Path> files = Files.walk(home.toPath())) {
        files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
    }
    // A first start on an empty store goes straight to the map, and ending it with "Изход" keeps
    // the store for the starts below.
    Phone first = Phone.start("file");
    assertTrue(first.onMap());
    first.command("Изход");
    assertTrue(first.ended());

    // null here means choosing "Отказ" instead of typing; an empty answer, a wrong one and the
    // cancel each end the program.
    String[] answers = {"", "1", null};
    for (String answer : answers) {
      Phone phone = Phone.start("file");
      Form form = (Form)phone.screen();
      assertEquals("Enter password", form.getTitle());
      // Only the start of the form's second item is compared; whatever follows "KEY=" is left
      // unchecked.
      assertTrue(((StringItem)form.get(1)).getText().startsWith("PIN=4901\nKEY="));
      if (answer == null) {
        phone.command("Отказ");
      } else {
        ((TextField)form.get(0)).setString(answer);
        phone.command("OK");
      }
      assertTrue(phone.ended());
    }
  }

  @Test
  public void keys2468FollowTheStreetsToTheNextCrossing() throws Exception {
    Phone phone = Phone.start();
    // ГРАФ ИГНАТИЕВ west, then east across the start crossing to its east end
    phone.key(Phone.KEY_4);
    phone.assertCursor(1100, 1700);
    phone.key(Phone.KEY_6);
    phone.assertCursor(2600, 1800);
    phone.key(Phone.KEY_6);
    phone.assertCursor(3900, 1700);
    // The arrow beside a street's name changes with the place on the street: "<" at this east end,
    // ">" at the west end below, and both at a middle crossing.
    assertTrue(Phone.map(), Phone.map().contains("< ГРАФ ИГНАТИЕВ"));
    assertTrue(Phone.map(), Phone.map().contains("ЦАР ШИШМАН"));
    phone.key(Phone.KEY_2);
    phone.assertCursor(4000, 3200);
    phone.key(Phone.KEY_4);
    phone.assertCursor(2500, 3100);
    assertTrue(Phone.map(), Phone.map().contains("< ЦАР ОСВОБОДИТЕЛ>"));
    phone.key(Phone.KEY_4);
    phone.assertCursor(1000, 3200);
    phone.key(Phone.KEY_8);
    phone.assertCursor(1100, 1700);
    assertTrue(Phone.map(), Phone.map().contains("> ГРАФ ИГНАТИЕВ"));
    // 10321 is the seven steps' lengths, each cut to whole metres and then added: six steps of
    // 1503 (1500 one way, 100 the other) and one of 1303 (1300 and 100).
    phone.key(Phone.KEY_STAR);
    assertTrue(Phone.map(), Phone.map().contains("РАЗСТОЯНИЕ: 10321 m."));
  }

  @Test
  public void fiveOrSelectCyclesTheZoomAndTheLensCommandsStepIt() throws Exception {
    Phone phone = Phone.start();
    int[] zooms = {2, 4, 8, 1};
    for (int zoom : zooms) {
      // Presses go 5, 5, SELECT, 5, so both keys step the same cycle, which wraps from 8 back to
      // 1.
      phone.key(zoom < 8 ? Phone.KEY_5 : Phone.SELECT);
      assertEquals(zoom, phone.number("MapView", "zoom"));
    }
    phone.command("Лупа навътре");
    assertEquals(2, phone.number("MapView", "zoom"));
    phone.command("Лупа навън");
    // The second "Лупа навън" leaves the zoom at 1: zooming out stops there instead of wrapping.
    phone.command("Лупа навън");
    assertEquals(1, phone.number("MapView", "zoom"));
  }

  @Test
  public void zoomedEdgesFromNodeZeroAreDrawnThick() throws Exception {
    Phone phone = Phone.start();
    phone.key(Phone.DOWN);
    // From zoom 1, SELECT steps to 2, as the zoom test above shows.
    phone.key(Phone.SELECT);
    // the distance box takes the place of the highlighted streets, so АЛАБИН is drawn plainly
    phone.key(Phone.KEY_STAR);
    int black = 0;
    // below the distance box, left of the cursor: АЛАБИН, from node 0
    for (int y = Phone.shot.getHeight() / 2; y < Phone.shot.getHeight(); y++) {
      // Masking drops the alpha byte before comparing with black, so two hits mean a line two
      // pixels wide.
      if ((Phone.shot.getRGB(10, y) & 0xffffff) == 0) {
        black++;
      }
    }
    assertEquals(2, black);
  }

  @Test
  public void zeroPointAndDistanceByKeyAndCommand() throws Exception {
    Phone phone = Phone.start();
    phone.key(Phone.RIGHT);
    // Key 0 makes the cursor's place the zero point. One step left then measures 1303, the step
    // from (3900, 1700) back to (2600, 1800), cut to whole metres.
    phone.key(Phone.KEY_0);
    assertEquals(3900, phone.number("MapView", "homeX"));
    phone.key(Phone.LEFT);
    phone.command("Разстояние(*)");
    assertTrue(Phone.map(), Phone.map().contains("РАЗСТОЯНИЕ: 1303 m."));
    phone.command("Точка нула(0)");
    assertEquals(2600, phone.number("MapView", "homeX"));
    // Setting the zero point at the cursor brings the distance back to 0.
    phone.key(Phone.KEY_STAR);
    assertTrue(Phone.map(), Phone.map().contains("РАЗСТОЯНИЕ: 0 m."));
  }

  @Test
  public void helpShowsItsAlertAndExitOrPoundEnd() throws Exception {
    Phone phone = Phone.start();
    phone.command("Помощ");
    assertEquals("СОФИЯ ПОМОЩ", ((Alert)phone.screen()).getTitle());
    phone.command("OK");
    assertTrue(phone.onMap());
    phone.command("Изход");
    assertTrue(phone.ended());
    phone = Phone.start();
    // "#" ends the program as "Изход" does.
    phone.key(Phone.KEY_POUND);
    assertTrue(phone.ended());
  }
}
