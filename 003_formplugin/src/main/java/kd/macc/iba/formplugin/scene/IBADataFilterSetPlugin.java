/*
 * Backs a modal editor whose entry rows each hold one filter condition on the bill named by the
 * "businessbill" custom parameter: bill field, comparison, value, brackets and logic. Rows start
 * from the "fieldmap" and "datafilterset" parameters in afterCreateNewData and afterBindData.
 * Clicking a row's compare cell narrows the comparisons and writes the row's type tag. Clicking
 * its value cell then uses that tag to open a list picker or input form, whose closed callback
 * writes the display value and a hidden tag. The OK button validates the rows, converts each to a
 * FilterItem and returns the list to the parent.
 */
package kd.macc.iba.formplugin.scene;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.assistant.qing.filter.CompareLang;
import kd.macc.iba.assistant.qing.filter.CompareOp;
import kd.macc.iba.assistant.qing.filter.FilterItem;
import kd.macc.iba.assistant.qing.filter.LogicOp;
import kd.macc.iba.assistant.qing.filter.RelativeDateRange;
import kd.macc.iba.assistant.qing.filter.TypeApEnum;
import kd.macc.iba.assistant.qing.filter.ValueMode;
import kd.macc.iba.scene.model.EnumData;
import kd.macc.iba.scene.model.FieldMap;

/**
 * Listens to entry-grid cell clicks so the compare column's options can be rebuilt for the clicked
 * row. Row state lives in the form model; beyond it the plugin holds only the two date formats,
 * the static combo tables and the page-cache key refEntityId.
 */
public class IBADataFilterSetPlugin extends AbstractFormPlugin implements CellClickListener {

    /**
     * Key of the confirm button; when it is pressed, click builds the FilterItem list and returns
     * it to the parent.
     */
    private static final String CONTROL_BTNOK = "btnok";

    private static final String FIELD_ENTRYENTITY = "entryentity";
    private static final String FIELD_BILLFIELD = "billfield";
    private static final String FIELD_COMPARE = "compare";
    private static final String FIELD_VALUE = "value";
    private static final String FIELD_LOGIC = "logic";
    /**
     * Hidden companion of value: it keeps the machine form of the choice (the JSON id list from a
     * list pick, the raw text from text input, enum values), while value holds what the user
     * reads.
     */
    private static final String FIELD_VALUEINFO_TAG = "valueinfo_tag";
    /**
     * Lower-case value kind of the row: "textap", "enumap", "dateap" or "numberap".
     * setCompareComboItem and afterBindData write it, and the value-cell branch of click switches
     * on it to pick which input form to open.
     */
    private static final String FIELD_TYPE = "type";
    /**
     * Base64-serialized RelativeDateRange of the row, used only when the compare is
     * RELATIVE_DATE_RANGE; value then holds a placeholder text.
     */
    private static final String FIELD_RELATIVEDATERANGE = "relativedaterange";

    /**
     * Custom parameter key telling the value input form whether a date field is a plain date
     * ("dateProp") or a date-time ("dataTimeProp").
     */
    private static final String FIELD_PROPCLASSNAME = "propclassname";

    /**
     * Pattern for DateProp fields. The same formats display stored epoch milliseconds in
     * afterBindData and parse them back in the OK branch, so a value must be written in the
     * pattern that matches its field. SimpleDateFormat is not thread-safe; these instances belong
     * to one plugin instance.
     */
    private final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private final SimpleDateFormat DATETIMEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Comparison options keyed by CompareLang.toString(); each item's value is the code string
     * that the compare field stores and that click and checkValidate test against.
     */
    private static final Map<String, ComboItem> visibleItem = new HashMap(10);
    /**
     * Same keys as visibleItem, with items built by the four-argument constructor and a false
     * flag. addCompareComboItem appends one of these for every code not offered, so each code
     * still has an item in the list.
     */
    private static final Map<String, ComboItem> noVisibleItem = new HashMap(10);

    static {
        // Fourteen comparison codes are registered, the same set in both tables; each item's value
        // literal is the string later stored in the row's compare field.
        visibleItem.put(CompareLang.IBA_DATA_FROMBILL.toString(),
                new ComboItem(CompareLang.IBA_DATA_FROMBILL.getName(), "IBA_DATA_FROMBILL"));
        visibleItem.put(CompareLang.EQUAL.toString(),
                new ComboItem(CompareLang.EQUAL.getName(), "EQUAL"));
        visibleItem.put(CompareLang.NOT_EQUAL.toString(),
                new ComboItem(CompareLang.NOT_EQUAL.getName(), "NOT_EQUAL"));
        visibleItem.put(CompareLang.IN.toString(),
                new ComboItem(CompareLang.IN.getName(), "IN"));
        visibleItem.put(CompareLang.NOT_IN.toString(),
                new ComboItem(CompareLang.NOT_IN.getName(), "NOT_IN"));
        visibleItem.put(CompareLang.NULL.toString(),
                new ComboItem(CompareLang.NULL.getName(), "NULL"));
        visibleItem.put(CompareLang.NOT_NULL.toString(),
                new ComboItem(CompareLang.NOT_NULL.getName(), "NOT_NULL"));
        visibleItem.put(CompareLang.INCLUDE.toString(),
                new ComboItem(CompareLang.INCLUDE.getName(), "INCLUDE"));
        visibleItem.put(CompareLang.NOT_INCLUDE.toString(),
                new ComboItem(CompareLang.NOT_INCLUDE.getName(), "NOT_INCLUDE"));
        visibleItem.put(CompareLang.GREATER.toString(),
                new ComboItem(CompareLang.GREATER.getName(), "GREATER"));
        visibleItem.put(CompareLang.GREATER_EQUAL.toString(),
                new ComboItem(CompareLang.GREATER_EQUAL.getName(), "GREATER_EQUAL"));
        visibleItem.put(CompareLang.LESS.toString(),
                new ComboItem(CompareLang.LESS.getName(), "LESS"));
        visibleItem.put(CompareLang.LESS_EQUAL.toString(),
                new ComboItem(CompareLang.LESS_EQUAL.getName(), "LESS_EQUAL"));
        visibleItem.put(CompareLang.RELATIVE_DATE_RANGE.toString(),
                new ComboItem(CompareLang.RELATIVE_DATE_RANGE.getName(), "RELATIVE_DATE_RANGE"));

        noVisibleItem.put(CompareLang.IBA_DATA_FROMBILL.toString(),
                new ComboItem(null, CompareLang.IBA_DATA_FROMBILL.getName(), "IBA_DATA_FROMBILL", false));
        noVisibleItem.put(CompareLang.EQUAL.toString(),
                new ComboItem(null, CompareLang.EQUAL.getName(), "EQUAL", false));
        noVisibleItem.put(CompareLang.NOT_EQUAL.toString(),
                new ComboItem(null, CompareLang.NOT_EQUAL.getName(), "NOT_EQUAL", false));
        noVisibleItem.put(CompareLang.IN.toString(),
                new ComboItem(null, CompareLang.IN.getName(), "IN", false));
        noVisibleItem.put(CompareLang.NOT_IN.toString(),
                new ComboItem(null, CompareLang.NOT_IN.getName(), "NOT_IN", false));
        noVisibleItem.put(CompareLang.NULL.toString(),
                new ComboItem(null, CompareLang.NULL.getName(), "NULL", false));
        noVisibleItem.put(CompareLang.NOT_NULL.toString(),
                new ComboItem(null, CompareLang.NOT_NULL.getName(), "NOT_NULL", false));
        noVisibleItem.put(CompareLang.INCLUDE.toString(),
                new ComboItem(null, CompareLang.INCLUDE.getName(), "INCLUDE", false));
        noVisibleItem.put(CompareLang.NOT_INCLUDE.toString(),
                new ComboItem(null, CompareLang.NOT_INCLUDE.getName(), "NOT_INCLUDE", false));
        noVisibleItem.put(CompareLang.GREATER.toString(),
                new ComboItem(null, CompareLang.GREATER.getName(), "GREATER", false));
        noVisibleItem.put(CompareLang.GREATER_EQUAL.toString(),
                new ComboItem(null, CompareLang.GREATER_EQUAL.getName(), "GREATER_EQUAL", false));
        noVisibleItem.put(CompareLang.LESS.toString(),
                new ComboItem(null, CompareLang.LESS.getName(), "LESS", false));
        noVisibleItem.put(CompareLang.LESS_EQUAL.toString(),
                new ComboItem(null, CompareLang.LESS_EQUAL.getName(), "LESS_EQUAL", false));
        noVisibleItem.put(CompareLang.RELATIVE_DATE_RANGE.toString(),
                new ComboItem(null, CompareLang.RELATIVE_DATE_RANGE.getName(), "RELATIVE_DATE_RANGE", false));
    }

