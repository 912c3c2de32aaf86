package elvivio.hotline;

/**
 * High level hotline exceptions.
 */
public class HLException extends Exception {
	/**
	 * s becomes the message returned by getMessage().
	 */
	public HLException(String s) {
		super(s);
	}
}
