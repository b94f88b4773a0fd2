/*
 * Checks "Аз съм тук". It asks for a phone number, then offers a text naming the streets west,
 * east, north and south of the cursor, and sends it. Standard output is swapped for a UTF-8 buffer
 * around each test, since the sent message is read from there as "SMS to", the number, a colon and
 * the text.
 */
package sofia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SmsTest {
  /**
   * The offered text at the start crossing: ГРАФ ИГНАТИЕВ both west and east, РАКОВСКИ both north
   * and south.
   */
  static final String HERE = "Аз съм тук:\n\nЗапад:\nГРАФ ИГНАТИЕВ\nИзток:\nГРАФ ИГНАТИЕВ\n"
      + "Север:\nРАКОВСКИ\nЮг:\nРАКОВСКИ\n";
  final ByteArrayOutputStream out = new ByteArrayOutputStream();
  PrintStream stdout;

  @Before
  public void recordStandardOutput() throws Exception {
    stdout = System.out;
    // Autoflush puts each print in the buffer at once, and UTF-8 on both sides keeps the Cyrillic
    // text intact.
    System.setOut(new PrintStream(out, true, "UTF-8"));
  }

  @After
  public void restoreStandardOutput() {
    System.setOut(stdout);
  }

  String sent() throws Exception {
    return out.toString("UTF-8");
  }

  @Test
  public void iAmHereSendsTheLocationAndReturnsToTheMap() throws Exception {
    Phone phone = Phone.start();
    phone.command("Аз съм тук");
    assertEquals("SMS тел.номер?", phone.title());
    phone.type("+359888123456");
    assertEquals("SMS текст?", phone.title());
    assertEquals(HERE, ((TextBox)phone.screen()).getString());
    phone.command("OK");
    // Sending finishes after the command returns, so the test waits. Matching first and last index
    // then proves the message went out once.
    phone.until(() -> sent().contains("SMS to "));
    assertEquals(sent().indexOf("SMS to "), sent().lastIndexOf("SMS to "));
    assertTrue(sent(), sent().contains("SMS to +359888123456:\n" + HERE));
    assertEquals("SMS", phone.title());
    phone.command("OK");
    assertTrue(phone.onMap());
  }

  @Test
  public void wrongNumbersCancelAndEmptyTextsSendNothing() throws Exception {
    Phone phone = Phone.start();
    // A number with a non-digit and an empty number each give the alert, whose OK returns to the
    // number box.
    String[] wrong = {"12*3", ""};
    phone.command("Аз съм тук");
    for (String number : wrong) {
      phone.type(number);
      assertEquals("Грешен тел.номер", ((Alert)phone.screen()).getString());
      phone.command("OK");
      assertEquals("SMS тел.номер?", phone.title());
    }
    phone.command("Отказ");
    assertTrue(phone.onMap());

    phone.command("Аз съм тук");
    phone.type("0888123456");
    // An empty text keeps the text box open, and cancelling from it sends nothing.
    phone.type("");
    assertEquals("SMS текст?", phone.title());
    phone.command("Отказ");
    assertTrue(phone.onMap());
    assertFalse(sent(), sent().contains("SMS to "));
  }
}