    /**
     * Clicks on btnok and on the value field both reach click; the grid's cell-click listener lets
     * cellClick set up the compare options when a compare cell is clicked.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(CONTROL_BTNOK, FIELD_VALUE);
        EntryGrid entryGrid = this.getControl(FIELD_ENTRYENTITY);
        entryGrid.addCellClickListener(this);
    }

    /**
     * Fills the billfield dropdown. Both "fieldmap" (a JSON list of FieldMap) and "businessbill"
     * (an entity number) must be present and non-empty, otherwise the dropdown is left as
     * designed.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object businessBillObj = customParams.get("businessbill");
        Object fieldMapObj = customParams.get("fieldmap");
        if (fieldMapObj == null || StringUtils.isEmpty(fieldMapObj.toString())
                || businessBillObj == null || StringUtils.isEmpty(businessBillObj.toString())) return;
        ComboEdit comboEdit = this.getControl(FIELD_BILLFIELD);
        // The field map decides which fields are offered and in which order; each entry is looked
        // up by its bill field among the bill's filter fields, keyed by full field name.
        List<FieldMap> fieldMapList = JSON.parseObject(fieldMapObj.toString(), new TypeReference<List<FieldMap>>() {});
        EntityTypeUtil helper = new EntityTypeUtil();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(businessBillObj.toString());
        List<FilterField> filterFields = helper.getFilterFields(entityType, false);
        // Collectors.toMap throws IllegalStateException if two filter fields share the same full
        // field name.
        Map<String, FilterField> filterMap = filterFields.stream().collect(Collectors.toMap(FilterField::getFullFieldName, Function.identity()));
        List<ComboItem> comboItemList = new ArrayList(filterFields.size());
        for (FieldMap field : fieldMapList) {
            FilterField filterField =  filterMap.get(field.getBillField());
            // Field-map entries with no matching filter field are dropped without notice; if every
            // entry misses, the dropdown gets an empty list.
            if (filterField != null) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(filterField.getCaption());
                comboItem.setValue(filterField.getFullFieldName());
                comboItemList.add(comboItem);
            }
        }
        comboEdit.setComboItems(comboItemList);
    }

    /**
     * Restores rows from the "datafilterset" parameter, a Base64-serialized List of FilterItem,
     * reversing the conversions done in the OK branch of click.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object datafilterSetObj = customParams.get("datafilterset");
        if (datafilterSetObj == null || StringUtils.isEmpty(datafilterSetObj.toString())) return;
        List<FilterItem> filterItems = (List) SerializationUtils.deSerializeFromBase64(datafilterSetObj.toString());
        if (filterItems == null || filterItems.isEmpty()) return;
        // The writes sit between beginInit and endInit so that setting billfield and compare does
        // not go through the clearing in propertyChanged, which would wipe the compare, value and
        // tags just written.
        model.beginInit();
        // appendEntryRow inserts filterItems.size() rows starting at index 0 and returns their
        // indexes; i walks filterItems alongside, so row k gets item k.
        int[] rows = model.appendEntryRow(FIELD_ENTRYENTITY, 0, filterItems.size());
        int i = 0;
        for (int row : rows) {
            FilterItem filterItem = filterItems.get(i);
            String compare = filterItem.getCompare().toString();
            String value = filterItem.getValue();
            // A missing type becomes the empty string, which matches none of the type branches
            // below, so the value is copied as stored.
            String type = filterItem.getTypeAp() == null ? "" : filterItem.getTypeAp().toString().toLowerCase();
            // Zero brackets are shown as an empty cell; the OK branch reads an empty cell back as
            // 0.
            model.setValue("leftbrackets", filterItem.getLeftBrackets() == 0 ? null : filterItem.getLeftBrackets(), row);
            model.setValue(FIELD_BILLFIELD, filterItem.getProperty(), row);
            model.setValue(FIELD_COMPARE, compare, row);
            model.setValue("rightbrackets", filterItem.getRightBrackets() == 0 ? null : filterItem.getRightBrackets(), row);
            model.setValue(FIELD_LOGIC, filterItem.getLogic().toString(), row);
            model.setValue(FIELD_VALUEINFO_TAG, filterItem.getIbaValueInfo(), row);
            model.setValue(FIELD_RELATIVEDATERANGE, SerializationUtils.serializeToBase64(filterItem.getRelativeDateRange()), row);
            model.setValue(FIELD_TYPE, type, row);
            // IN and NOT_IN values are stored as a JSON string array and shown comma-joined:
            // ["A","B"] becomes "A,B", the inverse of the split in the OK branch.
            if (CompareLang.IN.toString().equals(compare) || CompareLang.NOT_IN.toString().equals(compare)) {
                String[] array = JSON.parseObject(value, String[].class);
                model.setValue(FIELD_VALUE, String.join(",", array), row);
                // For enums the tag is wrapped in commas: values ["1","2"] give ",1,2,". When the
                // OK branch splits the tag, it drops the empty piece that the leading comma
                // yields.
                if (TypeApEnum.ENUMAP.toString().toLowerCase().equals(type)) {
                    String ibaValueInfo = filterItem.getIbaValueInfo();
                    String[] infoArray = JSON.parseObject(ibaValueInfo, String[].class);
                    if (infoArray.length > 0) {
                        String join = String.join(",", infoArray);
                        model.setValue(FIELD_VALUEINFO_TAG, "," + join + ",", row);
                    }
                }
            } else if (TypeApEnum.DATEAP.toString().toLowerCase().equals(type) && StringUtils.isNotEmpty(value)
                    && !CompareLang.RELATIVE_DATE_RANGE.toString().equals(compare)) {
                FilterField filterField = this.getFilterField(filterItem.getProperty());
                DateFormat dateFormat = DATEFORMAT;
                if (!(filterField.getFieldProp() instanceof DateProp))
                    dateFormat = DATETIMEFORMAT;
                Date date = new Date(Long.parseLong(value));
                model.setValue(FIELD_VALUE, dateFormat.format(date), row);
            } else {
                model.setValue(FIELD_VALUE, filterItem.getValue(), row);
            }
            i++;
        }
        model.endInit();
        // Pushes the rebuilt rows to the grid on the client.
        this.getView().updateView(FIELD_ENTRYENTITY);
    }

    /**
     * Keeps each row consistent by clearing what depends on a changed cell. A new field drops
     * compare, value, tag and date range; a new compare drops value, tag and date range; an
     * emptied value drops tag and date range. Without this, ids picked for an earlier field could
     * be returned under a new one. Only the first entry of the change set is read.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (property) {
            case FIELD_BILLFIELD:
                this.clearValue(rowIndex, new String[]{FIELD_COMPARE, FIELD_VALUE, FIELD_VALUEINFO_TAG, FIELD_RELATIVEDATERANGE});
                break;
            case FIELD_COMPARE:
                this.clearValue(rowIndex, new String[]{FIELD_VALUE, FIELD_VALUEINFO_TAG, FIELD_RELATIVEDATERANGE});
                break;
            case FIELD_VALUE:
                if (newValue == null || StringUtils.isEmpty(newValue.toString()))
                    this.clearValue(rowIndex, new String[]{FIELD_VALUEINFO_TAG, FIELD_RELATIVEDATERANGE});
                break;
            default: break;
        }
    }

    /**
     * Sets each named field of the given row to null; propertyChanged uses it to drop dependent
     * cells.
     */
    public void clearValue(int rowIndex, String[] fieldNames) {
        IDataModel model = this.getModel();
        for (String f : fieldNames) {
            model.setValue(f, null, rowIndex);
        }
    }

