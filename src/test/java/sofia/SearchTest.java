/*
 * Checks the searches by name: a street in the loaded region, a street in every region, and the
 * objects among the icon markers. A single match moves the cursor onto the street and returns to
 * the map. Several matches give the "Намерени улици" list to pick from. No match keeps the typed
 * text in a box titled "Няма такава улица", which takes a new query at once. Cancelling returns to
 * the region held before a global search.
 */
package sofia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class SearchTest {
  @Test
  public void streetSearchByEmptyMissingOneOrSeveralMatches() throws Exception {
    Phone phone = Phone.start();
    phone.command("Търси улица");
    // An empty query goes straight back to the map, with no "Няма такава улица" box.
    phone.type("");
    assertTrue(phone.onMap());

    phone.command("Търси улица");
    phone.type("ОБОРИЩЕ");
    assertEquals("Няма такава улица", phone.title());
    assertEquals("ОБОРИЩЕ", ((TextBox)phone.screen()).getString());

    // The box takes the next query directly, and lower case matches upper-case street names.
    phone.type("витоша");
    assertTrue(phone.onMap());
    phone.assertCursor(1000, 200);
    assertTrue(Phone.map(), Phone.map().contains("ВИТОША"));

    // ЦАР ОСВОБОДИТЕЛ starts with a blue edge
    phone.command("Търси улица");
    phone.type("ЦАР");
    assertEquals("Намерени улици", phone.title());
    assertEquals(Arrays.asList("ЦАР ОСВОБОДИТЕЛ", "ЦАР ШИШМАН"), phone.entries());
    phone.pick("ЦАР ОСВОБОДИТЕЛ");
    assertTrue(phone.onMap());
    phone.assertCursor(1000, 3200);
    assertTrue(Phone.map(), Phone.map().contains("ЦАР ОСВОБОДИТЕЛ"));
  }

  @Test
  public void latinAndMixedLettersAreTransliterated() throws Exception {
    Phone phone = Phone.start();
    phone.command("Търси улица");
    // Latin "vitowa" lands where "витоша" did above, and "rakовски" mixes both alphabets in one
    // query.
    phone.type("vitowa");
    phone.assertCursor(1000, 200);
    phone.command("Търси улица");
    phone.type("rakовски");
    assertTrue(phone.onMap());
    phone.assertCursor(2500, 300);
    assertTrue(Phone.map(), Phone.map().contains("РАКОВСКИ"));
  }

  @Test
  public void globalSearchListsEachRegionAndLoadsThePickedOne() throws Exception {
    Phone phone = Phone.start();
    phone.command("Глобално търсене");
    phone.type("ВИТОША");
    // Each region's header " - " plus its name comes before its matches. So index 5 is the second
    // entry after " - ЛОЗЕНЕЦ", the header at index 4.
    assertEquals(Arrays.asList(" - ДРАГАЛЕВЦИ", "ВИТОША", " - КРАСНО СЕЛО", "ВИТОША",
        " - ЛОЗЕНЕЦ", "ВИТОША", " - СЛАВИЯ", "ВИТОША"), phone.entries());
    phone.pick(5);
    assertTrue(phone.onMap());
    assertEquals(8, phone.number("Sofialet", "regionIndex"));
    assertTrue(Phone.map(), Phone.painted.contains("ЛОЗЕНЕЦ"));
    phone.assertCursor(1000, 200);
    assertTrue(Phone.map(), Phone.map().contains("ВИТОША"));
  }

  @Test
  public void cancelRestoresTheRegionAfterAGlobalSearchOnly() throws Exception {
    Phone phone = Phone.start();
    phone.command("Райони");
    phone.pick("ЛОЗЕНЕЦ");
    assertTrue(Phone.map(), Phone.painted.contains("ЛОЗЕНЕЦ"));
    assertTrue(Phone.map(), Phone.map().contains("ЧЕРНИ ВРЪХ"));

    phone.command("Търси улица");
    // Cancelling a plain street search keeps the region chosen through "Райони".
    phone.command("Отказ");
    assertEquals(8, phone.number("Sofialet", "regionIndex"));

    phone.command("Глобално търсене");
    phone.type("НЯМА");
    assertEquals("Няма такава улица", phone.title());
    // Here the cancel is after a failed global search, and the region before it is restored with
    // its streets.
    phone.command("Отказ");
    assertEquals(8, phone.number("Sofialet", "regionIndex"));
    assertTrue(Phone.map(), Phone.map().contains("ЧЕРНИ ВРЪХ"));

    // A second search from the "Няма такава улица" box keeps the region to go back to
    phone.command("Глобално търсене");
    phone.type("НЯМА");
    phone.type("ВИТОША");
    phone.command("Отказ");
    assertTrue(phone.onMap());
    assertEquals(8, phone.number("Sofialet", "regionIndex"));
    assertTrue(Phone.map(), Phone.map().contains("ЧЕРНИ ВРЪХ"));
  }

  @Test
  public void objectsListsTheIconMarkersAndThenMovesDiagonally() throws Exception {
    Phone phone = Phone.start();
    phone.command("Обекти");
    // Each entry starts with a space; picking one puts the cursor on that marker.
    assertEquals(Arrays.asList(" КЪЩАТА", " ХОТЕЛ РИЛА"), phone.entries());
    phone.pick(" ХОТЕЛ РИЛА");
    phone.assertCursor(1000, 3200);
    // RIGHT leaves the marker for the next crossing, where both streets' names are painted.
    phone.key(Phone.RIGHT);
    phone.assertCursor(2500, 3100);
    assertTrue(Phone.map(), Phone.map().contains("ЦАР ОСВОБОДИТЕЛ"));
    assertTrue(Phone.map(), Phone.map().contains("РАКОВСКИ"));
  }
}
