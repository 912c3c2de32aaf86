/*
 * HLException subclass holding only a message, passed to its superclass.
 */
package elvivio.hotline;

public class HostTimedOutException extends HLException {

	
	public HostTimedOutException(String s)
	{
		super(s);
	}
}
