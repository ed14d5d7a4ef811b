/* Stand-in for the Kingdee Cosmic platform: gives the sender that pushes messages to a client channel. */
package kd.bos.msgjet;

public final class MsgSendFactory {

    private static final MsgSender SENDER = new MsgSender();

    private MsgSendFactory() {
    }

    public static MsgSender getSender() {
        return SENDER;
    }
}
