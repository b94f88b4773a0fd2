/*
 * Sends one text message in the background. The constructor stores its arguments, shows the given
 * screen and starts a thread whose run method opens a connection, sends and closes. No other call
 * is needed after construction.
 */
package sofia;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender implements Runnable {
  Display display;
  Displayable screen;
  String port;
  String address;
  String text;

  public SmsSender(Display display, Displayable screen, String port,
                   String address, String text) {
    this.display = display;
    this.screen = screen;
    this.port = port;
    this.text = text;
    this.address = address;
    // The screen is shown before the thread starts, so the display changes at once while the
    // sending happens off the calling thread.
    display.setCurrent(screen);
    new Thread(this).start();
  }

  public void run() {
    MessageConnection connection = null;
    TextMessage message = null;
    try {
      // The same address string both opens the connection and is set as the message destination.
      connection = (MessageConnection)Connector.open(address);
      message =
        (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
      message.setAddress(address);
      message.setPayloadText(text);
      connection.send(message);
    } catch (Throwable excep) {
      System.out.println("Send caught: ");
      excep.printStackTrace();
    }
    // The close step is skipped if opening the connection failed.
    if (connection != null) {
      try {
        connection.close();
      } catch (IOException excep) {
        System.out.println("Closing connection caught: ");
        excep.printStackTrace();
      }
    }
  }
}
