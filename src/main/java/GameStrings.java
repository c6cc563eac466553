/**
 * Holds the game's fixed German interface text as static arrays: main menu labels, help and
 * settings entries, story screens, five placeholder names and item pickup labels. Every story
 * entry after the first starts with a location title followed by a newline and its text, while the
 * first entry has no title. Item labels mix stat boosts, ammunition amounts and score bonuses.
 */
public class GameStrings {
   public static final String[] menuItems = new String[]{"Neues Spiel", "Spiel fortsetzen", "Bestenliste", "Optionen", "Beenden"};
   public static final String[] helpItems = new String[]{"Hilfe", "Ton", "Vibration", "Info"};
   public static final String[] storyMessages = new String[]{"Auf Mittelerde bricht großer Jubel aus: \"Die Herrschaft von Sauron ist zu Ende! Der Ringträger hat seine Bestimmung erfüllt!\"", "Pfade der Toten\nAragorn gelangt zu den Pfaden der Toten, einer verfluchten Höhle, die weit in die Berge reicht.", "Pfade der Toten\nUm seine Bestimmung zu erfüllen, muss Aragorn auf dem Weg nach Minas Tirith der Armee der Toten gegenüberstehen.", "Minas Tirith\nDie Armee von Mordor belagert Minas Tirith.Besiegen Sie Saurons Krieger.", "Minas Tirith\nAragorn wird gerufen, um Minas Tirith zu verteidigen.Retten Sie Mittelerde!", "Minas Tirith\nVerteidigen Sie Minas Tirith gegen Sauron in der Schlacht auf den Pelennor-Feldern.", "Schwarzes Tor von Mordor\nAm Schwarzen Tor muss Aragorn die Streitkräfte Mordors abwehren, um für Frodo mehr Zeit zu gewinnen."};
   public static final String[] defaultNames = new String[]{"AAA", "BBB", "CCC", "DDD", "EEE"};
   public static final String[] itemNames = new String[]{"+50 Energie", "Maximale Energie", "+5 Munition", "+10 Munition", "Stärke", "Maximale Stärke", "Plus 1", "+500", "+1000", "+5000"};
}
