/*
 * Builds index lineage (value tree) data for two entry points. The search path finds the enabled
 * trees that use an index and picks the first one that has a value for that index. The by-id path
 * evaluates one tree. Both check org and period, build an IndexTreeDimFilter, and call
 * getIndexTreeValuesIfIndexHasValue. That method reads rows from the tree's bound index model
 * view, keyed by index id and dimension key, and falls back to a trial calculation through
 * FasIndexHelper when the model has no single record. The filter is shared mutable state: the
 * target index is evaluated first, so it can fill unset dimensions and set the key that the other
 * indexes read. Each index value becomes a result node with raw, yoy and qoq items, and the nodes
 * are wrapped into chart JSON.
 */
package kd.macc.iba.compose.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.iba.compose.DimFilterHelper;
import kd.macc.iba.compose.service.dto.IndexTreeDimFilter;
import kd.macc.iba.compose.service.dto.IndexTreeFrontParam;
import kd.macc.iba.compose.service.dto.IndexTreeResultNode;
import kd.macc.iba.compose.service.dto.QueryIndexTreeParam;
import kd.macc.iba.diagnosis.enums.ChartUnitEnum;
import kd.macc.iba.diagnosis.enums.EvaluationTypeEnum;
import kd.macc.iba.enums.FasIndexComparisonEnum;
import kd.macc.iba.fasindex.FasIndexHelper;
import kd.macc.iba.fasindex.QueryFasIndexParam;
import kd.macc.iba.helper.SystemParamHelper;
import kd.macc.iba.model.agent.AgentIndex;
import kd.macc.iba.model.index.FasIndex;

import org.apache.commons.lang.ArrayUtils;

public class ComposeIndexTreeDataService {

    private static final Log log = LogFactory.getLog(ComposeIndexTreeDataService.class);

    /**
     * 指标血缘（辅助）
     */
    public JSONObject queryIndexTreeWithValues(QueryIndexTreeParam param) {
        // Search entry point. It returns every matched tree as a selectable scheme, with the first
        // tree that has a value moved to the front, plus the chart and front-end params for that
        // tree.
        log.info("macc-iba，指标血缘入参：{}", JSON.toJSONString(param));
        // 1. 参数校验
        if (param == null || StringUtils.isEmpty(param.getOrgNumber())
                || StringUtils.isEmpty(param.getPeriodNumber())) {
            throw new KDBizException(ResManager
                    .loadKDString("指标血缘入参不合法。", "ComposeIndexTreeDataService_0", "macc-iba-business"));
        }
        // Ids arrive here as Long, while the by-id entry point parses them from strings.
        Long agentIndexId = param.getAgentIndexId();
        Long fasIndexId = param.getFasIndexId();
        // 2. 查询智能指标管理信息
        DynamicObject agentIndex = BusinessDataServiceHelper.loadSingle("faf_agentindex",
                new QFilter("id", "=", agentIndexId).and("enable", "=", "1").toArray());
        // 3. 查询指标清单中的维度信息
        Map<String, DynamicObject> dimensionMap = getDimensions(agentIndex);
        // 4. 查找相关指标血缘信息
        List<DynamicObject> matchedTrees = getMatchedIndexTrees(fasIndexId, param.getAnalyzeTypes(), param.getSearchMode());        // 5. 构建维度过滤信息
        // getDimensions has already run on the line above, and it throws if the agent index is
        // missing or has no dimension rows, so dimensionMap is non-empty here.
        IndexTreeDimFilter dimFilter = DimFilterHelper.buildDimFilter(param.getDimFilters(), dimensionMap,
                param.getPeriodNumber());
        List<IndexTreeResultNode> valueList = null;
        DynamicObject selectedTree = null;
        // 6. 遍历所有指标血缘，判断其中是否包含指标值，不包含的话只是作为列表返回给前端
        for (int i = 0; i < matchedTrees.size(); i++) {
            DynamicObject currentTree = matchedTrees.get(i);
            // 6.1. 判断指标血缘中是否包含指标值
            JSONObject result = getIndexTreeValuesIfIndexHasValue(agentIndexId, fasIndexId, currentTree, dimFilter);
            // A tree with no value for the target index is skipped but stays in matchedTrees, so
            // it is still listed as a scheme in the response.
            if (!Boolean.TRUE.equals(result.getBoolean("hasValue"))) {
                continue;
            }
            // The values entry holds an ArrayList of nodes, so it is read back with a
            // TypeReference to keep the element type.
            valueList = result.getObject("values", new TypeReference<List<IndexTreeResultNode>>() {
            });
            selectedTree = currentTree;
            if (i != 0) { // 6.3、如果当前指标不是第一个位置，需要将其移到第一位再返回给前端
                // Remove followed by add at index 0 keeps the relative order of the other trees;
                // for example [A, B, C] with B selected becomes [B, A, C]. This needs a mutable
                // list, which getMatchedIndexTrees returns from Collectors.toList, because an
                // empty result throws before it returns.
                matchedTrees.remove(i);
                matchedTrees.add(0, currentTree);
            }
            // 6.2、如果指标有值，直接跳出循环，将存在指标值的指标血缘列表和指标值返回给前端
            break;
        }
        // valueList is still null only when no tree reported a value, because a tree that reports
        // hasValue always includes at least the target node.
        if (CollectionUtils.isEmpty(valueList)) {
            throw new KDBizException(new ErrorCode("10005",
                    ResManager.loadKDString("已找到与“%s”相关的指标血缘信息，但未查询到指标数据，建议以下操作：",
                            "ComposeIndexTreeDataService_4", "macc-iba-business", agentIndex.getString("name"))));
        }

        // Only the id and name of each matched tree are sent to the front end, with the selected
        // tree first.
        List<JSONObject> treeInfos = matchedTrees.stream().map(tree -> {
            JSONObject obj = new JSONObject();
            obj.put("id", tree.getString("id"));
            obj.put("name", tree.getString("name"));
            return obj;
        }).collect(Collectors.toList());
        return assembleIndexTreeResponse(param, treeInfos, dimFilter, valueList, selectedTree);
    }

