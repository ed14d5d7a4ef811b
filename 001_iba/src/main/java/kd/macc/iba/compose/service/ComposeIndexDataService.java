/*
 * Serves an index's dimension-composition detail and its source summary, either as a page of rows
 * or as an Excel download link. The detail paths build a column list from the agent index's
 * dimensions, query a cached data set filtered by org, period and per-dimension values, and turn
 * each row into an array in column order, looking up base-data names through a per-call cache. The
 * source paths pass a parameter map to FasIndexHelper.queryModelSummary and copy the returned
 * columns and data set into a result. Both download paths end in createExcel, which writes every
 * value as text into one sheet and returns a temporary-file URL.
 */
package kd.macc.iba.compose.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.session.SessionManager;
import kd.macc.iba.compose.service.dto.ExcelColumn;
import kd.macc.iba.compose.service.dto.IndexDetailColumn;
import kd.macc.iba.compose.service.dto.IndexSourceColumn;
import kd.macc.iba.compose.service.dto.QueryIndexDetailParam;
import kd.macc.iba.compose.service.dto.QueryIndexDetailResult;
import kd.macc.iba.compose.service.dto.QueryIndexSourceParam;
import kd.macc.iba.compose.service.dto.QueryIndexSourceResult;
import kd.macc.iba.enums.DimensionNecessityEnum;
import kd.macc.iba.enums.FasIndexComparisonEnum;
import kd.macc.iba.fasindex.FasIndexHelper;
import kd.macc.iba.fasindex.QueryFasIndexParam;
import kd.macc.iba.model.agent.AIDimension;
import kd.macc.iba.model.agent.AgentIndex;
import kd.macc.iba.model.anasystem.Dimension;
import kd.macc.iba.model.index.FasIndex;
import kd.macc.iba.util.DateUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 维度构成指标明细Service
 */
public class ComposeIndexDataService {

    private static final Log logger = LogFactory.getLog(ComposeIndexDataService.class);

    /**
     * Used as the Algo name when the cached detail data set is turned back into a DataSet for the
     * download.
     */
    private static final String ALGO = ComposeIndexDataService.class.getName();
    /**
     * The same name is used both to create the sheet and to look it up again in createExcel.
     */
    private static final String SHEET_NAME = "sheet1";

    /**
     * 查询维度构成指标明细
     *
     * @param param param
     * @return result
     */
    public QueryIndexDetailResult queryIndexDetail(QueryIndexDetailParam param) {
        logger.info("queryIndexDetail param: {}", SerializationUtils.toJsonString(param));
        param.validate();

        // 创建返回结果对象
        QueryIndexDetailResult result = new QueryIndexDetailResult();
        // 查询指标维度明细数据
        CachedDataSet cachedIndexData = queryIndexCachedDataSet(param);

        // 其他维度
        Map<String, AIDimension> otherDims = param.getAgentIndex().getOtherAIDims();
        // 维度明细列信息
        List<IndexDetailColumn> indexDetailColumns = buildIndexDetailColumns(param.getAgentIndex(), false);
        // 增加指标度量列
        String indexMeasureNumber = "_index_" + param.getFasIndex().getNumber();
        // The measure column comes after all dimension columns, so its value is the last entry of
        // each row array.
        indexDetailColumns.add(new IndexDetailColumn("measure", indexMeasureNumber, param.getAgentIndex().getName()));

        // 指标和维度明细数据
        int maxDataCount = 100;
        List<Object[]> indexDatas = new ArrayList<>(maxDataCount);

        // Only the first 100 cached rows are turned into arrays for the page, while the total
        // count set below is the full row count of the cached set.
        Iterator<Row> iterator = cachedIndexData.iterator(0, maxDataCount);

        // 维度名称缓存
        Map<String, String> dimValueNameCache = new HashMap<>();

        // 行处理
        while (iterator.hasNext()) {
            Row row = iterator.next();
            // Only the other dimensions are passed here because in this mode the org and period
            // columns are id columns without a dot, so they never need a dimension lookup.
            Object[] dataArray = processIndexDetailRow(row, indexDetailColumns, otherDims, dimValueNameCache);
            indexDatas.add(dataArray);
        }

        // 设置结果
        result.setTotalCount(cachedIndexData.getRowCount());
        // Each array in indexDatas lines up by position with indexDetailColumns.
        result.setIndexDetailColumns(indexDetailColumns);
        result.setIndexDatas(indexDatas);
        return result;
    }

