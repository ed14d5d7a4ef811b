/*
 * Builds, for the agent indexes a user reaches through their roles, a map of current-year figures
 * and a month-by-month series over the thirteen analysis periods up to last month.
 * queryRoleIndexLib turns a user id into enabled role index libraries, which a caller passes to
 * queryIndexData. That method picks up to indexTopN indexes through queryAgentIndexes, then calls
 * queryCurrentYearData and queryLast13MonthData for each one. Both query FasIndexHelper with
 * filters from buildDimFilters, keyed by the org and period dimension ids. The period list is
 * fetched once and shared by every index, so all indexes are measured against the same periods.
 */
package kd.macc.iba.trend.roleindex.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.iba.enums.AgentIndexAspectEnum;
import kd.macc.iba.enums.AnalysisPeriodHierarchyEnum;
import kd.macc.iba.enums.DeriveIndexFetchTypeEnum;
import kd.macc.iba.enums.DeriveIndexTypeEnum;
import kd.macc.iba.enums.FasIndexComparisonEnum;
import kd.macc.iba.fasindex.FasIndexHelper;
import kd.macc.iba.fasindex.QueryFasIndexParam;
import kd.macc.iba.helper.PAAnalysisPeriodHelper;
import kd.macc.iba.model.agent.AgentIndex;
import kd.macc.iba.model.index.FasIndex;

/**
 * 角色指标数据服务类。
 * <p>
 *     • 获取用户被授权的角色指标库（faf_role_indexlib）<br>
 *     • 获取角色指标库中指标的当前年度数据与最近13个月数据。<br>
 * </p>
 */
public class RoleIndexDataService {

    private static final Log logger = LogFactory.getLog(RoleIndexDataService.class);

    /**
     * 查询指标数据。
     *
     * @param roleIndexLibs 角色指标库
     * @param indexTopN     指标的个数
     * @param orgId         组织Id
     * @return 指标数据
     */
    public LinkedHashMap<Long, Object> queryIndexData(DynamicObject[] roleIndexLibs, int indexTopN, Long orgId) {
        // Everything below runs inside one try, so a failure for any single index aborts the whole
        // result rather than skipping that index.
        try {
            // 根据角色指标库查询所有指标操作
            List<AgentIndex> agentIndexes = queryAgentIndexes(roleIndexLibs, indexTopN);
            // No libraries, no entries with an analysis-period dimension, or a zero indexTopN all
            // end here with an empty map and no period lookup.
            if (agentIndexes.isEmpty()) {
                return new LinkedHashMap<>(0);
            }
            // 获取截止上月的最近13个月分析期间
            DynamicObject[] beforeCurrentMonthPeriods = PAAnalysisPeriodHelper.getLessThanNow(AnalysisPeriodHierarchyEnum.MONTH, 13);
            // Without periods there is neither a last month for the yearly query nor a range for
            // the monthly one, so the method stops with a business message that the catch below
            // passes through unchanged.
            if (beforeCurrentMonthPeriods.length == 0) {
                throw new KDBizException(ResManager.loadKDString("未找到截止日期为上月的分析期间，请联系管理员。", "RoleIndexDataService_1", "macc-iba-business", new Object[0]));
            }
            // The code takes element 0 as last month; the yearly query filters on this single
            // period id, and it becomes the fallback period when no yearly row comes back.
            DynamicObject lastMonthDy = beforeCurrentMonthPeriods[0];
            // 用于查询最近13个月的月份期间
            Map<Long, DynamicObject> beforeCurrentMonthPeriodMap =
                    Arrays.stream(beforeCurrentMonthPeriods).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
            // 指标id作为key，封装指标对应的当前年度数据与最近13个月数据
            LinkedHashMap<Long, Object> totalDataMap = new LinkedHashMap<>();
            // 根据指标操作获取对应指标的数据
            for (AgentIndex agentIndex : agentIndexes) {
                // 存储当前年度数据与最近13个月数据
                Map<String, Object> indexDataMap = new HashMap<>();
                //region 1.智能体当前年度数据
                List<Object[]> currentYearIndexData = queryCurrentYearData(agentIndex, orgId, lastMonthDy);
                // The inner map keys, currentYearIndexData and lastMonthIndexData, are what
                // callers read. Renaming either changes the shape of the returned data.
                indexDataMap.put("currentYearIndexData", currentYearIndexData);
                //endregion

                //region 2.智能体最近13个月的指标数据
                List<Object[]> last13MonthIndexData = queryLast13MonthData(agentIndex, orgId, beforeCurrentMonthPeriodMap);
                // Each entry is keyed by index id in a LinkedHashMap. If the same index appears in
                // two libraries, the later put replaces the data but keeps the first position.
                indexDataMap.put("lastMonthIndexData", last13MonthIndexData);
                //endregion

                totalDataMap.put(agentIndex.getId(), indexDataMap);
            }
            return totalDataMap;
        } catch (Exception e) {
            logger.error("查询指标数据失败", e);
            // Business exceptions keep their own message for the caller. Any other failure, for
            // example a duplicate period id rejected by Collectors.toMap, is logged and replaced
            // by one generic message.
            if (e instanceof KDBizException) {
                throw e;
            }
            throw new KDBizException(ResManager.loadKDString("查询指标数据失败。", "RoleIndexDataService_2", "macc-iba-business", new Object[0]));
        }
    }

