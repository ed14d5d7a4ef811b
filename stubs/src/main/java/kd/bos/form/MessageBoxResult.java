/* Stand-in for the Kingdee Cosmic platform: the button a user pressed on a confirm box, with its button id. */
package kd.bos.form;

public enum MessageBoxResult {
    OK(1),
    Cancel(2),
    Yes(6),
    No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
