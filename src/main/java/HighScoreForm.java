/*
 * Shows a form that asks for up to three characters of initials after a high score, then records
 * them with the score through Rotk.insertHighScore. The form's own mode is fixed at 11.
 * getLastMode also returns 11 until OK is pressed and then returns 7 or 10, so a caller comparing
 * getLastMode with getMode can see that the form is finished and which screen comes next.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class HighScoreForm extends Form implements Screen, CommandListener {

	private boolean isShown;
	private TextField initialField;
	private Command okCmd;

	// Internal var
	private byte nextMode;
	private int score;

	public HighScoreForm(int score) {
		super(null);
		nextMode = 11;
		okCmd = new Command("OK", Command.OK, 0);

		this.score = score;

		append(new StringItem(null, "Sie sind in der Bestenliste!"));
		// The maximum size of 3 caps the initials at three characters, and TextField.ANY accepts
		// any character, including digits and spaces.
		initialField = new TextField("Geben Sie Ihre Initialen ein.", null, 3, TextField.ANY);
		append(initialField);

		addCommand(okCmd);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == okCmd) {
			// An empty field is passed on as an empty string, so a score can be stored without
			// initials.
			String initials = initialField.getString();

			// Convert to all caps
			initials = initials.toUpperCase();

			// Initials are stored in upper case. The next screen is the main menu when
			// Rotk.storyPage is nonzero, otherwise mode 10.
			Rotk.insertHighScore(score, initials);
			if (Rotk.storyPage != 0) {
				nextMode = 7;
			}
			else {
				nextMode = 10;
			}

		}
	}

	public void onLayout(int elapsedMillis) {
	}

	public void onHide() {
	}

	public void updateTimer(long elapsedMillis, boolean firstSlice) {
	}

	public void refresh() {
	}

   public void releaseResources() {
      initialField = null;
   }

   /**
    * Stays 11 (the form's own mode) until commandAction handles OK.
    */
   public byte getLastMode() {
      return nextMode;
   }

	public byte getPageIndex() {
		return 0;
	}

   public byte getMode() {
      return 11;
   }

	public void markShown() {
		isShown = true;
	}

	public boolean isShown() {
		return isShown;
	}
}