    /**
     * 查询智能体当前年度数据（会返回三个值 id(月份期间),指标(本年度),指标(年同比变化)）
     *
     * @param agentIndex  智能体
     * @param orgId       组织id
     * @param lastMonthDy 上月分析期间
     * @return 当前年度数据
     */
    private List<Object[]> queryCurrentYearData(AgentIndex agentIndex, Long orgId, DynamicObject lastMonthDy) {
        // Each row is {period id, yearly value, year-on-year value}. The method always returns at
        // least one row.
        List<Object[]> currentYearIndexData = new ArrayList<>(1);
        // 构建查询条件
        Map<Long, Object[]> dimFilters = buildDimFilters(agentIndex, new Long[]{orgId}, new Long[]{lastMonthDy.getLong("id")});

        // region 1、主指标本年度
        // 主指标本年度
        FasIndex annualFasIndex = agentIndex.isMulAspect() ? agentIndex.getAnnualFasIndex() : agentIndex.getFasIndex();
        // 判断对比口径是否为系统用主指标计算
        Tuple<DeriveIndexFetchTypeEnum, FasIndex> annualContrastFasIndexTuple = agentIndex.getDeriveIndex(DeriveIndexTypeEnum.YEARONYEAR, AgentIndexAspectEnum.ANNUAL_ANALYSIS);
        // With SYSTEM_CALC the growth is asked of the main index as comparison C_01 beside C_00.
        // Otherwise it may come from the separate derived index in the second block.
        boolean useMainIndexContrast = annualContrastFasIndexTuple.item1 == DeriveIndexFetchTypeEnum.SYSTEM_CALC;
        if (annualFasIndex != null) {
            String comparisonTypes = FasIndexComparisonEnum.C_00.getCode();
            if (useMainIndexContrast) {
                // 系统通过主指标计算同比
                comparisonTypes = String.join(",", FasIndexComparisonEnum.C_00.getCode(), FasIndexComparisonEnum.C_01.getCode());
            }
            // 封装查询指标数据的参数
            QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(annualFasIndex.getId(), comparisonTypes, dimFilters);
            // 查询关联数据
            DataSet dataSet = FasIndexHelper.queryFasIndexData(agentIndex.getId(), queryFasIndexParam);
            // try-with-resources closes the DataSet even when reading a row throws.
            try (dataSet) {
                String periodDimNum = agentIndex.getPeriodDim().getDimension().getNumber();
                for (Row row : dataSet) {
                    // 获取对比数据的值
                    BigDecimal annualGrowthRate = null;
                    if (useMainIndexContrast) {
                        annualGrowthRate = row.getBigDecimal(FasIndexComparisonEnum.C_01.getFieldName());
                    }
                    currentYearIndexData.add(new Object[]{
                            row.getLong(periodDimNum),
                            row.getBigDecimal(FasIndexComparisonEnum.C_00.getFieldName()),
                            annualGrowthRate});
                }
            }
        }
        // endregion

        // 无数据则塞一条空数据进去
        if (currentYearIndexData.isEmpty()) {
            // The placeholder keeps row 0 in place, so the contrast block below always has a row
            // to write the growth into.
            currentYearIndexData.add(new Object[]{lastMonthDy.getLong("id"), null, null});
        }

        // region 2、主指标对应的同比指标本年度
        FasIndex annualContrastFasIndex = (FasIndex) annualContrastFasIndexTuple.item2;
        // When both SYSTEM_CALC and a derived index apply, this block runs second and its value
        // overwrites the growth read from C_01.
        if (annualContrastFasIndex != null) {
            // 封装查询指标数据的参数
            QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(annualContrastFasIndex.getId(), String.join(",", FasIndexComparisonEnum.C_00.getCode()), dimFilters);
            // 查询关联数据
            DataSet dataSet = FasIndexHelper.queryFasIndexData(agentIndex.getId(), queryFasIndexParam);
            try (dataSet) {
                // The derived index's value is read from the column named "_index_" plus its
                // number, not from the C_00 field name used in the first block.
                String fasIndexField = "_index_" + annualContrastFasIndex.getNumber();
                for (Row row : dataSet) {
                    // 获取对比数据的值
                    BigDecimal annualGrowthRate = row.getBigDecimal(fasIndexField);
                    // Every row writes into row 0. If the query returns several rows, the last one
                    // read wins, and rows after the first main-index row never get a value here.
                    currentYearIndexData.get(0)[2] = annualGrowthRate;
                }
            }
        }
        //endregion

        return currentYearIndexData;
    }

