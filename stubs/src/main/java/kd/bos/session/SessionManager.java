/* Stand-in for the Kingdee Cosmic platform: session tokens, derived from the session id. */
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class SessionManager {

    private SessionManager() {
    }

    public static String getCSRFTokenValue(String globalSessionId) {
        return UUID.nameUUIDFromBytes(("csrf:" + globalSessionId).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
