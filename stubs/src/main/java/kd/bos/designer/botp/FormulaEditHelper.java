/* Stand-in for the Kingdee Cosmic platform: the formula editor's text field (insert at the cursor, backspace, cursor position kept in the page cache). */
package kd.bos.designer.botp;

import kd.bos.form.IFormView;

public final class FormulaEditHelper {

    private static final String CURSOR = "formulaedit.cursor.";

    private FormulaEditHelper() {
    }

    public static void setCursorIndex(IFormView view, String exprKey, int index) {
        view.getPageCache().put(CURSOR + exprKey, String.valueOf(index));
    }

    /** Inserts text at the cursor of the expression field (sourceKey: the control the text comes from). */
    public static void insertExpression(IFormView view, String sourceKey, String exprKey, String text) {
        String expression = expression(view, exprKey);
        int cursor = cursor(view, exprKey, expression);
        view.getModel().setValue(exprKey, expression.substring(0, cursor) + text + expression.substring(cursor));
        setCursorIndex(view, exprKey, cursor + text.length());
    }

    /** Deletes the character before the cursor. */
    public static void backSpaceExpression(IFormView view, String buttonKey, String exprKey) {
        String expression = expression(view, exprKey);
        int cursor = cursor(view, exprKey, expression);
        if (cursor == 0) {
            return;
        }
        view.getModel().setValue(exprKey, expression.substring(0, cursor - 1) + expression.substring(cursor));
        setCursorIndex(view, exprKey, cursor - 1);
    }

    private static String expression(IFormView view, String exprKey) {
        Object value = view.getModel().getValue(exprKey);
        return value == null ? "" : value.toString();
    }

    // No cursor recorded yet: it stands at the end of the text.
    private static int cursor(IFormView view, String exprKey, String expression) {
        String saved = view.getPageCache().get(CURSOR + exprKey);
        int cursor = saved == null ? expression.length() : Integer.parseInt(saved);
        return Math.max(0, Math.min(cursor, expression.length()));
    }
}
