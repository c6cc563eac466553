import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Represents a grid of tiles
public final class TileMap {

  private Image[] tiles;
  private int width;
  private int height;
  private int halfWidth;
  private int halfHeight;
  public int offsetX;
  public int offsetY;
  
  // The number of columns and rows that fit inside the visible portion of the tilemap
  private final int columns;
  private final int rows;
  
  // Total map height plus a margin of 40 pixels
  public static int scrollLimit;
  
  // The field indicating the display ranges the tilemap is available in
  public static final int[] bounds = new int[4];
  
  // The tiles that represent the map itself (indicies)
  private byte[][] grid;
  
  public int scrollX;
  public int scrollY;
  private int viewRight;
  private int viewBottom;
  
  public final int minScrollX;
  public final int maxScrollX;
  public final int maxScrollY;
  
  private int firstCol;
  private int firstRow;
  private int pixelOffsetX;
  private int pixelOffsetY;
  private int lastCol;
  public int lastRow;
  
  public int lastScrolledX = -1;
  public int lastScrolledY = -1;
  
  public TileMap(Image img, byte[][] mapArr, int viewWidth, int viewHeight) {
    this.width = viewWidth;
    this.height = viewHeight;
    this.halfWidth = width / 2;
    this.halfHeight = height / 2;
    int precision = 10;
    
    // The shift binds after the subtraction, so this works out to -(width % 24): width 176 gives
    // -8, width 240 gives 0.
    this.offsetX = 24 - (width << precision) % (24 << precision) >> precision;
    this.offsetY = 24 - (height << precision) % (24 << precision) >> precision;
    tiles = sliceImage(img, 24, img.getWidth() / 24);

    this.grid = mapArr;
    
    // Visible tiles plus one for a partly shown column.
    columns = (width / 24) + 1;
    rows = (viewHeight / 24) + 1;
    
    this.minScrollX = 0;
    // Can be negative for a map narrower than the view; scrollToX then settles on 0.
    this.maxScrollX = grid[0].length * 24 - width;
    this.maxScrollY = grid.length * 24 - height;
    
    // Static, like bounds: every new map overwrites both.
    scrollLimit = maxScrollY + height + 40;
    
    // Set overall bounds
    bounds[0] = minScrollX;
    bounds[1] = 0;
    bounds[2] = (maxScrollX + width) - minScrollX;
    bounds[3] = maxScrollY + height;
  }
  
  public void scrollToX(int newX) {
    scrollX = newX > maxScrollX ? maxScrollX : newX;
    // The minimum is applied last, so it wins over a negative maximum.
    scrollX = scrollX < minScrollX ? minScrollX : scrollX;
    
    viewRight = width + scrollX;
    firstCol = scrollX / 24;
    pixelOffsetX = scrollX % 24;
    lastCol = columns + firstCol;
    // Since offsetX is never positive, an extra column is drawn unless the view width and scroll
    // are both multiples of 24.
    if (pixelOffsetX > offsetX)
      ++lastCol;
  }
  
  public void scrollToY(int newY) {
    scrollY = newY > maxScrollY ? maxScrollY : newY;
    scrollY = scrollY < 0 ? 0 : scrollY;
    
    viewBottom = scrollY + GameSettings.screenHeight;
    firstRow = scrollY / 24;
    pixelOffsetY = scrollY % 24;
    lastRow = rows + firstRow;
    if (pixelOffsetY > offsetY)
      ++lastRow;
    // Stored negated, so paintTiles starts the first row above the top edge; X is kept positive
    // and negated in paintTiles.
    pixelOffsetY = -pixelOffsetY;
  }
  
  // Move the map to keep the actor on screen
  // Return false if the actor was not followed
  public boolean followSprite(Actor actor, boolean force) {
    if(!force)
      return false;
      
    // Only follow the actor in certain states
    switch (actor.state) {
      case 1:
      case 8:
      case 0:
      case 9:
      case 7:
        break;
      default:
        return false;
    }
    
    // Make sure we stay on screen
    boolean actorMoved = false;
    int cornerX = actor.getLeft(scrollX - actor.width/2);
    int cornerY = actor.getTop(scrollY - actor.getHeight()/2);
    // Recenters only when off by more than one pixel, then moves half the gap. Shifting rounds
    // down: a gap of +3 scrolls 1, -3 scrolls -2.
    if (cornerX > halfWidth + 1 || cornerX < halfWidth - 1) {
      int xDiff = (cornerX << 10) - (halfWidth << 10);
      // Half the difference
      xDiff /= 2;
      
      scrollToX(scrollX + (xDiff >> 10));
      
      if(scrollX != lastScrolledX) {
        actorMoved = true;
        lastScrolledX = scrollX;
      }
    }
    // The vertical target sits half the HUD image height below centre.
    int minimumY = halfHeight + (GameSettings.hudImage.getHeight() / 2);
    if (cornerY > minimumY + 1 || cornerY < minimumY - 1) {
      int yDiff = (cornerY << 10) - (minimumY << 10);
      // Half the difference
      yDiff /= 2;
      
      scrollToY(scrollY + (yDiff  >> 10));
      if(scrollY != lastScrolledY) {
        actorMoved = true;
        lastScrolledY = scrollY;
      }
    }
    
    // True once the state allows following, even when neither axis moved.
    return true;
  }
  
  private static final Image[] sliceImage(Image img, int sliceWidth, int numSlices) {
    // Slice the tiles here and return them
    Image[] images = new Image[numSlices];
    // Tile i is the 24-pixel column starting at i * 24, at full image height; leftover width is
    // dropped by the division in the constructor.
    int h = img.getHeight();
    for (int i = 0; i < images.length; i++) {
      images[i] = Image.createImage(sliceWidth, h);
      images[i].getGraphics().drawImage(img, -i * sliceWidth, 0, Graphics.TOP | Graphics.LEFT);
    }
    return images;
  }
  
  public void paintTiles(Graphics g) {
    int yPos = pixelOffsetY;
    for (int r = firstRow; r < lastRow; r++) {
      int xPos = -pixelOffsetX;
      
      for (int c = firstCol; c < lastCol; c++) {
        byte idx = -1;
        // Check row and col indicies
        try {
          // Cells outside the grid paint black like -1, and -2 paints blue. Other values index
          // tiles and must be in range.
          idx = grid[r][c];
        }
        catch (ArrayIndexOutOfBoundsException ai) {
          idx = -1;
        }
        
        if (idx == -1) {
          g.setColor(0x000000);
          g.fillRect(xPos, yPos, 24, 24);
        }
        else if (idx == -2) {
          g.setColor(0x0000FF);
          g.fillRect(xPos, yPos, 24, 24);
        }
        else {
          // Anchor 0 is treated as TOP | LEFT.
          g.drawImage(tiles[idx], xPos, yPos, 0);
        }
        
        xPos += 24;
      }
      yPos += 24;
    }
  }
}
