/*
 * MapView keeps the whole map in static parallel arrays: node coordinates, edges as from/to node
 * pairs, streets as a name plus an edge-list string, and markers placed either at nodes or at
 * iconX/iconY. paint draws that map, the cursor and label boxes onto a MIDP Graphics. Cursor moves
 * come from routeToTarget (along the current edge to the next crossing), routeDiagonal (to a
 * street node in a quadrant), moveCursor and moveToNearestMarker (between icons in iconMode 1),
 * and searchNodes or moveToNamedMarker (by name). Most moves refill the cand slots through
 * classifyEdge and assignCandidate, copy them into westEdge to southEdge, and call
 * updateStreetNames so paint can highlight and label the streets around the cursor. Scratch fields
 * such as pointX, otherX, hitX and the fraction fields are overwritten by each helper, and
 * intersect relies on routeToTarget having set them just before the call.
 */
package sofia;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

// The map rendering and navigation engine.
// Paints the current view onto a Graphics object, moves the cursor along
// streets or between markers, and handles street name search.
class MapView
{
    /**
     * The image most recently loaded, shared by paint and addIconItems. In iconMode 1, paint
     * reuses it for the next marker while that marker's first character equals lastIconPrefix, and
     * sets it to null after that loop so each paint starts with a fresh load.
     */
    static Image icon = null;
    /**
     * Arrow that showStreetName appends to a label when that label also stands for the opposite
     * direction; it is reset to empty on each call.
     */
    String overflowSuffix = "";
    /**
     * Drawn in place of any street name whose first character is '$'; its width is measured
     * together with the label's arrow prefix.
     */
    String unnamedLabel = "\u0411\u0435\u0437 \u0438\u043c\u0435";
    /**
     * Text of the box that paint draws at the bottom left while a marker is selected in iconMode
     * 1.
     */
    String moreInfoLabel = "5 \u0417\u0410 \u041f\u041e\u0412\u0415\u0427\u0415 \u0418\u041d\u0424\u041e\u0420\u041c\u0410\u0426\u0418\u042f";
    /**
     * Arrow prefixes put in front of street names: left for west, right for east, up for north,
     * down for south. The right and down arrows also serve as the merge suffix.
     */
    String leftArrow = "< ";
    String rightArrow = "> ";
    String upArrow = "^ ";
    String downArrow = "v ";
    /**
     * First character of the marker name whose icon paint drew last in iconMode 1; together with
     * icon it lets the next marker with the same prefix skip reloading the image.
     */
    String lastIconPrefix = "";
    int deviceWidth;
    int deviceHeight;
    Font theFont;
    int rowHeight;
    /**
     * Padding in pixels. smallSpace is the text inset inside a box, and bigSpace is added to every
     * measured text width so each box is wider than its text.
     */
    int smallSpace = 2;
    int bigSpace = 4;
    /**
     * When true, the next paint draws the region name box instead of the nearest-marker label and
     * then clears the flag, so the hint appears only once.
     */
    public static boolean showHint = true;
    /**
     * Map bounds in map units. The y axis grows upward because toScreenY subtracts from
     * deviceHeight, so a larger y lies further north.
     */
    public static int mapMinX = 0;
    public static int mapMinY = 0;
    public static int mapMaxX = 5050;
    public static int mapMaxY = 3360;
    /**
     * Visible map rectangle. updateViewport sets it, then computeScale stretches one axis to the
     * screen's aspect ratio; isOutside and isSegmentOutside test against it.
     */
    public static int viewMinX;
    public static int viewMinY;
    public static int viewMaxX;
    public static int viewMaxY;
    // Fixed point values used by the intersection test (1000 == 1.0)
    int fixedOne = 1000;
    /**
     * 1015 lets a crossing lie up to 1.5% beyond an end. 985 and 15 are the snap limits: a
     * crossing within 1.5% of either end is moved onto that end.
     */
    int fixedMax = 1015;
    int fixedSnapHigh = 985;
    int fixedSnapLow = 15;
    /**
     * Map-to-screen scale, as 1024 times the screen pixels per map unit, computed by computeScale.
     */
    int scaleX;
    int scaleY;
    /**
     * Screen offsets that make the view minimum land at screen x 0 and at the screen's bottom row.
     */
    int offsetX;
    int offsetY;
    /**
     * At 1 the whole map is shown without culling, and edges and markers whose node reference is
     * negative are hidden. A larger value shows a window of 1/(2*zoom) of the map span on each
     * axis, centred on the cursor. searchNodes raises the value to 2 to show a hidden street.
     */
    public static int zoom = 1;
    /**
     * Straight-line map units walked by routeToTarget since the last saveHome.
     */
    public static int distance = 0;
    /**
     * When 1, the next paint draws the small cursor and a distance box instead of the street
     * labels, then resets this field to 0.
     */
    public static int showDistance = 0;
    /**
     * Set to 1 by moveToNamedMarker and back to 0 by reset.
     */
    public static int jumpedToMarker = 0;
    /**
     * Home point, drawn as a green dot; saveHome moves it to the cursor.
     */
    public static int homeX = 1636;
    public static int homeY = 1312;
    /**
     * Cursor position in map units. Every move method writes it, and paint centres the zoomed view
     * on it.
     */
    public static int cursorX = 1636;
    public static int cursorY = 1312;
    /**
     * Set by selectTargetEdge: the edge being followed and its far end node. computeBox, intersect
     * and restoreCandidate read them.
     */
    public static int targetNode = -1;
    public static int targetEdge = -30000;
    /**
     * Index of the marker the cursor sits on after moveCursor or moveToNearestMarker, or -1 for
     * none; paint shows its name in iconMode 1.
     */
    public static int selectedMarker = -1;
    /**
     * Scratch node indexes for paint's loops, holding the decoded values of edgeFrom, pointNodes
     * and markerNodes.
     */
    int nodeIndex;
    int markerNode;
    /**
     * Position of the nearest crossing routeToTarget has accepted so far, in thousandths of the
     * cursor-to-target segment.
     */
    int bestFraction = 300000;
    /**
     * Written by intersect. edgeFraction is where the crossing lies along the cursor-to-target
     * path, and segmentFraction is where it lies along the tested edge from pointX/pointY to
     * otherX/otherY. Both use 1000 as the whole length.
     */
    int edgeFraction;
    int segmentFraction;
    /**
     * Crossing point in map units, written by intersect, or by routeToTarget when an edge shares
     * the node just snapped to.
     */
    int hitX;
    int hitY;
    /**
     * Filled by parseStreetEdges with one street's edge indexes. The array holds 30 entries, so no
     * street may list more than 30 edges.
     */
    int pathEdgeCount;
    int[] pathEdges = new int[30];
    // Streets shown to the west, east, north and south of the cursor
    public static int westStreet = 349;
    public static int eastStreet = 349;
    public static int northStreet = 300;
    public static int southStreet = 300;
    // Edges leading west, east, north and south from the cursor
    public static int westEdge = 594;
    public static int eastEdge = 594;
    public static int northEdge = 511;
    public static int southEdge = 511;
    /**
     * Candidate edges gathered while a move is worked out. -30000 means empty. A positive value is
     * an edge placed by assignCandidate. A negative value is an edge stored by selectTargetEdge or
     * restoreCandidate; assignCandidate never overwrites it, and it is made positive when copied
     * into the slots.
     */
    int candWest = -30000;
    int candEast = -30000;
    int candNorth = -30000;
    int candSouth = -30000;
    /**
     * Cursor screen position in the current paint, before the zoom-1 translation. The
     * nearest-marker test and the selected-marker pointer lines use it.
     */
    int cursorScreenX;
    int cursorScreenY;
    /**
     * Scratch coordinates shared by paint, highlight, routeDiagonal, routeToTarget, isOutsideBox
     * and intersect. Inside routeToTarget they hold the current edge's two ends, which
     * isOutsideBox and intersect then read.
     */
    int pointX;
    int pointY;
    int otherX;
    int otherY;
    /**
     * Offset applied at zoom 1 to centre the map horizontally and lift it by one label row. The
     * overlay lines add it back by hand after the translation is undone.
     */
    int translateX = 0;
    int translateY = 0;
    /**
     * Bounding box of the cursor-to-target segment, built by computeBox and read by isOutsideBox.
     */
    int boxMinX = 0;
    int boxMaxX = 0;
    int boxMinY = 0;
    int boxMaxY = 0;
    /**
     * Width of the previous label box on the same row, so a right-aligned label can be narrowed to
     * avoid covering it.
     */
    int lastLabelWidth = 0;
    /**
     * A value of 1 tells showStreetName to draw unnamedLabel; unnamedWidth holds that label's box
     * width.
     */
    int unnamedFlag = 0;
    int unnamedWidth = 0;
    /**
     * Set to 1 when the first label of a row also carries the other direction's arrow; the row's
     * second showStreetName call then draws nothing.
     */
    int labelsMerged = 0;
    /**
     * Squared screen distance and index of the named icon marker nearest the cursor in this paint;
     * 30000 means none was found.
     */
    int nearestMarkerDist = 30000;
    int nearestMarker = 30000;
    int nearestMarkerX = 0;
    int nearestMarkerY = 0;
    /**
     * Node coordinates in map units, indexed by node number, with a capacity of 1550.
     */
    public static int[] nodeX = new int[1550];
    public static int[] nodeY = new int[1550];
    // Edge start nodes; negative values and values above 4999 carry extra flags
    public static int[] edgeFrom = new int[1250];
    /**
     * End node of each edge, used as a plain index with no flags. Readers of edgeFrom decode it as
     * follows: a negative value v stands for node -v-1 and is hidden at zoom 1; then a value above
     * 4999 has 5000 subtracted and is drawn in blue by paint.
     */
    public static int[] edgeTo = new int[1250];
    /**
     * Node of each marker in iconMode 0. A negative value v means node -v-1 and hides the marker
     * at zoom 1.
     */
    public static int[] markerNodes = new int[200];
    /**
     * Nodes drawn as small dots: yellow normally, magenta when stored negative (-v-1), and cyan
     * when that decoded value exceeds 4999 (5000 subtracted).
     */
    public static int[] pointNodes = new int[100];
    /**
     * Street names; a name starting with '$' is shown as unnamedLabel. Every entry below
     * streetCount must be set before painting or searching, because these methods call methods on
     * it.
     */
    public static String[] streetNames = new String[550];
    // Each street's edge indices, separated by non-digit characters
    public static String[] streetEdges = new String[550];
    /**
     * Numbers of entries in use. The arrays above have fixed capacities that these counts must not
     * exceed.
     */
    public static int nodeCount = 888;
    public static int edgeCount = 595;
    public static int streetCount = 500;
    public static int pointCount = 70;
    /**
     * At 0, markers sit at their nodes as text or '~' icons. At 1, they sit at iconX/iconY as
     * icons chosen by first letter, and moveCursor and moveToNearestMarker jump between them.
     */
    public static int iconMode = 0;
    public static int markerCount = 200;
    public static String[] markerNames = new String[200];
    public static int[] markerCodes = new int[200];
    /**
     * Marker positions in map units, used in iconMode 1.
     */
    public static int[] iconX = new int[200];
    public static int[] iconY = new int[200];