    /**
     * Decides, from the clicked row's filter field, which comparisons are offered, and writes the
     * row's type tag that click later switches on.
     */
    public void setCompareComboItem(FilterField filterField, int rowIndex) {
        IDataModel model = this.getModel();
        Map<String, Object> filterColumn = filterField.createFilterColumn();
        Object type = filterColumn.get(FIELD_TYPE);
        int fieldType = filterField.getFieldType();
        String fieldName = filterField.getFieldName();
        String billEntity = getBillEntity();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billEntity);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // The bill property is found by dropping the last dotted segment of the field name, e.g.
        // "customer.name" gives "customer", while a name without a dot is used whole.
        IDataEntityProperty property = allFields
                .get(fieldName.substring(0, fieldName.contains(".")?fieldName.lastIndexOf("."):fieldName.length()));
        // The list goes onto the compare ComboEdit control, so it is rebuilt on each compare-cell
        // click from that row's field.
        ComboEdit comboEdit = this.getControl(FIELD_COMPARE);
        List<ComboItem> comboItemList = null;
        // A filter column typed "enum" marks a choice field, and its offers depend on the
        // property. An ItemClassTypeProp gets only from-bill and EQUAL; a MulComboProp gets only
        // from-bill, NULL and NOT_NULL; any other enum gets from-bill, EQUAL, NOT_EQUAL, IN and
        // NOT_IN.
        if ("enum".equals(type)) {
            model.setValue(FIELD_TYPE, "enumap", rowIndex);
            if (property instanceof ItemClassTypeProp) {
                comboItemList = addCompareComboItem(Arrays.asList(CompareLang.IBA_DATA_FROMBILL.toString(),
                        CompareLang.EQUAL.toString()));
            } else if (filterField.getFieldProp() instanceof MulComboProp) {
                comboItemList = addCompareComboItem(Arrays.asList(CompareLang.IBA_DATA_FROMBILL.toString(),
                        CompareLang.NULL.toString(), CompareLang.NOT_NULL.toString()));
            } else {
                comboItemList = addCompareComboItem(Arrays.asList(CompareLang.IBA_DATA_FROMBILL.toString(),
                        CompareLang.EQUAL.toString(), CompareLang.NOT_EQUAL.toString(),
                        CompareLang.IN.toString(), CompareLang.NOT_IN.toString()));
            }
        } else if (Types.DATE == fieldType || Types.TIME == fieldType ||
                Types.TIMESTAMP == fieldType || Types.NUMERIC == fieldType ||
                Types.DECIMAL == fieldType ||  Types.INTEGER == fieldType) {
            if (Types.DATE == fieldType || Types.TIME == fieldType ||
                    Types.TIMESTAMP == fieldType) {
                comboItemList = addCompareComboItem(Arrays.asList(CompareLang.IBA_DATA_FROMBILL.toString(),
                        CompareLang.RELATIVE_DATE_RANGE.toString(), CompareLang.EQUAL.toString(),
                        CompareLang.NOT_EQUAL.toString(), CompareLang.GREATER.toString(),
                        CompareLang.GREATER_EQUAL.toString(), CompareLang.LESS.toString(), CompareLang.LESS_EQUAL.toString()));
                model.setValue(FIELD_TYPE, "dateap", rowIndex);
            } else {
                comboItemList = addCompareComboItem(Arrays.asList(CompareLang.IBA_DATA_FROMBILL.toString(),
                        CompareLang.EQUAL.toString(), CompareLang.NOT_EQUAL.toString(),
                        CompareLang.GREATER.toString(), CompareLang.GREATER_EQUAL.toString(),
                        CompareLang.LESS.toString(), CompareLang.LESS_EQUAL.toString()));
                model.setValue(FIELD_TYPE, "numberap", rowIndex);
            }
        } else if (Types.VARCHAR == fieldType || Types.NVARCHAR == fieldType ||
                Types.LONGVARCHAR == fieldType || Types.LONGNVARCHAR == fieldType) {
            model.setValue(FIELD_TYPE, "textap", rowIndex);
            comboItemList = addCompareComboItem(Arrays.asList(CompareLang.IBA_DATA_FROMBILL.toString(),
                    CompareLang.EQUAL.toString(), CompareLang.NOT_EQUAL.toString(), CompareLang.IN.toString(),
                    CompareLang.NOT_IN.toString(), CompareLang.NULL.toString(), CompareLang.NOT_NULL.toString(),
                    CompareLang.INCLUDE.toString(), CompareLang.NOT_INCLUDE.toString()));
        }
        comboEdit.setComboItems(comboItemList);
    }

    /**
     * Builds the full list: the offered codes first, in the given order, taken from visibleItem,
     * then the noVisibleItem entry of every other code in HashSet order. E.g. offering
     * IBA_DATA_FROMBILL and EQUAL yields 2 + 12 = 14 items, one per code.
     */
    private List<ComboItem> addCompareComboItem(List<String> showComboItem) {
        List<ComboItem> comboItemList = new ArrayList(10);
        for (String item : showComboItem) {
            comboItemList.add(visibleItem.get(item));
        }
        Set<String> hideItems = new HashSet<>(noVisibleItem.keySet());
        showComboItem.forEach(hideItems::remove);
        for (String hideItem : hideItems) {
            comboItemList.add(noVisibleItem.get(hideItem));
        }
        return comboItemList;
    }

    /**
     * Only the compare column reacts, and only once the row has a bill field; the row's field is
     * resolved to its FilterField and handed to setCompareComboItem.
     */
    public void cellClick(CellClickEvent evt) {
        String fieldKey = evt.getFieldKey();
        IDataModel model = this.getModel();
        if (FIELD_COMPARE.equals(fieldKey)) {
            int rowIndex = evt.getRow();
            Object billField = model.getValue(FIELD_BILLFIELD, rowIndex);
            if (billField == null || StringUtils.isEmpty(billField.toString())) return;
            FilterField filterField = getFilterField(billField.toString());
            setCompareComboItem(filterField, rowIndex);
        }
    }

    /**
     * Required by CellClickListener; double clicks do nothing.
     */
    @Override
    public void cellDoubleClick(CellClickEvent evt) {}

    /**
     * Routes what a child form returns by the action id given to its CloseCallBack. "basedate"
     * comes from openListView and "relativedaterange" from openRelativeDateRangeView;
     * openOtherView sends either "dataTimeProp" or the row type. A null return leaves the row
     * untouched.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object result = evt.getReturnData();
        // Values go to the entry's current row, read at the moment the callback arrives.
        int row = getModel().getEntryCurrentRowIndex(FIELD_ENTRYENTITY);
        if (null == result) {
            return;
        }
        switch (actionId) {
            case "basedate":
                // A base data list selection: the ids become the tag, and the selected records'
                // field values become the display text.
                this.callBackFormula(evt, false);
                break;

            case "textap":
                // Free text from the input form; newline-separated entries become comma-separated
                // display text.
                this.callBackFormula(evt, true);
                break;

            case "relativedaterange":
                this.receiveDateRange((RelativeDateRange) result);
                break;

            case "numberap":
                // toPlainString avoids exponent notation, e.g. a BigDecimal of 1E+3 is written as
                // "1000".
                getModel().setValue(FIELD_VALUE, ((BigDecimal) result).toPlainString(), row);
                break;

            case "dataTimeProp":
                // Reached only when openOtherView was given "dataTimeProp", that is, for a date
                // field that is not a DateProp.
                getModel().setValue(FIELD_VALUE, DATETIMEFORMAT.format(result), row);
                break;

            case "dateap":
                // Reached for DateProp fields, whose callback keeps the row type as its action id;
                // only the date part is written.
                getModel().setValue(FIELD_VALUE, DATEFORMAT.format(result), row);
                break;

            case "enumap":
                // The enum's name is shown in value and its value goes to the tag, which
                // openOtherView passes back as the current selection next time.
                EnumData enumData = (EnumData) result;
                getModel().setValue(FIELD_VALUE, enumData.name, row);
                getModel().setValue(FIELD_VALUEINFO_TAG, enumData.value, row);
                break;

            default: break;
        }
    }

    /**
     * Stores the chosen range Base64-serialized on the current row and puts a localized
     * placeholder into value, so the OK branch's non-empty value check passes; a null range
     * changes nothing.
     */
    public void receiveDateRange(RelativeDateRange dateRange) {
        IDataModel model = this.getModel();
        if (dateRange != null) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex(FIELD_ENTRYENTITY);
            model.setValue(FIELD_RELATIVEDATERANGE, SerializationUtils.serializeToBase64(dateRange), rowIndex);
            model.setValue(FIELD_VALUE, ResManager.loadKDString("已填写", "IBADataFilterSetPlugin_0", "macc-iba-formplugin"), rowIndex);
        }
    }

    /**
     * Turns a child result into the row's display value, the valueinfo text and the tag. For text,
     * "a\nb" gives the display "a,b" and keeps "a\nb" as content. For a list selection, the
     * display is the selected records' field values and the content is the JSON array of their
     * primary keys.
     */
    private void callBackFormula(ClosedCallBackEvent e, boolean isStr) {
        Object returnData = e.getReturnData();
        IDataModel model = getModel();
        if (null == returnData) {
            return;
        }
        int row = getModel().getEntryCurrentRowIndex(FIELD_ENTRYENTITY);
        String dimensionValue;
        String content;
        if (isStr) {
            dimensionValue = returnData.toString().replace("\n", ",");
            content = returnData.toString();
        } else {
            ListSelectedRowCollection data = (ListSelectedRowCollection) returnData;
            // A selection of more than 1000 rows is refused with a tip, and nothing is written.
            if (data.size() > 1000) {
                this.getView().showTipNotification(ResManager.loadKDString("只支持选择1000个数据，请重新选择。",
                        "IBADataFilterSetPlugin_3", "macc-iba-formplugin"));
                return;
            }
            // 选择的数据标识集合
            List<Object> selectIds = new ArrayList<>(data.size());
            for (ListSelectedRow datum : data) {
                selectIds.add(datum.getPrimaryKeyValue());
            }
            int rowIndex = model.getEntryCurrentRowIndex(FIELD_ENTRYENTITY);
            Object billField = model.getValue(FIELD_BILLFIELD, rowIndex);
            List<String> selectElements = new ArrayList<>(0);
            // click puts refEntityId in the page cache just before the list opens. Without it, or
            // without a bill field, no values are loaded and the display stays empty while the ids
            // are still stored.
            String refEntityId = (String) this.getPageCache().get("refEntityId");
            if (StringUtils.isNotBlank(billField) && StringUtils.isNotBlank(refEntityId)) {
                // The field read from each selected record is the last segment of the bill field,
                // e.g. "customer.name" reads "name".
                String[] split = billField.toString().split("\\.");
                String selectField = split[split.length - 1];
                Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper
                        .loadFromCache(refEntityId, selectField, new QFilter[] {new QFilter("id", "in", selectIds)});
                // 选择的数据字段值集合
                selectElements =
                        dynamicObjectMap.values().stream().map(x -> x.getString(selectField)).collect(Collectors.toList());
            }
            dimensionValue = String.join(",", selectElements);
            content = SerializationUtils.toJsonString(selectIds);
        }
        // value and valueinfo are cut to their first 255 characters, so a 300-character string
        // keeps 255. The tag keeps the full content, which later preselection and the OK branch
        // use.
        getModel().setValue(FIELD_VALUE,
                dimensionValue.length() > 255 ? dimensionValue.substring(0, 255) : dimensionValue, row);
        getModel().setValue("valueinfo", content.length() > 255 ? content.substring(0, 255) : content, row);
        getModel().setValue(FIELD_VALUEINFO_TAG, content, row);
    }

    /**
     * Rebuilds the bill's filter fields on each call and returns the one whose full field name
     * equals fieldName, or null when none does; getBillEntity throws first if no bill was passed.
     */
    public FilterField getFilterField(String fieldName) {
        EntityTypeUtil helper = new EntityTypeUtil();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(getBillEntity());
        List<FilterField> filterFields = helper.getFilterFields(entityType, false);
        Map<String, FilterField> filterMap = filterFields.stream().collect(Collectors.toMap(FilterField::getFullFieldName, Function.identity()));
        return filterMap.get(fieldName);
    }

    /**
     * Entity number from the "businessbill" parameter; if it is missing or empty, the action stops
     * with a KDBizException carrying a localized message.
     */
    public String getBillEntity() {
        Object businessBill = this.getView().getFormShowParameter().getCustomParam("businessbill");
        if (businessBill == null || StringUtils.isEmpty(businessBill.toString())) {
            String exceptionMessage = ResManager.loadKDString("请选择业务单据。", "IBADataFilterSetPlugin_2", "macc-iba-formplugin");
            throw new KDBizException(new ErrorCode("", exceptionMessage), exceptionMessage);
        }
        return businessBill.toString();
    }

    /**
     * Opens the relative date range form on the current row's stored range. Its action id equals
     * FIELD_RELATIVEDATERANGE, so closedCallBack hands the result to receiveDateRange.
     */
    public void openRelativeDateRangeView() {
        IFormView view = getView();
        int selectRow = getModel().getEntryCurrentRowIndex(FIELD_ENTRYENTITY);
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("iba_relativedaterange");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("relativedaterange", getModel().getValue(FIELD_RELATIVEDATERANGE, selectRow));
        fsp.setCustomParam("businessbill", view.getFormShowParameter().getCustomParam("businessbill"));
        fsp.setCloseCallBack(new CloseCallBack(this, FIELD_RELATIVEDATERANGE));
        view.showForm(fsp);
    }

    /**
     * Opens a lookup list of the given entity for picking base data, closed with action
     * "basedate". EQUAL and NOT_EQUAL allow one row and other comparisons several; selected holds
     * ids to preselect, and the setFilter result restricts the rows.
     */
    private void openListView(String name, Object[] selected, String compare) {
        // 根据实体名称，设置基础资料条件
        QFilter filter = this.setFilter(name);
        ListShowParameter para = CoreShowFormHelper.createShowListForm(name, true);
        para.setHasRight(true);
        para.setLookUp(true);
        // 设置打开页面的样式
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setShowUsed(true);
        para.setShowTitle(false);
        para.setShowQuickFilter(true);
        // 设置多选单选
        para.setMultiSelect(!CompareLang.EQUAL.toString().equals(compare) && !CompareLang.NOT_EQUAL.toString().equals(compare));
        // 设置回显值
        if (!Objects.isNull(selected)) {
            para.setSelectedRows(selected);
        }
        // 设置基础资料过滤条件
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        para.setListFilterParameter(listFilterParameter);
        para.setIsolationOrg(true);
        para.setCloseCallBack(new CloseCallBack(this, "basedate"));
        this.getView().showForm(para);
    }

    // 打开参数值输入页面，参数类型分别为：文本、枚举、日期、数值
    public void openOtherView(String type, Object selectValue, List<ValueMapItem> comboItems, String propClassName) {
        // Shared by text, enum, date and number inputs. The child gets the kind, the current value
        // or tag, the row's compare and, for dates, the prop class name.
        int row = getModel().getEntryCurrentRowIndex(FIELD_ENTRYENTITY);
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("iba_filtervalueinput");
        fsp.setCaption("");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("type", type);
        fsp.setCustomParam("selectValue", selectValue);
        fsp.setCustomParam("compare", getModel().getValue(FIELD_COMPARE, row));
        fsp.setCustomParam(FIELD_PROPCLASSNAME, propClassName);
        // Enum options travel Base64-serialized; for other kinds no comboItems parameter is set.
        if (comboItems != null) {
            fsp.setCustomParam("comboItems", SerializationUtils.serializeToBase64(comboItems));
        }
        // Date-time fields come back under "dataTimeProp", so closedCallBack uses the date-time
        // pattern. Every other case, DateProp fields included, comes back under the row type.
        if ("dataTimeProp".equals(propClassName)) {
            fsp.setCloseCallBack(new CloseCallBack(this, "dataTimeProp"));
        } else {
            fsp.setCloseCallBack(new CloseCallBack(this, type));
        }
        this.getView().showForm(fsp);
    }

    /**
     * Builds the list's row filter from the entity's properties. It uses enable = "1" when an
     * enable property exists and status = "C" when a status property exists, ANDs them when both
     * exist, and returns null when neither does. The new object is created only to read its entity
     * type's properties.
     */
    private QFilter setFilter(String pkValue){
        QFilter qFilter = null;
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(pkValue);
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        if (properties.containsKey("enable")) {
            qFilter = new QFilter("enable", "=", "1");
        }
        if (properties.containsKey("status")) {
            QFilter qFilterStatus = new QFilter("status", "=", "C");
            if (qFilter == null) {
                qFilter = qFilterStatus;
            } else {
                qFilter = qFilter.and(qFilterStatus);
            }
        }
        return qFilter;
    }

    /**
     * 获取过滤字段的类型
     * @return 可能为null，表示字段没有设置类型
     */
    private String getFieldEntityType(FilterField filterField) {
        // For a multi-type base data field (ItemClassProp), the entity to pick from is the tag of
        // the row for the field's type property. That row must exist, must not compare from bill
        // and must have a tag; each failed condition shows a tip and returns null. Any other field
        // returns its ref entity id.
        String type = null;
        String billEntity = getBillEntity();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billEntity);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        IDataEntityProperty property = filterField.getSrcFieldProp();
        if (property instanceof ItemClassProp) {
            String typePropName =  ((ItemClassProp) property).getTypePropName();
            IDataEntityProperty typeProp = allFields.get(typePropName);
            if (typeProp == null) {
                getView().showTipNotification(ResManager.loadKDString("该多类别基础资料字段没有匹配的基础资料类型。",
                        "IBADataFilterSetPlugin_5", "macc-iba-formplugin"));
                return type;
            }
            // Prefixes the type property with its containing entities so it matches the full names
            // used in billfield.
            String fullTypePropName = getBillName(typeProp.getParent(), typePropName, billEntity);
            FilterField typeFilterField = getFilterField(fullTypePropName);
            String typeFieldName = typeFilterField.getFieldName();
            // typeProperty serves only for its display name in the missing-value tip.
            IDataEntityProperty typeProperty = allFields
                    .get(typeFieldName.substring(0, typeFieldName.contains(".")?typeFieldName.lastIndexOf("."):typeFieldName.length()));
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(FIELD_ENTRYENTITY);
            boolean existTypeField = false;
            for (DynamicObject obj : entryEntity) {
                // Only the first row whose bill field equals the type property's full name is
                // examined; every path out of the loop body ends the search.
                if (!fullTypePropName.equals(obj.getString(FIELD_BILLFIELD))) continue;
                existTypeField = true;
                String valueinfo = obj.getString(FIELD_VALUEINFO_TAG);
                if (CompareLang.IBA_DATA_FROMBILL.toString().equals(obj.getString(FIELD_COMPARE))) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("“%s”的条件只能选择“从单据取”。",
                            "IBADataFilterSetPlugin_7", "macc-iba-formplugin"),
                            property.getDisplayName().toString()));
                    return type;
                }
                if (valueinfo == null || StringUtils.isEmpty(valueinfo)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("请在过滤条件中配置“%s”对应的值。",
                            "IBADataFilterSetPlugin_6", "macc-iba-formplugin"),
                            typeProperty.getDisplayName().toString()));
                    return type;
                }
                type = valueinfo;
                break;
            }
            if (!existTypeField) {
                getView().showTipNotification(String.format(ResManager.loadKDString("请在过滤条件中添加“%s”对应的类型字段。",
                                        "IBADataFilterSetPlugin_4", "macc-iba-formplugin"),
                                        property.getDisplayName().toString()));
                return type;
            }
        } else {
            type = filterField.getRefEntityId();
        }
        return type;
    }

    /**
     * Walks parent entities upward, prefixing each name, until it meets the bill entity or runs
     * out of parents. A property in entry "ent" gives "ent.name"; one in subentry "sub" of "ent"
     * gives "ent.sub.name"; a header property stays "name".
     */
    private String getBillName(IDataEntityType typeProp, String name, String entityName) {
        String result = name;
        if (typeProp != null && !entityName.equals(typeProp.getName())) {
            result = typeProp.getName() + "." + result;
            result = getBillName(typeProp.getParent(), result, entityName);
        }
        return result;
    }

    /**
     * Handles the value cell and the OK button; any other key falls through.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();
        IFormView view = getView();
        IDataModel model = getModel();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        int row = model.getEntryCurrentRowIndex(FIELD_ENTRYENTITY);
        switch (btnKey) {
            // The value cell opens an input only when bill, field and compare are set and the
            // compare needs a value; from-bill, NULL and NOT_NULL take none.
            case "value": {
                String fieldPropName;
                FilterField filterField;
                Object businessBill = formShowParameter.getCustomParam("businessbill");
                if (businessBill == null || StringUtils.isEmpty(businessBill.toString())) return;
                Object billField = model.getValue(FIELD_BILLFIELD, row);
                if (billField == null || StringUtils.isEmpty(billField.toString())) return;
                Object compareObj = model.getValue(FIELD_COMPARE, row);
                if (compareObj == null || StringUtils.isEmpty(compareObj.toString()))return;
                String compare = compareObj.toString();
                if ("IBA_DATA_FROMBILL".equals(compare) || "NULL".equals(compare) || "NOT_NULL".equals(compare)) return;
                // The type tag comes from setCompareComboItem or afterBindData, so a row's compare
                // cell must have been set up before its value cell is clicked.
                String type = (String) model.getValue(FIELD_TYPE, row);
                switch (type) {
                    case "textap":
                    case "enumap":
                        String fieldString = billField.toString();
                        filterField = this.getFilterField(fieldString);
                        if ("textap".equals(type)) {
                            IDataEntityProperty srcFieldProp = filterField.getSrcFieldProp();
                            // 基础资料字段在包含、不包含以外的比较方式下从列表选择
                            if ((srcFieldProp instanceof BasedataProp)
                                    && !CompareLang.INCLUDE.toString().equals(compare)
                                    && !CompareLang.NOT_INCLUDE.toString().equals(compare)) {
                                // The entity comes from getFieldEntityType, which may depend on
                                // another row's type tag; when it returns null, a tip has already
                                // been shown.
                                String refEntityId = this.getFieldEntityType(filterField);
                                if (refEntityId == null || StringUtils.isEmpty(refEntityId)) return;
                                Object[] selected = null;
                                Object valueInfoTag = model.getValue(FIELD_VALUEINFO_TAG, row);
                                // The tag holds the JSON id list of an earlier pick; its elements
                                // preselect rows in the list.
                                if (Objects.nonNull(valueInfoTag) && StringUtils.isNotEmpty(valueInfoTag.toString())) {
                                    selected = JSON.parseObject(valueInfoTag.toString(), List.class) == null ? null
                                            : JSON.parseObject(valueInfoTag.toString(), List.class).toArray();
                                }
                                // 存入缓存
                                this.getPageCache().put("refEntityId", refEntityId);
                                // callBackFormula reads refEntityId back from the page cache to
                                // load the picked records' display values.
                                this.openListView(refEntityId, selected, compare);
                            } else {
                                // Plain text, and base data under INCLUDE or NOT_INCLUDE, are
                                // typed into the input form instead.
                                openOtherView(type, model.getValue(FIELD_VALUE, row), null, null);
                            }
                        } else {
                            // Enums pass the field's options and the current tag as the selection.
                            List<ValueMapItem> comboItems = filterField.getComboItems();
                            openOtherView(type, model.getValue(FIELD_VALUEINFO_TAG, row), comboItems, null);
                        }
                        break;

                    case "dateap":
                        // Relative ranges open their own form; other date comparisons open the
                        // input form, which is told whether the field is a DateProp.
                        if ("RELATIVE_DATE_RANGE".equals(compare)) {
                            this.openRelativeDateRangeView();
                        } else {
                            fieldPropName = "dataTimeProp";
                            fieldString = billField.toString();
                            filterField = this.getFilterField(fieldString);
                            if (filterField.getFieldProp() instanceof DateProp) {
                                fieldPropName = "dateProp";
                            }
                            this.openOtherView(type, model.getValue(FIELD_VALUE, row), null, fieldPropName);
                        }
                        break;

                    case "numberap":
                        this.openOtherView(type, model.getValue(FIELD_VALUE, row), null, null);
                        break;

                    default: break;
                }
                break;
            }

            // Confirm: a failed checkValidate ends the action, having already shown its tip;
            // otherwise each row with a bill field becomes a FilterItem.
            case CONTROL_BTNOK:
                boolean validate = this.checkValidate();
                if (!validate) return;
                /**
                 * 1、bracketcount 作为计数器
                 * 2、ArrayList事先定义大小，防止扩容
                 */
                DynamicObjectCollection entryEntity = model.getEntryEntity(FIELD_ENTRYENTITY);
                List<FilterItem> result = Collections.emptyList();
                if (entryEntity != null) {
                    result = new ArrayList<>(entryEntity.size());
                    int leftBracketCount = 0;
                    int rightBracketCount = 0;
                    int i = 0;
                    // i counts every row, skipped ones included, so the row number in the tip
                    // matches the grid's 1-based position.
                    for (DynamicObject dyn : entryEntity) {
                        i++;
                        String property = dyn.getString(FIELD_BILLFIELD);
                        String compare = dyn.getString(FIELD_COMPARE);
                        String value = dyn.getString(FIELD_VALUE);

                        if (StringUtils.isNotEmpty(property)) {
                            // A value is required unless the compare is from-bill, NULL or
                            // NOT_NULL; the first incomplete row stops the whole return.
                            if (StringUtils.isEmpty(value)
                                    && !"IBA_DATA_FROMBILL".equals(compare) && !"NULL".equals(compare)  && !"NOT_NULL".equals(compare)) {
                                getView().showTipNotification(String.format(ResManager.loadKDString("请填写完整第%s行的过滤条件。", "IBADataFilterSetPlugin_9", "macc-iba-formplugin"), i));
                                return;
                            }
                        } else {
                            continue;
                        }

                        CompareOp compareOp = CompareOp.getCompareOp(compare);
                        // Relative ranges are marked SystemVar and carry the deserialized
                        // RelativeDateRange; every other comparison is Const.
                        ValueMode valueMode = ("RELATIVE_DATE_RANGE".equals(compare)) ? ValueMode.SystemVar : ValueMode.Const;
                        // Empty bracket cells count as 0. After the loop only the totals over all
                        // rows are compared, so one row with two left brackets and two rows with
                        // one right bracket each pass.
                        int leftBrackets = (StringUtils.isEmpty(dyn.getString("leftbrackets")) ? 0 : Integer.parseInt(dyn.getString("leftbrackets")));
                        int rightBrackets = (StringUtils.isEmpty(dyn.getString("rightbrackets")) ? 0 : Integer.parseInt(dyn.getString("rightbrackets")));
                        leftBracketCount += leftBrackets;
                        rightBracketCount += rightBrackets;
                        // An empty logic cell defaults to AND.
                        LogicOp logic = LogicOp.getLogicOp(StringUtils.isEmpty(dyn.getString(FIELD_LOGIC)) ? "AND" : dyn.getString(FIELD_LOGIC));
                        RelativeDateRange relativeDateRange = null;
                        if (CompareOp.RELATIVE_DATE_RANGE == compareOp) {
                            relativeDateRange = (RelativeDateRange) SerializationUtils.deSerializeFromBase64(dyn.getString(FIELD_RELATIVEDATERANGE));
                        }
                        String valueinfo = dyn.getString(FIELD_VALUEINFO_TAG);
                        TypeApEnum typeApEnum = StringUtils.isEmpty(dyn.getString(FIELD_TYPE)) ? null : TypeApEnum.getTypeApEnum(dyn.getString(FIELD_TYPE));
                        // Reverses afterBindData: "A,B" becomes ["A","B"]. An enum tag ",1,2,"
                        // splits into "", "1" and "2", and dropping the empty piece gives
                        // ["1","2"].
                        if (CompareLang.IN.toString().equals(compare) || CompareLang.NOT_IN.toString().equals(compare)) {
                            String[] valueArray = value.split(",");
                            value = JSON.toJSONString(valueArray);
                            if (TypeApEnum.ENUMAP == typeApEnum) {
                                String[] array = Arrays.stream(valueinfo.split(",")).filter(StringUtils::isNotEmpty).toArray(String[]::new);
                                valueinfo = JSON.toJSONString(array);
                            }
                        }
                        // Dates go back to epoch milliseconds using the pattern that matches the
                        // field; text that does not fit the pattern aborts with a KDBizException
                        // carrying the parser's message.
                        if (TypeApEnum.DATEAP == typeApEnum && StringUtils.isNotEmpty(value) &&
                                !CompareLang.RELATIVE_DATE_RANGE.toString().equals(compare)) {
                            FilterField filterField = this.getFilterField(property);
                            DateFormat dateFormat = DATEFORMAT;
                            if (!(filterField.getFieldProp() instanceof DateProp))
                                dateFormat = DATETIMEFORMAT;
                            try {
                                Date parse = dateFormat.parse(value);
                                value = String.valueOf(parse.getTime());
                            } catch (ParseException parseException) {
                                throw new KDBizException(parseException.getMessage());
                            }
                        }
                        FilterItem filterItem = new FilterItem(property, compareOp, value, valueMode,
                                leftBrackets, rightBrackets, logic, relativeDateRange, valueinfo, typeApEnum);
                        result.add(filterItem);
                    }

                    // Unbalanced totals show an error and nothing is returned; the editor stays
                    // open.
                    if (leftBracketCount != rightBracketCount) {
                        view.showErrorNotification(ResManager.loadKDString("表达式有语法错误：左括号与右括号不匹配，请重新设置。",
                                "IBADataFilterSetPlugin_1", "macc-iba-formplugin"));
                        return;
                    }
                }
                // Rows without a bill field are left out, so an all-empty grid returns an empty
                // list.
                view.returnDataToParent(result);
                view.close();
                break;

            default: break;
        }
    }

    /**
     * Checks the rows of multi-type base data before returning. Each ItemClassTypeProp may appear
     * in one row only, and every ItemClassProp needs a row for its type property. An ItemClassProp
     * row that does not compare from bill must not pair with a type row that does. Each failure
     * shows a tip and returns false.
     */
    private boolean checkValidate() {
        IDataModel model = getModel();
        EntityTypeUtil helper = new EntityTypeUtil();
        String billEntity = getBillEntity();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billEntity);
        dataEntityType.getAllFields();
        List<FilterField> filterFields = helper.getFilterFields(dataEntityType, false);
        Map<String, FilterField> filterMap = filterFields.stream().collect(Collectors.toMap(FilterField::getFullFieldName, Function.identity()));
        DynamicObjectCollection entryEntity = model.getEntryEntity(FIELD_ENTRYENTITY);
        Set<String> typePropSet = new HashSet<>(10);
        Set<String> dataFromBillTypePropSet = new HashSet<>(10);
        Set<ItemClassProp> itemClassPropSet = new HashSet<>(10);
        Set<String> notFromBillPropSet = new HashSet<>(10);
        // One pass collects four sets: the ItemClassProps used, the type property names of those
        // not compared from bill, the type properties present, and those present with a from-bill
        // compare.
        for (DynamicObject obj : entryEntity) {
            String billField = obj.getString(FIELD_BILLFIELD);
            if (StringUtils.isNotEmpty(billField)) {
                FilterField filterField =  filterMap.get(billField);
                IDataEntityProperty property = filterField.getSrcFieldProp();
                if (property instanceof ItemClassProp) {
                    itemClassPropSet.add((ItemClassProp) property);
                    if (!CompareOp.IBA_DATA_FROMBILL.toString().equals(obj.getString(FIELD_COMPARE))) {
                        notFromBillPropSet.add(((ItemClassProp) property).getTypePropName());
                    }
                } else if (property instanceof ItemClassTypeProp){
                    if (typePropSet.contains(property.getName())) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("“%s”只允许配置一行过滤条件，请重新配置。",
                                 "IBADataFilterSetPlugin_8", "macc-iba-formplugin"), property.getDisplayName()));
                        return false;
                    }
                    typePropSet.add(property.getName());
                    if (CompareOp.IBA_DATA_FROMBILL.toString().equals(obj.getString(FIELD_COMPARE))) {
                        dataFromBillTypePropSet.add(property.getName());
                    }
                }
            }
        }
        // Maps each collected ItemClassProp's type property name to the ItemClassProp's display
        // name, used to name the offending fields in the tips.
        Map<String, LocaleString> collect = itemClassPropSet.stream()
                .collect(Collectors.toMap(ItemClassProp::getTypePropName, DynamicProperty::getDisplayName));
        StringBuilder propTips = new StringBuilder();
        // Names every ItemClassProp whose type property has no row, joined with "、"; the trailing
        // separator is cut before formatting.
        for (Map.Entry<String, LocaleString> entry : collect.entrySet()) {
            if (!typePropSet.contains(entry.getKey())) {
                propTips.append(entry.getValue().toString()).append("、");
            }
        }
        if (propTips.length() > 0) {
            getView().showTipNotification(String.format(ResManager.loadKDString("请在过滤条件中添加“%s”对应的类型字段。",
                    "IBADataFilterSetPlugin_4", "macc-iba-formplugin"),
                     propTips.substring(0, propTips.length() - 1)));
            return false;
        }
        // Keeps only those type properties compared from bill whose dependent ItemClassProp is
        // not. For example, a from-bill type row plus its ItemClassProp row with EQUAL leaves that
        // type name, and the tip names the ItemClassProp.
        notFromBillPropSet.retainAll(dataFromBillTypePropSet);
        if (!notFromBillPropSet.isEmpty()) {
            StringBuilder tips = new StringBuilder();
            for (String name : notFromBillPropSet) {
                LocaleString localeString = collect.get(name);
                if (localeString != null) {
                    tips.append(localeString).append("、");
                }
            }
            if (tips.length() > 0) {
                getView().showTipNotification(String.format(ResManager.loadKDString("“%s”的条件只能选择“从单据取”。",
                        "IBADataFilterSetPlugin_7", "macc-iba-formplugin"),
                        tips.substring(0, tips.length()-1)));
                return false;
            }
        }
        return true;
    }
}
