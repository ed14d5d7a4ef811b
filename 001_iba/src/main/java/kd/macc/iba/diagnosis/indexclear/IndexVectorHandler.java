/*
 * Resolves each index phrase extracted from a user's question against a vector store and builds
 * clarification data for a chat front end. invokeAction searches the store for each phrase,
 * normalises the key of each hit and checks whether a hit clears the full-match threshold. It then
 * hands the chosen hit to processMatchIndexInfoWf, which uses packageIndexInfo or
 * packageIndexInfoWf to fill a title and up to five recommendations. queryAssembleIndex supplies
 * each phrase's full candidate list from enabled index records, derived names, the overall entry,
 * dimensions and tags. When not every phrase fully matches, the result is sent as a confirmation
 * message to Qing or cached for a sidebar form, and thinking messages bracket the search for Qing
 * sessions.
 */
package kd.macc.iba.diagnosis.indexclear;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.iba.diagnosis.cache.DiagnosisLocalCache;
import kd.macc.iba.diagnosis.constant.IndexConstant;
import kd.macc.iba.diagnosis.enums.AgentIndexEnum;
import kd.macc.iba.diagnosis.enums.IndexEnum;
import kd.macc.iba.diagnosis.enums.MsgTypeEnum;
import kd.macc.iba.diagnosis.enums.TagVectorEnum;
import kd.macc.iba.diagnosis.helper.ChartToolHelper;
import kd.macc.iba.diagnosis.helper.IndexTaskWorkflowHelper;
import kd.macc.iba.diagnosis.helper.MsgSendUtil;
import kd.macc.iba.diagnosis.helper.WorkflowDialogueHelper;
import kd.macc.iba.diagnosis.msg.AgentMsg;
import kd.macc.iba.diagnosis.msg.IndicatorAgentMsg;
import kd.macc.iba.diagnosis.msg.ThinkingAgentMsg;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * 指标澄清
 * 模型回调向量库
 */
public class IndexVectorHandler implements IGPTAction {

    private static final Log logger = LogFactory.getLog(IndexVectorHandler.class);

    /**
     * Action name for which a Qing confirmation message is sent, provided the run id check also
     * passes.
     */
    private static final String QING_LOOP_NAME = "qing_indexhandler";

    /**
     * Action name for which the confirmation content is cached and a sidebar form URL is returned
     * under indexUrl.
     */
    private static final String SIDEBAR_LOOP_NAME = "siderbar_indexhandler";

