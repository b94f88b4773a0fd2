/*
 * Stand-in for the phone's SMS service: MicroEmulator opens this class for "sms://" addresses,
 * and this one, ahead of microemu-jsr-120's on the classpath, takes its place. It sends nothing
 * anywhere: each text message sent is recorded as lines on standard output, "SMS to <number>:"
 * and then the text.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
  private String address;

  public javax.microedition.io.Connection open(String name) {
    address = name;
    return this;
  }

  public Message newMessage(String type) {
    return newMessage(type, address);
  }

  public Message newMessage(String type, String to) {
    Text message = new Text();
    message.setAddress(to);
    return message;
  }

  public int numberOfSegments(Message message) {
    return 1;
  }

  public Message receive() throws IOException {
    throw new IOException("the SMS stand-in receives nothing");
  }

  public void send(Message message) {
    String to = message.getAddress();
    System.out.println("SMS to " + to.substring(to.indexOf("//") + 2) + ":\n"
        + ((TextMessage)message).getPayloadText());
  }

  public void setMessageListener(MessageListener listener) {
  }

  public void close() {
  }

  static class Text implements TextMessage {
    private String address;
    private String text;

    public String getAddress() {
      return address;
    }

    public void setAddress(String address) {
      this.address = address;
    }

    public java.util.Date getTimestamp() {
      return null;
    }

    public String getPayloadText() {
      return text;
    }

    public void setPayloadText(String text) {
      this.text = text;
    }
  }
}