    /**
     * 下载维度构成指标明细
     *
     * @param param param
     * @return downloadUrl
     */
    public String downloadIndexDetail(QueryIndexDetailParam param) {
        logger.info("downloadIndexDetail param: {}", SerializationUtils.toJsonString(param));
        param.validate();

        // All dimensions are needed here, unlike the page query, because download mode gives the
        // org and period columns a "number.nameProperty" form that is resolved through this map.
        AgentIndex agentIndex = param.getAgentIndex();
        // 全部维度
        Map<String, AIDimension> allDims = agentIndex.getAllAIDims();

        // 维度明细列信息
        List<IndexDetailColumn> indexDetailColumns = buildIndexDetailColumns(param.getAgentIndex(), true);
        // 去掉id列
        indexDetailColumns = indexDetailColumns.stream()
                .filter(indexDetailColumn -> !indexDetailColumn.isIdColumn())
                .collect(Collectors.toList());
        // 增加指标度量列
        String indexMeasureNumber = "_index_" + param.getFasIndex().getNumber();
        indexDetailColumns.add(new IndexDetailColumn("measure", indexMeasureNumber, param.getAgentIndex().getName()));
        // excel列信息
        List<ExcelColumn> excelColumns = indexDetailColumns.stream()
                .map(ExcelColumn::new)
                .collect(Collectors.toList());

        // 查询指标维度明细数据
        CachedDataSet cachedIndexData = queryIndexCachedDataSet(param);
        // 指标和维度明细数据
        List<Object[]> indexDatas = new ArrayList<>(cachedIndexData.getRowCount());

        // 维度名称缓存
        Map<String, String> dimValueNameCache = new HashMap<>();

        // 行处理
        try (DataSet dataSet = cachedIndexData.toDataSet(Algo.create(ALGO), true)) {
            // The data set is closed by the try block, and every cached row is converted, with no
            // limit of 100.
            for (Row row : dataSet) {
                Object[] dataArray = processIndexDetailRow(row, indexDetailColumns, allDims, dimValueNameCache);
                indexDatas.add(dataArray);
            }
        }

        // 数据Excel
        return createExcel(excelColumns, indexDatas, ResManager.loadKDString("维度构成明细", "ComposeIndexDataService_0", "macc-iba-business"));
    }

    /**
     * Returns at most 100 summary rows for the index. The org and period dimensions that the
     * analysis model marks as required are left out of the query.
     */
    public QueryIndexSourceResult queryIndexSource(QueryIndexSourceParam param) {
        logger.info("queryIndexSource param: {}", SerializationUtils.toJsonString(param));
        param.validate();

        FasIndex fasIndex = param.getFasIndex();
        Long anaModelId = fasIndex.getModelId();

        Map<String, Object> queryParam = new HashMap<>();
        queryParam.put("fasIndexId", param.getFasIndexId());
        queryParam.put("modelId", anaModelId);
        queryParam.put("top", 100);
        queryParam.put("dimFilters", param.getDimFilters());

        // 排除分析模型中必录的组织和期间维度
        List<String> excludeDimNums = queryModelOrgPeriodDimNums(anaModelId);
        if (!excludeDimNums.isEmpty()) {
            // The excluded dimension numbers are sent as one comma-joined string, for example
            // "org,period".
            queryParam.put("excludeDimNums", String.join(",", excludeDimNums));
        }

        // 聚合度量信息
        if (fasIndex.getAggMeasureDy() != null) {
            queryParam.put("measureNumbers", fasIndex.getAggMeasureDy().getString("number"));
        }

        Map<String, Object> queryResult = FasIndexHelper.queryModelSummary(queryParam);

        // This map is passed to FasIndexHelper.queryModelSummary, and its result is expected to
        // hold the "total", "columns" and "dataSet" keys read by parseIndexSourceResult.
        return parseIndexSourceResult(queryResult);
    }

