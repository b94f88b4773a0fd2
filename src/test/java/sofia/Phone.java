package sofia;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Sofialet started in MicroEmulator (headless) as the phone starts it, driven through its
 * commands and keys. Each start loads the MIDlet's classes anew, as on a phone, so its state is
 * read by name. What the emulator paints of the map is recorded as its texts.
 */
@SuppressWarnings("unchecked")
class Phone {
  static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
  static final int KEY_1 = 49, KEY_3 = 51, KEY_7 = 55, KEY_9 = 57;
  static final int KEY_0 = 48, KEY_STAR = 42, KEY_POUND = 35;

  final MIDlet midlet;
  private static Phone last;
  /** The texts of the emulator's last paint of the map. */
  static volatile List<String> painted = new ArrayList<>();
  /** The picture of that paint. */
  static volatile BufferedImage shot;

  private Phone(MIDlet midlet) {
    this.midlet = midlet;
  }

  /** Starts Sofialet on a record store in memory ("memory") or in user.home ("file"). */
  static Phone start(String rms) throws Exception {
    if (last != null && !last.ended()) {
      // a phone runs one program at a time: the one left running ends first
      last.midlet.notifyDestroyed();
      last.until(last::ended);
    }
    if (DeviceFactory.getDevice() == null) {
      // the emulator alone first, so that its screen records the MIDlet's first paint too
      Headless.main(new String[0]);
      recordPaints();
    }
    Headless.main(new String[] {"--rms", rms, "sofia.Sofialet"});
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    if (!midlet.getClass().getName().equals("sofia.Sofialet")) {
      throw new AssertionError("not started: " + midlet);
    }
    Phone phone = new Phone(midlet);
    phone.until(() -> phone.screen() != null);
    phone.settle();
    last = phone;
    return phone;
  }

  static Phone start() throws Exception {
    return start("memory");
  }

  /** The MIDlet's display, null once it has ended. */
  DisplayAccess display() {
    MIDletContext context = MIDletBridge.getMIDletContext(midlet);
    MIDletAccess access = context == null ? null : context.getMIDletAccess();
    return access == null ? null : access.getDisplayAccess();
  }

  Displayable screen() {
    return display().getCurrent();
  }

  /** True while the map is the current screen. */
  boolean onMap() {
    return screen() != null && screen().getClass().getName().equals("sofia.GameCanvas");
  }

  /** The texts of the emulator's last paint of the map, joined by "|". */
  static String map() {
    return String.join("|", painted);
  }

  /** True once the program has ended and the emulator's launcher has taken over. */
  boolean ended() {
    return MIDletBridge.getCurrentMIDlet() != midlet || display() == null;
  }

  /** Presses and releases a key, then waits until the events and the worker are done. */
  void key(int keyCode) throws Exception {
    DisplayAccess display = display();
    display.keyPressed(keyCode);
    display.keyReleased(keyCode);
    settle();
  }

  /** The commands of the current screen. */
  List<Command> commands() throws Exception {
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    return new ArrayList<>((Vector<Command>)commands.invoke(screen()));
  }

  List<String> labels() throws Exception {
    List<String> labels = new ArrayList<>();
    for (Command c : commands()) {
      labels.add(c.getLabel());
    }
    return labels;
  }

  /** Chooses the command with this label on the current screen. */
  void command(String label) throws Exception {
    Displayable screen = screen();
    for (Command c : commands()) {
      if (c.getLabel().equals(label)) {
        display().commandAction(c, screen);
        settle();
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + title());
  }

  /** Picks the first entry of the current list with this text, then OK. */
  void pick(String entry) throws Exception {
    if (!entries().contains(entry)) {
      throw new AssertionError("no entry " + entry + " in " + entries());
    }
    pick(entries().indexOf(entry));
  }

  void pick(int index) throws Exception {
    ((javax.microedition.lcdui.List)screen()).setSelectedIndex(index, true);
    command("OK");
  }

  /** Types text into the current text box, then OK. */
  void type(String text) throws Exception {
    ((javax.microedition.lcdui.TextBox)screen()).setString(text);
    command("OK");
  }

  List<String> entries() {
    javax.microedition.lcdui.List list = (javax.microedition.lcdui.List)screen();
    List<String> entries = new ArrayList<>();
    for (int i = 0; i < list.size(); i++) {
      entries.add(list.getString(i));
    }
    return entries;
  }

  String title() {
    Displayable screen = screen();
    return screen == null ? null : screen.getTitle();
  }

  /** The screen the emulator paints into becomes one that records the map's texts. */
  private static void recordPaints() throws Exception {
    Field field = J2SEDeviceDisplay.class.getDeclaredField("context");
    field.setAccessible(true);
    Object deviceDisplay = DeviceFactory.getDevice().getDeviceDisplay();
    final Object context = field.get(deviceDisplay);
    if (Proxy.isProxyClass(context.getClass())) {
      return;
    }
    final Object screen = Proxy.newProxyInstance(Phone.class.getClassLoader(),
        new Class<?>[] {DisplayComponent.class}, (proxy, method, args) -> {
          if (method.getName().equals("repaintRequest")) {
            DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            if (display != null && display.getCurrent() instanceof Canvas) {
              final List<String> texts = new ArrayList<>();
              J2SEMutableImage image = new J2SEMutableImage(
                  display.getCurrent().getWidth(), display.getCurrent().getHeight());
              Graphics2D g = (Graphics2D)image.getImage().getGraphics();
              g.setClip(0, 0, display.getCurrent().getWidth(), display.getCurrent().getHeight());
              display.paint(new J2SEDisplayGraphics(g, image) {
                public void drawString(String text, int x, int y, int anchor) {
                  texts.add(text);
                  super.drawString(text, x, y, anchor);
                }
              });
              painted = texts;
              shot = (BufferedImage)image.getImage();
            }
          }
          return null;
        });
    field.set(deviceDisplay, Proxy.newProxyInstance(Phone.class.getClassLoader(),
        new Class<?>[] {EmulatorContext.class}, (proxy, method, args) ->
          method.getName().equals("getDisplayComponent") ? screen : method.invoke(context, args)));
  }

  /** A static field of one of the MIDlet's classes, such as get("MapView", "cursorX"). */
  Object get(String className, String field) throws Exception {
    Field f = midlet.getClass().getClassLoader().loadClass("sofia." + className)
        .getDeclaredField(field);
    f.setAccessible(true);
    return f.get(null);
  }

  int number(String className, String field) throws Exception {
    return (Integer)get(className, field);
  }

  void assertCursor(int x, int y) throws Exception {
    if (number("MapView", "cursorX") != x || number("MapView", "cursorY") != y) {
      throw new AssertionError("cursor at " + get("MapView", "cursorX") + ","
          + get("MapView", "cursorY") + ", not " + x + "," + y);
    }
  }

  /** Waits until the MIDlet's worker thread has finished and the display has caught up. */
  void settle() throws Exception {
    Field worker = midlet.getClass().getDeclaredField("worker");
    worker.setAccessible(true);
    // a key can start the worker from the event thread: the events first, then the worker
    catchUp();
    until(() -> ended() || worker.get(midlet) == null);
    catchUp();
  }

  private void catchUp() throws Exception {
    // twice: a repaint that the first round's events ask for is done before the second
    for (int round = 0; round < 2; round++) {
      DisplayAccess display = display();
      if (display == null) {
        return;
      }
      final boolean[] done = {false};
      display.getDisplay().callSerially(() -> done[0] = true);
      until(() -> done[0] || ended());
    }
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  void until(Condition condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out on " + title());
      }
      Thread.sleep(10);
    }
  }
}
