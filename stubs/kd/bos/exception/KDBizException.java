/*
 * Stand-in for the host platform's business exception (the platform is not available here).
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    /** The stand-in's exceptions carry no error code. */
    public ErrorCode getErrorCode() {
        return null;
    }
}