    /**
     * Reads the dimension entries of the given analysis model whose necessity code is ORG or
     * PERIOD and returns their dimension numbers. The list is empty when the model has none.
     */
    private List<String> queryModelOrgPeriodDimNums(Long anaModelId) {
        List<String> dimNums = new ArrayList<>(2);
        QFilter idQFilter = new QFilter("id", "=", anaModelId);
        QFilter necessityQFilter = new QFilter("dimension_entry.necessity_dim", "in", Arrays.asList(DimensionNecessityEnum.ORG.getCode(), DimensionNecessityEnum.PERIOD.getCode()));
        DynamicObjectCollection dimEntryCol = QueryServiceHelper.query("pa_analysismodel", "dimension_entry.dimension.number", new QFilter[]{idQFilter, necessityQFilter});
        for (DynamicObject dimEntryDy : dimEntryCol) {
            dimNums.add(dimEntryDy.getString("dimension_entry.dimension.number"));
        }
        return dimNums;
    }

    /**
     * Exports every summary row, because top is -1 instead of 100. Unlike queryIndexSource, no
     * excludeDimNums entry is set, so the org and period dimensions are not excluded here.
     */
    public String downloadIndexSource(QueryIndexSourceParam param) {
        logger.info("downloadIndexSource param: {}", SerializationUtils.toJsonString(param));
        param.validate();

        FasIndex fasIndex = param.getFasIndex();
        Long anaModelId = fasIndex.getModelId();

        Map<String, Object> queryParam = new HashMap<>();
        queryParam.put("fasIndexId", param.getFasIndexId());
        queryParam.put("modelId", anaModelId);
        queryParam.put("top", -1);
        queryParam.put("dimFilters", param.getDimFilters());

        // 聚合度量信息
        if (fasIndex.getAggMeasureDy() != null) {
            queryParam.put("measureNumbers", fasIndex.getAggMeasureDy().getString("number"));
        }

        Map<String, Object> queryResult = FasIndexHelper.queryModelSummary(queryParam);
        // The column order of the parsed result drives both the Excel header and the cell order of
        // each data row.
        QueryIndexSourceResult result = parseIndexSourceResult(queryResult);
        // excel列信息
        List<ExcelColumn> excelColumns = result.getIndexSourceColumns().stream()
                .map(ExcelColumn::new)
                .collect(Collectors.toList());

        // 数据Excel
        return createExcel(excelColumns, result.getIndexDatas(), ResManager.loadKDString("指标明细", "ComposeIndexDataService_2", "macc-iba-business"));
    }

    /**
     * 行处理
     *
     * @param row row
     * @param indexDetailColumns indexDetailColumns
     * @param allDims allDims
     * @param dimValueNameCache dimValueNameCache
     * @return data
     */
    private Object[] processIndexDetailRow(Row row, List<IndexDetailColumn> indexDetailColumns, Map<String, AIDimension> allDims, Map<String, String> dimValueNameCache) {
        // One slot per column. Columns whose type is neither "dimension" nor "measure" stay null.
        Object[] dataArray = new Object[indexDetailColumns.size()];
        for (int i = 0; i < indexDetailColumns.size(); i++) {

            IndexDetailColumn column = indexDetailColumns.get(i);
            String columnNumber = column.getNumber();
            if ("dimension".equals(column.getColumnType())) {
                // A dotted column number such as "material.name" means "read the id stored under
                // material, then load its name property". Undotted numbers are copied straight
                // from the row.
                if (columnNumber.contains(".")) {
                    // The split relies on the column number holding exactly one dot before the
                    // property. Only the first two parts are read.
                    String[] columnNumberSplit = columnNumber.split("\\.");
                    // 维度
                    AIDimension aiDimension = allDims.get(columnNumberSplit[0]);
                    // 维度id列值
                    Object dimValue = row.get(columnNumberSplit[0]);
                    // 属性字段
                    String nameProperty = columnNumberSplit[1];

                    if (dimValue == null) {
                        dataArray[i] = null;
                    } else {
                        // The cache key combines the dimension id and the value, so equal ids in
                        // different dimensions do not collide. For example, dimension 5 and value
                        // 1001 give "5_1001".
                        String cacheKey = aiDimension.getDimension().getId() + "_" + dimValue;
                        String cacheValue = dimValueNameCache.get(cacheKey);
                        if (cacheValue == null) {
                            // An empty string returned for a missing name is also cached, so a
                            // failed lookup is not repeated for the same key within one call.
                            cacheValue = queryDimValueName(aiDimension.getDimension().getSrcEntityNum(), nameProperty, dimValue);
                            dimValueNameCache.put(cacheKey, cacheValue);
                        }
                        dataArray[i] = cacheValue;
                    }
                } else {
                    dataArray[i] = row.get(columnNumber);
                }
            } else if ("measure".equals(column.getColumnType())) {
                // Measure values are read as BigDecimal using the "_index_" + index number column
                // name built by the callers.
                dataArray[i] = row.getBigDecimal(columnNumber);
            }
        }
        return dataArray;
    }

