/**
 * Shared display strings: cash, time, score and best start as "0", name and hint start null, and
 * levelHints holds the same first-level message in six languages.
 */
public final class Texts {
    public static String cashText = "0";
    public static String timeText = "0";
    public static String nameText;
    public static String scoreText = "0";
    public static String bestText = "0";
    public static String hintText;
    public static final String[] levelHints = new String[] { "First level for free", "Premier niveau gratuit", "Der erste Level ist gratis", "Primo livello gratuito", "Primer nivel gratis", "Primeiro n\u00edvel gr\u00e1tis" };
}
