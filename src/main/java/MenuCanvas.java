/*
 * Draws and drives the game's menu-style screens on one full-screen canvas, with the screen chosen
 * by a numeric mode. setMode loads the text, soft-key labels and menuType for a mode. menuType
 * then decides how paint lays the text out and how keyPressed moves the selection, while mode
 * decides what selection and soft keys do in handleSelect and handleSoftKey. Confirmation dialogs
 * reuse mode 12, and confirmationReturnMode records what acceptance or cancel does. Some soft-key
 * actions only set lastMode to a value other than mode, leaving the caller of getLastMode to act
 * on it; wrapText splits strings into lines that fit a pixel width.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This class represents a menu screen
public final class MenuCanvas extends GameActionCanvas implements Screen {
   // Types of info to display
   private static final byte STATE_INIT = -1;
   private static final byte STATE_MENU = 0;
   /**
    * STATE_SOUND_OPTIONS is also the layout for confirmation dialogs: showConfirmDialog sets it
    * before switching to mode 12, and paint draws its currentText vertically centred.
    */
   private static final byte STATE_SOUND_OPTIONS = 1;
   private static final byte STATE_TEXT = 2;
   private static final byte STATE_HISCORES = 3;

   // Core state vars
   private byte menuType = STATE_INIT;
   /**
    * Screen number, assigned only in setMode; for example 7 lists GameStrings.menuItems, 3 lists
    * GameStrings.helpItems, 10 shows a story page and 5 shows the splash image.
    */
   private byte mode;
   
   // Background stuff
   private TileMap tiles;
   /**
    * Loaded lazily by loadHeaderHeight and cleared by releaseResources, so paint reloads it after
    * resources were released.
    */
   private Image headerImg;
   private Image backgroundImage;

   // If we haven't been shown yet, don't paint
   private boolean isShown;

   // Set once a new game has been started
   public boolean gameStarted;

   // Numeric constants used for painting
   private static final int softKeyMargin = 6;
   
   public static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
   public static final Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
   /**
    * Menu items step by lineHeight (medium font plus one pixel); wrapped body text steps by
    * bodyLineHeight (small font plus one pixel).
    */
   private static final int lineHeight = plainFont.getHeight() + 1;
   private static final int bodyLineHeight = bodyFont.getHeight() + 1;
   private int disabledColor = 0x777777;

   // Current state vars
   private String[] currentText;
   private String rightSoftKey;
   private String leftSoftKey;
   /**
    * selected is the highlighted item index in STATE_MENU but the index of the first visible line
    * in STATE_TEXT; mode_to_return_to is where the right soft key leads from a menu other than
    * mode 7.
    */
   private int selected, mode_to_return_to;
   /**
    * On STATE_SOUND_OPTIONS screens this value says both what the left soft key confirms and which
    * mode the right soft key returns to, with 10 and 4 redirected to 7.
    */
   private byte confirmationReturnMode = 0;

   /**
    * In mode 5, key presses are ignored until warnDuration milliseconds have passed, and the
    * screen moves to mode 7 on its own once elapsedTime exceeds exitDuration.
    */
   private int warnDuration = 2000;
   private int exitDuration = 5000;
   private int elapsedTime;
   /**
    * Index into GameStrings.storyMessages for mode 10; page 0 gets different soft keys and a
    * different exit, and the value is also reported by getPageIndex.
    */
   private byte storyPageIndex;
   private int centerX;
   private Image arrowsImg;
   /**
    * Equal to mode after every setMode; handleSoftKey overwrites it (with 1, 7 or 127) to signal a
    * screen change that the caller must carry out.
    */
   private byte lastMode;
   /**
    * Number of body-text lines that fit between the header and the soft-key row; used for paging
    * text and centring dialogs.
    */
   public int linesPerPage;

   /**
    * Create a new instance
    */
   public MenuCanvas(byte initialState, byte storyPage) {
      // Full-screen mode hides the system soft-key labels, which is why paint draws leftSoftKey
      // and rightSoftKey itself.
      setFullScreenMode(true);
      
      if(arrowsImg == null) {
         // A failed load is swallowed and leaves arrowsImg null.
         try {
            arrowsImg = Image.createImage("/scrollarrows.png");
         }
         catch (IOException ex) {
         }
      }
      
      // centerX is cached once from the width at construction time.
      centerX = getWidth()/2;

      // This also loads the header image as a side effect; for example a 208-pixel-high screen
      // with a 40-pixel header, lineHeight 17 and bodyLineHeight 14 gives (208 - 40 - 17) / 14 =
      // 10 lines.
      linesPerPage = (getHeight() - loadHeaderHeight() - lineHeight) / bodyLineHeight;
      // Must be set before setMode, because mode 10 reads storyPageIndex to choose its text and
      // soft keys.
      this.storyPageIndex = storyPage;
      setMode(initialState);
   }
   
   /**
    * Change the state to the specified mode & prepare the screen
    *
    * @param newMode The new mode to switch to
    */
   public void setMode(int newMode) {
      // Every switch resets the selection, the timer and the splash image, so a screen opens at
      // its first item or first line; menuType, currentText and the soft keys keep their old
      // values unless the case assigns them, which mode 12 relies on.
      mode = (byte) newMode;
      lastMode = mode;
      selected = 0;
      elapsedTime = 0;
      backgroundImage = null;
      try {
         switch (mode) {
            // Shows the high-score table; the left key asks for confirmation before clearing it.
            case 2:
               menuType = STATE_HISCORES;
               rightSoftKey = "Zur\u00fcck";
               leftSoftKey = "L\u00f6schen";
               break;
            case 3:
               menuType = STATE_MENU;
               // Nulling entries hides sound (index 1) or vibration (index 2); paint and
               // keyPressed skip null entries while handleSelect keeps mapping the remaining
               // indices unchanged.
               currentText = GameStrings.helpItems;
               
               // Hide options if vibration/sound are turned off
               if (Rotk.vibrationDisabled)
                  currentText[2] = null;
               if (Rotk.soundDisabled)
                  currentText[1] = null;
                  
               // The right soft key on this menu leads back to mode 7.
               mode_to_return_to = 7;
               rightSoftKey = "Zur\u00fcck";
               leftSoftKey = "Auswahl";
               break;
            case 5:
               // menuType is not set here; when the canvas is created in mode 5 it is still
               // STATE_INIT, whose key handling lets a press skip ahead after warnDuration.
               backgroundImage = Image.createImage("/ls1.png");
               break;
            case 7:
               menuType = STATE_MENU;
               currentText = GameStrings.menuItems;
               
               // The main menu has no right soft key, and handleSoftKey ignores a right press
               // while mode is 7.
               rightSoftKey = null;
               leftSoftKey = "Auswahl";
               break;
            case 10:
               menuType = STATE_TEXT;
               // Story text is wrapped to the full width; page 0 offers "Menü" with no back key,
               // while later pages offer "Start" and "Zurück".
               currentText = MenuCanvas.wrapText(GameStrings.storyMessages[storyPageIndex], bodyFont, getWidth());
               rightSoftKey = storyPageIndex != 0 ? "Zur\u00fcck" : null;
               leftSoftKey = storyPageIndex != 0 ? "Start" : "Men\u00fc";
               selected = 0;
               break;
            case 12:
               // Only the labels change here; the dialog text and menuType were already set by
               // showConfirmDialog.
               rightSoftKey = "Abbrechen";
               leftSoftKey = "Ja";
               break;
            case 13:
               menuType = STATE_TEXT;
               // Wrapped 20 pixels narrower than the screen to match the 10-pixel left inset paint
               // uses for mode 13.
               currentText = MenuCanvas.wrapText(
                  "Anleitungen\n\n" +
                  "2 - nach oben\n" +
                  "8 - nach unten\n" +
                  "4 - nach links\n" +
                  "6 - nach rechts\n" +
                  "5 - springen\n" +
                  "1 - Angriff links\n" +
                  "3 - Angriff rechts\n" +
                  "9 - Messer rechts\n" +
                  "7 - Messer links\n" +
                  "0 - Besondere St\u00e4rke\n" +
                  "Um die Truhen mit den Bonuspunkten zu \u00f6ffnen, verwenden Sie Ihr Schwert.\n" +
                  "Zum Unterbrechen des Spiels dr\u00fccken Sie \"Auswahl links\".\n" +
                  "Kundendienst: Senden Sie eine E-Mail an: help@mobilegames.example", MenuCanvas.bodyFont, getWidth() - 20);
               rightSoftKey = "Zur\u00fcck";
               leftSoftKey = null;
               break;
            case 14:
               menuType = STATE_TEXT;
               // Also wrapped at width - 20, but paint centres these lines because only mode 13 is
               // left-aligned.
               currentText = MenuCanvas.wrapText(
                  "(c) MMIII Riverbend Studios, Ltd. (tm) Hartwell Estate mit Liz. an Riverbend Studios, Ltd. " +
                  "Alle Rechte vorbehalten. Game Technology (c) Pocketworks Games Ltd." +
                  "Alle Rechte vorbehalten. Pocketworks und Pocketworks Games sind Marken von Pocketworks Games, Ltd\n" +
                  "Entwicklung: Brightforge\n" +
                  "Version: " + Rotk.buildVersion, MenuCanvas.bodyFont, getWidth() - 20);
               rightSoftKey = "Zur\u00fcck";
               leftSoftKey = null;
               break;
            case 15:
               menuType = STATE_SOUND_OPTIONS;
               // The left label names the action the key will perform; confirmationReturnMode 3
               // makes both soft keys end at the options menu.
               currentText = Rotk.soundEnabled ? new String[]{"Ton: Ein"} : new String[]{"Ton: Aus"};

               rightSoftKey = "Zur\u00fcck";
               leftSoftKey = (Rotk.soundEnabled ? "Ausschalten" : "Einschalten");
               confirmationReturnMode = 3;
               break;
            case 16:
               menuType = STATE_SOUND_OPTIONS;
               currentText = Rotk.vibrationEnabled ? new String[]{"Vibration: Ein"} : new String[]{"Vibration: Aus"};

               rightSoftKey = "Zur\u00fcck";
               leftSoftKey = (Rotk.vibrationEnabled ? "Ausschalten" : "Einschalten");
               confirmationReturnMode = 3;
               break;
         }
      }
      catch (Exception ex) {
      }
      repaint();
   }

   public void paint(Graphics g) {
   
   	// If we haven't been shown, then don't paint
   	if(!isShown)
      	return;

      if (mode == 5) {
         g.drawImage(backgroundImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      else {
         if (tiles == null) {
            // The tiled background is built on first paint and again after releaseResources
            // cleared it.
            tiles = createTileMap(getWidth(), getHeight());
         }
         g.translate(0, 0);
         tiles.paintTiles(g);
         g.translate(0, 0);

         // Make sure the header image is loaded
         loadHeaderHeight();

         g.drawImage(headerImg, getWidth() / 2, 1, Graphics.TOP | Graphics.HCENTER);
      }
      // Text starts 6 pixels below the header, or at the very top on the splash screen.
      int startY = (mode == 5) ? 0 : 6 + headerImg.getHeight();

      g.setFont(plainFont);
      g.setColor(0xFFDB51);
      switch (menuType) {
         case STATE_MENU:
            for (int i = 0; i < currentText.length; i++) {
               boolean overrideColor = false;
               int color = 0;
               // In the main menu, item 1 is drawn grey when no save is loaded; keyPressed also
               // never stops on it.
               if (mode == 7) {
                  switch (i) {
                     case 1:
                        // Grey out option 1 if there's no saved game
                        if (!Rotk.isSaveLoaded()) {
                           color = disabledColor;
                           overrideColor = true;
                        }
                        break;
                  }
               }
               if (!overrideColor) {
                  // The selected item is drawn red and the others gold, unless the grey override
                  // applies.
                  color = i == selected ? 0xFF0000 : 0xFFDB51;
               }
               g.setColor(color);

               // Null entries take no vertical space, so the items after them move up.
               if (currentText[i] != null) {
                  g.drawString(currentText[i], centerX, startY, Graphics.TOP | Graphics.HCENTER);
                  startY += lineHeight;
               }
            }
            break;
         case STATE_SOUND_OPTIONS:
            // Centres the block vertically; for example with linesPerPage 10 and one line, (10 -
            // 1) / 2 - 1 = 3 empty lines are left above it, and negative results are clamped to 0.
            int emptySlots = (linesPerPage - currentText.length) / 2 - 1;
            if (emptySlots < 0) {
               emptySlots = 0;
            }
            int drawY = startY + lineHeight * emptySlots;
            for (int i = 0; i < currentText.length; i++) {
               g.drawString(currentText[i], centerX, drawY, Graphics.TOP | Graphics.HCENTER);
               drawY += lineHeight;
            }
            break;
         case STATE_TEXT:
            g.setFont(bodyFont);
            int stopAt = selected + linesPerPage;
            if (stopAt > currentText.length) {
               stopAt = currentText.length;
            }
            for (int i = selected; i < stopAt; i++) {
               // Mode 13 is drawn left-aligned at x = 10, and every other text screen is centred.
               int xPos = (mode == 13) ? 10 : centerX;
               int align = (mode == 13) ? (Graphics.TOP | Graphics.LEFT) : (Graphics.TOP | Graphics.HCENTER);
               g.drawString(currentText[i], xPos, startY, align);
               startY += bodyLineHeight;
               // On story pages the first line, when it is visible, gets 3 extra pixels of gap
               // below it.
               if (i == 0 && mode == 10) {
                  startY += 3;
               }
            }
            boolean showDown = false;
            boolean showUp = false;
            g.setColor(0xFFDB51);
            // The down arrow appears while lines remain after this page, and the up arrow appears
            // when the page is not the first.
            if (stopAt != currentText.length) {
               showDown = true;
            }
            if (selected > 0) {
               showUp = true;
            }
            drawScrollArrows(g, showUp, showDown);
            break;
         case STATE_HISCORES:
            int lineX = 10;
            int rightX = getWidth() - lineX;
            // Each row shows a name on the left and its score on the right, with a 10-pixel margin
            // on each side.
            for (int i = 0; i < Rotk.scores.length; i++) {
               g.drawString(Rotk.names[i], lineX, startY, Graphics.TOP | Graphics.LEFT);
               g.drawString("" + Rotk.scores[i], rightX, startY, Graphics.TOP | Graphics.RIGHT);
               startY += lineHeight - 1;
            }
            break;
      }
      g.setFont(bodyFont);

      g.setColor(0xFFDB51);
      // Write soft key menu text
      if (leftSoftKey != null) {
         // Soft-key labels sit in the bottom corners, 6 pixels above the bottom edge.
         g.drawString(leftSoftKey, 2, getHeight() - softKeyMargin, Graphics.BOTTOM | Graphics.LEFT);
      }
      if (rightSoftKey != null) {
         g.drawString(rightSoftKey, getWidth() - 2, getHeight() - softKeyMargin, Graphics.BOTTOM | Graphics.RIGHT);
      }
   }

   private void drawScrollArrows(Graphics g, boolean backArrow, boolean forwardArrow) {

      // The left half of arrowsImg is shown for the back arrow and the right half for the forward
      // arrow; when both are needed, the whole image is drawn centred.
      int arrowWidth = arrowsImg.getWidth();
      int arrowHeight = arrowsImg.getHeight();
      int halfW = arrowWidth / 2;
      int arrowY = getHeight() - arrowHeight;

      if (backArrow && forwardArrow) {
         // Both arrows
         int x = centerX - halfW;
         g.drawImage(arrowsImg, x, arrowY, Graphics.TOP | Graphics.LEFT);
      }
      else if (backArrow) {
         // Just the back arrow
         int x = centerX - halfW / 2;
         // The clip is one half-image wide, so drawing the image at x shows only its left half.
         g.setClip(x, arrowY, halfW, arrowHeight);
         g.drawImage(arrowsImg, x, arrowY, Graphics.TOP | Graphics.LEFT);
      }
      else if (forwardArrow) {
         // Just the forward arrow
         int x = centerX - halfW / 2;
         g.setClip(x, arrowY, halfW, arrowHeight);
         // Shifting the image left by halfW brings its right half into the same clip window.
         g.drawImage(arrowsImg, x - halfW, arrowY, Graphics.TOP | Graphics.LEFT);
      }
      // The full clip is restored so that the soft-key labels drawn afterwards are not cut off.
      g.setClip(0, 0, getWidth(), getHeight());
   }

   /**
    * Loads /l.png on first use and returns its height; paint also calls this just to make sure the
    * image is present.
    */
   private int loadHeaderHeight() {
      // Load header image
      if (headerImg == null) {
         try {
            headerImg = Image.createImage("/l.png");
         }
         catch (Exception e) {
         }
      }
      return headerImg.getHeight();
   }

   // Create the tiled background for the menu screen
   public static TileMap createTileMap(int width, int height) {
      // Builds an 11 by 11 grid, all set to tile 0, from /menu.png, scrolled to the origin so that
      // paintTiles has valid row and column ranges; any exception makes this return null.
      TileMap t = null;
      try {
         Image img = Image.createImage("/menu.png");
         byte[][] map = new byte[11][11];

         for (int r = 0; r < map.length; r++) {
            for (int c = 0; c < map[r].length; c++) {
               map[r][c] = 0;
            }
         }
         t = new TileMap(img, map, width, height);
      	
         t.scrollToX(0);
         t.scrollToY(0);
      	
         // Extends the painted row range by one extra row at the bottom.
         t.lastRow++;
         
      }
   	catch (Exception ex) {
   	}
   	return t;
   }

   // Allow timer driven functions
   public void updateTimer(long elapsedMillis, boolean firstSlice) {
      // Only mode 5 is timed; for example with 100 ms ticks, elapsedTime reaches 5100 on the 51st
      // tick and the screen switches to mode 7.
      switch (mode) {
         case 5:
            // elapsedTime is 0 only before the first tick after setMode, so the sound starts when
            // the splash begins.
            if (elapsedTime == 0) {
               // Start the music
               Rotk.soundManager.playSound((byte) 15);
            }
            elapsedTime += elapsedMillis;
            if (elapsedTime > exitDuration) {
               setMode(7);
            }
            break;
      }
   }

   public void keyPressed(int keyCode) {
      // Uses the GameActionCanvas mapping, so both the extra key codes and the standard ones
      // produce UP and DOWN.
      int action = getGameAction(keyCode);
      switch (menuType) {
         case STATE_INIT:
            // Pushing elapsedTime past exitDuration makes the next updateTimer tick leave the
            // splash; presses in the first 2000 ms do nothing.
            if (elapsedTime > warnDuration) {
               elapsedTime = exitDuration + 1;
            }
            break;
         case STATE_MENU:
            if (action == UP) {
               // For example, in mode 7 with no save loaded, moving up from item 2 goes to 1 and
               // is pushed on to 0; moving up from 0 reaches -1 and wraps to the last item.
               selected--;
               if (mode == 7) {
                  switch (selected) {
                     case 1:
                        // Skip option 1 if there's no saved game
                        if (!Rotk.isSaveLoaded()) {
                           selected--;
                        }
                        break;
                  }
               }
               if (selected < 0) {
                  selected = currentText.length - 1;
               }
               // Steps past entries hidden by nulling, continuing in the same direction.
               while (currentText[selected] == null) {
                  selected--;
               }
            }
            else if (action == DOWN) {
               selected++;
               if (mode == 7) {
                  switch (selected) {
                     case 1:
                        // Skip option 1 if there's no saved game
                        if (!Rotk.isSaveLoaded()) {
                           selected++;
                        }
                        break;
                  }
               }
               if (selected >= currentText.length) {
                  selected = 0;
               }
               while (currentText[selected] == null) {
                  selected++;
               }
            }
            break;
         case STATE_TEXT:
            if (action == UP) {
               // Pages move a whole screen at a time and stop at the first page.
               selected -= linesPerPage;
               if (selected < 0)
                  selected = 0;
            }
            else if (action == DOWN) {
               int last = selected;
               // A page step that would start past the last line is undone; for example with 25
               // lines and 10 per page, selected stays at 20.
               selected += linesPerPage;
               if (selected >= currentText.length) {
                  selected = last;
               }
            }
            break;
      }
      // Soft keys
      switch (keyCode) {
         // Soft keys are matched by raw key code, separately from the game action: -10 and 21 act
         // as the left key and 22 as the right key.
         case -10:
         case 21:
            handleSoftKey(false);
            break;
         case 22:
            handleSoftKey(true);
            break;
      }
      // Repaints after every press, whatever it changed.
      repaint();
   }

   private void handleSelect() {
      if (mode == 7) {
         switch (selected) {
            case 0:
               // Starting over with a save present first asks for confirmation, with return mode
               // 10 meaning "delete save and start".
               if (Rotk.isSaveLoaded()) {
                  showConfirmDialog(MenuCanvas.wrapText("Beim Start eines neuen Spiels wird das derzeitige Spiel gel\u00f6scht! Fortsetzen?", MenuCanvas.plainFont, getWidth()), (byte) 10);
               }
               else {
                  startGame();
               }
               break;
            case 1:
               // Continues the saved game from the story page for Rotk.level.
               Rotk.loadSave();
               storyPageIndex = (byte) Rotk.level;
               setMode(10);
               break;
            case 4:
               // Return mode 4 marks the quit confirmation.
               showConfirmDialog(MenuCanvas.wrapText("M\u00f6chten Sie das Spiel wirklich beenden?", MenuCanvas.plainFont, getWidth()), (byte) 4);
               break;
            default:
               // Any other index is used directly as the mode number, so items 2 and 3 open the
               // high-score screen (mode 2) and the options menu (mode 3).
               setMode(selected);
               break;
         }
      }
      else if (mode == 3) {
         switch (selected) {
            case 0: // Help
               setMode(13);
               break;
            case 1: // Sound
               setMode(15);
               break;
            case 2: // Vibration
               setMode(16);
               break;
            case 3: // Credits
               setMode(14);
               break;
         }
      }
   }

   private void handleSoftKey(boolean isRight) {
      if (menuType == STATE_MENU) {
         // A right press leaves any menu except the main menu, which has nowhere to return to.
         if (isRight) {
            if (mode != 7) {
               setMode(mode_to_return_to);
            }
         }
         else {
            handleSelect();
         }
      }
      else if (menuType == STATE_SOUND_OPTIONS) {
         if (isRight) {
            // Cancelling the new-game or quit dialog goes to the main menu; return modes 2 and 3
            // go back to the high-score screen and the options menu.
            if (confirmationReturnMode == 10) {
               confirmationReturnMode = 7;
            }
            if (confirmationReturnMode == 4) {
               confirmationReturnMode = 7;
            }
            setMode(confirmationReturnMode);
         }
         else {
            switch (confirmationReturnMode) {
               case 2:
                  // Clears the scores, then setMode(2) redraws the now-reset table.
                  Rotk.resetHighScores(false);
                  setMode(confirmationReturnMode);
                  break;
               case 3:
                  if (mode == 15) {
                     // Flips the setting, stops all sounds, stores it with
                     // Rotk.saveHighScores(false) and returns to the options menu, where
                     // setMode(3) rebuilds the list.
                     Rotk.soundEnabled = !Rotk.soundEnabled;
                     Rotk.soundManager.stopAll();
                     Rotk.saveHighScores(false);
                     setMode(confirmationReturnMode);
                  } else if (mode == 16) {
                  	Rotk.toggleVibration();
                     Rotk.saveHighScores(false);
                     setMode(confirmationReturnMode);
                   }
                  break;
               case 4:
                  // Leaves the dialog on screen and only reports 127 through getLastMode for the
                  // caller to act on.
                  lastMode = 127;
                  break;
               case 10:
                  // The save is deleted before startGame writes a new starting state.
                  Rotk.deleteSave();
                  startGame();
                  break;
            }
         }
      }
      else if (mode == 10) {
         if (isRight) {
            setMode(7);
         }
         else {
            // "Start" on a real story page reports mode 1, while "Menü" on page 0 reports mode 7;
            // the canvas itself stays in mode 10.
            if (storyPageIndex != 0) {
               lastMode = 1;
            }
            else {
               lastMode = 7;
            }
            Rotk.soundManager.stopAll();
         }
      }
      else if (mode == 2) {
         if (isRight) {
            setMode(7);
         }
         else {
            String[] msg = MenuCanvas.wrapText("Sind Sie sicher, dass Sie Ihre Bestenliste l\u00f6schen m\u00f6chten?", MenuCanvas.plainFont, getWidth());
            showConfirmDialog(msg, (byte) 2);
         }
      }
      else if (mode == 13 || mode == 14) {
         if (isRight) {
            setMode(3);
         }
      }
   }

   /**
    * currentText and menuType must be set before setMode(12), because that case changes only the
    * soft-key labels and leaves both fields in place.
    */
   private void showConfirmDialog(String[] message, byte returnMode) {
      currentText = message;
      confirmationReturnMode = returnMode;
      menuType = STATE_SOUND_OPTIONS;
      setMode(12);
   }

   private void startGame() {
      // Writes the starting progress values, then shows story page 1.
      Rotk.saveProgress(1, 0, 2, 3);
      storyPageIndex = 1;
      setMode(10);
      gameStarted = true;
   }

   /**
    * paint reloads the header and tiles later, but backgroundImage is loaded only by setMode(5).
    */
   public void releaseResources() {
      headerImg = null;
      tiles = null;
      backgroundImage = null;
   }

	public byte getMode() {
		return mode;
	}
	
	public byte getLastMode() {
		return lastMode;
	}
	
	public void markShown() {
		isShown = true;
	}
	
	public boolean isShown() {
		return isShown;
	}

	public void refresh() {
		repaint();
	}
	
	public byte getPageIndex() {
		return storyPageIndex;
	}
	
	public void onLayout(int elapsedMillis) {
	}

	public void onHide() {
	}
	
   // Text wrapping methods
	public static String[] wrapText(String s, Font font, int width) {
      // Append a space to ensure proper handling of last word
      s = s + ' ';
      Vector lines = new Vector(32,32);
      // Each delimiter stays at the end of its chunk, so a line may break after punctuation or a
      // hyphen as well as after a space or newline.
      String delims = "\n ,.!?;:-";
      String line = "";
      
      int numDelims = delims.length();
      int pos = 0;
      int length = s.length();
      int lineWidth = 0;
         
      while (true) {
         boolean hitDelim = false;
         // Delimiters are tried in the order of delims, and the first one whose chunk still fits
         // is taken before the search restarts from the new position.
         for (int i = 0; i < numDelims; i++) {
            int delimPos = s.indexOf(delims.charAt(i), pos);
            if (delimPos == -1) {
               continue;
            }
            // Moves past the delimiter so it is included in the chunk, along with any dots
            // directly after it.
            if(delimPos < length) {
               ++delimPos;
               // Include any following periods for ellipses
               while (delimPos < length && s.charAt(delimPos) == '.') {
                 ++delimPos;
               }
            }
            int width2 = font.substringWidth(s, pos, delimPos - pos);
            // The test is strict, so a chunk that would make the line exactly width pixels wide
            // does not fit.
            if (lineWidth + width2 < width) {
               lineWidth += width2;
               line += s.substring(pos, delimPos);
               pos = delimPos;
               hitDelim = true;
               // Start again with the first delimiter
               break;
            }
         }
         // When nothing fits on an empty line, the word is cut just before the point where it
         // reaches width.
         if (!hitDelim && lineWidth == 0 && pos < length - 1) {
            // No delimiter fits, so break the word where it gets too wide
            int blockEnd = pos + 1;
            while (font.substringWidth(s, pos, blockEnd - pos) < width) {
               ++blockEnd;
            }
            --blockEnd;
            line += s.substring(pos, blockEnd);
            pos = blockEnd;
         }
         // A line ends when no chunk fits, when only the trailing space is left, or after a
         // newline; it is trimmed before being stored.
         if (!hitDelim || pos == length - 1 || line.endsWith("\n")) {
            lines.addElement(line.trim());
            line = "";
            lineWidth = 0;
            // The loop stops once only the appended space remains.
            if (pos >= length - 1)
               break;
         }
      }
      String[] array = new String[lines.size()];
      lines.copyInto(array);
      return array;
   }
}
