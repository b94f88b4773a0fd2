/*
 * A canvas that draws the map through the midlet's map model and turns key presses into map
 * actions. Each key goes through the same path: its game action is found, the number keys stand in
 * when there is none, a pending flag may make it diagonal, and then, depending on
 * MapView.iconMode, it either routes along the map or moves a cursor. Mode, zoom and flags are
 * static fields on MapView, so they are shared with the map code. The screen is repainted only
 * when a call returns 0.
 */
package sofia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class GameCanvas extends Canvas {
  /**
   * The owning midlet, which gives access to mapModel and the exit and giveObject actions.
   */
  Sofialet midlet;
  
  GameCanvas(Sofialet midlet) {
    this.midlet = midlet;
  }
  
  void reset() {
  }
  
  protected void paint(Graphics g) {
    // All drawing is left to the map model.
    midlet.mapModel.paint(g);
  }
  
  protected void keyRepeated(int keyCode) {
    // Only the four directions repeat while held, so fire, star, zero and pound act once per
    // press.
    switch(getGameAction(keyCode)) {
    case UP:
    case LEFT:
    case RIGHT:
    case DOWN:
      keyPressed(keyCode);
      break;
    default:
      break;
    }
  }
  
  protected void keyPressed(int keyCode) {
    // the map calls return 0 when the screen needs a repaint
    int result = 1;
    
    // getGameAction gives 0 for keys that have no game action, and that value triggers the
    // fallbacks below.
    int action = getGameAction(keyCode);
    // 2, 4, 6, 8 and 5 are the directions and fire on phones that give them no game action
    if(action == 0) {
      switch(keyCode) {
      case KEY_NUM2:
        action = UP;
        break;
      case KEY_NUM4:
        action = LEFT;
        break;
      case KEY_NUM6:
        action = RIGHT;
        break;
      case KEY_NUM8:
        action = DOWN;
        break;
      case KEY_NUM5:
        action = FIRE;
        break;
      default:
        break;
      }
    }
    // a pending flag turns the next direction into a diagonal one
    if(MapView.jumpedToMarker == 1) {
      // The flag is cleared before it is used, so only the next direction becomes diagonal; for
      // example UP becomes GAME_B, which leads to routeDiagonal(3) or moveCursor(6).
      MapView.jumpedToMarker = 0;
      switch(action) {
      case UP:
        action = GAME_B;
        break;
      case LEFT:
        action = GAME_A;
        break;
      case RIGHT:
        action = GAME_D;
        break;
      case DOWN:
        action = GAME_C;
        break;
      default:
        break;
      }
    }
    // direction codes: 1 left, 2 down, 3 right, 4 up
    switch(action) {
    // With no action left, the raw key code picks the star, zero and pound commands.
    case 0:
      switch(keyCode) {
      case KEY_POUND:
        midlet.exit();
        // Returns at once because the midlet is exiting, so there is no repaint check.
        return;
      case KEY_STAR:
        result = 0;
        MapView.showDistance = 1;
        break;
      case KEY_NUM0:
        result = 0;
        midlet.mapModel.saveHome();
        break;
      default:
        break;
      }
      break;
    case UP:
      // With iconMode 0 the key routes along the map; in any other mode it moves the cursor.
      if(MapView.iconMode == 0)
        result = midlet.mapModel.routeToTarget(4);
      else
        result = midlet.mapModel.moveCursor(4);
      break;
    case LEFT:
      if(MapView.iconMode == 0)
        result = midlet.mapModel.routeToTarget(1);
      else
        result = midlet.mapModel.moveCursor(1);
      break;
    case RIGHT:
      if(MapView.iconMode == 0)
        result = midlet.mapModel.routeToTarget(3);
      else
        result = midlet.mapModel.moveCursor(3);
      break;
    case DOWN:
      if(MapView.iconMode == 0)
        result = midlet.mapModel.routeToTarget(2);
      else
        result = midlet.mapModel.moveCursor(2);
      break;
    case FIRE:
      result = 0;
      if(MapView.iconMode == 0) {
        // cycle the zoom scale 1, 2, 4, 8
        if(MapView.zoom < 8)
          MapView.zoom *= 2;
        else
          MapView.zoom = 1;
        // The break reaches the repaint check with result 0; for example zoom 8 wraps to 1.
        break;
      }
      // In icon mode the midlet handles fire and the method returns without repainting here.
      midlet.giveObject();
      return;
    // Diagonals use routeDiagonal codes 1 to 4, or cursor codes 5 to 8 in icon mode.
    case GAME_A:
      if(MapView.iconMode == 0)
        result = midlet.mapModel.routeDiagonal(1);
      else
        result = midlet.mapModel.moveCursor(5);
      break;
    case GAME_B:
      if(MapView.iconMode == 0)
        result = midlet.mapModel.routeDiagonal(3);
      else
        result = midlet.mapModel.moveCursor(6);
      break;
    case GAME_C:
      if(MapView.iconMode == 0)
        result = midlet.mapModel.routeDiagonal(2);
      else
        result = midlet.mapModel.moveCursor(7);
      break;
    case GAME_D:
      if(MapView.iconMode == 0)
        result = midlet.mapModel.routeDiagonal(4);
      else
        result = midlet.mapModel.moveCursor(8);
      break;
    default:
      // Other actions return without a repaint.
      return;
    }
    
    // Any nonzero result leaves the screen unchanged.
    if(result == 0)
      repaint();
  }
}
