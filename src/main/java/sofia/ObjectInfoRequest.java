package sofia;

import java.io.IOException;
import java.util.Vector;

/**
 * Asks the map server about one object and fills Sofialet.objectFields with its address, phone
 * and text, one line each of the answer. An empty answer leaves them null.
 */
class ObjectInfoRequest {
  ObjectInfoRequest(String url) {
    try {
      Vector lines = RouteRequest.fetch(url);
      for (int i = 0; i < lines.size() && i < 3; i++) {
        Sofialet.objectFields[i] = (String)lines.elementAt(i);
      }
    } catch (IOException e) {
      System.out.println("Map server: " + e);
    }
  }
}