    /**
     * 查询智能体最近13个月的指标数据
     *
     * @param agentIndex                 智能体
     * @param orgId                      组织id
     * @param beforeCurrentMonthPeriodMap 上13个月的期间
     * @return 指标数据
     */
    private List<Object[]> queryLast13MonthData(AgentIndex agentIndex, Long orgId, Map<Long, DynamicObject> beforeCurrentMonthPeriodMap) {
        // Each row is {period id, value}. Every period in the map ends up with a row, even when it
        // has no data.
        List<Object[]> last13MonthIndexData = new ArrayList<>(13);
        // 构建查询条件
        Map<Long, Object[]> dimFilters = buildDimFilters(agentIndex, new Long[]{orgId}, beforeCurrentMonthPeriodMap.keySet().toArray(new Long[0]));

        // region 1、主指标最近13个月
        // 主指标月度
        FasIndex monthFasIndex = agentIndex.isMulAspect() ? agentIndex.getMonthFasIndex() : agentIndex.getFasIndex();
        if (monthFasIndex != null) {
            // 封装查询指标数据的参数
            QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(monthFasIndex.getId(), FasIndexComparisonEnum.C_00.getCode(), dimFilters);
            // 查询关联数据
            DataSet dataSet = FasIndexHelper.queryFasIndexData(agentIndex.getId(), queryFasIndexParam);
            try (dataSet) {
                String periodDimNum = agentIndex.getPeriodDim().getDimension().getNumber();
                // The monthly value is read from the "_index_" plus number column of the monthly
                // index.
                String indexMeasureNumber = "_index_" + monthFasIndex.getNumber();
                for (Row row : dataSet) {
                    last13MonthIndexData.add(new Object[]{row.getLong(periodDimNum), row.getBigDecimal(indexMeasureNumber)});
                }
            }
        }
        // endregion

        // 把最近13个月有数据的月份期间放入集合，方便判断哪个期间没有数据
        Set<Long> existDataPeriods = last13MonthIndexData.stream().map(array -> (Long) array[0]).collect(Collectors.toSet());
        // Gap filling, for example periods {101, 102, 103} with data only for 101 and 103, adds
        // {102, null}. Rows the DataSet returns twice for one period are not merged.
        for (Long periodId : beforeCurrentMonthPeriodMap.keySet()) {
            if (!existDataPeriods.contains(periodId)) {
                last13MonthIndexData.add(new Object[]{periodId, null});
            }
        }
        // 把结果按照期间id从小到大排序。
        last13MonthIndexData.sort(Comparator.comparingLong(o -> (Long) o[0]));
        return last13MonthIndexData;
    }

