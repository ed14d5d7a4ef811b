/* Stand-in for the Kingdee Cosmic platform: the GAI platform's knowledge-base service: the index methods listed in the data file. */
package kd.bos.standin.gai;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.standin.StandinData;

// Data section "gaiIndexMethods": [{"number": "...", "name": "..."}]
public class GaiRagService {

    /** Answers {errorCode "0", data [{number, name}]}. */
    public Map<String, Object> queryIndexMethod() {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("errorCode", "0");
        answer.put("data", StandinData.list("gaiIndexMethods"));
        return answer;
    }
}