    private QueryIndexSourceResult parseIndexSourceResult(Map<String, Object> queryResult) {
        QueryIndexSourceResult result = new QueryIndexSourceResult();
        // The total is cast to Integer, so the summary result must carry it as an Integer, and it
        // must not be null because it is unboxed again when the list below is sized.
        result.setTotalCount((Integer) queryResult.get("total"));
        // Each column map supplies a "number", which is the field read from the data set, and a
        // "name", which is the header.
        List<Map<String, String>> columns = (List<Map<String, String>>) queryResult.get("columns");
        List<IndexSourceColumn> indexSourceColumns = columns.stream()
                .map(column -> {
                    IndexSourceColumn indexSourceColumn = new IndexSourceColumn();
                    indexSourceColumn.setNumber(column.get("number"));
                    indexSourceColumn.setName(column.get("name"));
                    return indexSourceColumn;
                }).collect(Collectors.toList());
        result.setIndexSourceColumns(indexSourceColumns);

        List<Object[]> datas = new ArrayList<>(result.getTotalCount());
        // The returned data set is closed once it has been read, so it can be iterated only here.
        try (DataSet dataSet = (DataSet) queryResult.get("dataSet")) {
            for (Row row : dataSet) {
                Object[] data = new Object[indexSourceColumns.size()];
                for (int i = 0; i < indexSourceColumns.size(); i++) {
                    // Values are taken by column number, so the array order follows the column
                    // list and not the data set's own field order.
                    data[i] = row.get(indexSourceColumns.get(i).getNumber());
                }
                datas.add(data);
            }
        }
        result.setIndexDatas(datas);
        return result;
    }

    /**
     * 查询指标维度明细数据
     *
     * @param param             param
     * @return indexDatas
     */
    private CachedDataSet queryIndexCachedDataSet(QueryIndexDetailParam param) {
        Map<Long, Object[]> dimFilters = buildQueryIndexDimFilters(param);
        // The comparison code C_00 is passed with the filters built for the org, period and other
        // dimensions.
        QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(param.getFasIndexId(),
                FasIndexComparisonEnum.C_00.getCode(),
                dimFilters);
        return FasIndexHelper.queryFasIndexCachedDataSet(param.getAgentIndexId(), queryFasIndexParam);
    }

