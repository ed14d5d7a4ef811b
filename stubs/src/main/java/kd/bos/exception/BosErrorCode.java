/* Stand-in for the Kingdee Cosmic platform: the platform error codes this plug-in raises. */
package kd.bos.exception;

public final class BosErrorCode {

    public static final ErrorCode filterSqlBuilder = new ErrorCode("bos.filterSqlBuilder", "%s");
    public static final ErrorCode fieldNotExist = new ErrorCode("bos.fieldNotExist", "%s: field %s does not exist.");

    private BosErrorCode() {
    }
}
