// Stand-in for the SourceGear Vault client library (BrataZa.SimpleLogger); only the members the project calls. No Vault server is reached through it.
package BrataZa;

public class SimpleLogger {
	private static final SimpleLogger LOG = new SimpleLogger();
	private boolean enabled;
	private String logFilePath;

	public static SimpleLogger get_Log() {
		return LOG;
	}

	public void EnableClass(String name) {
	}

	public void set_Enabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void set_LogFilePath(String logFilePath) {
		this.logFilePath = logFilePath;
	}

	public String get_LogFilePath() {
		return logFilePath;
	}
}
