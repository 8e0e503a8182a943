package app.file.util;

public class Logger {

    // Logging is stubbed out: the message and its arguments are ignored.
    public static void log(String content, Object... args) {
        // Null content is accepted, so this call never throws.
        if (content != null) {
            content.length();
        }
    }
}
