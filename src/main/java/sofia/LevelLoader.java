package sofia;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Loads a region's map into MapView's static data from the resource "/" + its code + ".txt",
 * UTF-8 text with one item a line, tagged by its first letter:
 * B minX minY maxX maxY  the map bounds
 * H x y w e n s          the start point and the edges west, east, north and south of it
 *                        (-30000 for none)
 * N x y                  a node, numbered from 0 in the order given
 * E from to              an edge, numbered from 0; from keeps MapView's encoding
 * S 12,13,40 name        a street: its edges, then its name
 * P node                 a point
 * M node name            a marker
 * Any other line is a comment. The map server's answers are read with the same helpers.
 */
class LevelLoader {
  private static String line;
  private static int pos;

  LevelLoader(int region) {
    MapView.nodeCount = 0;
    MapView.edgeCount = 0;
    MapView.streetCount = 0;
    MapView.pointCount = 0;
    MapView.markerCount = 0;
    try {
      Vector lines = readLines(getClass().getResourceAsStream(
          "/" + Sofialet.regionCodes[region] + ".txt"));
      for (int i = 0; i < lines.size(); i++) {
        startLine((String)lines.elementAt(i));
        parseLine();
      }
    } catch (IOException e) {
      System.out.println("Map " + Sofialet.regionCodes[region] + ": " + e);
    }
    Sofialet.mapModel.saveHome();
    Sofialet.mapModel.updateStreetNames();
  }

  /**
   * The lines of a UTF-8 text, without their line ends; a last empty line is left out.
   */
  static Vector readLines(InputStream in) throws IOException {
    Vector lines = new Vector();
    InputStreamReader reader = new InputStreamReader(in, "UTF-8");
    StringBuffer buffer = new StringBuffer();
    int c;
    do {
      c = reader.read();
      if (c == '\n' || (c == -1 && buffer.length() > 0)) {
        lines.addElement(buffer.toString());
        buffer.setLength(0);
      } else if (c != '\r' && c != -1) {
        buffer.append((char)c);
      }
    } while (c != -1);
    reader.close();
    return lines;
  }

  static void startLine(String text) {
    line = text;
    pos = 0;
  }

  private void parseLine() {
    if (line.length() == 0) {
      return;
    }
    pos = 1;
    switch (line.charAt(0)) {
    case 'B':
      MapView.mapMinX = number();
      MapView.mapMinY = number();
      MapView.mapMaxX = number();
      MapView.mapMaxY = number();
      break;
    case 'H':
      MapView.cursorX = number();
      MapView.cursorY = number();
      MapView.westEdge = number();
      MapView.eastEdge = number();
      MapView.northEdge = number();
      MapView.southEdge = number();
      break;
    case 'N':
      MapView.nodeX[MapView.nodeCount] = number();
      MapView.nodeY[MapView.nodeCount++] = number();
      break;
    case 'E':
      MapView.edgeFrom[MapView.edgeCount] = number();
      MapView.edgeTo[MapView.edgeCount++] = number();
      break;
    case 'S':
      MapView.streetEdges[MapView.streetCount] = token();
      MapView.streetNames[MapView.streetCount++] = rest();
      break;
    case 'P':
      MapView.pointNodes[MapView.pointCount++] = number();
      break;
    case 'M':
      MapView.markerNodes[MapView.markerCount] = number();
      MapView.markerNames[MapView.markerCount++] = rest();
      break;
    default:
      break;
    }
  }

  static String token() {
    while (pos < line.length() && line.charAt(pos) == ' ') {
      pos++;
    }
    int start = pos;
    while (pos < line.length() && line.charAt(pos) != ' ') {
      pos++;
    }
    return line.substring(start, pos);
  }

  static int number() {
    return Integer.parseInt(token());
  }

  static String rest() {
    return line.substring(pos).trim();
  }
}