    /**
     * Reads indexParam as a JSON array of strings and returns isSatisfy plus indexResult, the JSON
     * of one item per phrase in input order. isSatisfy is "true" only when every phrase had a hit
     * at or above matchsimvalue. An empty array also gives "true", because 0 equals 0, so no
     * confirmation is sent. indexUrl is added only for the sidebar action when the result is not
     * satisfied.
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        logger.info("wf_cwzdfx--IndexVectorHandler action = {}, map : {}", action, map);
        String indexParam = map.get("indexParam");
        String runId = map.get("runId");
        String chatSessionId= map.get("chatSessionId");
        String userInput = map.get("userInput");
        String type = map.get("type");
        String identifyType = map.get("identifyType");
        // Sent before the search starts; it does nothing when identifyType is empty, so callers
        // without it get no thinking messages.
        sendQingPrepareThink(identifyType);

        StopWatch sw = new StopWatch(ResManager.loadKDString("耗时统计", "IndexQueryUtil_24", "macc-iba-business"));
        sw.start();

        // Parameters are read from cache for the iba app under the current request's org, not the
        // root org that the log line below prints.
        AppParam param = new AppParam(AppMetadataCache.getAppInfo("iba").getId(), RequestContext.get().getOrgId());
        Map<String, Object> stringObjectMap = SystemParamServiceHelper.loadAppParameterFromCache(param);
        //指标向量库检索结果相似度阈值
        Float indexsimvalue = new BigDecimal(Optional.ofNullable(stringObjectMap.get("indexsimvalue")).orElse("0").toString()).floatValue();
        //指标向量库检索结果完全匹配相似度阈值
        float matchsimvalue = new BigDecimal(Optional.ofNullable(stringObjectMap.get("matchsimvalue")).orElse("0.95").toString()).floatValue();

        // A missing indexsimvalue becomes 0 and a missing matchsimvalue becomes 0.95. Both pass
        // through BigDecimal of the value's text, so either a number or a numeric string is
        // accepted.
        logger.info("wf_cwzdfx--指标澄清 系统参数orgId:{}, indexsimvalue:{}, matchsimvalue:{} 查询{}", OrgUnitServiceHelper.getRootOrgId(), indexsimvalue, matchsimvalue, sw);

        // Enabled index records keyed by id; the map is passed on so packageIndexInfoWf can look a
        // hit up by its numeric key, and its values feed every phrase's candidate list.
        Map<Object, DynamicObject> fgptasIndexs = BusinessDataServiceHelper.loadFromCache("faf_agentindex",
                new QFilter("enable", "=", "1").toArray());
        List<DynamicObject> dynamicObjects = new ArrayList<>(fgptasIndexs.values());
        // Only indexvectornumber is used from this single parameter record; it is passed to every
        // search below.
        DynamicObject dy = QueryServiceHelper.queryOne("faf_agentparams", "id,vectorstatus,indexvector,vectorgroupids,synstatus,indexvectornumber", null);

        String indexvectornumber = dy.getString("indexvectornumber");
        // Each element is cast to String, so the array must hold strings only.
        JSONArray jsonArray = JSONArray.parseArray(indexParam);
        int emptyNum = 0;
        int satisfyNum = 0;
        JSONArray items = new JSONArray();
        for (int i = 0; i < jsonArray.size(); i++) {
            String index = (String) jsonArray.get(i);
            // Up to 100 hits per phrase are requested with indexsimvalue as the threshold; a null
            // result is treated as no hits.
            Map<String, Object> repoResult = Optional.ofNullable(IndexTaskWorkflowHelper.gaiSchemaSearch(index,indexvectornumber,indexsimvalue, 100, "vector", "0"))
                    .orElseGet(Collections::emptyMap);
            logger.info("wf_cwzdfx--指标向量库检索结果：" + repoResult);
            List<Object> repoData = (List<Object>) repoResult.get("data");
            JSONArray indexSimilarityList = new JSONArray();
            //是否满足阈值
            boolean isSatisfy =false;
            JSONObject satisfyObject = new JSONObject();
            JSONObject indexObject = new JSONObject();
            // The item keeps the caller's type as operateType, the phrase's position as id and the
            // phrase itself as tagName.
            indexObject.put("operateType", type);
            indexObject.put("id", i);
            indexObject.put("tagName", index);

            indexObject.put("tagBgc", "#DBEDFF");
            // 查出所有指标+可衍生指标名称
            queryAssembleIndex(indexObject, dynamicObjects);
            // A phrase without hits keeps the empty title set by queryAssembleIndex; later it maps
            // to "not match index" and counts toward the all-empty question.
            if (null == repoData || repoData.size() == 0) {
                items.add(indexObject);
                emptyNum++;
                logger.info("wf_cwzdfx--指标：" + index + "向量库检索没有满足相似度结果 emptyRate：" + emptyNum + "/" + jsonArray.size() );
                continue;
            }
            // epsilon lets a similarity equal to matchsimvalue count as a full match: with 0.95
            // the test is similarity > 0.9499, so 0.95 passes and 0.9498 does not.
            float epsilon = 0.0001F; // 定义一个合适的极小值

            // Because this starts above zero, a hit whose similarity is 0.0001 or less is never
            // stored as satisfyObject.
            float maxSimilarity = 0.0001F;
            logger.info("wf_cwzdfx--指标向量库检索data:" + repoData);

            // Dimension codes other than "07", with every "0" removed, so a code such as "03"
            // becomes "3" and can be compared with the businessId text of a hit.
            List<String> collect = IndexEnum.DIMENSION_ENUMS.stream().filter(v -> !v.getCode().equals("07")).map(v -> v.getCode().replace("0","")).collect(Collectors.toList());
            // Each hit becomes {index:{key,value}, similarity:"NN.N%"}. Similarity is kept only as
            // a percent string, which every later sort parses back by stripping the "%".
            for (Object repoDatum : repoData) {
                JSONObject similarValue = new JSONObject();
                Map<String, Object> datum = (Map<String, Object>) repoDatum;
                String value = (String) datum.get("chunk");
                //向量库命中指标
                String key = (datum.get("businessId") + "");
                //通用指标
                if ("7".equals(key)) {
                    // businessId 7 maps to key "0" and a dimension code maps to key "1", matching
                    // the ids that queryAssembleIndex gives the overall and dimension candidates;
                    // any other businessId stays as the key.
                    key = "0";
                } else if (collect.contains(key)) {
                    //维度
                    key = "1";
                }
                JSONObject indexMatch = new JSONObject();
                indexMatch.put("key", key);
                indexMatch.put("value", value);
                // A missing or unparsable similarity becomes 0; a similarity of 0.875 is shown as
                // "87.5%".
                float similarityFloat = NumberUtils.toFloat(String.valueOf(datum.get("similarity")));
                Float similarity = similarityFloat * 100;
                // Because of !isSatisfy, only the first hit over the threshold is taken, so
                // satisfyNum grows at most once per phrase. A later hit with a higher similarity
                // does not replace it, so the order of repoData decides.
                if (similarityFloat > matchsimvalue - epsilon && !isSatisfy) {
                    // 本次指标命中值较大 作为展示首位
                    if(maxSimilarity < similarityFloat){
                        maxSimilarity = similarityFloat;
                        satisfyObject = indexMatch;
                    }
                    ++satisfyNum;
                    isSatisfy = true;
                    logger.info("wf_cwzdfx--指标：" + index + "向量库检索满足相似度完全匹配：" + satisfyNum + "/" + jsonArray.size());
                }
                similarValue.put("index", indexMatch);
                similarValue.put("similarity", similarity + "%");
                indexSimilarityList.add(similarValue);
            }
            JSONObject matchIndex ;
            // satisfyObject is the first full-match hit; otherwise the hit with the highest
            // percent is chosen. The list is never empty here, so get() always has a value.
            if(isSatisfy){
                matchIndex = satisfyObject;
                processMatchIndexInfoWf(indexSimilarityList, indexObject, matchIndex,fgptasIndexs);
            }else {
                matchIndex = indexSimilarityList.stream().sorted(Comparator.comparingDouble(v -> Double.parseDouble(((JSONObject) v).getString("similarity").replace("%", ""))).reversed()).map(v -> ((JSONObject) v).getJSONObject("index")).findFirst().get();
                processMatchIndexInfoWf(indexSimilarityList, indexObject, matchIndex,fgptasIndexs);
            }
            items.add(indexObject);
        }
        logger.info("wf_cwzdfx--指标向量库检索耗时：{}", sw);
        // Equality means every phrase contributed exactly one full match.
        boolean isSatisfy = satisfyNum == jsonArray.size();
        Map<String, String> returnMap = new HashMap<>(2);
        returnMap.put("isSatisfy", String.valueOf(isSatisfy));
        returnMap.put("indexResult", items.toJSONString());

        // Duplicate phrases collapse into one entry in this summary, and the later item wins.
        Map<String,String> indexTagNameMap = new HashMap<>(items.size());
        for (Object obj : items) {
            JSONObject jsonObject = (JSONObject) obj;
            String tagName = jsonObject.getString("tagName");
            JSONObject titleObj = jsonObject.getJSONObject("title");
            String titleId = titleObj.getString("id");
            // Every item has a title object because queryAssembleIndex sets one first; an empty id
            // means the phrase had no hits.
            if(StringUtils.isEmpty(titleId)){
                indexTagNameMap.put(tagName, "not match index");
            }else {
                String name = titleObj.getString("name");
                indexTagNameMap.put(tagName, name);
            }
        }
        sendQingThink(identifyType,indexTagNameMap);


        if (!isSatisfy) {
            // True only when no phrase got any hit; this selects the apology question instead of
            // the confirmation question.
            boolean isEmpty = emptyNum == jsonArray.size();
            JSONArray contentArray = new JSONArray();
            JSONObject indexResult = new JSONObject();
            JSONObject content = new JSONObject();
            // cachekey joins type, chatSessionId, an empty field, runId and userInput with ';',
            // for example "q;s1;;r9;text", leaving the third field empty.
            StringBuilder stringBuilder = new StringBuilder(type);
            stringBuilder.append(';').append(chatSessionId).append(';').append("").append(';').append(runId).append(';').append(userInput);

            content.put("items", items);
            content.put("showButton", true);
            content.put("cachekey", stringBuilder.toString());
            content.put("question", isEmpty ? ResManager.loadKDString("抱歉，我们未能找到与您描述相近的指标，您可以选择其他指标或重新对我说", "IndexExtractUtil_1", "macc-iba-business") :
                    ResManager.loadKDString("已从指标库中匹配到了您可能想要的指标，确认为以下指标吗？", "IndexVectorHandler_7", "macc-iba-business"));
            indexResult.put("content", content);
            indexResult.put("type", "indicator");
            contentArray.add(indexResult);
            // The Qing message is sent only when checkRunId accepts runId for identifyType. Any
            // other action name sends nothing and adds no indexUrl.
            if (QING_LOOP_NAME.equals(action) && IndexTaskWorkflowHelper.checkRunId(runId, identifyType)) {
                //发送Qing指标匹配确认消息
                qingSendIndexConfirm(identifyType, contentArray, runId);
            }
            if (SIDEBAR_LOOP_NAME.equals(action)) {
                //发送txt指标匹配确认消息
                String url = sideBarSendIndexConfirm(chatSessionId, contentArray, items);
                returnMap.put("indexUrl", url);
            }
        }
        logger.info("wf_cwzdfx--IndexVectorHandler result = {}" , returnMap);
        return returnMap;
    }


    /**
     * Fills indexObject's title and recommendList from the chosen hit, branching on the hit's
     * value. The overall name gives title id "0", and a dimension name with a matching enum gives
     * title id "1". Any other value goes to packageIndexInfo (names in DIMENSION_LIST without an
     * enum) or to packageIndexInfoWf. recommendList starts with a copy of the title and holds at
     * most five entries. The title replaces the empty one set by queryAssembleIndex.
     */
    public static void processMatchIndexInfoWf(JSONArray indexSimilarityList,
                                               JSONObject indexObject,
                                               JSONObject matchIndex,
                                               Map<Object, DynamicObject> fgptasIndexs) {
        // 推荐值
        JSONArray recommendList = new JSONArray();
        // 判重
        Set<String> recommendNames = new HashSet<>();
        if (matchIndex.getString("value").equals(IndexConstant.getOVERALL())) {
            JSONObject overRallObject = new JSONObject();
            overRallObject.put("name", IndexConstant.getOVERALL());
            overRallObject.put("serialNumber", UUID.randomUUID().toString());
            // "0" is the id that queryAssembleIndex gives the overall candidate and the key that
            // businessId 7 was mapped to.
            overRallObject.put("id", "0");
            //输出
            indexObject.put("title", overRallObject);
            // Copied into a local because matchIndex is reassigned in other branches, so lambdas
            // cannot capture the parameter.
            JSONObject finalMatchIndex = matchIndex;
            recommendList.add(overRallObject.clone());
            // Hits sharing the title's key are dropped, so every other overall-type hit is
            // excluded. The rest are ordered by percent, highest first, and distinct() removes
            // entries equal in both index and similarity.
            List<JSONObject> list = indexSimilarityList.stream().filter(v -> !((JSONObject) v).getJSONObject("index").getString("key").equals(finalMatchIndex.getString("key"))).sorted(Comparator.comparingDouble(v -> Double.parseDouble(((JSONObject) v).getString("similarity").replace("%", ""))).reversed()).distinct().map(v -> ((JSONObject) v).getJSONObject("index")).collect(Collectors.toList());
            for (JSONObject obj : list) {
                String value = obj.getString("value");
                // Set.add returns false for a name already taken, so each name is recommended at
                // most once.
                if (recommendNames.add(value)) {
                    JSONObject recommend = new JSONObject();
                    recommend.put("id", obj.getString("key"));
                    recommend.put("similarity", obj.getString("similarity"));
                    recommend.put("serialNumber",UUID.randomUUID().toString());
                    recommend.put("name", value);
                    recommendList.add(recommend);
                }
                // The title copy takes the first of the five slots, so at most four hits follow
                // it.
                if (recommendList.size() == 5) {
                    break;
                }
            }
        } else if (IndexConstant.DIMENSION_LIST.contains(matchIndex.getString("value"))) {
            JSONObject finalMatchIndex = matchIndex;
            // The value is in DIMENSION_LIST but is checked again against the enum names; only a
            // match gets the dimension title.
            List<IndexEnum> collect = IndexEnum.DIMENSION_ENUMS.stream().filter(v -> v.getName().equals(finalMatchIndex.getString("value"))).collect(Collectors.toList());
            if (collect.size() >= 1) {
                JSONObject overRallObject = new JSONObject();
                overRallObject.put("name", matchIndex.getString("value"));
                overRallObject.put("serialNumber", UUID.randomUUID().toString());
                overRallObject.put("id", "1");
                indexObject.put("title", overRallObject);

                recommendList.add(overRallObject.clone());


                // Unlike the overall branch, this filter compares by value, so other hits with key
                // "1" can still appear as recommendations.
                List<JSONObject> list = indexSimilarityList.stream().filter(v -> !((JSONObject) v).getJSONObject("index").getString("value").equals(finalMatchIndex.getString("value"))).sorted(Comparator.comparingDouble(v -> Double.parseDouble(((JSONObject) v).getString("similarity").replace("%", ""))).reversed()).distinct().map(v -> ((JSONObject) v).getJSONObject("index")).collect(Collectors.toList());

                for (JSONObject obj : list) {
                    if (!recommendNames.contains(obj.getString("value"))) {
                        JSONObject recommend = new JSONObject();
                        recommend.put("id", obj.getString("key"));
                        recommend.put("similarity", obj.getString("similarity"));
                        recommend.put("serialNumber",UUID.randomUUID().toString());
                        recommend.put("name", obj.getString("value"));
                        recommendList.add(recommend);
                        recommendNames.add(obj.getString("value"));
                    }
                    if (recommendList.size() == 5) {
                        break;
                    }
                }
            } else {
                // If the chosen hit's key is not among the keys of the hits, the last hit in
                // descending order, the one with the lowest percent, is used instead.
                List<String> indexKeys = indexSimilarityList.stream().map(v -> ((JSONObject) v).getJSONObject("index").getString("key")).collect(Collectors.toList());
                if (!indexKeys.contains(matchIndex.getString("key"))) {
                    List<JSONObject> indexs = indexSimilarityList.stream().sorted(Comparator.comparingDouble(v -> Double.parseDouble(((JSONObject) v).getString("similarity").replace("%", ""))).reversed()).map(v -> ((JSONObject) v).getJSONObject("index")).collect(Collectors.toList());
                    matchIndex = indexs.get(indexs.size() - 1);
                }
                packageIndexInfo(indexObject, indexSimilarityList, matchIndex, recommendList,recommendNames);
            }
        } else {
            // The same key check as above runs before the key is looked up in packageIndexInfoWf.
            List<String> indexKeys = indexSimilarityList.stream().map(v -> ((JSONObject) v).getJSONObject("index").getString("key")).collect(Collectors.toList());
            if (!indexKeys.contains(matchIndex.getString("key"))) {
                List<JSONObject> indexs = indexSimilarityList.stream().sorted(Comparator.comparingDouble(v -> Double.parseDouble(((JSONObject) v).getString("similarity").replace("%", ""))).reversed()).map(v -> ((JSONObject) v).getJSONObject("index")).collect(Collectors.toList());
                matchIndex = indexs.get(indexs.size() - 1);
            }
            packageIndexInfoWf(indexObject, indexSimilarityList, matchIndex, recommendList,recommendNames,fgptasIndexs);
        }
        // Set after the branches so that every path, including both packaging helpers, publishes
        // the list it filled.
        indexObject.put("recommendList", recommendList);

    }


