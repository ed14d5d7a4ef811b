/* Stand-in for the Kingdee Cosmic platform: the outcome of a form operation (success, message, whether the host shows it). */
package kd.bos.entity.operate.result;

public class OperationResult {

    private boolean success = true;
    private String message;
    private boolean showMessage = true;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}