    /**
     * 指标血缘（前端）
     */
    public JSONObject queryIndexTreeDataById(IndexTreeFrontParam param, Long indexTreeId) {
        // By-id entry point, which returns only the chart. Ids come in as strings and are parsed
        // with Long.valueOf, which throws NumberFormatException on non-numeric text.
        log.info("macc-iba，指标血缘入参：param：{}，indexTreeId：{}", JSON.toJSONString(param), indexTreeId);
        // 1. 参数校验
        if (param == null || StringUtils.isEmpty(param.getOrgNumber())
                || StringUtils.isEmpty(param.getPeriodNumber())) {
            throw new KDBizException(ResManager
                    .loadKDString("指标血缘入参不合法。", "ComposeIndexTreeDataService_0", "macc-iba-business"));
        }
        // 2. 查询指标血缘信息
        DynamicObject indexTree = BusinessDataServiceHelper.loadSingle("iba_valuetreeschema",
                new QFilter("id", "=", indexTreeId).and("enable", "=", "1").toArray());
        // A missing or disabled tree fails with the same code and message as a search that matches
        // nothing.
        if (indexTree == null) {
            throw new KDBizException(new ErrorCode("10004",
                    ResManager.loadKDString("未找到相关指标血缘信息，建议前往电脑端“智能经营分析>指标价值树方案”进行配置。",
                            "ComposeIndexTreeDataService_5", "macc-iba-business")));
        }
        Long agentIndexId = Long.valueOf(param.getAgentIndexId());
        Long fasIndexId = Long.valueOf(param.getFasIndexId());
        // 3. 查询智能指标管理信息
        DynamicObject agentIndex = BusinessDataServiceHelper.loadSingle("faf_agentindex",
                new QFilter("id", "=", agentIndexId).and("enable", "=", "1").toArray());
        // 4. 构建维度过滤信息
        IndexTreeDimFilter dimFilter = DimFilterHelper.buildDimFilter(param.getDimParams(), param.getPeriodNumber());
        // Unlike the search path, there is no fallback to another tree: if this tree has no value
        // for the target index, the call fails.
        JSONObject result = getIndexTreeValuesIfIndexHasValue(agentIndexId, fasIndexId, indexTree, dimFilter);
        if (Boolean.TRUE.equals(result.getBoolean("hasValue"))) {
            List<IndexTreeResultNode> valueList = result.getObject("values", new TypeReference<List<IndexTreeResultNode>>() {
            });
            return assembleIndexTreeChart(fasIndexId, dimFilter, valueList, indexTree);
        } else {
            throw new KDBizException(new ErrorCode("10005",
                    ResManager.loadKDString("已找到与“%s”相关的指标血缘信息，但未查询到指标数据，建议前往“智能经营分析>指标管理”检查指标。",
                            "ComposeIndexTreeDataService_4", "macc-iba-business", agentIndex.getString("name"))));
        }
    }