    /**
     * Sets the title from the chosen hit and fills the recommendations, placing hits related to
     * the matched index record first. The key must parse as a long or Long.parseLong throws. The
     * record is looked up by that Long, and when none is found indexName is empty.
     */
    private static void packageIndexInfoWf(JSONObject indexObject,
                                         JSONArray indexSimilarityList, JSONObject matchIndexObject,
                                         JSONArray recommendList,Set<String> recommendNames,
                                         Map<Object, DynamicObject> fgptasIndexs) {
        //设置指标澄清里的目标匹配
        String id = matchIndexObject.getString("key");
        DynamicObject indexDy = fgptasIndexs.get(Long.parseLong(id));
        // Names of all enabled index records; they form the preferred set when the hit is an
        // index's own name.
        List<String> allNames = fgptasIndexs.values().stream().map(v -> v.getString("name")).collect(Collectors.toList());
        String name = matchIndexObject.getString("value");
        JSONObject title = new JSONObject();
        title.put("id", id);
        title.put("similarity", matchIndexObject.getString("similarity"));
        title.put("serialNumber", UUID.randomUUID().toString());
        title.put("name", name);
        indexObject.put("title", title);
        recommendList.add(title.clone());
        // 全部推荐+衍生前五条 指标向量相似度高的前五条
        List<JSONObject> list = indexSimilarityList.stream().filter(v -> !((JSONObject) v).getJSONObject("index").getString("value").equals(matchIndexObject.getString("value"))).sorted(Comparator.comparingDouble(v -> Double.parseDouble(((JSONObject) v).getString("similarity").replace("%", ""))).reversed()).distinct().map(v -> ((JSONObject) v).getJSONObject("index")).collect(Collectors.toList());

        List<JSONObject> finalList = new ArrayList<>(35);
        String indexName = Objects.isNull(indexDy)?"":indexDy.getString("name");
        // Stripping the record's name leaves the remaining text: name "ABC rate" with record "ABC"
        // gives " rate", and hits containing " rate" go first. With no record found, replaceName
        // is the full name.
        String replaceName = name.replace(indexName, "");

        List<JSONObject> collect ;
        // Equal names mean the hit is the record's own name, so other enabled index names are
        // preferred; otherwise hits containing the remaining text are preferred.
        if(indexName.equals(name)){
            collect = list.stream().filter(v -> allNames.contains(v.getString("value"))).collect(Collectors.toList());
        }else {
            collect = list.stream().filter(v -> v.getString("value").contains(replaceName)).collect(Collectors.toList());
        }
        finalList.addAll(collect);
        // The whole list is appended after the preferred hits so the five slots still fill when
        // few hits are preferred; the recommendNames check skips the repeats.
        finalList.addAll(list);
        list = finalList;
        for (JSONObject obj : list) {
            if (!recommendNames.contains(obj.getString("value"))) {
                JSONObject recommend = new JSONObject();
                recommend.put("id", obj.getString("key"));
                recommend.put("serialNumber",UUID.randomUUID().toString());
                recommend.put("similarity", obj.getString("similarity"));
                recommend.put("name", obj.getString("value"));
                recommendList.add(recommend);
                recommendNames.add(obj.getString("value"));
            }
            // Stops once the title copy plus four recommendations are in.
            if (recommendList.size() == 5) {
                break;
            }
        }
    }


