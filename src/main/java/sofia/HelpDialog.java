/*
 * Shows fixed help text in an alert that stays on screen until the user dismisses it. The class
 * holds only a static string and a static method, and its private constructor means it is used
 * without creating instances.
 */
package sofia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

public class HelpDialog {
  /**
   * The text is built once from escaped literals joined with newlines, and the lines under each
   * heading are indented by two spaces.
   */
  private static String helpText =
    "\u041d\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u044f\n" +
    "  \u0421\u043a\u043e\u043a \u0434\u043e \u043a\u0440\u044a\u0441\u0442\u043e\u0432\u0438\u0449\u0435\n" +
    "  \u0432 \u0438\u0437\u0431\u0440\u0430\u043d\u043e \u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435\n" +
    "  (<,>,^,v \u0438\u043b\u0438 4,6,2,8)\n" +
    "\u0422\u044a\u0440\u0441\u0438 \u0443\u043b\u0438\u0446\u0430\n" +
    "  \u041f\u043e\u043a\u0430\u0437\u0432\u0430 \u0443\u043b\u0438\u0446\u0430 \u043f\u043e \u0438\u043c\u0435\n" +
    "  \u0438\u043b\u0438 \u0438\u0437\u0431\u0440\u0430\u043d\u0430 \u043e\u0442 \u043c\u0435\u043d\u044e\n" +
    "\u0420\u0430\u0439\u043e\u043d\u0438\n" +
    "  \u0418\u0437\u0431\u0438\u0440\u0430 \u0442\u0435\u043a\u0443\u0449 \u0440\u0430\u0439\u043e\u043d\n" + 
    "  \u043e\u0442 \u043c\u0435\u043d\u044e\n" + 
    "Zoom In\n" +
    "  \u041d\u0430\u0442\u0438\u0441\u043d\u0438 \"Select\" \u0438\u043b\u0438 5\n" +
    "Zoom Out\n" +
    "  \u041d\u0430\u0442\u0438\u0441\u043d\u0438 \"Select\" \u0438\u043b\u0438 5\n" +
    "  \u0441\u043b\u0435\u0434 \u043c\u0430\u0449\u0430\u0431 4\n" +
    "\u041d\u0443\u043b\u0435\u0432\u0430 \u0442\u043e\u0447\u043a\u0430(0)\n" +
    "  (\u0417\u0435\u043b\u0435\u043d \u043a\u0440\u044a\u0433)\n" +
    "  \u041c\u0435\u0441\u0442\u0438 \u043d\u0443\u043b\u0435\u0432\u0430\u0442\u0430 \u0442\u043e\u0447\u043a\u0430\n" +
    "  \u0432\u044a\u0440\u0445\u0443 \u0442\u0435\u043a\u0443\u0449\u0430\u0442\u0430 \u0442\u043e\u0447\u043a\u0430\n" +
    "\u0420\u0430\u0437\u0441\u0442\u043e\u044f\u043d\u0438\u0435(*)\n" +
    "  \u041e\u0442 \u0442\u043e\u0447\u043a\u0430 \u043d\u0443\u043b\u0430\n" +
    "  \u0434\u043e \u0442\u0435\u043a\u0443\u0449\u0430 \u0442\u043e\u0447\u043a\u0430\n" +
    "\u0418\u0437\u0445\u043e\u0434(#)\n" +
    "\n" +
    "Example Soft copyright";

  /**
   * Private, so no instance can be made and showHelp is called statically.
   */
  private HelpDialog() { }
  
  public static void showHelp(Display display) {
    Alert help = new Alert("СОФИЯ ПОМОЩ");
    // FOREVER overrides the device's default timeout, so the alert stays until the user dismisses
    // it.
    help.setTimeout(Alert.FOREVER);
    help.setString(helpText);
    // When an alert is made current this way, MIDP shows the screen that was current before once
    // the alert is dismissed.
    display.setCurrent(help);
  }
}
