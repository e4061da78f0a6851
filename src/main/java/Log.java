/**
 * Event and code logging entry points whose bodies are empty, so calls to them have no effect.
 */
public class Log {

    public static void logEvent(int eventId, String data) {
    }

    public static void logCode(int code) {
    }

}