    /**
     * Follows the same layout as packageIndexInfoWf, but chooses preferred hits through
     * AgentIndexEnum instead of the loaded records and never parses the key, so non-numeric keys
     * are accepted.
     */
    private static void packageIndexInfo(JSONObject indexObject,
                                         JSONArray indexSimilarityList, JSONObject matchIndexObject,
                                         JSONArray recommendList,Set<String> recommendNames) {
        //设置指标澄清里的目标匹配
        JSONObject title = new JSONObject();
        title.put("id", matchIndexObject.getString("key"));
        title.put("similarity", matchIndexObject.getString("similarity"));
        title.put("serialNumber", UUID.randomUUID().toString());
        title.put("name", matchIndexObject.getString("value"));
        indexObject.put("title", title);
        recommendList.add(title.clone());
        // 全部推荐+衍生前五条 指标向量相似度高的前五条
        List<JSONObject> list = indexSimilarityList.stream().filter(v -> !((JSONObject) v).getJSONObject("index").getString("value").equals(matchIndexObject.getString("value"))).sorted(Comparator.comparingDouble(v -> Double.parseDouble(((JSONObject) v).getString("similarity").replace("%", ""))).reversed()).distinct().map(v -> ((JSONObject) v).getJSONObject("index")).collect(Collectors.toList());

        List<JSONObject> finalList = new ArrayList<>(35);
        String value = matchIndexObject.getString("value");
        // An empty result means the value has no agent index name; then hits that also have none
        // go first. Otherwise hits whose value contains that name go first.
        String agentIndexName = AgentIndexEnum.getAgentIndexName(value);
        List<JSONObject> collect ;
        if(StringUtils.isEmpty(agentIndexName)){
            collect = list.stream().filter(v -> StringUtils.isEmpty(AgentIndexEnum.getAgentIndexName(v.getString("value")))).collect(Collectors.toList());
        }else {
            collect = list.stream().filter(v -> v.getString("value").contains(agentIndexName)).collect(Collectors.toList());
        }
        finalList.addAll(collect);
        // Preferred hits come first, then all hits; the name check below drops the second copy of
        // each.
        finalList.addAll(list);
        list = finalList;
        for (JSONObject obj : list) {
            if (!recommendNames.contains(obj.getString("value"))) {
                JSONObject recommend = new JSONObject();
                recommend.put("id", obj.getString("key"));
                recommend.put("serialNumber",UUID.randomUUID().toString());
                recommend.put("similarity", obj.getString("similarity"));
                recommend.put("name", obj.getString("value"));
                recommendList.add(recommend);
                recommendNames.add(obj.getString("value"));
            }
            if (recommendList.size() == 5) {
                break;
            }
        }
    }