    /**
     * 查询用户被授权的角色指标库。
     *
     * @param userId 用户id
     * @return 角色指标库
     */
    public DynamicObject[] queryRoleIndexLib(long userId) {
        // 获取用户所有角色
        Set<String> roleIds = PermissionServiceHelper.getRolesByUser(userId);
        // null rather than an empty array; queryAgentIndexes treats both the same.
        if (roleIds == null || roleIds.isEmpty()) {
            return null;
        }
        // Only enabled libraries ("enable" = "1") of any of the user's roles are loaded, and only
        // the indexentry.agentindex field is requested.
        QFilter roleQFilter = new QFilter("role", "in", roleIds).and("enable", "=", "1");
        // 根据角色查询角色指标库数据
        return BusinessDataServiceHelper.loadFromCache("faf_role_indexlib",
                "indexentry.agentindex",
                roleQFilter.toArray()).values().toArray(new DynamicObject[0]);
    }

    /**
     * 查询角色指标列表。
     *
     * @param roleIndexLibs 角色指标库
     * @param indexTopN     返回智能体的个数
     * @return 智能体合集
     */
    private List<AgentIndex> queryAgentIndexes(DynamicObject[] roleIndexLibs, int indexTopN) {
        // remainCount is the quota still open across libraries. Libraries are taken in array
        // order, so earlier ones fill it first.
        if (roleIndexLibs == null || roleIndexLibs.length == 0) {
            return new ArrayList<>(0);
        }
        int remainCount = indexTopN;
        List<AgentIndex> allIndexes = new ArrayList<>();
        for (DynamicObject roleIndexLibDy : roleIndexLibs) {
            DynamicObjectCollection indexEntryCol = roleIndexLibDy.getDynamicObjectCollection("indexentry");
            // 只保留期间维度来源为分析期间的指标，最多取剩余个数
            List<AgentIndex> currentIndexes = indexEntryCol.stream().map(indexEntryDy -> {
                Long agentIndexId = indexEntryDy.getLong("agentindex.id");
                return new AgentIndex(agentIndexId);
            }).filter(agentIndex -> "pa_analysisperiod".equals(agentIndex.getPeriodDim().getDimension().getSrcEntityNum())).limit(remainCount).collect(Collectors.toList());
            allIndexes.addAll(currentIndexes);
            remainCount -= currentIndexes.size();
            // Stopping here keeps later libraries from being read once the quota is met.
            if (remainCount <= 0) {
                break;
            }
        }

        return allIndexes;
    }

    private Map<Long, Object[]> buildDimFilters(AgentIndex agentIndex, Object[] orgIds,
                                                Object[] periodIds) {
        // Exactly two filters are built, on the org dimension and the period dimension. Both
        // queries in this class rely on these to narrow the index data.
        Map<Long, Object[]> dimFilters = new HashMap<>(4);
        // 组织维度
        dimFilters.put(agentIndex.getOrgDim().getDimension().getId(), orgIds);
        // 时间维度
        dimFilters.put(agentIndex.getPeriodDim().getDimension().getId(), periodIds);
        return dimFilters;
    }

}