    public MapView(int wdt, int hgt)
    {
        deviceWidth = wdt;
        deviceHeight = hgt;
        // rowHeight is the height of every label box.
        theFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        rowHeight = theFont.getHeight() + smallSpace;
        // reset clears names only up to the current counts, which are 500 streets and 200 markers
        // by default.
        reset();
    }

    // Reset all the structures
    public void reset()
    {
        // Only the name and edge strings are cleared. Coordinates, edges and counts stay, so the
        // names must be refilled before paint or search read them again.
        for (int i = 0; i < streetCount; i++) {
            streetNames[i] = null;
            streetEdges[i] = null;
        }
        for (int i = 0; i < markerCount; i++) {
            markerNames[i] = null;
        }
        jumpedToMarker = 0;
        iconMode = 0;
    }

    // Clear the markers
    public void clearMarkers()
    {
        // With markerCount at 0 every marker loop skips, while the other marker arrays keep their
        // values.
        for (int i = 0; i < markerCount; i++) {
            markerNames[i] = null;
        }
        markerCount = 0;
    }

    // Painting functions
    public void paint(Graphics graphics)
    {
        // Layers are drawn back to front. Background, cursor, home, edges, highlighted streets,
        // points and markers go in map space; the overlay boxes go in screen space after the
        // translation is undone. Each later layer covers the earlier ones.
        graphics.setFont(theFont);
        graphics.setGrayScale(255);
        graphics.fillRect(0, 0, deviceWidth, deviceHeight);
        // updateViewport must run before computeScale, which may extend viewMaxX or viewMaxY, so
        // the culling below uses the stretched rectangle.
        updateViewport();
        computeScale(viewMinX, viewMinY, viewMaxX, viewMaxY);
        translateX = 0;
        translateY = 0;
        // otherX and otherY are the screen position of the map's top-right corner. For example, on
        // a 240-pixel screen with that corner at x 200, translateX is 20, which centres the map.
        // If the map's top sits lower than one label row plus 2, the drawing is lifted by that
        // amount, which puts the map's bottom edge just above the bottom label row.
        if (zoom == 1) {
            otherX = toScreenX(mapMaxX);
            otherY = toScreenY(mapMaxY);
            if (deviceWidth > otherX) {
                translateX = (deviceWidth - otherX) / 2;
            }
            if (otherY > rowHeight + smallSpace) {
                translateY = rowHeight + smallSpace;
            }
            graphics.translate(translateX, -translateY);
        }

        // The cursor
        graphics.setColor(255, 255, 0);
        cursorScreenX = toScreenX(cursorX);
        cursorScreenY = toScreenY(cursorY);
        // Normally a yellow circle with a red outline, with a crosshair only in iconMode 0. While
        // a distance is being shown, the cursor is a small green dot like the home point.
        if (showDistance == 0) {
            graphics.fillArc(cursorScreenX - 10, cursorScreenY - 10, 20, 20, 0, 360);
            graphics.setColor(255, 0, 0);
            graphics.drawArc(cursorScreenX - 10, cursorScreenY - 10, 20, 20, 0, 360);
            if (iconMode == 0) {
                graphics.drawLine(cursorScreenX - 12, cursorScreenY, cursorScreenX + 12, cursorScreenY);
                graphics.drawLine(cursorScreenX, cursorScreenY - 12, cursorScreenX, cursorScreenY + 12);
            }
        } else {
            graphics.setColor(0, 255, 0);
            graphics.fillArc(cursorScreenX - 5, cursorScreenY - 5, 10, 10, 0, 360);
            graphics.setColor(0, 0, 0);
            graphics.drawArc(cursorScreenX - 5, cursorScreenY - 5, 10, 10, 0, 360);
        }

        // The home point
        pointX = toScreenX(homeX);
        pointY = toScreenY(homeY);
        graphics.setColor(0, 255, 0);
        graphics.fillArc(pointX - 5, pointY - 5, 10, 10, 0, 360);
        graphics.setColor(0, 0, 0);
        graphics.drawArc(pointX - 5, pointY - 5, 10, 10, 0, 360);

        // The streets
        for (int i1 = 0; i1 < edgeCount; i1++) {
            // Hidden edges (negative edgeFrom) are skipped only at zoom 1. At zoom 1 no culling is
            // needed, because the whole map is in view.
            nodeIndex = edgeFrom[i1];
            if (nodeIndex >= 0 || zoom != 1) {
                if (nodeIndex < 0) {
                    nodeIndex = -nodeIndex - 1;
                }
                graphics.setColor(0, 0, 0);
                if (nodeIndex > 4999) {
                    nodeIndex -= 5000;
                    graphics.setColor(0, 0, 255);
                }
                // Culling applies only when zoomed, using the edge's decoded end nodes.
                if (zoom <= 1 || !isSegmentOutside(nodeX[nodeIndex], nodeY[nodeIndex], nodeX[edgeTo[i1]], nodeY[edgeTo[i1]])) {
                    pointX = toScreenX(nodeX[nodeIndex]);
                    pointY = toScreenY(nodeY[nodeIndex]);
                    otherX = toScreenX(nodeX[edgeTo[i1]]);
                    otherY = toScreenY(nodeY[edgeTo[i1]]);
                    graphics.drawLine(pointX, pointY, otherX, otherY);
                    // Zoomed edges are drawn three pixels wide, except those whose edgeFrom is
                    // negative.
                    if (zoom != 1 && edgeFrom[i1] >= 0) {
                        graphics.drawLine(pointX + 1, pointY, otherX + 1, otherY);
                        graphics.drawLine(pointX, pointY - 1, otherX, otherY - 1);
                    }
                }
            }
        }

        // The streets around the cursor
        if (showDistance == 0) {
            // Each direction's street is drawn in its own colour, and east turns dark red when it
            // is the same street as west. A north or south street already drawn as west or east is
            // not redrawn whole; only its single edge is, so the west and east colours stay on the
            // rest of it.
            if (westStreet != -1) {
                graphics.setColor(255, 0, 0);
                highlightStreet(graphics, westStreet);
            }
            if (eastStreet != -1) {
                graphics.setColor(0, 128, 64);
                if (eastStreet == westStreet) {
                    graphics.setColor(128, 0, 0);
                }
                highlightStreet(graphics, eastStreet);
            }
            if (northStreet != -1) {
                graphics.setColor(0, 0, 255);
                if (northStreet != westStreet && northStreet != eastStreet) {
                    highlightStreet(graphics, northStreet);
                } else {
                    highlight(graphics, northEdge);
                }
            }
            if (southStreet != -1) {
                graphics.setColor(128, 0, 128);
                // A south street equal to the north street keeps the north street's blue.
                if (southStreet == northStreet) {
                    graphics.setColor(0, 0, 255);
                }
                if (southStreet != westStreet && southStreet != eastStreet) {
                    highlightStreet(graphics, southStreet);
                } else {
                    highlight(graphics, southEdge);
                }
            }
        }

        // The points
        for (int i1 = 0; i1 < pointCount; i1++) {
            // For points the 5000 flag is looked for only inside a negative value, unlike
            // edgeFrom.
            nodeIndex = pointNodes[i1];
            graphics.setColor(255, 255, 0);
            if (nodeIndex < 0) {
                nodeIndex = -nodeIndex - 1;
                graphics.setColor(255, 0, 255);
                if (nodeIndex > 4999) {
                    nodeIndex -= 5000;
                    graphics.setColor(0, 255, 255);
                }
            }
            if (zoom <= 1 || !isOutside(nodeX[nodeIndex], nodeY[nodeIndex])) {
                pointX = toScreenX(nodeX[nodeIndex]);
                pointY = toScreenY(nodeY[nodeIndex]);
                graphics.fillArc(pointX - 3, pointY - 3, 6, 6, 0, 360);
                graphics.setColor(0, 0, 0);
                graphics.drawArc(pointX - 3, pointY - 3, 6, 6, 0, 360);
            }
        }

        // The markers
        nearestMarkerDist = 30000;
        // Reset on each paint, so the hint label reflects only the markers drawn now.
        this.nearestMarker = 30000;
        // In iconMode 0 markers sit on their nodes, with the same zoom-1 hiding as edges. A name
        // starting with '~' is an icon: names shorter than 5 characters use the whole name as the
        // file name, and longer ones use only the first two characters, so "~bXYZW" loads
        // "/icons/~b.png". Any other name is drawn as text at the node. Names must be non-empty.
        if (iconMode == 0) {
            for (int i1 = 0; i1 < markerCount; i1++) {
                markerNode = markerNodes[i1];
                if (markerNode >= 0 || zoom != 1) {
                    if (markerNode < 0) {
                        markerNode = -markerNode - 1;
                    }
                    if (zoom <= 1 || !isOutside(nodeX[markerNode], nodeY[markerNode])) {
                        pointX = toScreenX(nodeX[markerNode]);
                        pointY = toScreenY(nodeY[markerNode]);
                        if (markerNames[i1].charAt(0) == '~') {
                            try {
                                if (markerNames[i1].length() < 5) {
                                    icon = Image.createImage("/icons/" + markerNames[i1] + ".png");
                                } else {
                                    icon = Image.createImage("/icons/" + markerNames[i1].substring(0, 2) + ".png");
                                }
                            } catch (Exception e) {
                                icon = null;
                            }
                            if (icon != null) {
                                // The icon hangs centred below its point.
                                graphics.drawImage(icon, pointX, pointY, Graphics.TOP | Graphics.HCENTER);
                                // Only icon names longer than 5 characters count as named; the
                                // hint box shows the part after the first two characters.
                                if (markerNames[i1].length() > 5) {
                                    // Remember the named marker closest to the cursor
                                    int squaredDistance = (cursorScreenX - pointX) * (cursorScreenX - pointX)
                                            + (cursorScreenY - pointY) * (cursorScreenY - pointY);
                                    // The strict comparison keeps the first marker on ties. For
                                    // example, a marker 3 pixels across and 4 down gives 25.
                                    if (nearestMarkerDist > squaredDistance) {
                                        nearestMarkerDist = squaredDistance;
                                        this.nearestMarker = i1;
                                        nearestMarkerX = pointX;
                                        nearestMarkerY = pointY;
                                    }
                                }
                            }
                        } else {
                            graphics.drawString(markerNames[i1], pointX, pointY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        } else {
            graphics.setColor(0, 0, 0);
            for (int i1 = 0; i1 < markerCount; i1++) {
                if (zoom <= 1 || !isOutside(iconX[i1], iconY[i1])) {
                    pointX = toScreenX(iconX[i1]);
                    pointY = toScreenY(iconY[i1]);
                    try {
                        // Reload the icon only when the prefix changes
                        if (icon == null || markerNames[i1].substring(0, 1).compareTo(this.lastIconPrefix) != 0) {
                            icon = null;
                            if (markerNames[i1].charAt(0) == '\u0434') {
                                icon = Image.createImage("/icons/d.png");
                            } else if (markerNames[i1].charAt(0) == '\u0431') {
                                icon = Image.createImage("/icons/p.png");
                            } else if (markerNames[i1].charAt(0) == '\u041b') {
                                icon = Image.createImage("/icons/m.png");
                            } else if (markerNames[i1].charAt(0) == '\u0437') {
                                icon = Image.createImage("/icons/S.png");
                            } else {
                                icon = Image.createImage("/icons/" + markerNames[i1].substring(0, 1) + ".png");
                            }
                        }
                    } catch (Exception e) {
                        icon = null;
                    }
                    if (icon == null) {
                        try {
                            icon = Image.createImage("/icons/w.png");
                        } catch (Exception e) {
                            icon = null;
                        }
                    }
                    if (icon != null) {
                        graphics.drawImage(icon, pointX, pointY, Graphics.TOP | Graphics.HCENTER);
                        // The prefix is remembered only when an icon was drawn, so a failed load
                        // is retried for the next marker.
                        this.lastIconPrefix = markerNames[i1].substring(0, 1);
                    }
                }
            }
            // Cleared so the next paint, or addIconItems, does not start from an icon cached under
            // a stale prefix.
            icon = null;
        }
        // Everything after this point is in screen coordinates, so map-derived positions such as
        // nearestMarkerX need translateX added and translateY subtracted by hand.
        graphics.translate(-translateX, translateY);

        // The hint box is centred near the top, and its width is the text width plus bigSpace. For
        // example, 100-pixel text on a 240-pixel screen gives width 104 and left 68. The box falls
        // back to x 2 when it is wider than the screen.
        if (showHint) {
            showHint = false;
            int width = bigSpace + theFont.stringWidth(Sofialet.regionNames[Sofialet.regionIndex]);
            pointY = bigSpace + rowHeight;
            pointX = smallSpace;
            if (deviceWidth > width) {
                pointX = (deviceWidth - width) / 2;
            }
            graphics.setColor(255, 255, 0);
            graphics.fillRect(pointX - smallSpace, pointY - smallSpace, width, rowHeight);
            graphics.setGrayScale(0);
            graphics.drawRect(pointX - smallSpace, pointY - smallSpace, width, rowHeight);
            graphics.drawString(Sofialet.regionNames[Sofialet.regionIndex], pointX, pointY, Graphics.TOP | Graphics.LEFT);
        } else if (iconMode == 0 && this.nearestMarker < 30000) {
            int width = bigSpace + theFont.stringWidth(markerNames[this.nearestMarker].substring(2));
            pointY = bigSpace + rowHeight;
            pointX = smallSpace;
            if (deviceWidth > width) {
                pointX = (deviceWidth - width) / 2;
            }
            graphics.setColor(255, 255, 0);
            graphics.fillRect(pointX - smallSpace, pointY - smallSpace, width, rowHeight);
            graphics.setColor(0, 128, 128);
            graphics.drawLine(pointX - smallSpace, pointY - smallSpace + rowHeight, nearestMarkerX + translateX, nearestMarkerY - translateY);
            graphics.drawLine(pointX - smallSpace + width, pointY - smallSpace + rowHeight, nearestMarkerX + translateX, nearestMarkerY - translateY);
            graphics.drawRect(pointX - smallSpace, pointY - smallSpace, width, rowHeight);
            graphics.setGrayScale(0);
            graphics.drawString(markerNames[this.nearestMarker].substring(2), pointX, pointY, Graphics.TOP | Graphics.LEFT);
        }

        // In iconMode 1 a selected marker shows its name, without the first character, in a
        // top-left box, with pointer lines to the cursor that sits on it. moreInfoLabel goes in a
        // box at the bottom left.
        if (iconMode == 1 && selectedMarker != -1) {
            int width = bigSpace + theFont.stringWidth(markerNames[selectedMarker].substring(1));
            graphics.setColor(128, 0, 0);
            graphics.fillRect(0, 0, width, rowHeight);
            graphics.setGrayScale(0);
            graphics.drawRect(0, 0, width, rowHeight);
            graphics.setColor(255, 255, 255);
            graphics.drawString(markerNames[selectedMarker].substring(1), smallSpace, smallSpace, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0, 128, 128);
            graphics.drawLine(0, rowHeight, cursorScreenX + translateX, cursorScreenY - translateY);
            graphics.drawLine(width, rowHeight, cursorScreenX + translateX, cursorScreenY - translateY);
            int hintWidth = bigSpace + theFont.stringWidth(moreInfoLabel);
            graphics.translate(0, deviceHeight - rowHeight);
            graphics.setColor(128, 0, 0);
            graphics.fillRect(0, 0, hintWidth, rowHeight);
            graphics.setGrayScale(0);
            graphics.drawRect(0, 0, hintWidth, rowHeight);
            graphics.setColor(255, 255, 255);
            graphics.drawString(moreInfoLabel, smallSpace, smallSpace, Graphics.TOP | Graphics.LEFT);
        } else if (showDistance == 1) {
            showDistance = 0;
            String label = "\u0420\u0410\u0417\u0421\u0422\u041e\u042f\u041d\u0418\u0415: ";
            int width = smallSpace * 2 + theFont.stringWidth(label + distance + " m.");
            graphics.setColor(128, 0, 0);
            graphics.fillRect(0, 0, width, rowHeight);
            graphics.setGrayScale(0);
            graphics.drawRect(0, 0, width, rowHeight);
            graphics.setColor(255, 255, 255);
            graphics.drawString(label + distance + " m.", smallSpace, smallSpace, Graphics.TOP | Graphics.LEFT);
        } else {
            // Street names: west and east at the top, north and south at the bottom
            lastLabelWidth = 0;
            // Top row: the west label sits at the left and is given eastStreet as the other
            // street, so it can merge both arrows when the two streets are the same and too wide.
            // The east label is aligned to the right edge and is dark red when it repeats the west
            // street. The bottom row does the same for north and south.
            labelsMerged = 0;
            graphics.setColor(255, 0, 0);
            showStreetName(graphics, westStreet, eastStreet, 0, 0, 128, 0, 0, leftArrow, rightArrow);
            graphics.setColor(0, 128, 64);
            if (eastStreet == westStreet) {
                graphics.setColor(128, 0, 0);
                showStreetName(graphics, eastStreet, -1, deviceWidth, 0, 128, 0, 0, rightArrow, rightArrow);
            } else {
                showStreetName(graphics, eastStreet, -1, deviceWidth, 0, 0, 128, 64, rightArrow, rightArrow);
            }
            labelsMerged = 0;
            lastLabelWidth = 0;
            graphics.setColor(0, 0, 128);
            showStreetName(graphics, northStreet, southStreet, 0, deviceHeight - rowHeight, 0, 0, 128, upArrow, downArrow);
            graphics.setColor(128, 0, 128);
            if (southStreet == northStreet) {
                graphics.setColor(0, 0, 128);
                showStreetName(graphics, southStreet, -1, deviceWidth, deviceHeight - rowHeight, 0, 0, 128, downArrow, downArrow);
            } else {
                showStreetName(graphics, southStreet, -1, deviceWidth, deviceHeight - rowHeight, 128, 0, 128, downArrow, downArrow);
            }
        }
    }

    // Computes the visible map area; when zoomed it is centred on the cursor and kept inside the map
    public void updateViewport()
    {
        // Example: at zoom 2 with map width 5050 and cursor x 300, halfWidth is 5050/8 = 631. The
        // window -331..931 starts left of the map, so it is shifted to 0..1262 and keeps its size.
        viewMinX = mapMinX;
        viewMinY = mapMinY;
        viewMaxX = mapMaxX;
        viewMaxY = mapMaxY;
        if (zoom > 1) {
            int divisor = 4 * zoom;
            int halfWidth = (viewMaxX - viewMinX) / divisor;
            int halfHeight = (viewMaxY - viewMinY) / divisor;
            viewMinX = cursorX - halfWidth;
            viewMaxX = cursorX + halfWidth;
            viewMinY = cursorY - halfHeight;
            viewMaxY = cursorY + halfHeight;
            if (mapMinX > viewMinX) {
                viewMaxX += mapMinX - viewMinX;
                viewMinX = mapMinX;
            }
            if (mapMinY > viewMinY) {
                viewMaxY += mapMinY - viewMinY;
                viewMinY = mapMinY;
            }
            if (mapMaxX < viewMaxX) {
                viewMinX -= viewMaxX - mapMaxX;
                viewMaxX = mapMaxX;
            }
            if (mapMaxY < viewMaxY) {
                viewMinY -= viewMaxY - mapMaxY;
                viewMaxY = mapMaxY;
            }
        }
    }

    // Computes the map to screen scale (fixed point, 1024 == 1.0)
    public void computeScale(int minX, int minY, int maxX, int maxY)
    {
        // Splits the usable screen (5 pixels less each way) into 30-pixel cells and fits the axis
        // that has more map units per cell. The other axis gets a scale with the same map units
        // per cell, and that axis's view maximum is extended to the screen aspect. Screens must be
        // at least 35 pixels each way, since the cell counts are divisors. When a span is empty
        // the old scale is kept.
        if (minX < maxX && minY < maxY) {
            int spanX = maxX - minX;
            int spanY = maxY - minY;
            int usableWidth = deviceWidth - 5;
            int usableHeight = deviceHeight - 5;
            int cellsX = usableWidth / 30;
            int cellsY = usableHeight / 30;
            // Example: a 240x320 screen and the full 5050x3360 map give cells 7 and 10, with 721
            // and 336 units per cell. X is fitted: scaleX = 1024*235/5050 = 47, scaleY =
            // 1024*315*7/5050/10 = 44, and viewMaxY becomes 320*5050/240 = 6733.
            if (spanX / cellsX > spanY / cellsY) {
                scaleX = 1024 * usableWidth / spanX;
                scaleY = 1024 * usableHeight * cellsX / spanX / cellsY;
                viewMaxY = viewMinY + deviceHeight * (viewMaxX - viewMinX) / deviceWidth;
            } else {
                scaleY = 1024 * usableHeight / spanY;
                scaleX = 1024 * usableWidth * cellsY / spanY / cellsX;
                viewMaxX = viewMinX + deviceWidth * (viewMaxY - viewMinY) / deviceHeight;
            }
            offsetX = -(minX * scaleX) / 1024;
            offsetY = -(minY * scaleY) / 1024;
        }
    }

    /**
     * True when the point lies outside the view rectangle; points on the rectangle's edges count
     * as inside.
     */
    private boolean isOutside(int x, int y)
    {
        if (x >= viewMinX && x <= viewMaxX) {
            if (y >= viewMinY && y <= viewMaxY) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * True only when both ends lie beyond the same side of the view. A segment passing just
     * outside a corner is still reported inside and gets drawn.
     */
    private boolean isSegmentOutside(int x1, int y1, int x2, int y2)
    {
        if (x1 < viewMinX && x2 < viewMinX) {
            return true;
        }
        if (x1 > viewMaxX && x2 > viewMaxX) {
            return true;
        }
        if (y1 < viewMinY && y2 < viewMinY) {
            return true;
        }
        if (y1 > viewMaxY && y2 > viewMaxY) {
            return true;
        }
        return false;
    }

    /**
     * Multiplies by the 1024-based scale and shifts right by 10 to divide. For example, scaleX 47
     * maps x 5050 to 237350 >> 10 = 231, plus offsetX.
     */
    public int toScreenX(int x)
    {
        return (scaleX * x >> 10) + offsetX;
    }

    /**
     * Flips the axis, so a map y equal to the view minimum lands at deviceHeight, the bottom of
     * the screen.
     */
    public int toScreenY(int y)
    {
        int scaled = (scaleY * y >> 10) + offsetY;
        return deviceHeight - scaled;
    }

    /**
     * Moves home to the cursor and restarts the distance count that routeToTarget adds to.
     */
    public void saveHome()
    {
        homeX = cursorX;
        homeY = cursorY;
        distance = 0;
    }

    // Draws one edge with a thick line
    public void highlight(Graphics graphics, int edge)
    {
        // A negative edge means none. As in paint, edges with a negative edgeFrom are skipped at
        // zoom 1, and the edge is drawn three pixels wide.
        if (edge < 0) {
            return;
        }
        int from = edgeFrom[edge];
        if (from < 0 && zoom == 1) {
            return;
        }
        if (from < 0) {
            from = -from - 1;
        }
        // Here the 5000 flag is only removed; the colour comes from the caller.
        if (from > 4999) {
            from -= 5000;
        }
        pointX = toScreenX(nodeX[from]);
        pointY = toScreenY(nodeY[from]);
        otherX = toScreenX(nodeX[edgeTo[edge]]);
        otherY = toScreenY(nodeY[edgeTo[edge]]);
        graphics.drawLine(pointX, pointY, otherX, otherY);
        graphics.drawLine(pointX + 1, pointY, otherX + 1, otherY);
        graphics.drawLine(pointX, pointY - 1, otherX, otherY - 1);
    }

    // Draws all edges of a street with a thick line
    public void highlightStreet(Graphics graphics, int street)
    {
        // Splits the street's edge string at each non-digit and highlights every number; for
        // example, "12,40,41" draws edges 12, 40 and 41. Two separators in a row, or a trailing
        // separator, would make parseInt fail on an empty piece.
        int start = 0;
        if (street == -1) {
            return;
        }
        char[] chars = streetEdges[street].toCharArray();
        if (chars.length == 0) {
            return;
        }
        int pos;
        for (pos = 0; pos < chars.length; pos++) {
            if (!Character.isDigit(chars[pos])) {
                highlight(graphics, Integer.parseInt(streetEdges[street].substring(start, pos)));
                start = pos + 1;
            }
        }
        // The loop always ends with pos at the length, so the last number is always drawn.
        if (pos == chars.length) {
            highlight(graphics, Integer.parseInt(streetEdges[street].substring(start, pos)));
        }
    }

    // Draws a street name box; a non-zero rightX aligns the box to that edge
    private void showStreetName(Graphics graphics, int street, int otherStreet, int rightX, int topY, int red, int green, int blue, String prefix, String suffix)
    {
        // Width is the text width plus bigSpace, or unnamedLabel's width for '$' names. When both
        // directions of a row name the same street and twice that width would not fit, the first
        // label takes the second arrow as a suffix and sets labelsMerged. rightX 0 means
        // left-aligned; any other value is the box's right edge.
        if (street != -1 && labelsMerged != 1) {
            String name = streetNames[street];
            unnamedFlag = 0;
            unnamedWidth = theFont.stringWidth(prefix + unnamedLabel) + bigSpace;
            int width = theFont.stringWidth(prefix + name) + bigSpace;
            if (name.charAt(0) == '$') {
                width = unnamedWidth;
                unnamedFlag = 1;
            }
            this.overflowSuffix = "";
            if (street == otherStreet && width + width > deviceWidth) {
                this.overflowSuffix = suffix;
                width += theFont.stringWidth(this.overflowSuffix);
                labelsMerged = 1;
            }
            int left = 0;
            if (rightX != 0) {
                // A right-aligned box that would overlap the previous one is narrowed. For
                // example, on a 240-pixel screen with a previous width of 150 and this width 120,
                // 270 > 240, so the width becomes 88 and the box spans 152..240.
                if (lastLabelWidth + width > deviceWidth) {
                    width = deviceWidth - lastLabelWidth - smallSpace;
                }
                left = rightX - width;
            }
            graphics.translate(left, topY);
            graphics.setColor(red, green, blue);
            graphics.fillRect(0, 0, width, rowHeight);
            graphics.setGrayScale(0);
            graphics.drawRect(0, 0, width, rowHeight);
            graphics.setColor(255, 255, 255);
            if (unnamedFlag == 0) {
                graphics.drawString(prefix + name + this.overflowSuffix, smallSpace, smallSpace, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawString(prefix + unnamedLabel + this.overflowSuffix, smallSpace, smallSpace, Graphics.TOP | Graphics.LEFT);
            }
            graphics.translate(-left, -topY);
            lastLabelWidth = width;
        }
    }

    // Move the cursor to the nearest street node in the direction 1..4 (diagonals)
    public int routeDiagonal(int direction)
    {
        // Scans every street's edge list and both ends of each edge for the node nearest the
        // cursor by Manhattan distance in the chosen quadrant: 1 west and north, 2 west and south,
        // 3 east and north, 4 east and south, with north meaning larger y. The cursor then moves
        // onto that node and the slots are rebuilt from it. Returns 0 whether or not a node was
        // found.
        int bestDistance = 60000;
        int newX = cursorX;
        int newY = cursorY;
        int bestNode = 30000;
        int bestEdge = 30000;
        int bestStreet = 30000;
        for (int street = 0; street < streetCount; street++) {
            if (parseStreetEdges(street)) {
                for (int k = 0; k < pathEdgeCount; k++) {
                    // The scan of a street stops at its first edge that is already in one of the
                    // four slots, so edges listed after it in that street are not checked.
                    if (pathEdges[k] == westEdge || pathEdges[k] == eastEdge || pathEdges[k] == northEdge || pathEdges[k] == southEdge) {
                        break;
                    }
                    int node = edgeFrom[pathEdges[k]];
                    if (node >= 0 || zoom != 1) {
                        if (node < 0) {
                            node = -node - 1;
                        }
                        if (node > 4999) {
                            node -= 5000;
                        }
                        pointX = nodeX[node];
                        pointY = nodeY[node];
                        // When the from node is at the cursor, the whole edge is skipped,
                        // including its other end.
                        if (pointX != cursorX || pointY != cursorY) {
                            // Check both ends of the edge
                            for (int end = 0; end < 2; end++) {
                                int matches = 1;
                                switch (direction) {
                                    case 1:
                                        if (pointX >= cursorX) {
                                            matches = 0;
                                            break;
                                        }
                                        if (pointY <= cursorY) {
                                            matches = 0;
                                        }
                                        break;
                                    case 2:
                                        if (pointX >= cursorX) {
                                            matches = 0;
                                            break;
                                        }
                                        if (pointY >= cursorY) {
                                            matches = 0;
                                        }
                                        break;
                                    case 3:
                                        if (pointX <= cursorX) {
                                            matches = 0;
                                            break;
                                        }
                                        if (pointY <= cursorY) {
                                            matches = 0;
                                        }
                                        break;
                                    case 4:
                                        if (pointX <= cursorX) {
                                            matches = 0;
                                            break;
                                        }
                                        if (pointY >= cursorY) {
                                            matches = 0;
                                        }
                                        break;
                                    default:
                                        matches = 0;
                                        break;
                                }
                                if (matches == 1) {
                                    // Manhattan distance: cursor (100,100) and node (70,140) give
                                    // 30 + 40 = 70. Ties keep the node found first.
                                    otherX = cursorX - pointX;
                                    if (otherX < 0) {
                                        otherX = pointX - cursorX;
                                    }
                                    otherY = cursorY - pointY;
                                    if (otherY < 0) {
                                        otherY = pointY - cursorY;
                                    }
                                    int manhattan = otherX + otherY;
                                    if (manhattan < bestDistance) {
                                        newX = pointX;
                                        newY = pointY;
                                        bestDistance = manhattan;
                                        bestNode = node;
                                        bestEdge = pathEdges[k];
                                    }
                                }
                                // After the from end, the loop runs once more for the edgeTo end,
                                // which needs no decoding.
                                if (end > 0) {
                                    break;
                                }
                                node = edgeTo[pathEdges[k]];
                                pointX = nodeX[node];
                                pointY = nodeY[node];
                            }
                        }
                    }
                }
            }
        }
        cursorX = newX;
        cursorY = newY;
        // Only when a node was found: the best edge is classified from its end at the cursor, then
        // every other visible edge at that node, and the results fill the four slots.
        if (bestDistance != 60000) {
            candWest = -30000;
            candEast = -30000;
            candNorth = -30000;
            candSouth = -30000;
            classifyEdge(bestEdge, cursorX, cursorY);
            classifyNeighbours(bestNode, bestEdge);
            westEdge = candWest;
            if (westEdge < 0 && westEdge != -30000) {
                westEdge = -westEdge;
            }
            eastEdge = candEast;
            if (eastEdge < 0 && eastEdge != -30000) {
                eastEdge = -eastEdge;
            }
            northEdge = candNorth;
            if (northEdge < 0 && northEdge != -30000) {
                northEdge = -northEdge;
            }
            southEdge = candSouth;
            if (southEdge < 0 && southEdge != -30000) {
                southEdge = -southEdge;
            }
            updateStreetNames();
        }
        return 0;
    }

    // Move the cursor to the nearest marker in the direction 1..8
    public int moveCursor(int direction)
    {
        // Works only in iconMode 1, over iconX/iconY. Rules: 1 left with |dy| < |dx|, 2 below with
        // |dy| > |dx|, 3 right with |dy| < |dx|, 4 above with |dy| > |dx|. 5 to 8 are quadrants:
        // left-above, right-above, left-below, right-below. A marker exactly at the cursor is
        // never chosen. Returns 1 in iconMode 0, for an unknown direction or when nothing matches,
        // and 0 after moving.
        int bestDistance = 60000;
        int newX = cursorX;
        int newY = cursorY;
        int bestMarker = 60000;
        if (iconMode == 0) {
            return 1;
        }
        for (int i = 0; i < markerCount; i++) {
            pointX = iconX[i];
            pointY = iconY[i];
            int dx = pointX - cursorX;
            int dy = pointY - cursorY;
            if (dx < 0) {
                dx = -dx;
            }
            if (dy < 0) {
                dy = -dy;
            }
            if (pointX != cursorX || pointY != cursorY) {
                switch (direction) {
                    case 1:
                        if (pointX >= cursorX || dy >= dx) {
                            continue;
                        }
                        break;
                    case 2:
                        if (pointY >= cursorY || dy <= dx) {
                            continue;
                        }
                        break;
                    case 3:
                        if (pointX <= cursorX || dy >= dx) {
                            continue;
                        }
                        break;
                    case 4:
                        if (pointY <= cursorY || dy <= dx) {
                            continue;
                        }
                        break;
                    case 5:
                        if (pointX >= cursorX || pointY <= cursorY) {
                            continue;
                        }
                        break;
                    case 6:
                        if (pointX <= cursorX || pointY <= cursorY) {
                            continue;
                        }
                        break;
                    case 7:
                        if (pointX >= cursorX || pointY >= cursorY) {
                            continue;
                        }
                        break;
                    case 8:
                        if (pointX <= cursorX || pointY >= cursorY) {
                            continue;
                        }
                        break;
                    default:
                        return 1;
                }
                // Example: with the cursor at (100,100) and a marker at (130,90), dx is 30 and dy
                // is 10. Direction 3 accepts the marker at distance 40, while directions 2 and 4
                // reject it because dy <= dx.
                otherX = cursorX - pointX;
                if (otherX < 0) {
                    otherX = pointX - cursorX;
                }
                otherY = cursorY - pointY;
                if (otherY < 0) {
                    otherY = pointY - cursorY;
                }
                int manhattan = otherX + otherY;
                if (manhattan < bestDistance) {
                    newX = pointX;
                    newY = pointY;
                    bestDistance = manhattan;
                    bestMarker = i;
                }
            }
        }
        if (bestMarker == 60000) {
            return 1;
        }
        cursorX = newX;
        cursorY = newY;
        selectedMarker = bestMarker;
        // Clearing all four edges leaves nothing to follow until routeDiagonal or searchNodes
        // rebuilds them. The street indices are kept.
        candWest = -30000;
        candEast = -30000;
        candNorth = -30000;
        candSouth = -30000;
        westEdge = candWest;
        eastEdge = candEast;
        northEdge = candNorth;
        southEdge = candSouth;
        return 0;
    }

    // Move the cursor to the nearest marker in any direction
    public int moveToNearestMarker()
    {
        // Nearest marker by Manhattan distance in any direction, with the same return codes as
        // moveCursor.
        int bestDistance = 60000;
        int newX = cursorX;
        int newY = cursorY;
        int bestMarker = 60000;
        if (iconMode == 0) {
            return 1;
        }
        // Uses iconX/iconY like moveCursor, so the cursor lands on the icon position rather than a
        // node.
        for (int i = 0; i < markerCount; i++) {
            pointX = iconX[i];
            pointY = iconY[i];
            if (pointX != cursorX || pointY != cursorY) {
                otherX = cursorX - pointX;
                if (otherX < 0) {
                    otherX = pointX - cursorX;
                }
                otherY = cursorY - pointY;
                if (otherY < 0) {
                    otherY = pointY - cursorY;
                }
                int manhattan = otherX + otherY;
                if (manhattan < bestDistance) {
                    newX = pointX;
                    newY = pointY;
                    bestDistance = manhattan;
                    bestMarker = i;
                }
            }
        }
        if (bestMarker == 60000) {
            return 1;
        }
        cursorX = newX;
        cursorY = newY;
        selectedMarker = bestMarker;
        candWest = -30000;
        candEast = -30000;
        candNorth = -30000;
        candSouth = -30000;
        westEdge = candWest;
        eastEdge = candEast;
        northEdge = candNorth;
        southEdge = candSouth;
        return 0;
    }

    // Follow the current street in the direction 1..4 up to the next crossing
    public int routeToTarget(int direction)
    {
        // Moves along the current edge toward its far end node: 1 west, 2 south, 3 east, 4 north.
        // The move stops at the nearest edge crossing the way. These numbers are not the ones
        // routeDiagonal uses. Returns 1 with the cursor unchanged when there is no edge that way,
        // otherwise 0.
        int nextNode = -1;
        int startX = cursorX;
        int startY = cursorY;
        // The start value lies above any accepted fraction (at most 1015), so the first crossing
        // found is always taken.
        this.bestFraction = 30000;
        candWest = -30000;
        candEast = -30000;
        candNorth = -30000;
        candSouth = -30000;
        // selectTargetEdge also stores the followed edge, negated, in the slot facing back, so the
        // way back is still offered after the move.
        if (selectTargetEdge(direction) == 1) {
            return 1;
        }
        // If no crossing is found, the cursor ends on the target node.
        int newX = nodeX[targetNode];
        int newY = nodeY[targetNode];
        // Only edges whose bounding box overlaps the padded box around the path are passed to
        // intersect.
        computeBox();
        for (int edge = 0; edge < edgeCount; edge++) {
            // The four current edges, including the one being followed, are never tested as
            // crossings.
            if (edge != westEdge && edge != eastEdge && edge != northEdge && edge != southEdge) {
                int from = edgeFrom[edge];
                if (from >= 0 || zoom != 1) {
                    if (from < 0) {
                        from = -from - 1;
                    }
                    if (from > 4999) {
                        from -= 5000;
                    }
                    pointX = nodeX[from];
                    pointY = nodeY[from];
                    otherX = nodeX[edgeTo[edge]];
                    otherY = nodeY[edgeTo[edge]];
                    if (isOutsideBox() != 1) {
                        // nextNode is set once a crossing snaps to an edge end. Later edges
                        // meeting that node count as crossing at the same fraction and point, so
                        // they are classified too.
                        if (from == nextNode) {
                            edgeFraction = this.bestFraction;
                            segmentFraction = 0;
                            hitX = newX;
                            hitY = newY;
                        } else if (edgeTo[edge] == nextNode) {
                            edgeFraction = this.bestFraction;
                            segmentFraction = fixedOne;
                            hitX = newX;
                            hitY = newY;
                        } else {
                            // Farther crossings are skipped, while equal ones fall through, so
                            // every edge through one crossing is kept.
                            if (!intersect() || this.bestFraction < edgeFraction) {
                                continue;
                            }
                            // A strictly nearer crossing discards the positive candidates found at
                            // the farther one. Negative entries survive; restoreCandidate first
                            // adds one when the crossing lies before the target end, so the
                            // followed edge stays offered ahead.
                            if (this.bestFraction > edgeFraction) {
                                if (edgeFraction < fixedOne) {
                                    restoreCandidate(direction);
                                }
                                if (candWest >= 0) {
                                    candWest = -30000;
                                }
                                if (candEast >= 0) {
                                    candEast = -30000;
                                }
                                if (candNorth >= 0) {
                                    candNorth = -30000;
                                }
                                if (candSouth >= 0) {
                                    candSouth = -30000;
                                }
                            }
                        }
                        this.bestFraction = edgeFraction;
                        nextNode = -1;
                        newX = hitX;
                        newY = hitY;
                        // Snap to an edge end when the crossing is close to it
                        if (segmentFraction < fixedSnapLow) {
                            // Snapping: a segmentFraction below 15 puts the cursor on the edge's
                            // from node, and one above 985 on its to node. That node becomes
                            // nextNode.
                            nextNode = from;
                            newX = pointX;
                            newY = pointY;
                        } else if (segmentFraction > fixedSnapHigh) {
                            nextNode = edgeTo[edge];
                            newX = otherX;
                            newY = otherY;
                        }
                        // Classified at the crossing point hitX/hitY. At an edge end only the
                        // edge's other direction is assigned; in the middle both directions are.
                        classifyEdge(edge, hitX, hitY);
                    }
                }
            }
        }
        // Straight-line length of the move in map units; a move of 30 by 40 adds isqrt(2500) = 50.
        distance += isqrt((cursorX - newX) * (cursorX - newX) + (cursorY - newY) * (cursorY - newY));
        cursorX = newX;
        cursorY = newY;
        if (this.bestFraction != 300000) {
            // Negative candidates (the way back and a restored followed edge) become plain edge
            // indexes, and -30000 stays as the empty mark.
            westEdge = candWest;
            if (westEdge < 0 && westEdge != -30000) {
                westEdge = -westEdge;
            }
            eastEdge = candEast;
            if (eastEdge < 0 && eastEdge != -30000) {
                eastEdge = -eastEdge;
            }
            northEdge = candNorth;
            if (northEdge < 0 && northEdge != -30000) {
                northEdge = -northEdge;
            }
            southEdge = candSouth;
            if (southEdge < 0 && southEdge != -30000) {
                southEdge = -southEdge;
            }
            updateStreetNames();
        }
        return 0;
    }

    // Finds the streets that contain the edges around the cursor
    int updateStreetNames()
    {
        // Each street slot is cleared, then filled with the street whose edge list holds that
        // direction's edge. The scan stops as soon as every direction with an edge has a street.
        // An empty edge slot's -30000 never matches, since parsed numbers are non-negative.
        // Returns 0.
        westStreet = -1;
        eastStreet = -1;
        northStreet = -1;
        southStreet = -1;
        for (int i = 0; i < streetCount; i++) {
            matchStreet(i, streetEdges[i]);
            if ((westStreet != -1 || westEdge == -30000) && (eastStreet != -1 || eastEdge == -30000) && (northStreet != -1 || northEdge == -30000)
                    && (southStreet != -1 || southEdge == -30000)) {
                break;
            }
        }
        return 0;
    }

    /**
     * Splits the string the same way as highlightStreet. Any direction whose edge is listed is set
     * to this street, overwriting an earlier match. Returns false only for an empty list.
     */
    private boolean matchStreet(int street, String edges)
    {
        int start = 0;
        char[] chars = edges.toCharArray();
        if (chars.length == 0) {
            return false;
        }
        int pos;
        for (pos = 0; pos < chars.length; pos++) {
            if (!Character.isDigit(chars[pos])) {
                int edge = Integer.parseInt(edges.substring(start, pos));
                if (edge == westEdge) {
                    westStreet = street;
                }
                if (edge == eastEdge) {
                    eastStreet = street;
                }
                if (edge == northEdge) {
                    northStreet = street;
                }
                if (edge == southEdge) {
                    southStreet = street;
                }
                start = pos + 1;
            }
        }
        if (pos == chars.length) {
            int edge = Integer.parseInt(edges.substring(start, pos));
            if (edge == westEdge) {
                westStreet = street;
            }
            if (edge == eastEdge) {
                eastStreet = street;
            }
            if (edge == northEdge) {
                northStreet = street;
            }
            if (edge == southEdge) {
                southStreet = street;
            }
        }
        return true;
    }

    // Picks the edge to follow and its far end node
    public int selectTargetEdge(int direction)
    {
        // Takes the current edge of the direction (1 west, 2 south, 3 east, 4 north) and, as targetNode,
        // the end lying further that way. The edge is also stored negated in the opposite slot,
        // which marks it as the way back, and assignCandidate cannot overwrite it there. Returns 1
        // with targetEdge -30000 when the slot is empty or the direction unknown.
        targetEdge = -30000;
        int edge;
        int endNode;
        switch (direction) {
            case 1:
                {
                    edge = westEdge;
                    if (edge == -30000) {
                        return 1;
                    }
                    if (edge < 0) {
                        edge = -edge - 1;
                    }
                    if (edge > 4999) {
                        edge -= 5000;
                    }
                    int from = edgeFrom[edge];
                    if (from < 0) {
                        from = -from - 1;
                    }
                    if (from > 4999) {
                        from -= 5000;
                    }
                    int to = edgeTo[edge];
                    // endNode starts as the raw edgeFrom value, which may carry flags that are
                    // removed at the end. For west the end with the smaller x wins, and equal x
                    // keeps the from end; from x 100 and to x 40 give the to node.
                    endNode = edgeFrom[edge];
                    if (nodeX[to] < nodeX[from]) {
                        endNode = edgeTo[edge];
                    }
                    candEast = -edge;
                    break;
                }
            case 2:
                {
                    edge = southEdge;
                    if (edge == -30000) {
                        return 1;
                    }
                    if (edge < 0) {
                        edge = -edge - 1;
                    }
                    if (edge > 4999) {
                        edge -= 5000;
                    }
                    int from = edgeFrom[edge];
                    if (from < 0) {
                        from = -from - 1;
                    }
                    if (from > 4999) {
                        from -= 5000;
                    }
                    int to = edgeTo[edge];
                    endNode = edgeFrom[edge];
                    if (nodeY[to] < nodeY[from]) {
                        endNode = edgeTo[edge];
                    }
                    candNorth = -edge;
                    break;
                }
            case 3:
                {
                    edge = eastEdge;
                    if (edge == -30000) {
                        return 1;
                    }
                    if (edge < 0) {
                        edge = -edge - 1;
                    }
                    if (edge > 4999) {
                        edge -= 5000;
                    }
                    int from = edgeFrom[edge];
                    if (from < 0) {
                        from = -from - 1;
                    }
                    if (from > 4999) {
                        from -= 5000;
                    }
                    int to = edgeTo[edge];
                    endNode = edgeFrom[edge];
                    if (nodeX[to] > nodeX[from]) {
                        endNode = edgeTo[edge];
                    }
                    candWest = -edge;
                    break;
                }
            case 4:
                {
                    edge = northEdge;
                    if (edge == -30000) {
                        return 1;
                    }
                    if (edge < 0) {
                        edge = -edge - 1;
                    }
                    if (edge > 4999) {
                        edge -= 5000;
                    }
                    int from = edgeFrom[edge];
                    if (from < 0) {
                        from = -from - 1;
                    }
                    if (from > 4999) {
                        from -= 5000;
                    }
                    int to = edgeTo[edge];
                    endNode = edgeFrom[edge];
                    if (nodeY[to] > nodeY[from]) {
                        endNode = edgeTo[edge];
                    }
                    candSouth = -edge;
                    break;
                }
            default:
                return 1;
        }
        targetEdge = edge;
        targetNode = endNode;
        // Removes the flags that a raw edgeFrom value may carry.
        if (targetNode < 0) {
            targetNode = -targetNode - 1;
        }
        if (targetNode > 4999) {
            targetNode -= 5000;
        }
        return 0;
    }

    /**
     * Puts the followed edge, negated, back into the slot facing the direction of travel (1 west,
     * 2 south, 3 east, 4 north). That way a crossing found before the target end leaves the rest
     * of the edge ahead. Returns 1 for an unknown direction.
     */
    public int restoreCandidate(int direction)
    {
        switch (direction) {
            case 1:
                candWest = -targetEdge;
                break;
            case 2:
                candSouth = -targetEdge;
                break;
            case 3:
                candEast = -targetEdge;
                break;
            case 4:
                candNorth = -targetEdge;
                break;
            default:
                return 1;
        }
        return 0;
    }

    // Bounding box of the segment from the cursor to the target node
    public int computeBox()
    {
        // Orders the cursor and target coordinates into min and max, and widens an axis with zero
        // extent by 10 each way. For example, cursor (100,50) and target (100,200) give x 90..110,
        // so edges crossing a straight vertical path still overlap the box.
        boxMinX = cursorX;
        boxMaxX = nodeX[targetNode];
        if (nodeX[targetNode] < cursorX) {
            boxMinX = nodeX[targetNode];
            boxMaxX = cursorX;
        }
        boxMinY = cursorY;
        boxMaxY = nodeY[targetNode];
        if (nodeY[targetNode] < cursorY) {
            boxMinY = nodeY[targetNode];
            boxMaxY = cursorY;
        }
        if (boxMinX == boxMaxX) {
            boxMinX -= 10;
            boxMaxX += 10;
        }
        if (boxMinY == boxMaxY) {
            boxMinY -= 10;
            boxMaxY += 10;
        }
        return 0;
    }

    /**
     * Returns 1 when the edge held in pointX/pointY and otherX/otherY lies wholly beyond one side
     * of the box, else 0. Like isSegmentOutside, it lets through edges that pass near a corner,
     * and intersect then rejects them.
     */
    public int isOutsideBox()
    {
        if (pointX > boxMaxX && otherX > boxMaxX) {
            return 1;
        }
        if (pointX < boxMinX && otherX < boxMinX) {
            return 1;
        }
        if (pointY > boxMaxY && otherY > boxMaxY) {
            return 1;
        }
        if (pointY < boxMinY && otherY < boxMinY) {
            return 1;
        }
        return 0;
    }

    /**
     * Two-dimensional cross product of (a1, a2) and (b1, b2).
     */
    private int cross(int a1, int a2, int b1, int b2)
    {
        return a1 * b2 - a2 * b1;
    }

    // Intersects the cursor-target segment with the current edge (pointX/Y - otherX/Y)
    private boolean intersect()
    {
        // Solves cursor + t*dir = point + s*seg, where t is numerator/denominator and s is
        // segmentNumerator/denominator, both in thousandths. Example: cursor (0,0), target (100,0)
        // and an edge from (50,-20) to (50,20) give numerator -2000 and denominator -4000, so t =
        // 500. segmentNumerator is -2000, so s = 500, and the hit is (50,0).
        int scaled = 0;
        int dirX = nodeX[targetNode] - cursorX;
        int dirY = nodeY[targetNode] - cursorY;
        int segX = otherX - pointX;
        int segY = otherY - pointY;
        int relX = pointX - cursorX;
        int relY = pointY - cursorY;
        int numerator = cross(segX, segY, relX, relY);
        int denominator = cross(dirY, segY, dirX, segX);
        // Avoid overflow of the fixed point arithmetic, for either sign
        if (denominator > 2000000 || denominator < -2000000 || numerator > 2000000 || numerator < -2000000) {
            denominator /= fixedOne;
            numerator /= fixedOne;
            scaled = 1;
        }
        // Parallel lines give a zero cross product and never cross.
        if (denominator == 0) {
            return false;
        }
        edgeFraction = fixedOne * numerator / denominator;
        // t must be at least 15, so a crossing right at the cursor, such as the edge it stands on,
        // is ignored; t may be at most 1015. s may lie up to 1.5% outside the edge either way.
        if (edgeFraction >= fixedSnapLow && edgeFraction <= fixedMax) {
            int segmentNumerator = cross(dirX, dirY, relX, relY);
            if (scaled == 1) {
                segmentNumerator /= fixedOne;
            }
            segmentFraction = fixedOne * segmentNumerator / denominator;
            if (segmentFraction >= -fixedSnapLow && segmentFraction <= fixedMax) {
                // Snapping: near the target end the hit becomes the target node exactly.
                // Otherwise, near either edge end it becomes that end, and only in between is the
                // point interpolated along the path.
                if (edgeFraction > fixedSnapHigh) {
                    edgeFraction = fixedOne;
                    hitX = cursorX + dirX;
                    hitY = cursorY + dirY;
                } else if (segmentFraction > fixedSnapHigh) {
                    segmentFraction = fixedOne;
                    hitX = otherX;
                    hitY = otherY;
                } else if (segmentFraction < fixedSnapLow) {
                    segmentFraction = 0;
                    hitX = pointX;
                    hitY = pointY;
                } else {
                    hitX = cursorX + edgeFraction * dirX / fixedOne;
                    hitY = cursorY + edgeFraction * dirY / fixedOne;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Decides which directions the edge leaves (x, y) in. From an end it leaves only toward the
     * other end; from a point inside it leaves toward both ends, each passed to assignCandidate.
     */
    private void classifyEdge(int edge, int x, int y)
    {
        int from = edgeFrom[edge];
        if (from < 0) {
            from = -from - 1;
        }
        if (from > 4999) {
            from -= 5000;
        }
        int fromX = nodeX[from];
        int fromY = nodeY[from];
        int toX = nodeX[edgeTo[edge]];
        int toY = nodeY[edgeTo[edge]];
        if (x == fromX && y == fromY) {
            assignCandidate(edge, fromX, fromY, toX, toY);
        } else if (x == toX && y == toY) {
            assignCandidate(edge, toX, toY, fromX, fromY);
        } else {
            assignCandidate(edge, x, y, fromX, fromY);
            assignCandidate(edge, x, y, toX, toY);
        }
    }

    // Stores the edge as a west/east/north/south candidate by the direction from (x1,y1) to (x2,y2)
    private void assignCandidate(int edge, int x1, int y1, int x2, int y2)
    {
        // Picks the slot by quadrant and dominant axis, with map y growing north: (0,0) to (10,3)
        // goes east, and (0,0) to (3,10) goes north. A tie between the axes prefers the vertical
        // slot. If the preferred slot is taken, including by a negative entry, the other axis's
        // slot is tried. If both are taken the edge is dropped, so earlier calls win.
        if (x2 >= x1 && y2 >= y1) {
            if (x2 - x1 > y2 - y1) {
                if (candEast == -30000) {
                    candEast = edge;
                } else if (candNorth == -30000) {
                    candNorth = edge;
                }
            } else if (candNorth == -30000) {
                candNorth = edge;
            } else if (candEast == -30000) {
                candEast = edge;
            }
        } else if (x2 <= x1 && y2 >= y1) {
            if (x1 - x2 > y2 - y1) {
                if (candWest == -30000) {
                    candWest = edge;
                } else if (candNorth == -30000) {
                    candNorth = edge;
                }
            } else if (candNorth == -30000) {
                candNorth = edge;
            } else if (candWest == -30000) {
                candWest = edge;
            }
        } else if (x2 <= x1 && y2 <= y1) {
            if (x1 - x2 > y1 - y2) {
                if (candWest == -30000) {
                    candWest = edge;
                } else if (candSouth == -30000) {
                    candSouth = edge;
                }
            } else if (candSouth == -30000) {
                candSouth = edge;
            } else if (candWest == -30000) {
                candWest = edge;
            }
        } else if (x2 - x1 > y1 - y2) {
            if (candEast == -30000) {
                candEast = edge;
            } else if (candSouth == -30000) {
                candSouth = edge;
            }
        } else if (candSouth == -30000) {
            candSouth = edge;
        } else if (candEast == -30000) {
            candEast = edge;
        }
    }

    // Search the streets; with a single match the cursor moves onto that street
    int searchNodes(String theString, List list)
    {
        // With a list, a street matches when the normalized text appears at the start of its name,
        // or anywhere once the text is at least 3 characters long; matches are appended up to 100.
        // Without a list only an exact match counts. Returns the number of matches.
        int count = 0;
        int found = 0;
        String name = normalize(theString);
        int length = name == null ? 0 : name.length();
        if (length < 1) {
            return 0;
        }
        for (int i = 0; i < streetCount; i++) {
            if (list != null) {
                int indexOf = streetNames[i].indexOf(name);
                if (indexOf != -1 && (indexOf == 0 || length >= 3)) {
                    found = i;
                    count++;
                    list.append(streetNames[i], null);
                    if (count > 99) {
                        break;
                    }
                }
            } else if (streetNames[i].compareTo(name) == 0) {
                found = i;
                count = 1;
                break;
            }
        }
        // A single match moves the cursor to the from node of the street's first edge. If that
        // edge is hidden at zoom 1, zoom becomes 2 so the street shows. Home is reset there, and
        // the slots are rebuilt as in routeDiagonal.
        if (count == 1 && parseStreetEdges(found)) {
            int node = edgeFrom[pathEdges[0]];
            if (node < 0) {
                zoom = 2;
                node = -node - 1;
            }
            if (node > 4999) {
                node -= 5000;
            }
            cursorX = nodeX[node];
            cursorY = nodeY[node];
            saveHome();
            candWest = -30000;
            candEast = -30000;
            candNorth = -30000;
            candSouth = -30000;
            classifyEdge(pathEdges[0], cursorX, cursorY);
            classifyNeighbours(node, pathEdges[0]);
            westEdge = candWest;
            if (westEdge < 0 && westEdge != -30000) {
                westEdge = -westEdge;
            }
            eastEdge = candEast;
            if (eastEdge < 0 && eastEdge != -30000) {
                eastEdge = -eastEdge;
            }
            northEdge = candNorth;
            if (northEdge < 0 && northEdge != -30000) {
                northEdge = -northEdge;
            }
            southEdge = candSouth;
            if (southEdge < 0 && southEdge != -30000) {
                southEdge = -southEdge;
            }
            updateStreetNames();
        }
        return count;
    }

    /**
     * Same matching as searchNodes, but it stops after 40 matches, never moves the cursor, and
     * returns 0 when list is null.
     */
    int countSearchMatches(String theString, List list)
    {
        int count = 0;
        String name = normalize(theString);
        int length = name == null ? 0 : name.length();
        if (length < 1) {
            return 0;
        }
        for (int i = 0; i < streetCount; i++) {
            if (list != null) {
                int indexOf = streetNames[i].indexOf(name);
                if (indexOf != -1 && (indexOf == 0 || length >= 3)) {
                    count++;
                    list.append(streetNames[i], null);
                    if (count > 39) {
                        return count;
                    }
                }
            }
        }
        return count;
    }

    // Append the named markers of a category to the list, with their icons
    int addIconItems(List list, int category)
    {
        // Only icon markers ('~' first and longer than 5 characters) are listed, and the second
        // character is the type. Categories 0 to 5 accept fixed sets of types, 6 accepts every
        // type outside those sets, and any other category accepts all. Returns the number
        // appended.
        int count = 0;
        for (int i = 0; i < markerCount; i++) {
            if (markerNames[i].charAt(0) == '~' && markerNames[i].length() > 5) {
                try {
                    char type = markerNames[i].charAt(1);
                    switch (category) {
                        case 0:
                            if (type != 'a' && type != 'z') {
                                continue;
                            }
                            break;
                        case 1:
                            if (type != 's' && type != 'v') {
                                continue;
                            }
                            break;
                        case 2:
                            if (type != 'g') {
                                continue;
                            }
                            break;
                        case 3:
                            if (type != 'b') {
                                continue;
                            }
                            break;
                        case 4:
                            if (type != 'u') {
                                continue;
                            }
                            break;
                        case 5:
                            if (type != 'c' && type != 'n') {
                                continue;
                            }
                            break;
                        case 6:
                            // Everything not in the other categories
                            if (type != 'a' && type != 'z' && type != 's' && type != 'v' && type != 'g'
                                    && type != 'b' && type != 'u' && type != 'c' && type != 'n') {
                                break;
                            }
                            continue;
                        default:
                            break;
                    }
                    // Loads "/icons/" plus the first two characters, the same file paint uses, and
                    // overwrites the shared icon field. The list text drops those two characters
                    // and gains a leading space when the icon loaded.
                    icon = Image.createImage("/icons/" + markerNames[i].substring(0, 2) + ".png");
                } catch (Exception e) {
                    icon = null;
                }
                if (icon != null) {
                    list.append(" " + markerNames[i].substring(2), icon);
                } else {
                    list.append(markerNames[i].substring(2), null);
                }
                count++;
            }
        }
        return count;
    }

    // Move the cursor to the marker with the given name
    int moveToNamedMarker(String name)
    {
        // Moves to the first icon marker whose name, after its first two characters, equals name
        // exactly, placing the cursor at its node; a negative reference is decoded, with no 5000
        // check. The street slots are cleared but the edge slots are kept. Returns 0 even when no
        // marker matches, leaving the cursor unchanged.
        int i = 0;
        while (i < markerCount) {
            if (markerNames[i].charAt(0) != '~' || markerNames[i].length() <= 5 || markerNames[i].substring(2).compareTo(name) != 0) {
                i++;
                continue;
            }
            int node = markerNodes[i];
            if (node < 0) {
                node = -node - 1;
            }
            cursorX = nodeX[node];
            cursorY = nodeY[node];
            westStreet = -1;
            eastStreet = -1;
            northStreet = -1;
            southStreet = -1;
            jumpedToMarker = 1;
            break;
        }
        return 0;
    }

    // Splits a street's edge list into pathEdges
    private boolean parseStreetEdges(int street)
    {
        // Splits the string the same way as highlightStreet into pathEdges and pathEdgeCount.
        // Returns false for an empty string, leaving pathEdgeCount unchanged.
        int start = 0;
        int count = 0;
        if (streetEdges[street].length() == 0) {
            return false;
        }
        int pos;
        for (pos = 0; pos < streetEdges[street].length(); pos++) {
            if (!Character.isDigit(streetEdges[street].charAt(pos))) {
                int edge = Integer.parseInt(streetEdges[street].substring(start, pos));
                pathEdges[count++] = edge;
                start = pos + 1;
            }
        }
        if (pos == streetEdges[street].length()) {
            int edge = Integer.parseInt(streetEdges[street].substring(start, pos));
            pathEdges[count++] = edge;
        }
        pathEdgeCount = count;
        return true;
    }

    // Classifies all other edges touching the node
    private void classifyNeighbours(int node, int skipEdge)
    {
        // Classifies every edge except skipEdge that is visible at the current zoom and touches
        // node, working from the cursor, which the callers have just placed on that node. Edge
        // order decides which edge wins a contested slot.
        for (int edge = 0; edge < edgeCount; edge++) {
            if (edge != skipEdge) {
                int from = edgeFrom[edge];
                if (from >= 0 || zoom != 1) {
                    if (from < 0) {
                        from = -from - 1;
                    }
                    if (from > 4999) {
                        from -= 5000;
                    }
                    if (from == node || edgeTo[edge] == node) {
                        classifyEdge(edge, cursorX, cursorY);
                    }
                }
            }
        }
    }

    private static int square(int value)
    {
        return value * value;
    }

    // Integer square root, one decimal digit per pair of input digits
    public static int isqrt(int value)
    {
        // Digit-by-digit square root. The first loop finds divisor, the largest power of 100 not
        // above value. Each later step adds one decimal digit to root: the largest digit whose
        // square still fits in value / divisor. For 2500, divisor 100 gives head 25 and root 5;
        // divisor 1 gives head 2500, tries 50 upward, and ends with root 50. Zero or negative
        // input returns 0.
        int divisor = 0;
        int power = 1;
        for (int rest = value; rest > 0; rest = value / power) {
            divisor = power;
            power *= 100;
        }
        int root = 0;
        for (; divisor > 0; divisor /= 100) {
            int head = value / divisor;
            int base = 10 * root;
            for (int digit = base; digit < base + 10; digit++) {
                if (square(digit) > head) {
                    break;
                }
                root = digit;
            }
        }
        return root;
    }

    // Converts a search string to upper case Cyrillic, transliterating Latin letters
    private String normalize(String str)
    {
        // Letters are looked up by position: Latin a–z or A–Z (0–25) in latinMap, Cyrillic of
        // either case (0–31) in cyrillicMap. Other characters are copied unchanged. Null or empty
        // input gives null.
        if (str != null && str.length() > 0) {
            // cyrillicMap has 32 entries and latinMap 26, matching the two index ranges below.
            char[] cyrillicMap = {'\u0410', '\u0411', '\u0412', '\u0413', '\u0414', '\u0415', '\u0416', '\u0417', '\u0418',
                    '\u0419', '\u041a', '\u041b', '\u041c', '\u041d', '\u041e', '\u041f', '\u0420', '\u0421', '\u0422',
                    '\u0423', '\u0424', '\u0425', '\u0426', '\u0427', '\u0428', '\u0429', '\u042a', '\u0419', '\u042c',
                    '\u0415', '\u042e', '\u042f'};
            char[] latinMap = {'\u0410', '\u0411', '\u0426', '\u0414', '\u0415', '\u0424', '\u0413', '\u0425', '\u0418',
                    '\u0416', '\u041a', '\u041b', '\u041c', '\u041d', '\u041e', '\u041f', '\u042f', '\u0420', '\u0421',
                    '\u0422', '\u0423', '\u0412', '\u0428', '\u0427', '\u042e', '\u0417'};
            int length = str.length();
            StringBuffer buffer = new StringBuffer();
            // Upper and lower case of each alphabet share one table entry, so the result is the
            // same whatever case was typed; searchNodes compares streetNames against this form.
            for (int i = 0; i < length; i++) {
                int cyrillic = 1;
                char c = str.charAt(i);
                int index = -1;
                if ('a' <= c && c <= 'z') {
                    index = c - 'a';
                    cyrillic = 0;
                } else if ('A' <= c && c <= 'Z') {
                    index = c - 'A';
                    cyrillic = 0;
                } else if ('\u0410' <= c && c <= '\u042f') {
                    index = c - '\u0410';
                } else if ('\u0430' <= c && c <= '\u044f') {
                    index = c - '\u0430';
                }
                if (index < 0) {
                    buffer.append(c);
                } else if (cyrillic == 0) {
                    buffer.append(latinMap[index]);
                } else {
                    buffer.append(cyrillicMap[index]);
                }
            }
            if (buffer.length() == 0) {
                return null;
            }
            return buffer.toString();
        }
        return null;
    }

    // Text listing the streets around the cursor
    public String describeLocation()
    {
        // Builds a fixed header followed by, for each direction with a street, a fixed heading and
        // the street name, each on its own line, in the order west, east, north, south. With no
        // street set, only the header is returned.
        String text = "\u0410\u0437 \u0441\u044a\u043c \u0442\u0443\u043a:\n\n";
        if (westStreet != -1) {
            text = text + "\u0417\u0430\u043f\u0430\u0434:\n" + streetNames[westStreet] + "\n";
        }
        if (eastStreet != -1) {
            text = text + "\u0418\u0437\u0442\u043e\u043a:\n" + streetNames[eastStreet] + "\n";
        }
        if (northStreet != -1) {
            text = text + "\u0421\u0435\u0432\u0435\u0440:\n" + streetNames[northStreet] + "\n";
        }
        if (southStreet != -1) {
            text = text + "\u042e\u0433:\n" + streetNames[southStreet] + "\n";
        }
        return text;
    }
}
