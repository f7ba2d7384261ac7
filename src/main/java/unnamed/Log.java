package unnamed;

/**
 * Debug log of the settings and screens. Output is off; set ENABLED to print the lines on the
 * console.
 */
public final class Log {
	private static final boolean ENABLED = false;

	private Log() {
	}

	public static void debug(String text) {
		write(text);
	}

	public static void info(String text) {
		write(text);
	}

	public static void log(String text) {
		write(text);
	}

	public static void write(String text) {
		if (ENABLED)
			System.out.println(text);
	}

	public static void write(String text, Throwable e) {
		if (ENABLED)
			System.out.println(text + ": " + e);
	}

	public static void error(String text, Throwable e) {
		write(text, e);
	}
}
