/* Stand-in for the Kingdee Cosmic platform: a KScript syntax error, with the position where it was found. */
package kd.bos.kscript.parser;

public class ParserException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ParserException(String message, int position) {
        super(message + " (at " + position + ")");
    }
}
