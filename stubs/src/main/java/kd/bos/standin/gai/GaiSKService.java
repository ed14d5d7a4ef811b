/* Stand-in for the Kingdee Cosmic platform: the GAI platform's vector search: ranks a repository's entries from the data file by character-bigram similarity to the query. */
package kd.bos.standin.gai;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.StandinData;

// Data section "vectorRepos": {"<repo number>": {"fields": ["<vectorised field>", ...], "rows": [{"id": ..., "<field>": "text", ...}]}}
public class GaiSKService {

    /**
     * params: {query, repoSchemaNumber, similarity (lowest score kept), topK}; answers a JSON array, best first, of
     * {target: the field that matched, score: 0..1, data: the entry}.
     */
    public String vectorSearch(String params) {
        JSONObject request = JSON.parseObject(params);
        String query = request.getString("query");
        JSONObject repo = StandinData.section("vectorRepos").getJSONObject(request.getString("repoSchemaNumber"));
        double threshold = request.getDoubleValue("similarity");
        int topK = request.containsKey("topK") ? request.getIntValue("topK") : 10;
        List<JSONObject> hits = new ArrayList<>();
        if (repo != null && query != null) {
            JSONArray fields = repo.getJSONArray("fields");
            JSONArray rows = repo.getJSONArray("rows");
            for (int i = 0; rows != null && i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                JSONObject hit = null;
                for (int f = 0; fields != null && f < fields.size(); f++) {
                    String text = row.getString(fields.getString(f));
                    double score = text == null ? 0 : dice(query, text);
                    if (score >= threshold && (hit == null || score > hit.getDoubleValue("score"))) {
                        hit = new JSONObject(true).fluentPut("target", fields.getString(f)).fluentPut("score", round(score))
                                .fluentPut("data", row);
                    }
                }
                if (hit != null) {
                    hits.add(hit);
                }
            }
        }
        hits.sort((a, b) -> Double.compare(b.getDoubleValue("score"), a.getDoubleValue("score")));
        return JSON.toJSONString(hits.subList(0, Math.min(Math.max(topK, 0), hits.size())));
    }

    // Dice coefficient over character bigrams (single characters for one-character texts); equal texts score 1
    static double dice(String a, String b) {
        if (a.equals(b)) {
            return 1;
        }
        Map<String, Integer> left = grams(a);
        Map<String, Integer> right = grams(b);
        int total = 0;
        int shared = 0;
        for (Map.Entry<String, Integer> gram : left.entrySet()) {
            shared += Math.min(gram.getValue(), right.getOrDefault(gram.getKey(), 0));
            total += gram.getValue();
        }
        for (int count : right.values()) {
            total += count;
        }
        return total == 0 ? 0 : 2.0 * shared / total;
    }

    private static Map<String, Integer> grams(String text) {
        int[] cps = text.trim().toLowerCase().codePoints().toArray();
        Map<String, Integer> grams = new HashMap<>();
        int size = cps.length == 1 ? 1 : 2;
        for (int i = 0; i + size <= cps.length; i++) {
            grams.merge(new String(cps, i, size), 1, Integer::sum);
        }
        return grams;
    }

    private static BigDecimal round(double score) {
        return BigDecimal.valueOf(score).setScale(4, RoundingMode.HALF_UP);
    }
}
