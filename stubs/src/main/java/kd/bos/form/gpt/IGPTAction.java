/* Stand-in for the Kingdee Cosmic platform: one step of a GAI workflow, called with the step's params; its answer feeds the next step. */
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {

    Map<String, String> invokeAction(String action, Map<String, String> params);
}
