/**
 * Declares no members, so it places no demands on implementers.
 */
public interface Interface {

}
