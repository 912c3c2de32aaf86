/*
 * Login-failure error, carrying only a message through HLException.
 */
package elvivio.hotline;

public class FailedLoginException extends HLException {

    public FailedLoginException(String message) {
        super(message);
    }

}