    /**
     * 获取维度信息
     */
    private Map<String, DynamicObject> getDimensions(DynamicObject agentIndex) {
        // 1. 获取【指标清单】
        Map<String, DynamicObject> dimensionMap = agentIndex == null ? null : agentIndex.getDynamicObjectCollection("dimentry").stream()
                .collect(Collectors.toMap(
                        e -> e.getString("dimension.number"),
                        e -> e.getDynamicObject("dimension")
                ));

        // Keys are dimension numbers taken from the agent index's dimentry rows. Collectors.toMap
        // throws IllegalStateException if two rows share a number. A null agent index, or one with
        // no rows, ends in the business error below.
        if (dimensionMap == null || dimensionMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未找到【指标清单】中的维度信息。",
                    "ComposeIndexTreeDataService_2", "macc-iba-business"));
        }
        return dimensionMap;
    }

    /**
     * 获取相关指标的指标价值树/指标血缘，并按分析维的【是否过滤叶子指标】进一步筛选
     */
    private List<DynamicObject> getMatchedIndexTrees(Long indexId, List<String> analyzeTypeList, int searchMode) {
        QFilter filterByEnable = new QFilter("status", "=", "C").and("enable", "=", "1");
        // 使用 or 明确两个 filter 是“或”的关系
        QFilter filterByTopIndex = new QFilter("topindex.id", "=", indexId);
        QFilter filterByEntryEntity = new QFilter("entryentity.isuse", "=", "1")
                .and("entryentity.fasindex.id", "=", indexId);
        // A tree matches when the index is its top index, or when the index appears in an entry
        // row marked in use. In both cases the tree itself must have status C and be enabled.
        QFilter combinedFilter = filterByEnable.and(filterByTopIndex.or(filterByEntryEntity));
        // 如果 searchMode = 0（匹配分析维），按【查询分析维】过滤血缘的分析维
        if (searchMode == 0) {
            // With searchMode 0, the tree must also carry one of the requested analysis types, and
            // that type must be enabled. Any other mode skips this condition.
            combinedFilter = combinedFilter.and(new QFilter("analysistype.fbasedataid.number", "in", analyzeTypeList).and("analysistype.fbasedataid.enable", "=", "1"));
        }

        DynamicObject[] results = BusinessDataServiceHelper.load("iba_valuetreeschema",
                "name, topindex, entryentity, fasindex, isuse, indexdatainfo_tag, indexmodel, analysistype",
                combinedFilter.toArray());
        // Trees without analysis type rows are dropped in every search mode.
        List<DynamicObject> filtered =
                ArrayUtils.isEmpty(results) ? Collections.emptyList()
                        : Arrays
                        .stream(results)
                        .filter(Objects::nonNull)
                        .filter(obj -> CollectionUtils.isNotEmpty(obj.getDynamicObjectCollection("analysistype")))
                        .collect(Collectors.toList());
        // When leaf filtering applies, a tree is kept only if its indexdatainfo_tag JSON contains
        // the index as a node that has children. Trees where the index is only a leaf are dropped,
        // and so is a tree with no tag.
        if (needFilterLeafIndex(analyzeTypeList, filtered)) {
            filtered = filtered.stream().filter(obj -> {
                String tagJson = obj.getString("indexdatainfo_tag");
                if (StringUtils.isEmpty(tagJson)) {
                    return false;
                }
                JSONArray jsonArray = JSONArray.parseArray(tagJson);
                return containsFirstNonLeafNode(jsonArray, indexId);
            }).collect(Collectors.toList());
        }
        // The same error is raised when nothing matched and when the leaf filter removed every
        // match.
        if (CollectionUtils.isEmpty(filtered)) {
            throw new KDBizException(new ErrorCode("10004", ResManager
                    .loadKDString("未找到相关指标血缘信息，建议前往电脑端“智能经营分析>指标价值树方案”进行配置。", "ComposeIndexTreeDataService_5",
                            "macc-iba-business")));
        }
        return filtered;
    }

    /**
     * Returns true unless some enabled analysis type has asso_anatype 1 and filterleafindex false.
     * Requested types are loaded by number; with no request, the types are collected from the
     * trees' analysistype rows. For example, one enabled type with asso_anatype 1 and
     * filterleafindex false gives false, so leaf trees are kept. An empty set gives true through
     * noneMatch.
     */
    private boolean needFilterLeafIndex(List<String> analyzeTypeList, List<DynamicObject> textfiltered) {
        // 如果 analyzeTypeList 为空（模糊匹配分析维），需要找到指标所有关联血缘的所有分析维，否则就直接加载分析维即可
        Set<DynamicObject> analyzeList;
        if (CollectionUtils.isNotEmpty(analyzeTypeList)) {
            QFilter filter = new QFilter("number", "in", analyzeTypeList);
            DynamicObject[] analyzes = BusinessDataServiceHelper.load("faf_agent_anatype", "number, asso_anatype, filterleafindex, enable", filter.toArray());
            analyzeList = new HashSet<>(Arrays.asList(analyzes));
        } else {
            analyzeList = textfiltered.stream()
                    .flatMap(tree -> {
                        DynamicObjectCollection analyzeCollection = tree.getDynamicObjectCollection("analysistype");
                        // A null analysistype collection adds no types instead of failing.
                        return analyzeCollection != null ? analyzeCollection.stream() : Stream.empty();
                    })
                    .map(analyze -> analyze.getDynamicObject("fbasedataid"))
                    .collect(Collectors.toSet());
        }
        return analyzeList.stream().filter(analyze -> "1".equals(analyze.getString("enable")))
                .noneMatch(analyze -> "1".equals(analyze.getString("asso_anatype"))
                        && Boolean.FALSE.equals(analyze.getBoolean("filterleafindex")));
    }

    /**
     * Depth-first search over the tag tree. A node of type operator is skipped together with its
     * children. The search returns true at the first node whose id equals the target and that has
     * at least one child. A matching node with no children does not stop the search; the scan goes
     * on with later siblings.
     */
    private boolean containsFirstNonLeafNode(JSONArray nodes, Long targetId) {
        if (nodes == null || nodes.isEmpty() || targetId == null) {
            return false;
        }
        for (int i = 0; i < nodes.size(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            if (node == null || "operator".equals(node.getString("type"))) {
                continue;
            }
            // A node with no id gives null here, and targetId.equals(null) is false, so such a
            // node never matches but its children are still searched.
            Long nodeId = node.getLong("id");
            JSONArray children = node.getJSONArray("children");
            if (targetId.equals(nodeId) && children != null && !children.isEmpty()) {
                return true;
            }
            if (containsFirstNonLeafNode(children, targetId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取指标血缘中指标的指标值
     *
     * @param agentIndexId  智能指标管理ID
     * @param fasIndexId    智能指标ID
     * @param indexTree     指标血缘对象
     * @param indexTreeDimFilter 维度参数
     * @return hasValue：当前指标是否有指标值；values：指标值列表
     */
    private JSONObject getIndexTreeValuesIfIndexHasValue(Long agentIndexId, Long fasIndexId,
                                                         DynamicObject indexTree, IndexTreeDimFilter indexTreeDimFilter) {
        JSONObject result = new JSONObject();
        // hasValue starts false and is the only key returned when the target index has no value;
        // the values key is added only on success.
        result.put("hasValue", Boolean.FALSE);
        // 加载指标血缘所绑定的【指标模型】的指标数据
        Map<Long, Map<String, Map<String, String>>> valueMapByIndexId = loadIndexModelData(indexTree, indexTreeDimFilter);
        // 获取当前指标血缘中所有用到的指标（即检查哪些指标在当前指标血缘中被使用）
        DynamicObjectCollection entryEntity = indexTree.getDynamicObjectCollection("entryentity");
        // Maps index id to index object for entry rows marked in use. Collectors.toMap throws
        // IllegalStateException if the same index appears in two in-use rows.
        Map<Long, DynamicObject> indexDynamicObjectMap = entryEntity.stream()
                .filter(e -> Boolean.TRUE.equals(e.getBoolean("isuse")))
                .collect(Collectors.toMap(e -> e.getLong("fasindex.id"), e -> e.getDynamicObject("fasindex")));
        // The top index is added last, so it is present even without an entry row, and it replaces
        // any entry-row object with the same id.
        indexDynamicObjectMap.put(indexTree.getLong("topindex.id"), indexTree.getDynamicObject("topindex"));
        // The target goes first because, with isTargetIndex true, getIndexTreeValue may fill unset
        // dimension values and set the dimension key in the shared filter, and the calls in the
        // loop below read both.
        IndexTreeResultNode targetValue = getIndexTreeValue(agentIndexId, indexDynamicObjectMap.get(fasIndexId), indexTreeDimFilter, valueMapByIndexId.get(fasIndexId), true);
        if (targetValue == null) {
            return result;
        }
        result.put("hasValue", Boolean.TRUE);

        // Seeding the map with the target makes the loop skip it. Indexes with no value are left
        // out, so the values list can be shorter than the set of used indexes, and HashMap order
        // gives that list no fixed order.
        Map<Long, IndexTreeResultNode> indexTreeValueMap = new HashMap<>(8);
        indexTreeValueMap.put(fasIndexId, targetValue);
        for (Map.Entry<Long, DynamicObject> entry : indexDynamicObjectMap.entrySet()) {
            Long indexKey = entry.getKey();
            if (indexTreeValueMap.containsKey(indexKey)) {
                // 跳过当前指标
                continue;
            }
            IndexTreeResultNode value = getIndexTreeValue(agentIndexId, entry.getValue(), indexTreeDimFilter, valueMapByIndexId.get(indexKey), false);
            if (value != null) {
                indexTreeValueMap.put(indexKey, value);
            }
        }
        result.put("values", new ArrayList<>(indexTreeValueMap.values()));
        return result;
    }

    /**
     * 加载指标模型数据
     *
     * @param indexTree 指标血缘对象
     * @return 指标模型数据 <指标ID, 维度键, <指标取值类型 & 维度字段, 值>>
     */
    private Map<Long, Map<String, Map<String, String>>> loadIndexModelData(DynamicObject indexTree,
                                                                                           IndexTreeDimFilter indexTreeDimFilter) {
        // 指标ID、维度键、指标取值类型/维度字段对应的值
        Map<Long, Map<String, Map<String, String>>> valueMapByIndexId = new HashMap<>(8);
        // 1. 获取指标模型表
        DynamicObject indexModel = Optional.ofNullable(indexTree).map(t -> t.getDynamicObject("indexmodel"))
                .map(m -> m.getLong("id"))
                .map(id -> BusinessDataServiceHelper.loadSingle(id, "faf_indexmodel"))
                .orElse(null);
        // A tree without a bound model, or whose model id loads nothing, yields an empty map.
        // Every index then gets a null valueMap and is trial-calculated.
        if (indexModel == null) {
            return valueMapByIndexId;
        }

        // 2. 检查指标模型表维度是否与前端传递的一致
        Set<String> modelDimFieldSet = indexModel.getDynamicObjectCollection("dimensionentry").stream()
                .map(dim -> dim.getString("dimension.number"))
                .collect(Collectors.toSet());
        // The dimension fields are compared as sets, so field order does not matter. When they
        // differ, the filter is flagged for update and no model data is loaded.
        if (!modelDimFieldSet.equals(new HashSet<>(indexTreeDimFilter.getSelectedFields()))) {
            indexTreeDimFilter.setNeedUpdateDimFilter(true);
            return valueMapByIndexId;
        }

        // 3. 构建查询字段
        String tableName = indexModel.getString("tablenumberview");
        // A model with no view name also yields an empty map.
        if (StringUtils.isEmpty(tableName)) {
            return valueMapByIndexId;
        }
        // Selected dimension fields follow the three fixed columns; for example, fields [d1, d2]
        // give "index_pk, index_value, index_valuetype, d1, d2".
        String selectFields = "index_pk, index_value, index_valuetype, " + String.join(", ", indexTreeDimFilter.getSelectedFields());

        // The DataSet is closed by try-with-resources. A failure is logged, not rethrown, and the
        // map keeps whatever rows were read before the failure.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "kd.macc.iba.compose.service.ComposeIndexTreeDataService", tableName,
                selectFields, indexTreeDimFilter.getDimQFilter().toArray(), null)) {
            for (Row row : dataSet) {
                Long indexPk = row.getLong("index_pk");
                String value = row.getString("index_value");
                String valueType = row.getString("index_valuetype");
                // The dimension key joins field=value pairs with "|" in selected-field order; for
                // example, d1 = A and d2 = B give "d1=A|d2=B". A null value is appended as the
                // text null.
                StringBuilder dimKeyBuilder = new StringBuilder();
                List<String> selectedFields = indexTreeDimFilter.getSelectedFields();
                int size = selectedFields.size();
                Map<String, String> dimValues = new LinkedHashMap<>(size * 2);
                for (int i = 0; i < size; i++) {
                    String dim = selectedFields.get(i);
                    String dimValue = row.getString(dim);
                    dimValues.put(dim, dimValue);
                    dimKeyBuilder.append(dim).append("=").append(dimValue);
                    if (i != size - 1) {
                        dimKeyBuilder.append("|");
                    }
                }
                String dimKey = dimKeyBuilder.toString();
                // Rows that share an index and a dimension key merge into one record keyed by
                // value type, so each value type keeps the last row read for it.
                Map<String, Map<String, String>> dimMap = valueMapByIndexId.computeIfAbsent(indexPk, k -> new HashMap<>());
                Map<String, String> recordMap = dimMap.computeIfAbsent(dimKey, k -> new LinkedHashMap<>());
                recordMap.put(valueType, value);
                // 将维度字段存储到 recordMap 中，供后续按当前维度更新维度过滤条件
                for (Map.Entry<String, String> entry : dimValues.entrySet()) {
                    // Dimension values are stored in the same record as the value types, using
                    // putIfAbsent so no existing key is overwritten. updateDimFilterFromMap later
                    // reads them by dimension number, and those numbers equal the selected fields
                    // after the set check above.
                    recordMap.putIfAbsent(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception e) {
            log.error(String.format(
                    "macc-iba，指标血缘，查询指标模型数据失败，" +
                            "tableName：%s，" +
                            "selectFields：%s，" +
                            "dimQFilter：%s，" +
                            "error：%s",
                    tableName, selectFields,
                    JSON.toJSONString(indexTreeDimFilter.getDimQFilter()),
                    e.getMessage()), e);
        }
        log.info("macc-iba，指标血缘，valueMapByIndexId：{}", JSON.toJSONString(valueMapByIndexId));
        return valueMapByIndexId;
    }


    /**
     *  获取指标的指标值，优先使用指标模型数据，否则试计算
     *
     * @param agentIndexId  智能指标管理ID
     * @param index         智能指标
     * @param indexTreeDimFilter 维度参数
     * @param valueMap      当前指标的指标模型数据：<维度键, <指标取值类型 & 维度字段, 值>>
     * @return 指标值结构，无数据时为 null
     */
    private IndexTreeResultNode getIndexTreeValue(Long agentIndexId, DynamicObject index,
                                       IndexTreeDimFilter indexTreeDimFilter,
                                       Map<String, Map<String, String>> valueMap, boolean isTargetIndex) {
        Long fasIndexId  = index.getLong("id");
        String number = index.getString("number");
        // One display precision, taken from a system parameter, is used for the raw value and for
        // both percentages.
        int precision = SystemParamHelper.getIndexDisplayPrecision();
        // 只应用于【指标模型中没有数据，用当前指标血缘维度去指标模型中过滤数据】场景
        if (!isTargetIndex && indexTreeDimFilter.isNeedUpdateDimFilter() && valueMap != null) {
            String dimFilterKey = indexTreeDimFilter.getUseDimFilterKey();
            // 单独针对某个指标，使用其对应的维度
            Map<String, String> dimValueMap = valueMap.get(dimFilterKey);
            valueMap = dimValueMap == null ? null : Collections.singletonMap(dimFilterKey, dimValueMap);
        }
        // Model data is used only when exactly one dimension key exists. For example, keys
        // {d1=A|d2=B} are read directly, while {d1=A|d2=B, d1=A|d2=C} or an empty map go to trial
        // calculation.
        if (valueMap != null && valueMap.size() == 1) {
            Map.Entry<String, Map<String, String>> entry = valueMap.entrySet().iterator().next();
            String dimKey = entry.getKey();
            Map<String, String> map = entry.getValue();
            IndexTreeResultNode node = buildIndexTreeValue(index,
                    map.get(FasIndexComparisonEnum.C_00.getCode()),
                    map.get(FasIndexComparisonEnum.C_01.getCode()),
                    map.get(FasIndexComparisonEnum.C_03.getCode()),
                    precision);
            // For the target under a flagged filter, its record's key becomes the key that later
            // indexes use, and its dimension values fill the dimensions that have no value.
            if (node != null && isTargetIndex && indexTreeDimFilter.isNeedUpdateDimFilter()) {
                indexTreeDimFilter.setUseDimFilterKey(dimKey);
                updateDimFilterFromMap(indexTreeDimFilter, map);
            }

            return node;
        } else { // 指标模型中没有唯一的一条数据，按维度过滤试计算指标值
            // Asks for the three comparison types joined by commas. In the result row, the raw
            // value column is "_index_" plus the index number, and the other two use the enum
            // field names.
            String comparisonTypes = String.join(",", FasIndexComparisonEnum.C_00.getCode(),
                    FasIndexComparisonEnum.C_01.getCode(), FasIndexComparisonEnum.C_03.getCode());
            QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(fasIndexId, comparisonTypes, indexTreeDimFilter.getDimFilter());
            try (DataSet dataSet = FasIndexHelper.queryFasIndexData(agentIndexId, queryFasIndexParam)) {
                // Only the first row is read; if there is none, the index has no value.
                Row row = dataSet.next();
                if (row == null) return null;
                IndexTreeResultNode node = buildIndexTreeValue(index,
                        Objects.toString(row.getBigDecimal("_index_" + number), null),
                        Objects.toString(row.getBigDecimal(FasIndexComparisonEnum.C_01.getFieldName()), null),
                        Objects.toString(row.getBigDecimal(FasIndexComparisonEnum.C_03.getFieldName()), null),
                        precision);
                if (node != null && isTargetIndex && indexTreeDimFilter.isNeedUpdateDimFilter()) {
                    updateDimFilterFromRow(indexTreeDimFilter, row);
                }
                return node;
            } catch (Exception e) {
                log.error(String.format("macc-iba，指标血缘，【试计算】获取指标值失败，indexNumber：%s，error：%s", number, e.getMessage()), e);
            }
            // Reached only after a caught failure, so an error in trial calculation leaves the
            // index without a value instead of stopping the whole tree.
            return null;
        }
    }

    /**
     *  使用当前指标中的维度值补全未指定值的维度过滤条件
     */
    private void updateDimFilterFromMap(IndexTreeDimFilter filter, Map<String, String> map) {
        // Only dimensions whose value is null or empty are filled. The new single value is written
        // both to the DimParam and to the id-keyed filter map, so later trial calculations through
        // getDimFilter use it. A dimension missing from the record gets an array holding null.
        List<IndexTreeFrontParam.DimParam> dimensions = filter.getUseDimensions();
        Map<Long, Object[]> dimFilter = filter.getDimFilter();
        for (IndexTreeFrontParam.DimParam dim: dimensions) {
            if (dim.getValue() == null || dim.getValue().length == 0) {
                String[] value = new String[]{map.get(dim.getNumber())};
                dim.setValue(value);
                dimFilter.put(Long.valueOf(dim.getId()), value);
            }
        }
    }

    /**
     *  使用当前指标中的维度值补全未指定值的维度过滤条件
     */
    private void updateDimFilterFromRow(IndexTreeDimFilter filter, Row row) {
        // Same fill as the map variant, but the values come from the trial calculation row by
        // dimension number. The dimension key is then rebuilt from the selected fields and
        // dimensions, because a computed row has no key of its own.
        List<IndexTreeFrontParam.DimParam> dimensions = filter.getUseDimensions();
        Map<Long, Object[]> dimFilter = filter.getDimFilter();
        for (IndexTreeFrontParam.DimParam dim: dimensions) {
            if (dim.getValue() == null || dim.getValue().length == 0) {
                String[] value = new String[]{row.getString(dim.getNumber())};
                dim.setValue(value);
                dimFilter.put(Long.valueOf(dim.getId()), value);
            }
        }
        filter.setUseDimFilterKey(filter.getSelectedFields(), dimensions);
    }

    /**
     * 构造指标值信息，包括【原值】、【同比】、【环比】。
     *
     * @param index         指标
     * @param indexValue    指标原值
     * @param yoy           同比
     * @param qoq           环比
     * @return 指标值结构
     */
    private IndexTreeResultNode buildIndexTreeValue(DynamicObject index, String indexValue,
                                                    String yoy, String qoq, int precision) {
        // 原值、同比、环比均为空时不构造
        if (StringUtils.isEmpty(indexValue) && StringUtils.isEmpty(yoy) && StringUtils.isEmpty(qoq)) {
            return null;
        }
        // Unit and evaluation type come from the AgentIndex found by index id. Without one, the
        // unit stays NOTHING and commentType stays empty, so no colors are set.
        Long fasIndexId = index.getLong("id");
        AgentIndex agentIndex = AgentIndex.findByFasIndexId(fasIndexId);
        String name = index.getString("name");
        String commentType = "";
        ChartUnitEnum unit = ChartUnitEnum.NOTHING;
        if (agentIndex != null) {
            unit = agentIndex.getChartUnit(fasIndexId);
            commentType = agentIndex.getAgentIndexDy().getString("commenttype");
        } else {
            log.error("macc-iba，指标血缘，指标清单中没有指标管理【{}】", name);
        }
        // yoy and qoq arrive as ratios and become signed percent strings, so the colour check
        // below can rely on a leading minus.
        yoy = formatValueWithSign(yoy, precision);
        qoq = formatValueWithSign(qoq, precision);
        String yoyColor = "";
        String qoqColor = "";
        if (EvaluationTypeEnum.HIGHERBETTER.getCode().equals(commentType)
                || EvaluationTypeEnum.LOWERBETTER.getCode().equals(commentType)) {
            // A leading minus means a decline. For higher-better a decline warns, and the XOR
            // flips this for lower-better so that a rise warns. For example, yoy "-3.20" is
            // warning when higher is better and safe when lower is better. An empty or zero value
            // has no minus, so it counts as a rise.
            boolean reversed = EvaluationTypeEnum.LOWERBETTER.getCode().equals(commentType);
            yoyColor = yoy.startsWith("-") ^ reversed ? "warning" : "safe";
            qoqColor = qoq.startsWith("-") ^ reversed ? "warning" : "safe";
        }
        // The boolean flag is true when category is "0". The raw value's unit is the unit name
        // alone for percent, otherwise the unit name plus the index's display unit name. Both
        // comparison items always use "%".
        return new IndexTreeResultNode(String.valueOf(fasIndexId), name,
                "0".equals(index.getString("category")), commentType,
                new IndexTreeResultNode.ValueItem(
                        ResManager.loadKDString("原值", "ComposeIndexTreeDataService_7", "macc-iba-business"),
                        formatValueWithThousands(indexValue, precision, unit),
                        ChartUnitEnum.PERCENT == unit ? unit.getName() :  unit.getName() + FasIndex.getDisplayUnitName(index)
                ),
                Arrays.asList(
                        new IndexTreeResultNode.ValueItem(
                                ResManager.loadKDString("同比", "ComposeIndexTreeDataService_8", "macc-iba-business"),
                                yoy, "%", yoyColor),
                        new IndexTreeResultNode.ValueItem(
                                ResManager.loadKDString("环比", "ComposeIndexTreeDataService_9", "macc-iba-business"),
                                qoq, "%", qoqColor)
                )
        );
    }

    /**
     * Empty or non-numeric input gives an empty string; otherwise formatting is left to the unit's
     * convertFormat at the given precision.
     */
    private String formatValueWithThousands(String valueStr, int precision, ChartUnitEnum unit) {
        if (StringUtils.isEmpty(valueStr)) {
            return "";
        }
        try {
            BigDecimal value = new BigDecimal(valueStr);
            return unit.convertFormat(value, precision);
        } catch (NumberFormatException e) {
            log.error("macc-iba-business，格式化失败，valueStr：{}，error：{}", valueStr, e.getMessage());
        }
        return "";
    }
    private String formatValueWithSign(String valueStr, int precision) {
        if (StringUtils.isEmpty(valueStr)) {
            return "";
        }
        try {
            // Multiplies by 100 and rounds half-up to the precision. Positive results get "+" and
            // negatives keep "-"; for example, "0.12345" at precision 2 becomes "+12.35", "-0.05"
            // becomes "-5.00", and zero becomes "0.00" with no sign.
            BigDecimal value = new BigDecimal(valueStr).multiply(BigDecimal.valueOf(100))
                    .setScale(precision, RoundingMode.HALF_UP);
            String plain = value.toPlainString();
            return value.signum() > 0 ? "+" + plain : plain;
        } catch (NumberFormatException e) {
            log.error("macc-iba-business，格式化失败，valueStr：{}，error：{}", valueStr, e.getMessage());
        }
        return "";
    }

    /**
     * Wraps the chart with a random id, the two view types and the scheme list. The params are
     * built in the IndexTreeFrontParam shape that queryIndexTreeDataById accepts, using the
     * request ids and the filter's show dimensions.
     */
    private JSONObject assembleIndexTreeResponse(QueryIndexTreeParam param, List<JSONObject> schemes,
                                                 IndexTreeDimFilter dimFilter,
                                                 List<IndexTreeResultNode> indexes,
                                                 DynamicObject indexTree) {
        JSONObject res = new JSONObject();
        res.put("id", UUID.randomUUID().toString());
        res.put("types", Arrays.asList("IndexListTree", "IndexStructTree"));
        res.put("type", "IndexRelationshipChart");
        res.put("schemes", schemes);
        res.put("chart", assembleIndexTreeChart(param.getFasIndexId(), dimFilter, indexes, indexTree));
        res.put("params", new IndexTreeFrontParam(
                String.valueOf(param.getAgentIndexId()),
                String.valueOf(param.getFasIndexId()),
                param.getOrgNumber(),
                param.getPeriodNumber(),
                dimFilter.getShowDimensions()
        ));
        return res;
    }

    private JSONObject assembleIndexTreeChart(Long fasIndexId, IndexTreeDimFilter dimFilter,
                                              List<IndexTreeResultNode> indexes, DynamicObject indexTree) {
        // "dimension" carries the dimensions in use, which the target index may have filled, while
        // "dimensions" carries the ones to show. "tree" is the raw indexdatainfo_tag string,
        // passed on without parsing.
        JSONObject chart = new JSONObject();
        chart.put("type", "IndexStructTree");
        chart.put("schemeName", indexTree.getString("name"));
        chart.put("schemeId",indexTree.getString("id"));
        chart.put("dimension", dimFilter.getUseDimensions());
        chart.put("dimensions", dimFilter.getShowDimensions());
        chart.put("indexes", indexes);
        chart.put("index", String.valueOf(fasIndexId));
        chart.put("tree", indexTree.getString("indexdatainfo_tag"));
        return chart;
    }

}
