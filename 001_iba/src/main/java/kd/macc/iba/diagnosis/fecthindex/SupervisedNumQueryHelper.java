/*
 * Finds the supervisory "worse" value of each requested index for one industry. It first picks an
 * industry mapping table with queryIndustryMapping and reloads its entry rows. It then turns the
 * industry id into the linked epe class ids. Last, it reads the epe database rows for those
 * classes and indexes and builds one response per row. The static helpers share no state.
 */
package kd.macc.iba.diagnosis.fecthindex;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.diagnosis.constant.SupervisedNumResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * 监管数据查询服务,帮助查询所有的监管值;
 */
public class SupervisedNumQueryHelper {

    private static final Log log = LogFactory.getLog(SupervisedNumQueryHelper.class);

    /**
     * 获取所有的监管数据
     * @param year 返回结果中设置的年度
     * @param indexIds 指标id集合
     * @param sywgIndustryId 行业id
     * @return 各指标的监管值
     */
    public static List<SupervisedNumResponse> queryAllSupervisedNum(int year,
                                                                    List<Long> indexIds, Long sywgIndustryId) {
        // The query year is fixed at 2024, and the epe release year used below is one less
        // ("2023"). The year argument is only stamped onto each response.
        int forceQueryYear = 2024;
        String forceEpeQueryYear = String.valueOf(forceQueryYear - 1); // 用来查询监管值 2024-1
        // Returns an empty list when the index list is empty or the industry id is 0.
        if(StringUtils.isEmpty(forceQueryYear + "")
                || CollectionUtils.isEmpty(indexIds) || 0L == sywgIndustryId) {
            log.info("request is empty:" + indexIds + sywgIndustryId);
            return Collections.emptyList();
        }

        /*
         * 行业id->需要查询的epe行业集合
         */
        DynamicObject industryMappingdy = queryIndustryMapping(forceQueryYear);
        if(industryMappingdy == null) {
            log.info("industryMapping is empty.");
            return Collections.emptyList();
        }
        // Reloads the chosen mapping by its id, reading only the epeclass and sywgclass fields of
        // its entry rows.
        QFilter filter = new QFilter("id", "=", industryMappingdy.getLong("id"));
        Map<Object, DynamicObject> industryMappingDyns = BusinessDataServiceHelper.loadFromCache("faf_industrymapping",
                "entryentity.epeclass,entryentity.sywgclass", new QFilter[] {filter});
        HashSet<Long> epeIdSet = new HashSet<>(8);
        // For each loaded mapping, only the first entry whose sywgclass id equals the industry id
        // adds its epeclass id, so each mapping adds at most one id.
        for (DynamicObject industryMapping : industryMappingDyns.values()) {
            //如果有多条匹配，取第一条
            List<DynamicObject> collect = industryMapping.getDynamicObjectCollection("entryentity")
                    .stream().filter(v -> sywgIndustryId.equals(v.getDynamicObject("sywgclass").get("id")))
                    .collect(Collectors.toList());
            if(collect.size() > 0) {
                epeIdSet.add(collect.get(0).getDynamicObject("epeclass").getLong("id"));
            }
        }
        // With no linked epe class there is nothing to query, so the result is empty.
        if(epeIdSet.isEmpty())
            return Collections.emptyList();

        // 根据需要查询的epeIndustryId集合,去查询到监管值
        QFilter qFilter = new QFilter("enterprisescale", "=", "A");
        qFilter.and(new QFilter("releaseyear", "=", forceEpeQueryYear));
        qFilter.and(new QFilter("group", "in", epeIdSet));
        qFilter.and(new QFilter("index", "in", indexIds));
        // 执行查询
        String selectProperties = "index.id,index.name,index.number,excellentvalue,goodvalue,average,lowervalue,worsevalue";
        String mainEntityType = "faf_epe_db";
        QFilter[] filters = new QFilter[] {qFilter};
        DynamicObjectCollection epeDbs = QueryServiceHelper.query(mainEntityType, selectProperties, filters);
        if(epeDbs.isEmpty())
            return Collections.emptyList();
        // One response per returned row; only the index id, worst value and given year are set, so
        // the other selected columns are not copied.
        List<SupervisedNumResponse> list = new ArrayList<>(epeDbs.size());
        SupervisedNumResponse response;
        for (int i = 0; i < epeDbs.size(); i++) {
            DynamicObject epeDb = (DynamicObject) epeDbs.get(i);
            response = new SupervisedNumResponse();
            response.setIndexId(epeDb.getLong("index.id"));
            response.setWorseValue(epeDb.getBigDecimal("worsevalue"));
            response.setYear(year);
            list.add(response);
        }
        return list;
    }
    /**
     * 辅助函数查询
     * 按创建时间倒序，取第一条创建年度不早于查询年度的行业映射表
     * @param queryYear 查询年度
     * @return 行业映射，没有时为null
     */
    public static DynamicObject queryIndustryMapping(Integer queryYear) {
        // The empty filter array reads every mapping, and the list is sorted newest first by
        // create time.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("faf_industrymapping",
                "id,sourcedimension,targetdimension,createtime", new QFilter[] {}, "createtime desc");
        DynamicObject dbIndustry=null;
        for (DynamicObject industryMapping : dynamicObjects) {
            Date createTime = industryMapping.getDate("createtime");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(createTime);
            int dbYear = calendar.get(Calendar.YEAR);
            // Because of the descending order, a mapping is returned only if the newest one
            // qualifies. With rows created in 2025 and 2023 and queryYear 2024, the 2025 row is
            // returned. If the newest row is from 2023, the result is null.
            if(queryYear <= dbYear) {
                dbIndustry = industryMapping;
                break;
            }
        }
        return dbIndustry;
    }
    /**
     * ANDs each given filter into qFilter except those on "group". A filter on "index" is
     * rewritten to compare index.name with the same operator and value. A null or empty array
     * leaves qFilter unchanged.
     */
    private static void addFormQFilter(QFilter[] filters, QFilter qFilter) {
        if (filters == null || (filters.length == 0)) {
            return;
        }
        for (QFilter filter : filters) {
            String property = filter.getProperty();
            if (!StringUtils.equals(property, "group")) {
                if (StringUtils.equals(property, "index")) {
                    qFilter.and(new QFilter("index.name", filter.getCP(), filter.getValue()));
                } else {
                    qFilter.and(filter);
                }
            }
        }
    }
}
