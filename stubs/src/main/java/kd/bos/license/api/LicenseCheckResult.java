/* Stand-in for the Kingdee Cosmic platform: the answer of a licence check; here it can only be a refusal. */
package kd.bos.license.api;

public final class LicenseCheckResult {

    private final String msg;

    private LicenseCheckResult(String msg) {
        this.msg = msg;
    }

    /** There is no licence server here, so no result can grant a licence. */
    public static LicenseCheckResult refusal(String msg) {
        return new LicenseCheckResult(msg);
    }

    public Boolean getHasLicense() {
        return Boolean.FALSE;
    }

    public String getMsg() {
        return msg;
    }
}
