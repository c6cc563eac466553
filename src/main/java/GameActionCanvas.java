/*
 * Maps four negative key codes to the LEFT, UP, DOWN and RIGHT game actions; any other key uses
 * Canvas's own mapping.
 */
import javax.microedition.lcdui.Canvas;

public abstract class GameActionCanvas extends Canvas {

  public int getGameAction(int key) {

    switch (key) {
      case -1001:
        return Canvas.LEFT;
      case -1002:
        return Canvas.UP;
      case -1003:
        return Canvas.DOWN;
      case -1000:
        return Canvas.RIGHT;
      default:
    }
    return super.getGameAction(key);
  }
}