    /**
     * 组装候选列表：启用指标+衍生指标+整体表现+维度+标签
     *
     * @param indexObject    指标
     * @param dynamicObjects 启用的指标
     */
    public static void queryAssembleIndex(JSONObject indexObject, List<DynamicObject> dynamicObjects) {
        // The empty title is set before the early return, so every item read in invokeAction has a
        // title even with no enabled records; in that case no list key is added.
        indexObject.put("title", new JSONObject());
        JSONArray list = new JSONArray();
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        // Each record contributes its own name plus one entry for every derived name in
        // entryentity, all under the record's id, so a derived name leads back to its parent
        // record.
        for (DynamicObject indexObj : dynamicObjects) {
            JSONObject recommend = new JSONObject();
            recommend.put("id", indexObj.getLong("id") + "");
            recommend.put("serialNumber",UUID.randomUUID().toString());
            recommend.put("name", indexObj.getString("name"));
            list.add(recommend);
            DynamicObjectCollection entryentity = indexObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject entity : entryentity) {
                JSONObject recommendEntity = new JSONObject();
                recommendEntity.put("id", indexObj.getLong("id") + "");
                recommendEntity.put("serialNumber",UUID.randomUUID().toString());
                recommendEntity.put("name", entity.getString("deriveindexname"));
                list.add(recommendEntity);
            }
        }