    /**
     * Builds filters keyed by dimension id. Caller-supplied inner filters come first. Org and
     * period filters are then always replaced by the parameter's org and period ids, and every
     * other dimension gets a default only when the caller gave none for it.
     */
    private Map<Long, Object[]> buildQueryIndexDimFilters(QueryIndexDetailParam param) {
        Map<Long, Object[]> dimFilters = new HashMap<>();
        if (param.getInnerDimFilters() != null) {
            dimFilters.putAll(param.getInnerDimFilters());
        }

        // 组织、期间维度设置筛选
        AgentIndex agentIndex = param.getAgentIndex();
        for (AIDimension agentDim : agentIndex.getAllAIDims().values()) {
            DimensionNecessityEnum necessity = agentDim.getNecessity();
            if (DimensionNecessityEnum.ORG == necessity) {
                // This put overwrites any inner filter on the org dimension, so the org id in the
                // parameter always wins.
                dimFilters.put(agentDim.getDimension().getId(), new Object[]{param.getOrgId()});
            } else if (DimensionNecessityEnum.PERIOD == necessity) {
                dimFilters.put(agentDim.getDimension().getId(), new Object[]{param.getPeriodId()});
            } else {
                // 非必填组织期间的维度都用汇总维值
                Long dimId = agentDim.getDimension().getId();
                if (!dimFilters.containsKey(dimId)) {
                    // For example, a dimension with total value "ALL" and no inner filter gets
                    // {"ALL"}. One with no total value gets an empty array.
                    if (StringUtils.isNotEmpty(agentDim.getDimTotalValue())) {
                        dimFilters.put(dimId, new Object[]{agentDim.getDimTotalValue()});
                    } else {
                        dimFilters.put(dimId, new Object[0]);
                    }
                }
            }
        }
        return dimFilters;
    }

    /**
     * 维度明细列信息
     *
     * @param agentIndex agentIndex
     * @param download download
     * @return indexDetailColumns
     */
    private List<IndexDetailColumn> buildIndexDetailColumns(AgentIndex agentIndex, boolean download) {
        // The other dimensions keep the iteration order of getOtherAIDims, and that order becomes
        // the column order.
        Collection<Dimension> otherDimList = agentIndex.getOtherAIDims().values().stream()
                .map(AIDimension::getDimension).collect(Collectors.toList());
        // The capacity allows an id column and a name column for each other dimension, plus org
        // and period. The measure column added by the callers may grow the list.
        List<IndexDetailColumn> indexDetailColumns = new ArrayList<>(otherDimList.size() * 2 + 2);
        // 增加组织和期间列
        Dimension orgDim = agentIndex.getOrgDim().getDimension();
        Dimension periodDim = agentIndex.getPeriodDim().getDimension();

        // Download mode gives org and period name columns of the form "number.nameProperty" with
        // no id flag. Page mode gives plain id columns flagged as id columns.
        if (download) {
            indexDetailColumns.add(new IndexDetailColumn("dimension", orgDim.getNumber() + "." + orgDim.getNameProperty(), orgDim.getName()));
            indexDetailColumns.add(new IndexDetailColumn("dimension", periodDim.getNumber() + "." + periodDim.getNameProperty(), periodDim.getName()));
        } else {
            indexDetailColumns.add(new IndexDetailColumn("dimension", orgDim.getNumber(), orgDim.getName(), true));
            indexDetailColumns.add(new IndexDetailColumn("dimension", periodDim.getNumber(), periodDim.getName(), true));
        }


        // 其他维度
        for (Dimension dimension : otherDimList) {
            // 基础资料类型的维度列标记为id列，另加名称列
            boolean isDataBaseType = dimension.getDimensionType().isDataBaseType();

            // For base-data dimensions the fourth argument flags the column as an id column, which
            // downloadIndexDetail filters out through isIdColumn.
            IndexDetailColumn column = new IndexDetailColumn("dimension", dimension.getNumber(), dimension.getName(), isDataBaseType);
            indexDetailColumns.add(column);
            // 名称字段
            if (isDataBaseType) {
                String nameProperty = dimension.getNameProperty();
                // A name column is added only when a name property is set. Without one, a
                // base-data dimension keeps only its id column, which the download removes.
                if (StringUtils.isNotEmpty(nameProperty)) {
                    column = new IndexDetailColumn("dimension", dimension.getNumber() + "." + nameProperty, dimension.getName());
                    indexDetailColumns.add(column);
                }
            }
        }
        return indexDetailColumns;
    }

