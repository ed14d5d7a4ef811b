/*
 * Edits a grid of data-filter rows for a scene and returns them to the calling form, one row per
 * analysis table taken from the subject metadata of the theme passed in.
 * initQingDataTableComboItem builds the table choices after new data is created and caches them in
 * the page cache: the captions as a base64 map and the parent tables as a JSON map. cellClick,
 * propertyChanged and the OK button read those caches, so that method has to run first. Each row's
 * field map and filter conditions are edited in modal child forms, and the results come back
 * through closedCallBack. They are kept in hidden tag fields (JSON for the field map, base64 for
 * the filters) beside a caption field that shows whether each is set. afterBindData restores rows
 * from a "datafilter" JSON parameter, and OK validates the rows and returns DataFilter objects.
 */
package kd.macc.iba.formplugin.scene;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.macc.iba.assistant.qing.filter.FilterItem;
import kd.macc.iba.helper.QingServiceHelper;
import kd.macc.iba.scene.model.DataFilter;
import kd.macc.iba.scene.model.FieldMap;

/**
 * 场景数据筛选器插件
 */
public class IBADataFilterPlugin extends AbstractFormPlugin implements CellClickListener {

    /**
     * 分录实体Key
     */
    private static final String FIELD_ENTRYENTITY = "entryentity";

    /**
     * 确认Key
     */
    private static final String CONTROL_BTNOK = "btnok";

    /**
     * 轻分析数据表字段key
     */
    private static final String FIELD_QINGDATATABLE = "qingdatatable";

    /**
     * 父级表名字段key
     */
    private static final String FIELD_PARENTTABLENAME = "parenttablename";

    /**
     * 字段匹配字段key
     */
    private static final String FIELD_FIELDMAP = "fieldmap";

    /**
     * 字段匹配数据存储字段key
     */
    private static final String FIELD_FIELDMAPINFO_TAG = "fieldmapinfo_tag";

    /**
     * 条件设置字段key
     */
    private static final String FIELD_FIELDFILTER = "fieldfilter";

