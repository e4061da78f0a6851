/*
 * String helpers for config values: splitting a list on one character with trimming, extracting
 * double-quoted strings, repeated replacement, and int parsing with hex support and a default.
 */
import java.util.Vector;

public class StringUtils {
	public static String[] splitTrimmed(String str, char split) {
		if (str == null) {
			return null;
		}
		int b = 0;
		int e = 0;
		Vector vector = new Vector();
		e = str.indexOf(split);
		// Without a separator the whole string is returned untrimmed, even when empty. With a
		// separator, empty pieces are dropped and null is returned when none remain; for example,
		// "a, ,b," gives [a, b].
		if (e < 0) {
			return new String[] { str };
		}
		while (e >= 0) {
			String substr = str.substring(b, e).trim();
			if (substr.length() > 0) {
				vector.addElement(substr);
			}
			b = e + 1;
			e = str.indexOf(split, b);
		}
		if (b <= str.length() - 1) {
			String substr = str.substring(b).trim();
			if (substr.length() > 0) {
				vector.addElement(substr);
			}
		}
		String[] result = null;
		if (vector.size() > 0) {
			result = new String[vector.size()];
			vector.copyInto(result);
		}
		return result;
	}

	public static String[] splitQuoted(String str) {
		int p = 0;
		String t = "";
		Vector vector = new Vector();
		boolean escape = false;
		char prev = 0;
		char cur = 0;
		while (p < str.length()) {
			cur = str.charAt(p);
			// A quote after a backslash is kept as text, and any other quote toggles escape. A
			// closing quote emits the collected text with \" turned into ". Text outside quotes is
			// discarded, so x "a" y "b" gives [a, b].
			if ((cur != '"') || (prev == '\\')) {
				t = new StringBuffer().append(t).append(cur).toString();
			} else {
				escape = (!escape);
				if (!escape) {
					vector.addElement(replaceAll(t, "\\\"", "\""));
				}
				t = "";
			}
			prev = cur;
			p++;
		}
		String[] result = new String[vector.size()];
		vector.copyInto(result);
		return result;
	}

	public static String replaceAll(String str, String find, String replace) {
		int pos = str.indexOf(find);
		while (pos >= 0) {
			str = new StringBuffer().append(str.substring(0, pos)).append(replace).append(str.substring(pos + find.length(), str.length())).toString();

			// The search restarts at index 0 after each replacement, so find must be non-empty and
			// must not occur inside replace.
			pos = str.indexOf(find);
		}
		return str;
	}

	public static int parseIntOrDefault(String s, int def) {
		try {
			// An x after the first character marks hex, and only the text after it is parsed, so
			// "0x1F" gives 31. A null or unparsable string returns def.
			int p = s.toLowerCase().indexOf('x');
			if (p > 0) {
				return Integer.parseInt(s.substring(p + 1), 16);
			}
			return Integer.parseInt(s);
		} catch (Exception e) {
		}
		return def;
	}

}