    /**
     * Returns "" instead of null when there is no value, no source entity, no loaded object or no
     * name value, so the Excel and page cells never hold null from this path.
     */
    private String queryDimValueName(String entityNumber, String nameProperty, Object dimValue) {
        if (dimValue == null || StringUtils.isEmpty(entityNumber)) {
            return "";
        }
        // Only the name property is requested, so the loaded object is read for that field alone.
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(dimValue, entityNumber, nameProperty);

        if (dy == null) {
            return "";
        }

        String value = dy.getString(nameProperty);
        if (value == null) {
            return "";
        }

        return value;
    }

    /**
     * The streaming workbook keeps memory bounded while large downloads are written.
     */
    private SXSSFWorkbook createWorkbook() {
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        workbook.createSheet(SHEET_NAME);
        return workbook;
    }

    /**
     * Writes a header row at index 0 from the column names and one text row per data array
     * starting at index 1. Each data array must have at least as many entries as there are
     * columns. The workbook is saved to a temporary file and uploaded to the temporary-file cache,
     * and the returned URL has the session's CSRF token appended as kd_cs_ticket.
     */
    private String createExcel(List<ExcelColumn> excelColumns, List<Object[]> excelDatas, String fileName) {
        try (SXSSFWorkbook workbook = createWorkbook()) {
            SXSSFSheet sheet1 = workbook.getSheet(SHEET_NAME);
            SXSSFRow titleRow = getRow(sheet1, 0);
            for (int i = 0; i < excelColumns.size(); i++) {
                ExcelColumn column = excelColumns.get(i);
                // No style is applied, because every call to createCell passes null.
                createCell(titleRow, i, null).setCellValue(column.getName());
            }
            for (int i = 0; i < excelDatas.size(); i++) {
                SXSSFRow dataRow = getRow(sheet1, i + 1);

                for (int j = 0; j < excelColumns.size(); j++) {
                    Object[] data = excelDatas.get(i);
                    Object value = data[j];
                    createCell(dataRow, j, null).setCellValue(dataValueToString(value));
                }
            }
            String suffix = ".xlsx";
            // A random UUID prefix keeps concurrent exports from sharing a temporary file name.
            File temp = File.createTempFile(FilenameUtils.getName(UUID.randomUUID().toString()), suffix);
            try {
                // The output stream is closed before the file is reopened, so the cache reads a
                // fully written workbook.
                try (FileOutputStream fos = new FileOutputStream(temp)) {
                    workbook.write(fos);
                }
                try (FileInputStream fis = new FileInputStream(temp)) {
                    // The user-facing file name gets the .xlsx suffix here, while the temporary
                    // file's name is never exposed.
                    String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName + suffix, fis, 60);
                    String kdCsTicket = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
                    return String.format("%s&kd_cs_ticket=%s", url, kdCsTicket);
                }
            } finally {
                // The temporary file is deleted whether or not the upload succeeds. A failed
                // delete is only logged.
                if (!temp.delete()) {
                    logger.warn("delete temp file failed: {}", temp.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            logger.error("生成excel文件失败", e);
            // Any failure, including IO errors and failures inside the upload, reaches the caller
            // as a single localized business exception. The cause is kept only in the log.
            throw new KDBizException(ResManager.loadKDString("生成excel文件失败。", "ComposeIndexDataService_1", "macc-iba-business"));
        }
    }

    /**
     * Returns the existing row if there is one, so calling this twice for the same index does not
     * replace the row.
     */
    private SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    private SXSSFCell createCell(SXSSFRow row, int columnIndex, CellStyle style) {
        SXSSFCell cell = row.createCell(columnIndex);
        if (style != null) {
            cell.setCellStyle(style);
        }
        return cell;
    }

    /**
     * Converts a cell value to text: null becomes "", a Date is formatted with
     * DateUtils.formatDate, and a BigDecimal measure or any other object uses toString.
     */
    private String dataValueToString(Object value) {
        if (value == null) {
            return "";
        } else {
            if (value instanceof String) {
                return (String) value;
            } else if (value instanceof Date) {
                return DateUtils.formatDate((Date) value);
            } else {
                return value.toString();
            }
        }
    }
}