        // Overall uses id "0" and each dimension uses id "1", the same keys invokeAction gives
        // such hits; code "07" is left out here, as it is from the dimension key set.
        JSONObject overIndex = new JSONObject();
        overIndex.put("id", "0");
        overIndex.put("serialNumber",UUID.randomUUID().toString());
        overIndex.put("name", ResManager.loadKDString("整体表现", "IndexVectorHandler_6", "macc-iba-business"));
        list.add(overIndex);
        for (IndexEnum indexEnum : IndexEnum.DIMENSION_ENUMS) {
            if("07".equals(indexEnum.getCode())){
                continue;
            }
            JSONObject ortherIndex = new JSONObject();
            ortherIndex.put("id", "1");
            ortherIndex.put("serialNumber", UUID.randomUUID().toString());
            ortherIndex.put("name", indexEnum.getName());
            list.add(ortherIndex);
        }
        // Tags use their number as the id.
        for (TagVectorEnum tag : TagVectorEnum.TAG_ENUMS) {
            JSONObject ortherIndex = new JSONObject();
            ortherIndex.put("id", tag.getNumber() + "");
            ortherIndex.put("serialNumber",UUID.randomUUID().toString());
            ortherIndex.put("name", tag.getName());
            list.add(ortherIndex);
        }

        // Reached only when at least one enabled record exists.
        indexObject.put("list", list);
    }

    /**
     * 发送Qing指标匹配确认消息
     *
     * @param identifyType
     * @param contentArray
     * @param runId
     */
    private static void qingSendIndexConfirm(String identifyType, JSONArray contentArray, String runId) {
        // An empty identifyType sends and saves nothing.
        if (StringUtils.isEmpty(identifyType)) {
            return;
        }
        List<AgentMsg> agentMsgs = new ArrayList<>(1);
        for (Object o : contentArray) {
            // Each entry is turned into an IndicatorAgentMsg by reparsing its JSON text.
            IndicatorAgentMsg msg = JSON.parseObject(((JSONObject) o).toJSONString(), IndicatorAgentMsg.class);
            msg.setAgentSessionId("");
            agentMsgs.add(msg);
        }
        String msg = JSON.toJSONString(agentMsgs);
        // The whole list goes out as one JSON message; the same objects are then stored as
        // INDEX_CLARIFY history under runId.
        MsgSendUtil.sendOnce(identifyType, msg);
        WorkflowDialogueHelper.saveRobotHistory(identifyType, agentMsgs, MsgTypeEnum.INDEX_CLARIFY.getValue(), runId);
    }

    /**
     * 发送txt指标匹配确认消息
     *
     * @param chatSessionId
     * @param contentArray
     * @return
     */
    private static String sideBarSendIndexConfirm(String chatSessionId, JSONArray contentArray, JSONArray items) {
        // The random UUID serves both as the cache key suffix and as the iframe id, tying the URL
        // to this content.
        UUID uuid = UUID.randomUUID();
        String key = "wf_clear_form_id_" + uuid;
        DiagnosisLocalCache.put(key, contentArray);
        // Height grows by 44 per item on a base of 104: three items give 236.
        int height = items.size() * 44 + 104;
        //保存对话会话记录信息
        String url = ChartToolHelper.currentWebUrl() + "/mobile.html?form=iba_clear_form_wf"
                + "&key=" + key
                + "&gaiIframeSize={\"height\":" + height + "}"
                + "&gaiIframeHeight=" + height
                + "&gaiIframeId=" + uuid.toString();
        // The same content is also saved as an iba_sidebar_cache record under the same key and the
        // chat session id, alongside the local cache entry.
        DynamicObject dynamicObject =BusinessDataServiceHelper.newDynamicObject("iba_sidebar_cache");
        dynamicObject.set("sessionid",chatSessionId);
        dynamicObject.set("historyjson_tag",JSON.toJSONString(contentArray));
        dynamicObject.set("number",key);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return url;
    }

    private static void sendQingPrepareThink(String identifyType) {
        if (StringUtils.isEmpty(identifyType)) {
            return;
        }
        ThinkingAgentMsg thinkingAgentMsg = new ThinkingAgentMsg();
        thinkingAgentMsg.setTitle(ResManager.loadKDString("指标向量检索", "IndexVectorHandler_0", "macc-iba-business"));
        thinkingAgentMsg.setDesc(ResManager.loadKDString("正在对提取指标进行向量检索...", "IndexVectorHandler_1", "macc-iba-business"));
        // This message and the one sent after the search both use concat id "2".
        thinkingAgentMsg.setConcatId("2");
        // 发送载入中设置
        WorkflowDialogueHelper.sendThinkingMsg(ResManager.loadKDString("指标向量检索完成", "IndexVectorHandler_2", "macc-iba-business"), identifyType, thinkingAgentMsg);
    }

    private static void sendQingThink(String identifyType, Map<String,String> indexTagNameMap) {
        if (StringUtils.isEmpty(identifyType)) {
            return;
        }
        ThinkingAgentMsg thinkingAgentMsg = new ThinkingAgentMsg();
        thinkingAgentMsg.setTitle(ResManager.loadKDString("完成", "IndexVectorHandler_3", "macc-iba-business"));
        thinkingAgentMsg.setDesc(ResManager.loadKDString("指标向量检索完成", "IndexVectorHandler_5", "macc-iba-business"));
        List<Map<String,String>> keywords = new ArrayList<>(1);
        // One keyword per phrase, valued "phrase-matched name", or "phrase-not match index" for a
        // phrase without hits.
        indexTagNameMap.forEach((k,v)->{
            Map<String,String> keyword = new HashMap<>(2);
            keyword.put("label", ResManager.loadKDString("指标向量匹配：","IndexVectorHandler_4","macc-iba-business"));
            keyword.put("value", k + "-" + v);
            keywords.add(keyword);
        });
        thinkingAgentMsg.setKeywords(keywords);
        thinkingAgentMsg.setConcatId("2");
        // 发送载入中设置
        WorkflowDialogueHelper.sendThinkingMsg(ResManager.loadKDString("指标向量检索完成", "IndexVectorHandler_5", "macc-iba-business"), identifyType, thinkingAgentMsg);
    }

}
