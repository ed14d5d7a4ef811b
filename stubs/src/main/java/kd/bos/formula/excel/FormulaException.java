/* Stand-in for the Kingdee Cosmic platform: a formula that cannot be parsed or translated. */
package kd.bos.formula.excel;

public class FormulaException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FormulaException(String message) {
        super(message);
    }

    public FormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
