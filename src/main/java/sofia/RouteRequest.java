package sofia;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Asks the map server for objects and puts them into MapView's markers for the objects view.
 * The answer is UTF-8 text, one object a line: its code, x and y on the map, then its type
 * letter followed by its name. Without an answer the markers stay empty and the view stays.
 */
class RouteRequest {
  RouteRequest(String url) {
    MapView.markerCount = 0;
    try {
      Vector lines = fetch(url);
      for (int i = 0; i < lines.size() && MapView.markerCount < 200; i++) {
        LevelLoader.startLine((String)lines.elementAt(i));
        MapView.markerCodes[MapView.markerCount] = LevelLoader.number();
        MapView.iconX[MapView.markerCount] = LevelLoader.number();
        MapView.iconY[MapView.markerCount] = LevelLoader.number();
        MapView.markerNames[MapView.markerCount++] = LevelLoader.rest();
      }
      MapView.iconMode = 1;
    } catch (IOException e) {
      System.out.println("Map server: " + e);
    }
    MapView.selectedMarker = -1;
  }

  /**
   * The lines of the server's answer to url.
   */
  static Vector fetch(String url) throws IOException {
    HttpConnection connection = (HttpConnection)Connector.open(url);
    try {
      return LevelLoader.readLines(connection.openInputStream());
    } finally {
      connection.close();
    }
  }
}
