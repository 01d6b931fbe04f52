package bratenia.ccma.application.research;

/**
 * Static helper to check the arguments the application is launched with.
 */
public final class ArgsChecks {
	/** Only static members are needed. **/
	private ArgsChecks() {
		// Throwing here also blocks instantiation through reflection.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Checks the arguments received in the main method.
	 * @param args -all of them
	 */
	public static void validate(final String[] args) {
		// Checks only for null, and only when assertions are enabled.
		assert args != null;
	}
	
}