    /**
     * 条件设置存储字段key
     */
    private static final String FIELD_FIELDFILTERINFO_TAG = "fieldfilterinfo_tag";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK button and the field-map and filter fields are all handled in click, switched on
        // the control key; the grid's cell-click listener lets cellClick hide tables that are
        // already used.
        this.addClickListeners(CONTROL_BTNOK, FIELD_FIELDMAP, FIELD_FIELDFILTER, FIELD_QINGDATATABLE);
        ((EntryGrid) this.getControl(FIELD_ENTRYENTITY)).addCellClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Builds the table choices when new data is created, so the page-cache entries exist
        // before any cell click, property change or OK press reads them.
        initQingDataTableComboItem();
    }

    /**
     * 初始化轻分析数据表下拉项
     */
    public void initQingDataTableComboItem() {
        ComboEdit comboEdit = (ComboEdit) this.getControl(FIELD_QINGDATATABLE);
        List<ComboItem> list = new ArrayList(10);
        String themeId = (String) this.getView().getFormShowParameter().getCustomParam("themeId");
        Map<String, Object> params = new HashMap<>(10);
        params.put("themeId", themeId);
        // Loads the subject metadata for the theme in the custom parameters; the reply must hold a
        // "data" array whose objects carry name, displayName and parentName, and null elements are
        // skipped.
        String subjectMeta = QingServiceHelper.loadSubjectMeta(params);
        JSONObject dataAnalysis = JSON.parseObject(subjectMeta);
        JSONArray jsonArray = dataAnalysis.getJSONArray("data");
        Map<String, String> allTableMap = new LinkedHashMap<>(10);
        Map<String, String> tableParentMap = new HashMap<>(10);
        Map<String, LocaleString> comboItemMap = new LinkedHashMap<>(10);
        for (Object obj : jsonArray) {
            if (obj != null) {
                JSONObject subject = (JSONObject) obj;
                allTableMap.put(subject.getString("name"), subject.getString("displayName"));
                tableParentMap.put(subject.getString("name"), subject.getString("parentName"));
            }
        }
        // A table with a parent gets the caption "parent display name-own display name", e.g.
        // parent "Orders" and child "Lines" give "Orders-Lines"; a table without a parent shows
        // only its own display name.
        for (Map.Entry<String, String> entry : allTableMap.entrySet()) {
            ComboItem comboItem = new ComboItem();
            if (tableParentMap.get(entry.getKey()) != null) {
                comboItem
                        .setCaption(new LocaleString(allTableMap.get(tableParentMap.get(entry.getKey())) + "-" + entry.getValue()));
            } else {
                comboItem
                        .setCaption(new LocaleString(entry.getValue()));
            }
            comboItem.setValue(entry.getKey());
            // The LinkedHashMap keeps the captions keyed by table name in load order, so cellClick
            // can rebuild the same list and OK can look up a table's display name.
            comboItemMap.put(comboItem.getValue(), comboItem.getCaption());
            list.add(comboItem);
        }
        // The caption map is stored base64-serialized and the parent map as JSON; every reader of
        // these keys must use the matching deserializer.
        getPageCache().put("comboItemMap", SerializationUtils.serializeToBase64(comboItemMap));
        comboEdit.setComboItems(list);
        this.getPageCache().put("parenttablemap", SerializationUtils.toJsonString(tableParentMap));
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object dataFilterObj = customParams.get("datafilter");
        // Rows are restored only when the "datafilter" parameter is present and non-empty;
        // otherwise the grid stays empty.
        if (dataFilterObj != null && StringUtils.isNotEmpty(dataFilterObj.toString())) {
            // Values are written in the model's init mode, so that setting the table does not go
            // through propertyChanged, which would clear the field map and filter written next.
            model.beginInit();
            List<DataFilter> dataFilterList;
            dataFilterList = JSON.parseObject(dataFilterObj.toString(), new TypeReference<List<DataFilter>>() {
            });
            int[] rows;
            // One row is appended per saved filter from index 0, and the counter i walks the list
            // alongside the returned row indexes, so row k takes dataFilterList.get(k).
            rows = model.appendEntryRow(FIELD_ENTRYENTITY, 0, dataFilterList.size());
            int i = 0;
            for (int row : rows) {
                DataFilter dataFilter = dataFilterList.get(i);
                List<FieldMap> fieldMap = dataFilter.getFieldMap();
                List<FilterItem> filterItems = dataFilter.getFilterItems();
                model.setValue(FIELD_QINGDATATABLE, dataFilter.getQingDataTable(), row);
                model.setValue(FIELD_PARENTTABLENAME, dataFilter.getParentTableName(), row);
                // The caption is set only for a non-empty list and left null otherwise, which
                // matches what receiveFieldData and receiveFilterItemsData write.
                model.setValue(FIELD_FIELDMAP, (fieldMap != null && !fieldMap.isEmpty()) ? ResManager.loadKDString("已填写", "IBADataFilterPlugin_2", "macc-iba-formplugin", new Object[0]) : null, row);
                // The field map is kept as JSON and the filter items as base64; click and the
                // child forms pass these strings on unchanged, so both formats must stay as they
                // are.
                model.setValue(FIELD_FIELDMAPINFO_TAG, SerializationUtils.toJsonString(fieldMap), row);
                model.setValue(FIELD_FIELDFILTER, (filterItems != null && !filterItems.isEmpty()) ? ResManager.loadKDString("已填写", "IBADataFilterPlugin_2", "macc-iba-formplugin", new Object[0]) : null, row);
                model.setValue(FIELD_FIELDFILTERINFO_TAG, SerializationUtils.serializeToBase64(filterItems), row);
                i = i + 1;
            }
            model.endInit();
            this.getView().updateView(FIELD_ENTRYENTITY);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Every branch acts on the grid's current row, the one the user is editing.
        int rowIndex = model.getEntryCurrentRowIndex(FIELD_ENTRYENTITY);
        switch (btnKey) {
            // The field-map dialog needs a table on the current row and a business bill in this
            // form's own custom parameters; either missing shows a tip and opens nothing.
            case FIELD_FIELDMAP:
                Object dataTable = model.getValue(FIELD_QINGDATATABLE, rowIndex);
                if (dataTable == null || StringUtils.isEmpty(dataTable.toString())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择轻分析数据表。", "IBADataFilterPlugin_0", "macc-iba-formplugin", new Object[0]));
                    return;
                }
                Object businessBill = customParams.get("businessbill");
                if (businessBill == null || StringUtils.isEmpty(businessBill.toString())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择业务单据。", "IBADataFilterPlugin_1", "macc-iba-formplugin", new Object[0]));
                    return;
                }
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("iba_fieldmap");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCustomParam("qingdatatable", dataTable);
                fsp.setCustomParam("businessbill", businessBill.toString());
                fsp.setCustomParam("themeId", this.getView().getFormShowParameter().getCustomParam("themeId"));
                // Passes the row's existing field-map JSON so the dialog can show it; the close
                // callback key routes the result to receiveFieldData through closedCallBack.
                fsp.setCustomParam(FIELD_FIELDMAP, model.getValue(FIELD_FIELDMAPINFO_TAG, rowIndex));
                fsp.setCloseCallBack(new CloseCallBack(this, FIELD_FIELDMAP));
                this.getView().showForm(fsp);
                break;

            case FIELD_FIELDFILTER:
                Object dataTable2 = model.getValue(FIELD_QINGDATATABLE, rowIndex);
                if (dataTable2 == null || StringUtils.isEmpty(dataTable2.toString())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择轻分析数据表。", "IBADataFilterPlugin_0", "macc-iba-formplugin", new Object[0]));
                    return;
                }
                Object businessBill2 = customParams.get("businessbill");
                if (businessBill2 == null || StringUtils.isEmpty(businessBill2.toString())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择业务单据。", "IBADataFilterPlugin_1", "macc-iba-formplugin", new Object[0]));
                    return;
                }
                FormShowParameter fsp2 = new FormShowParameter();
                fsp2.setFormId("iba_datafilterset");
                fsp2.getOpenStyle().setShowType(ShowType.Modal);
                // The condition dialog gets the row's field-map JSON and its existing base64
                // filter items, and its result returns under the fieldfilter callback key.
                fsp2.setCustomParam("fieldmap", model.getValue(FIELD_FIELDMAPINFO_TAG, rowIndex));
                fsp2.setCustomParam("businessbill", businessBill2.toString());
                fsp2.setCustomParam("datafilterset", model.getValue(FIELD_FIELDFILTERINFO_TAG, rowIndex));
                fsp2.setCloseCallBack(new CloseCallBack(this, FIELD_FIELDFILTER));
                this.getView().showForm(fsp2);
                break;

            case CONTROL_BTNOK:
                String comboItemMapString = getPageCache().get("comboItemMap");
                // When the caption cache is missing, nothing is returned to the parent and the
                // form just closes.
                if (StringUtils.isNotEmpty(comboItemMapString)) {
                    Map<String, LocaleString> comboItemMap = (Map<String, LocaleString>) SerializationUtils.deSerializeFromBase64(comboItemMapString);
                    DynamicObjectCollection entryEntity = model.getEntryEntity(FIELD_ENTRYENTITY);
                    List<DataFilter> result = Collections.emptyList();
                    if (entryEntity != null) {
                        result = new ArrayList<>(entryEntity.size());
                        for (DynamicObject dyn : entryEntity) {
                            List<FieldMap> fieldMapList = null;
                            List<FilterItem> filterItems = null;
                            String qingTable = dyn.getString(FIELD_QINGDATATABLE);
                            String fieldMapInfo = dyn.getString(FIELD_FIELDMAPINFO_TAG);
                            String fieldFilterInfo = dyn.getString(FIELD_FIELDFILTERINFO_TAG);
                            // A row is kept only when it has a table and either stored field-map
                            // JSON or a filled filter caption; rows with a table but neither are
                            // dropped without a message.
                            if (!StringUtils.isEmpty(qingTable) && (!StringUtils.isEmpty(fieldMapInfo) || StringUtils.isNotEmpty(dyn.getString(FIELD_FIELDFILTER)))) {
                                fieldMapList = JSON.parseObject(fieldMapInfo, new TypeReference<List<FieldMap>>() {});
                                if (StringUtils.isNotEmpty(fieldFilterInfo)) {
                                    filterItems = (List<FilterItem>) SerializationUtils.deSerializeFromBase64(fieldFilterInfo);
                                    // Every property used in a filter item must be the bill field
                                    // of some field-map entry, e.g. filters on {a, b} with a map
                                    // only for a leave {b}; the tip then lists "b" and OK stops
                                    // with the form still open and nothing returned.
                                    Set<String> filterFieldSet = (Set<String>) filterItems.stream().map(FilterItem::getProperty).collect(Collectors.toSet());
                                    Set<String> fieldMapSet = ((fieldMapList == null) || fieldMapList.isEmpty()) ? new HashSet<>(1) : (Set<String>) fieldMapList.stream().map(FieldMap::getBillField).collect(Collectors.toSet());
                                    filterFieldSet.removeAll(fieldMapSet);
                                    if (!filterFieldSet.isEmpty()) {
                                        StringBuilder tips = new StringBuilder();
                                        for (String field : filterFieldSet) {
                                            // Each field is quoted and followed by a separator,
                                            // and the substring drops the final separator
                                            // character.
                                            tips.append("\"").append(field).append("\"、");
                                        }
                                        this.getView().showTipNotification(String.format(ResManager.loadKDString("以下字段需要设置字段映射：%s。", "IBADataFilterPlugin_3", "macc-iba-formplugin", new Object[0]), tips.substring(0, tips.length() - 1)));
                                        return;
                                    }
                                }
                                // The display name comes from the cached caption, or "" when the
                                // table is not in the cache.
                                result.add(new DataFilter(qingTable, (comboItemMap.get(qingTable) == null) ? "" : comboItemMap.get(qingTable).toString(), dyn.getString(FIELD_PARENTTABLENAME), fieldMapList, filterItems));
                            }
                        }
                    }
                    // The list is returned even when empty, so the parent then receives no
                    // filters.
                    this.getView().returnDataToParent(result);
                }
                this.getView().close();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Null return data means the dialog sent nothing back, and the row is left unchanged.
        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();
        if (result != null) {
            List<FieldMap> fieldMapList;
            List<FilterItem> filterItems;
            // The action id is the key given to the CloseCallBack in click, which picks the
            // receiver.
            switch (actionId) {
                case FIELD_FIELDMAP:
                    fieldMapList = (List<FieldMap>) result;
                    this.receiveFieldData(fieldMapList);
                    break;

                case FIELD_FIELDFILTER:
                    filterItems = (List<FilterItem>) result;
                    this.receiveFilterItemsData(filterItems);
                    break;
            }
        }
    }

    /**
     * 接收字段匹配弹窗返回值
     */
    public void receiveFieldData(List<FieldMap> fieldMapList) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // The result is written to the grid's current row, the row whose button opened the dialog;
        // -1 (no current row) ignores the result.
        int rowIndex = model.getEntryCurrentRowIndex(FIELD_ENTRYENTITY);
        if (rowIndex != -1)
            if (fieldMapList != null && !fieldMapList.isEmpty()) {
                model.setValue(FIELD_FIELDMAP, ResManager.loadKDString("已填写", "IBADataFilterPlugin_2", "macc-iba-formplugin", new Object[0]), rowIndex);
                model.setValue(FIELD_FIELDMAPINFO_TAG, SerializationUtils.toJsonString(fieldMapList), rowIndex);
                view.updateView(FIELD_ENTRYENTITY);
            } else {
                model.setValue(FIELD_FIELDMAP, null, rowIndex);
                model.setValue(FIELD_FIELDMAPINFO_TAG, null, rowIndex);
            }
    }

    /**
     * 接收条件设置子弹窗返回值
     */
    public void receiveFilterItemsData(List<FilterItem> filterItems) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        int rowIndex = model.getEntryCurrentRowIndex(FIELD_ENTRYENTITY);
        // Same pattern as receiveFieldData, but the filter items are stored base64-serialized,
        // which is what click and the OK check deserialize.
        if (rowIndex != -1)
            if (filterItems != null && !filterItems.isEmpty()) {
                model.setValue(FIELD_FIELDFILTER,
                        ResManager.loadKDString("已填写", "IBADataFilterPlugin_2", "macc-iba-formplugin", new Object[0]), rowIndex);
                model.setValue(FIELD_FIELDFILTERINFO_TAG, SerializationUtils.serializeToBase64(filterItems), rowIndex);
                view.updateView(FIELD_ENTRYENTITY);
            } else {
                model.setValue(FIELD_FIELDFILTER, null, rowIndex);
                model.setValue(FIELD_FIELDFILTERINFO_TAG, null, rowIndex);
            }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        // Only a click on the table column rebuilds its drop-down.
        if (FIELD_QINGDATATABLE.equals(fieldKey)) {
            String comboItemMapString = getPageCache().get("comboItemMap");
            if (StringUtils.isNotEmpty(comboItemMapString)) {
                Map<String, LocaleString> comboItemMap = (Map<String, LocaleString>) SerializationUtils.deSerializeFromBase64(comboItemMapString);
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(FIELD_ENTRYENTITY);
                List<String> existName = new ArrayList<>(10);
                // Collects the tables chosen in all rows, including the clicked row, and hides
                // those items in the rebuilt list so one table cannot be picked for two rows.
                for (DynamicObject dynObj : entryEntity) {
                    if (dynObj.getString(FIELD_QINGDATATABLE) != null) {
                        existName.add(dynObj.getString(FIELD_QINGDATATABLE));
                    }
                }
                ComboEdit comboEdit = (ComboEdit) this.getControl(FIELD_QINGDATATABLE);
                List<ComboItem> comboItemList = new ArrayList<>(comboItemMap.size());
                for (Map.Entry<String, LocaleString> entry : comboItemMap.entrySet()) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(entry.getValue());
                    comboItem.setValue(entry.getKey());
                    if (existName.contains(entry.getKey())) {
                        comboItem.setItemVisible(false);
                    }
                    comboItemList.add(comboItem);
                }
                comboEdit.setComboItems(comboItemList);
            }
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Only the first entry of the change set is read, giving the new value and its row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (property) {
            // A new table sets the row's parent name from the cached map and clears the field map
            // and filter, which belonged to the previous table; a null table leaves the parent
            // name as it was.
            case FIELD_QINGDATATABLE:
                String parentTableMaps = getPageCache().get("parenttablemap");
                if (StringUtils.isNotEmpty(parentTableMaps)) {
                    Map<String, String> parentTableMap = (Map<String, String>) JSON.parseObject(parentTableMaps, new TypeReference<Map<String, String>>() {});
                    if (newValue != null) {
                        model.setValue(FIELD_PARENTTABLENAME, parentTableMap.get(newValue.toString()), rowIndex);
                    }
                }
                model.setValue(FIELD_FIELDMAP, null, rowIndex);
                model.setValue(FIELD_FIELDMAPINFO_TAG, null, rowIndex);
                model.setValue(FIELD_FIELDFILTER, null, rowIndex);
                model.setValue(FIELD_FIELDFILTERINFO_TAG, null, rowIndex);
                view.updateView(FIELD_ENTRYENTITY);
                break;
            // Clearing the caption also clears the stored data so the two stay in step; a
            // non-empty caption leaves the data alone.
            case FIELD_FIELDMAP:
                if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                    model.setValue(FIELD_FIELDMAPINFO_TAG, null, rowIndex);
                    view.updateView(FIELD_ENTRYENTITY);
                    break;
                }
                break;
            case FIELD_FIELDFILTER:
                if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                    model.setValue(FIELD_FIELDFILTERINFO_TAG, null, rowIndex);
                    view.updateView(FIELD_ENTRYENTITY);
                    break;
                }
                break;
        }
    }
}
