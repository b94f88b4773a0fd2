/*
 * Checks the objects Sofialet gets from the map server, answered here by a MapServer that serves
 * stubs/objects.txt. The JVM proxy settings send the program's HTTP requests to that server,
 * whatever host its URLs name. The MapServer keeps only objects of the asked map and box, of the
 * asked type if one is given, and, when Obj is given, only objects sharing an entry of the lines
 * field with that object. Its second request answers one object's address, phone and text, one a
 * line. All tests share the one server started before them.
 */
package sofia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import mapserver.MapServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class ObjectsTest {
  static MapServer server;
  /**
   * The texts of the emulator's messages; the call test looks for its tel: URL here.
   */
  static final List<String> messages = new ArrayList<>();

  @BeforeClass
  public static void startMapServer() throws Exception {
    // Port 0 lets the system choose a free port, which port() then reports for the proxy setting.
    server = new MapServer(0, "stubs/objects.txt");
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.port()));
    Message.addListener((level, title, text, error) -> messages.add(text));
  }

  @AfterClass
  public static void stopMapServer() {
    server.stop();
  }

  static String form(Phone phone) {
    Form form = (Form)phone.screen();
    StringBuilder text = new StringBuilder(form.getTitle());
    for (int i = 0; i < form.size(); i++) {
      text.append('|').append(form.get(i).getLabel()).append(((StringItem)form.get(i)).getText());
    }
    return text.toString();
  }

  @Test
  public void internetShowsTheObjectsOfATypeOrElseTheStreetMap() throws Exception {
    Phone phone = Phone.start();
    phone.command("Интернет");
    phone.pick("Спирки");
    assertTrue(phone.onMap());
    // iconMode 1 is the objects view, and the three markers are the lines of the server's answer,
    // with the cursor put on the first object.
    assertEquals(1, phone.number("MapView", "iconMode"));
    assertEquals(3, phone.number("MapView", "markerCount"));
    phone.assertCursor(2600, 1700);
    // The hint to press 5 is painted beside the selected object.
    assertTrue(Phone.map(), Phone.map().contains("СПИРКА НДК|5 ЗА ПОВЕЧЕ ИНФОРМАЦИЯ"));

    phone.command("Интернет");
    phone.pick("Хотели");
    // An answer without objects leaves the street map showing, with iconMode 0.
    assertEquals(0, phone.number("MapView", "iconMode"));
    assertTrue(Phone.map(), Phone.map().contains("ГРАФ ИГНАТИЕВ"));

    // The socket closes before use, so nothing listens on its port; the request fails, and
    // RouteRequest's IOException path leaves the street map. The finally block restores the
    // server's port for the other tests.
    try (ServerSocket closed = new ServerSocket(0)) {
      System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
    }
    try {
      phone.command("Интернет");
      phone.pick("Спирки");
      assertEquals(0, phone.number("MapView", "iconMode"));
      assertTrue(Phone.map(), Phone.map().contains("ГРАФ ИГНАТИЕВ"));
    } finally {
      System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }
  }

  @Test
  public void objectsPaintWhereAStreetTurns() throws Exception {
    Phone phone = Phone.start();
    // at ВИТОША's corner the north and the east street are the same
    phone.command("Търси улица");
    phone.type("ВИТОША");
    phone.command("Интернет");
    phone.pick("Спирки");
    // After the search, the cursor is at ВИТОША's corner, and the object there is the first one
    // selected.
    phone.assertCursor(1500, 1700);
    assertTrue(Phone.map(), Phone.map().contains("СПИРКА ЛЪВОВ МОСТ|5 ЗА ПОВЕЧЕ ИНФОРМАЦИЯ"));
  }

  @Test
  public void markerMovesGoToTheNearestObjectThatWay() throws Exception {
    Phone phone = Phone.start();
    phone.command("Интернет");
    phone.pick("Спирки");
    // left takes the one to the left, not the nearer one above
    phone.key(Phone.KEY_4);
    phone.assertCursor(1500, 1700);
    assertTrue(Phone.map(), Phone.map().contains("СПИРКА ЛЪВОВ МОСТ"));
    // Keys 3, 8 and 2 step between the objects; 2 and 8 go opposite ways between the same pair,
    // (2550, 2000) and (2600, 1700).
    phone.key(Phone.KEY_3);
    phone.assertCursor(2550, 2000);
    phone.key(Phone.KEY_8);
    phone.assertCursor(2600, 1700);
    phone.key(Phone.KEY_2);
    phone.assertCursor(2550, 2000);
    assertTrue(Phone.map(), Phone.map().contains("СПИРКА СВЕТА НЕДЕЛЯ|5 ЗА ПОВЕЧЕ ИНФОРМАЦИЯ"));
  }

  @Test
  public void giveObjectShowsAllObjectsThenTheSelectedOnesFormAndCalls() throws Exception {
    Phone phone = Phone.start();
    phone.command("Дай обект");
    assertTrue(phone.onMap());
    // Without a type, every object of the map comes back: five markers, none selected yet.
    assertEquals(5, phone.number("MapView", "markerCount"));
    assertEquals(-1, phone.number("MapView", "selectedMarker"));

    phone.key(Phone.KEY_8);
    phone.key(Phone.KEY_5);
    // The form shows the title, then only the lines the object has. With no phone, it offers
    // "Пътувам за?"; the restaurant below has a phone and offers "Позвъни" instead.
    assertEquals("СПИРКА НДК|Адр: бул. Витоша 90|Текст: Автобуси 1, 2", form(phone));
    assertEquals(Arrays.asList("Пътувам за?", "Изход"), phone.labels());
    phone.command("Изход");
    assertTrue(phone.onMap());

    phone.key(Phone.KEY_9);
    phone.command("Дай обект");
    assertEquals("РЕСТОРАНТ ГОДЖА|Адр: ул. Раковски 1|Тел: 029801234|Текст: Българска кухня",
        form(phone));
    assertEquals(Arrays.asList("Позвъни", "Изход"), phone.labels());
    phone.command("Позвъни");
    // The call shows only as an emulator message ending in its tel: URL, which may come later, so
    // the test waits for it.
    phone.until(() -> messages.stream().anyMatch(m -> m.endsWith("URL: tel:029801234")));
    phone.command("Изход");
    assertTrue(phone.onMap());
  }

  @Test
  public void travelLoadsTheDestinationWithTheObjectsOnTheSameLines() throws Exception {
    Phone phone = Phone.start();
    phone.command("Дай обект");
    phone.key(Phone.DOWN);
    phone.key(Phone.SELECT);
    phone.command("Пътувам за?");
    phone.pick("ЛОЗЕНЕЦ");
    assertTrue(phone.onMap());
    assertEquals(8, phone.number("Sofialet", "regionIndex"));
    // In the new region, only the two objects sharing a line with the chosen one stay as markers.
    assertEquals(2, phone.number("MapView", "markerCount"));
    phone.assertCursor(3000, 2500);
    assertTrue(Phone.map(), Phone.painted.contains("ЛОЗЕНЕЦ"));
    assertTrue(Phone.map(), Phone.painted.contains("СПИРКА ЗООПАРКА"));

    phone.key(Phone.SELECT);
    phone.command("Пътувам за?");
    phone.pick("ИЗТОК");
    assertEquals(5, phone.number("Sofialet", "regionIndex"));
    // Where no object shares a line, the street map shows, with iconMode 0.
    assertEquals(0, phone.number("MapView", "iconMode"));
    assertTrue(Phone.map(), Phone.map().contains("ДРАГАН ЦАНКОВ"));
  }
}
