/*
 * Form plugin for editing a value-tree schema: the user picks an analysis system, then an index
 * model limited to that system, then one top index and several sub-indexes from that model's index
 * list, while a front-end custom control draws and edits the tree. Picks made in list pop-ups come
 * back through closedCallBack and are written into the model fields. The property-change handlers
 * then rebuild the label panels, the entry rows and the message sent to the custom control.
 * Changing a system, model or top index that already has a value raises a confirmation; the old id
 * waits in the page cache until confirmCallBack either clears the dependent data or writes the old
 * value back. Page-cache flags mark value changes the plugin makes itself, so those changes skip
 * the prompts and rebuilds.
 */
package kd.macc.iba.formplugin.valuetree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.data.ModelBusinessDynamic;
import kd.macc.iba.enums.IndexFrontActionEnum;
import kd.macc.iba.formplugin.valuetree.helper.FrontMessageHelper;
import kd.macc.iba.formplugin.valuetree.helper.IndexHelper;
import kd.macc.iba.formplugin.valuetree.helper.IndexTreeSchema;
import kd.macc.iba.helper.ModelTableHelper;
import kd.macc.iba.index.front.FrontEventRequest;
import kd.macc.iba.index.front.IndexInfo;

/**
 * Also acts as the F7 listener for the index model field, so that field's lookup list can be
 * narrowed to the chosen analysis system.
 */
public class IBAIndexTreeSchemaEdit extends AbstractBillPlugIn
        implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(IBAIndexTreeSchemaEdit.class);
    /**
     * These keys serve at once as model field names, as page-cache keys for the pending old id,
     * and as confirm callback ids, so confirmCallBack can match a dialog to the field it guards.
     */
    private static final String KEY_ANASYSTEM = "anasystem";
    // 指标模型
    private static final String KEY_INDEXMODEL = "indexmodel";
    // 指标
    private static final String AP_INDEXINFO = "indexinfoap";
    /**
     * Option variable set when confirmCallBack runs save again; beforeDoOperation skips the
     * unused-index question when it is present.
     */
    private static final String CONFIRMSAVE = "confirmSave";
    private static final String TOPINDEX = "topindex";
    private static final String SUBINDEXS = "subindexs";
    /**
     * Key of the clickable control that opens the top-index picker.
     */
    private static final String TOPINDEXCHANGE = "topindexchange";
    /**
     * ADDINDEX and ADDSUBINDEX serve both as picker close-callback action ids and as operation
     * keys handled in afterDoOperation.
     */
    private static final String ADDINDEX = "addindex";
    private static final String ADDSUBINDEX = "addsubindex";
    /**
     * Field emptied whenever the system, model or top index is switched.
     */
    private static final String INDEXDATAINFO_TAG = "indexdatainfo_tag";
    /**
     * Key of the front-end custom control that renders the tree; actions sent to it and events
     * received from it both go through this key.
     */
    public static final String CUSTOM_CONTROL = "customcontrolap";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The copy flag defaults to false when the show parameter lacks it; a copied schema hides
        // flexpanelap2 and skips the read-only set-up.
        Boolean isCopy = getView().getFormShowParameter().getCustomParam("iscopy") == null ? Boolean.FALSE : (Boolean) getView().getFormShowParameter().getCustomParam("iscopy");
        if (Boolean.TRUE.equals(isCopy)) {
            getView().setVisible(Boolean.FALSE, "flexpanelap2");
        } else {
            setInitMode();
        }

    }

    @Override
    public void registerListener(EventObject evt) {
        // Only the index model field gets the F7 listener, so beforeF7Select sees no other
        // property.
        BasedataEdit modelF7 = this.getControl(KEY_INDEXMODEL);
        modelF7.addBeforeF7SelectListener(this);
        // Both click keys are routed in click to openFasIndexF7 with the matching action id.
        addClickListeners("topindexchange", "addsubindexicon");
        addItemClickListeners("tbmain1");
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }

    /**
     * Builds the read-only view of a saved schema: writes name, number, group, system, model and
     * analysis types into labels, draws the top and sub-index labels, and copies the entry rows'
     * indexes into subindexs. Any failure, including a null field, is logged and rethrown as a
     * KDBizException.
     */
    private void setInitMode() {
        try {
            IDataModel model = this.getModel();
            // A new record (id null or 0) keeps the editable layout, so nothing below runs.
            if (model.getValue("id") == null || 0L == (Long) model.getValue("id")) {
                return;
            }
            IFormView view = this.getView();
            // A saved schema shows its indexes as labels only, so the change and add controls are
            // hidden.
            view.setVisible(false, "addsubindex", "subchangeap", "topindexchange", "subindexap");
            Label labelName = this.getView().getControl("labelname");
            Label labelNumber = this.getView().getControl("labelnumber");
            Label labelGroup = this.getView().getControl("labelgroup");
            Label labelSystem = this.getView().getControl("labelsystem");
            Label labelIndexModel = this.getView().getControl("labelindexmodel");
            Label labelAnalysisType = this.getView().getControl("labelanalysistype");
            labelName.setText(model.getValue("name").toString());
            labelNumber.setText(model.getValue("number").toString());
            labelGroup.setText(((DynamicObject) model.getValue("group")).getString("name"));
            labelSystem.setText(((DynamicObject) model.getValue("anasystem")).getString("name"));
            labelIndexModel.setText(((DynamicObject) model.getValue("indexmodel")).getString("name"));
            // The analysis types' names are joined with semicolons, e.g. two types named A and B
            // show "A;B".
            labelAnalysisType.setText(((DynamicObjectCollection) model.getValue("analysistype")).stream().map(v -> v.getString("fbasedataid.name")).collect(Collectors.joining(";")));
            DynamicObject topIndex = (DynamicObject) model.getValue("topindex");
            IndexTreeSchema.addLabel(topIndex, "topindexap", "#DBEDFF", this.getView());
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            List<Object> indexList = new ArrayList<>(entryEntity.size());
            for (DynamicObject dynamicObject : entryEntity) {
                DynamicObject index = (DynamicObject) dynamicObject.getDynamicObject("fasindex");
                indexList.add(index.getLong("id"));
                // Rows used in the tree are drawn in the darker blue, unused ones in the lighter
                // shade; propertyChanged applies the same rule.
                String color = dynamicObject.getBoolean("isuse") ? "#DBEDFF" : "#F1F5FF";
                IndexTreeSchema.addLabel(index, "subindexap", color, view);
            }
            Label selectCountLb = this.getControl("selectcountlb");
            selectCountLb.setText(String.valueOf(entryEntity.size()));
            Label totalCountLb = this.getControl("totalcountlb");
            DynamicObjectCollection indexEntry = this.getIndexEntry();
            // The total shows the index model's entry count minus one, never below zero: 5 entries
            // give "/4", while no entries or a missing model give "/0".
            totalCountLb.setText("/" + (indexEntry == null ? 0 : Math.max(0, indexEntry.size() - 1)));
            // Setting subindexs inside beginInit/endInit keeps propertyChanged from rebuilding the
            // rows just drawn, and setDataChanged(false) keeps this load from marking the form
            // dirty.
            model.beginInit();
            model.setValue("subindexs", indexList.toArray());
            model.endInit();
            model.setDataChanged(false);
        } catch (NullPointerException e) {
            logger.info("[MACC-IBA-IBAIndexTreeSchemaEdit]:" + Arrays.toString(e.getStackTrace()));
            throw new KDBizException(new ErrorCode("", ResManager.loadKDString("业务数据异常，请联系管理员。", "IBAIndexTreeSchemaEdit_10", "macc-iba-formplugin",
                    new Object[0])), new Object[]{e});
        } catch (Exception e) {
            logger.info("[MACC-IBA-IBAIndexTreeSchemaEdit]:" + Arrays.toString(e.getStackTrace()));
            throw new KDBizException(new ErrorCode("", e.getMessage()), new Object[]{e.getMessage(), e});
        }
    }


    /**
     * Guards the system, top index and index model fields: when a field that already had a value
     * gets a different id, the old id is cached and a Yes/No confirm opens. The change itself is
     * not cancelled here; confirmCallBack writes the old value back on No.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        ChangeData[] changeData = e.getChangeSet();
        String propertyName = e.getProperty().getName();
        // Null values become "" so both ids compare as strings; clearing a field gives the id "".
        Object newValue = changeData[0].getNewValue() == null ? "" : changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue() == null ? "" : changeData[0].getOldValue();
        String id = newValue instanceof DynamicObject ? ((DynamicObject) newValue).getString("id") : newValue.toString();
        String oldId = oldValue instanceof DynamicObject ? ((DynamicObject) oldValue).getString("id") : oldValue.toString();

        // Comparing with the cached id stops a second prompt when confirmCallBack writes the old
        // value back: switching A to B caches A, and restoring B to A finds A equal to the cache.
        if (KEY_ANASYSTEM.equals(propertyName) && changeData[0].getOldValue() != null && !oldId.equals(id) &&
                !id.equals(getPageCache().get(KEY_ANASYSTEM))) {
            getPageCache().put(KEY_ANASYSTEM, oldId);
            this.getView().showConfirm(ResManager.loadKDString("切换分析体系会清空已选指标模型，请确认是否继续操作。", "IBAIndexTreeSchemaEdit_1",
                            "macc-iba-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, new ConfirmCallBackListener(KEY_ANASYSTEM, this));
        } else if (TOPINDEX.equals(propertyName) && changeData[0].getOldValue() != null && !oldId.equals(id) &&
                !id.equals(getPageCache().get(TOPINDEX))) {
            // 切换指标模型引起的变更不弹确认
            if ("true".equals(getPageCache().get("changeIndexModel"))) {
                // The flag is single-use: the first top-index change after a model switch consumes
                // it.
                getPageCache().remove("changeIndexModel");
                return;
            }
            getPageCache().put(TOPINDEX, oldId);
            this.getView().showConfirm(ResManager.loadKDString("切换顶层指标，会清空已选下级指标和指标关系，请确认是否操作。",
                            "IBAIndexTreeSchemaEdit_6", "macc-iba-formplugin",
                            new Object[0]), MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, new ConfirmCallBackListener(TOPINDEX, this));
        } else if (KEY_INDEXMODEL.equals(propertyName) && changeData[0].getOldValue() != null && !oldId.equals(id) &&
                !id.equals(getPageCache().get(KEY_INDEXMODEL)) && null == getPageCache().get("clearSystem")) {
            // Reached only while clearSystem is absent, so clearing the model as part of a
            // confirmed system switch asks no second question.
            getPageCache().put(KEY_INDEXMODEL, oldId);
            this.getView().showConfirm(ResManager.loadKDString("切换指标模型会清空已选指标和已编辑价值树，请确认是否继续操作。",
                            "IBAIndexTreeSchemaEdit_8", "macc-iba-formplugin",
                            new Object[0]), MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, new ConfirmCallBackListener(KEY_INDEXMODEL, this));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Both keys open the index picker; the action id chosen here returns as the close-callback
        // action.
        if (TOPINDEXCHANGE.equals(key)) {
            this.openFasIndexF7(ADDINDEX);
        } else if ("addsubindexicon".equals(key)) {
            this.openFasIndexF7(ADDSUBINDEX);
        }
    }

    /**
     * Each event from the custom control builds a fresh IndexTreeSchema bound to that control and
     * hands it the raw event arguments; any exception is logged and turned into a KDBizException
     * with the same message.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        try {
            IndexTreeSchema indexTreeSchema = IndexTreeSchema.build(this.getView(), CUSTOM_CONTROL);
            indexTreeSchema.executeActionEvent(e.getEventArgs());
        } catch (Exception exception) {
            logger.info("[MACC-IBA-IBAIndexTreeSchemaEdit: customEvent]:" + Arrays.toString(exception.getStackTrace()));
            throw new KDBizException(exception.getMessage());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        try {
            switch (itemKey) {
                // Save and submit are carried out by the front-end control: the server only
                // invokes the control method named by the action code, passing an empty argument.
                // Other item keys do nothing.
                case "bar_savetofront":
                    IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                    proxy.invokeControlMethod(CUSTOM_CONTROL, IndexFrontActionEnum.SAVE.getCode(), new Object[]{""});
                    break;
                case "bar_submittofront":
                    IClientViewProxy proxy1 = this.getView().getService(IClientViewProxy.class);
                    proxy1.invokeControlMethod(CUSTOM_CONTROL, IndexFrontActionEnum.SUBMIT.getCode(), new Object[]{""});
                    break;
            }
        } catch (Exception exception) {
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * 处理确认框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (KEY_ANASYSTEM.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                // Yes on a system switch sets clearSystem before nulling the model, so
                // beforePropertyChanged lets the model clear through without its own prompt;
                // propertyChanged removes the flag once the model is null.
                getPageCache().put("clearSystem", "true");
                model.setValue(KEY_INDEXMODEL, null);
                model.setValue(INDEXDATAINFO_TAG, "");
                clearTopIndex();
                clearSubIndex();
                getPageCache().remove(KEY_ANASYSTEM);
                this.getView().updateView(AP_INDEXINFO);
            } else {
                // On No the cached old id is written back; because it equals the cached value, no
                // new prompt opens.
                model.setValue(KEY_ANASYSTEM, getPageCache().get(KEY_ANASYSTEM));
                this.getView().updateView(AP_INDEXINFO);
            }
        } else if (TOPINDEX.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                // Yes on a top-index switch: the sub-indexes are cleared, the old top's label is
                // removed by the id still held in the cache, and the new top's label is drawn and
                // sent to the control. propertyChanged skipped this label work while the cache
                // held the old id, and the cache entry is removed only after that id has been
                // used.
                clearSubIndex();
                model.setValue(INDEXDATAINFO_TAG, "");
                this.getView().updateView("tabpageap");
                clearHistoryPanel("topindexap", getPageCache().get(TOPINDEX));
                IndexTreeSchema.addLabel((DynamicObject) model.getValue(TOPINDEX), "topindexap", "#DBEDFF"
                        , this.getView());
                getPageCache().remove(TOPINDEX);
                sendTopMessage();
            } else {
                model.setValue(TOPINDEX, getPageCache().get(TOPINDEX));
                this.getView().updateView("tabpageap");
            }
        } else if (KEY_INDEXMODEL.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                // 指标模型操作
                if (model.getValue(TOPINDEX) != null) {
                    // With a top index still set, changeIndexModel is raised so that the null
                    // write in clearTopIndex passes beforePropertyChanged without a top-index
                    // prompt.
                    getPageCache().put("changeIndexModel", "true");
                }
                clearTopIndex();
                clearSubIndex();
                model.setValue(INDEXDATAINFO_TAG, "");
                getPageCache().remove(KEY_INDEXMODEL);
                this.getView().updateView("tabpageap");
            } else {
                model.setValue(KEY_INDEXMODEL, getPageCache().get(KEY_INDEXMODEL));
                this.getView().updateView("tabpageap");
            }
        } else if (StringUtils.equalsIgnoreCase("clearNotUserIndex", callBackId)) {
            // Handles the answer to the unused-index question raised in beforeDoOperation.
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                // Yes drops rows whose isuse is false and writes the remaining ids into subindexs;
                // that write runs propertyChanged, which rebuilds the rows, all of them marked
                // used.
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                entryEntity.removeIf(next -> Boolean.FALSE.equals(next.getBoolean("isuse")));
                Object[] array = entryEntity.stream().map(x -> (x.get("fasindex.id"))).toArray();
                model.setValue(SUBINDEXS, array);
            }
            // Any answer runs save again with confirmSave set, so beforeDoOperation lets it
            // through instead of asking again.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(CONFIRMSAVE, CONFIRMSAVE);
            view.invokeOperation("save", operateOption);
        }
    }

    /**
     * Does nothing when no top index is set; otherwise removes its label, nulls the field and
     * switches the panels back to the add-index prompt. Callers that must avoid the top-index
     * confirm set changeIndexModel first.
     */
    public void clearTopIndex() {
        IDataModel model = this.getModel();
        DynamicObject topIndex = (DynamicObject) model.getValue(TOPINDEX);
        if (topIndex != null) {
            clearHistoryPanel("topindexap", topIndex.getString("id"));
            model.setValue(TOPINDEX, null);
            this.getView().setVisible(false, "addsubindex", "topindexchange", "subchangeap", "subindexap");
            this.getView().setVisible(Boolean.TRUE, "addindex", "tipsap");
        }
    }

    /**
     * The labels are removed by the ids of the entry rows, so this has to run before the rows are
     * deleted; then subindexs is emptied, the sub-index panels are hidden and the selected count
     * is reset to 0.
     */
    public void clearSubIndex() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        clearHistoryPanel("subindexap", entryEntity.stream().map(x -> x.getString("fasindex.id")).toArray(String[]::new));
        model.deleteEntryData("entryentity");
        model.setValue(SUBINDEXS, new Object[0]);
        this.getView().setVisible(false, "subchangeap", "subindexap");
        Label selectCountLb = this.getControl("selectcountlb");
        selectCountLb.setText(String.valueOf(0));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Only the iba_valuetreeschema_def form hands the id back to its parent on close, and only
        // for a saved record (id non-null and non-zero).
        String formId = getView().getFormShowParameter().getFormId();
        if ("iba_valuetreeschema_def".equals(formId) && getModel().getValue("id") != null && ((Long) getModel().getValue("id")).longValue() != 0L) {
            getView().returnDataToParent(getModel().getValue("id"));
        }
    }

    /**
     * On the iba_valuetreeschema form, a save without an option, or with an option lacking both
     * confirmSave and sumbit_donothing, is cancelled when any row has isuse false. A confirm
     * dialog opens in its place, and its answer arrives under the clearNotUserIndex callback id.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String formId = getView().getFormShowParameter().getFormId();
        if ("iba_valuetreeschema".equals(formId) && "save".equals(formOperate.getOperateKey())) {
            OperateOption option = formOperate.getOption();
            boolean existNotUseIndex = ((DynamicObjectCollection) getModel().getEntryEntity("entryentity"))
                    .stream().anyMatch(x -> Boolean.FALSE.equals(x.getBoolean("isuse")));
            if (option == null || (!option.containsVariable(CONFIRMSAVE) && !option.containsVariable("sumbit_donothing"))) {
                if (existNotUseIndex) {
                    formOperate.getOption().removeVariable("ishasright");
                    // The map gives custom captions to two of the dialog's buttons, keyed by
                    // integer button codes.
                    Map<Integer, String> btnNameMaps = new HashMap<>();
                    btnNameMaps.put(2, ResManager.loadKDString("否，直接保存",
                            "IBAIndexTreeSchemaEdit_4", "macc-iba-formplugin",
                            new Object[0]));
                    btnNameMaps.put(6, ResManager.loadKDString("是",
                            "IBAIndexTreeSchemaEdit_3", "macc-iba-formplugin",
                            new Object[0]));
                    this.getView().showConfirm(
                            ResManager.loadKDString("在您保存时，系统检测存在未使用的指标。",
                                    "IBAIndexTreeSchemaEdit_5", "macc-iba-formplugin",
                                    new Object[0]),
                            ResManager.loadKDString("为了提升功能性能，建议您删除这些未使用的指标。您是否希望保存前系统自动删除这些指标？",
                                    "IBAIndexTreeSchemaEdit_2", "macc-iba-formplugin",
                                    new Object[0]),
                            MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            new ConfirmCallBackListener("clearNotUserIndex", this), btnNameMaps
                    );
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Three successful outcomes are handled. A create or save on any form other than
     * iba_valuetreeschema, or a basemodify on any form, returns the id to the parent and closes
     * the view. An addindex or addsubindex operation opens the matching picker, and a save on
     * iba_valuetreeschema whose option carries sumbit_donothing hides the result message.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        OperationResult operationResult = args.getOperationResult();
        String operateKey = formOperate.getOperateKey();
        String formId = this.getView().getFormShowParameter().getFormId();
        if (operationResult.isSuccess() && ((("create".equals(operateKey) || "save".equals(operateKey)) && !"iba_valuetreeschema".equals(formId)) || "basemodify".equals(operateKey))) {
            this.getView().returnDataToParent(this.getModel().getValue("id"));
            this.getView().close();
        } else if ((ADDINDEX.equals(operateKey) || ADDSUBINDEX.equals(operateKey)) && operationResult.isSuccess()) {
            this.openFasIndexF7(operateKey);
        } else if ("iba_valuetreeschema".equals(formId) && "save".equals(operateKey)
                && operationResult.isSuccess()) {
            OperateOption option = formOperate.getOption();
            if (option != null && option.containsVariable("sumbit_donothing")) {
                args.getOperationResult().setShowMessage(false);
            }

        }

    }

    /**
     * Reloads the chosen index model from the cache by id and returns its indexentry rows. Without
     * a model it shows a tip and returns null, which callers treat either as zero entries or as a
     * reason to stop.
     */
    private DynamicObjectCollection getIndexEntry() {
        DynamicObject indexModel = (DynamicObject) this.getModel().getValue(KEY_INDEXMODEL);
        if (indexModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("指标模型已不存在。", "IBAIndexTreeSchemaEdit_7",
                    "macc-iba-formplugin", new Object[0]));
            return null;
        }
        indexModel = BusinessDataServiceHelper.loadSingleFromCache(indexModel.getLong("id"), "faf_indexmodel");
        return indexModel.getDynamicObjectCollection("indexentry");
    }

    /**
     * Opens a modal lookup list of pa_fasindex records, limited to the indexes listed in the
     * current index model. The top-index action is single-select with the current top
     * pre-selected; the sub-index action is multi-select, pre-selects the current sub-indexes and
     * leaves out the top index. The action id travels with the close callback so closedCallBack
     * knows which field to fill; any other action id opens nothing.
     */
    private void openFasIndexF7(String actionId) {
        IDataModel model = this.getModel();
        DynamicObject topIndex = (DynamicObject) model.getValue(TOPINDEX);
        DynamicObjectCollection indexEntry = getIndexEntry();
        // Without an index model there is no list to filter by, so the picker stays closed;
        // getIndexEntry has already shown the tip.
        if (indexEntry == null) {
            return;
        }
        Set<Long> indexIds = indexEntry.stream().map(x -> x.getLong("index_id"))
                .collect(Collectors.toSet());
        boolean multiSelect = false;
        QFilter qFilter = new QFilter("id", "in", indexIds);
        Object[] selectIds;
        if (ADDINDEX.equals(actionId)) {
            selectIds = topIndex == null ? new Object[0] : new Object[]{topIndex.getPkValue()};
        } else if (ADDSUBINDEX.equals(actionId)) {
            multiSelect = true;
            MulBasedataDynamicObjectCollection subindexs = (MulBasedataDynamicObjectCollection) model.getValue(SUBINDEXS);
            selectIds = subindexs == null ? new Object[0] : subindexs.stream().map(x -> x.get("fbasedataid.id")).toArray();
            if (topIndex != null) {
                qFilter = qFilter.and(new QFilter("id", "!=", topIndex.getPkValue()));
            }
        } else {
            return;
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setLookUp(true);
        listShowParameter.setBillFormId("pa_fasindex");
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setShowTitle(false);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        listShowParameter.setSelectedRows(selectIds);
        listShowParameter.setMultiSelect(multiSelect);
        listShowParameter.getListFilterParameter().setFilter(qFilter);
        this.getView().showForm(listShowParameter);
    }

    /**
     * Top-index work runs only while no top-index confirm is pending (empty cache): a first pick
     * is drawn at once, while a switch that needed a confirm is drawn later by confirmCallBack.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        if (TOPINDEX.equals(property) && newValue instanceof DynamicObject
                && StringUtils.isEmpty(getPageCache().get(TOPINDEX))) {
            DynamicObject index = (DynamicObject) newValue;
            if (oldValue instanceof DynamicObject) {
                // 删除旧的顶层指标
                clearHistoryPanel("topindexap", ((DynamicObject) oldValue).getString("id"));
            }
            IndexTreeSchema.addLabel(index, "topindexap", "#DBEDFF", view);
            sendTopMessage();
        } else if (SUBINDEXS.equals(property) && newValue instanceof MulBasedataDynamicObjectCollection) {
            // The oldsubIndexs flag marks this handler's own revert below, so the revert returns
            // here without redrawing anything.
            if ("true".equals(view.getPageCache().get("oldsubIndexs"))) {
                view.getPageCache().remove("oldsubIndexs");
                return;
            }
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            // Indexes already used in the tree may not be deselected: with rows 11 (used) and 12
            // (unused), picking {12, 13} lacks 11 and is reverted with a tip, while picking {11,
            // 13} is accepted.
            Set<Long> isUseIndexSet = entryEntity.stream().filter(x -> Boolean.TRUE.equals(x.getBoolean("isuse")))
                    .map(x -> x.getLong("fasindex.id"))
                    .collect(Collectors.toSet());
            MulBasedataDynamicObjectCollection collection = (MulBasedataDynamicObjectCollection) newValue;
            Set<Long> newIndexIds = collection.stream().map(x -> x.getLong("fbasedataid.id")).collect(Collectors.toSet());
            if (!newIndexIds.containsAll(isUseIndexSet)) {
                view.showTipNotification(ResManager.loadKDString("指标已维护指标关系，请先删除指标关系再执行操作。",
                        "IBAIndexTreeSchemaEdit_9", "macc-iba-formplugin", new Object[0]));
                view.getPageCache().put("oldsubIndexs", "true");
                model.setValue(SUBINDEXS, oldValue);
                return;
            }
            /**
             *  指标模型
             */
            DynamicObject indexModel = (DynamicObject) model.getValue(KEY_INDEXMODEL);
            // With no model, an empty selection just returns and a non-empty one also shows the
            // tip; in both cases labels and rows stay as they were.
            if (indexModel == null && !((MulBasedataDynamicObjectCollection) newValue).isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("指标模型已不存在。", "IBAIndexTreeSchemaEdit_7",
                        "macc-iba-formplugin", new Object[0]));
                return;
            } else if (indexModel == null) {
                return;
            }
            indexModel = BusinessDataServiceHelper.loadSingleFromCache(indexModel.getLong("id"), "faf_indexmodel");
            ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(indexModel);
            String indexModelDyn = null;
            // Index values are read only when the model's table exists; otherwise the map stays
            // empty and each shown value is whatever convertIndexValue returns for null.
            if (ModelTableHelper.isTableCreated(modelBusinessDynamic)) {
                indexModelDyn = modelBusinessDynamic.getTableNumberView();
            }
            // Old labels are removed by the old collection's ids before the new labels are drawn.
            if (oldValue instanceof MulBasedataDynamicObjectCollection) {
                MulBasedataDynamicObjectCollection oldCollection = (MulBasedataDynamicObjectCollection) oldValue;
                // 遍历删除旧的下级指标标签
                for (DynamicObject dyn : oldCollection) {
                    clearHistoryPanel("subindexap", dyn.getString("fbasedataid.id"));
                }
            }
            Map<Long, String> indexValueMap = new HashMap<Long, String>(10);
            // 从指标模型表中取值
            if (indexModelDyn != null) {
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.iba.formplugin.index.IBAIndexTreeSchemaEdit",
                        indexModelDyn, "index_pk, index_value", null, null)) {
                    while (dataSet.hasNext()) {
                        Row next = dataSet.next();
                        Long indexId = next.getLong("index_pk");
                        // Only the first row met for each index_pk is kept; later rows with the
                        // same key are ignored.
                        if (indexValueMap.get(indexId) == null) {
                            indexValueMap.put(indexId, next.getString("index_value"));
                        }
                    }
                }
            }
            List<IndexInfo> indexInfoList = new ArrayList<>(10);

            DynamicObject topIndex = (DynamicObject) model.getValue(TOPINDEX);
            // The top index, if set, heads the list sent to the control, with false as its last
            // IndexInfo argument where sub-indexes pass true.
            if (topIndex != null) {
                String value = (String) indexValueMap.get(topIndex.getLong("id"));
                value = IndexHelper.convertIndexValue(topIndex, value);
                indexInfoList.add(new IndexInfo(topIndex.getString("id"), topIndex.getString("name"), value, false));
            }

            // Rows are rebuilt inside beginInit/endInit so the fasindex and isuse writes fire no
            // change events. isuse stays "1" only for indexes used before, e.g. with {11} used,
            // picking {11, 13} gives 11 as "1" and 13 as "0".
            model.beginInit();
            model.deleteEntryData("entryentity");
            for (DynamicObject dyn : collection) {
                int entryIndex = model.createNewEntryRow("entryentity");
                DynamicObject index = (DynamicObject) dyn.get("fbasedataid");
                String color = isUseIndexSet.contains(index.getLong("id")) ? "#DBEDFF" : "#F1F5FF";
                String isUse = isUseIndexSet.contains(index.getLong("id")) ? "1" : "0";
                IndexTreeSchema.addLabel(index, "subindexap", color, view);
                String value = (String) indexValueMap.get(index.getLong("id"));
                value = IndexHelper.convertIndexValue(index, value);
                indexInfoList.add(new IndexInfo(index.getString("id"), index.getString("name"), value, true));

                model.setValue("fasindex", index.getLong("id"), entryIndex);
                model.setValue("isuse", isUse, entryIndex);

            }
            model.endInit();
            view.updateView("entryentity");
            Label selectCountLb = this.getControl("selectcountlb");
            selectCountLb.setText(String.valueOf(collection.size()));
            Label totalCountLb = this.getControl("totalcountlb");
            DynamicObjectCollection indexEntry = this.getIndexEntry();
            totalCountLb.setText("/" + (indexEntry == null ? 0 : Math.max(0, indexEntry.size() - 1)));
            // The control receives the whole current list, the top plus every selected sub-index,
            // under PICKSUBINDEX, not just the changed entries.
            FrontMessageHelper.sendRequestToFront((CustomControl) view.getControl(CUSTOM_CONTROL), FrontEventRequest.of(IndexFrontActionEnum.PICKSUBINDEX.getCode(), indexInfoList));
        } else if (KEY_INDEXMODEL.equals(property) && newValue == null) {
            // 分析体系切换导致的指标模型清空已完成，移除标记
            getPageCache().remove("clearSystem");
            // Clearing the model while a top index is set raises changeIndexModel, so the
            // top-index clear that follows asks nothing.
            if (model.getValue(TOPINDEX) != null) {
                getPageCache().put("changeIndexModel", "true");
            }
        }

    }

    /**
     * Looks up the top index's value in the index model's table view when that table exists,
     * converts it and sends it alone to the control under PICKTOPINDEX. Without an index model it
     * shows a tip and sends nothing.
     */
    public void sendTopMessage() {
        IDataModel model = this.getModel();
        DynamicObject indexModel = (DynamicObject) model.getValue(KEY_INDEXMODEL);
        if (indexModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("指标模型已不存在。", "IBAIndexTreeSchemaEdit_7",
                    "macc-iba-formplugin", new Object[0]));
            return;
        }
        indexModel = BusinessDataServiceHelper.loadSingleFromCache(indexModel.getLong("id"), "faf_indexmodel");
        ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(indexModel);
        String indexModelDyn = null;
        if (ModelTableHelper.isTableCreated(modelBusinessDynamic)) {
            indexModelDyn = modelBusinessDynamic.getTableNumberView();
        }
        List<IndexInfo> indexInfoList = new ArrayList<>(10);
        String value = null;
        DynamicObject topIndex = (DynamicObject) model.getValue(TOPINDEX);
        // 从指标模型表中取值
        if (indexModelDyn != null) {
            // Unlike propertyChanged, which scans the whole table, only the row whose index_pk
            // equals the top index id is fetched.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(indexModelDyn, "index_value",
                    new QFilter[]{
                            new QFilter("index_pk", "=", topIndex.getLong("id")),
                    });
            if (dynamicObject != null) {
                value = dynamicObject.getString("index_value");
            }
        }
        value = IndexHelper.convertIndexValue(topIndex, value);
        indexInfoList.add(new IndexInfo(topIndex.getString("id"), topIndex.getString("name"), value, false));
        FrontMessageHelper.sendRequestToFront((CustomControl) this.getView().getControl(CUSTOM_CONTROL), FrontEventRequest.of(IndexFrontActionEnum.PICKTOPINDEX.getCode(), indexInfoList));
    }

    /**
     * Deletes the child controls with the given keys from the named container; callers pass index
     * ids as the keys, and a null key array does nothing.
     */
    private void clearHistoryPanel(String ap, String... keys) {
        Container container = getControl(ap);
        if (keys != null) {
            for (String key : keys) {
                container.deleteControls(key);
            }
        }
    }

    /**
     * A null return, from a picker closed without a choice, changes nothing. ADDINDEX takes the
     * first selected row's key and ADDSUBINDEX takes every selected key, and the value write
     * leaves the rest to the property-change handlers.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        IDataModel model = this.getModel();
        Object result = closedCallBackEvent.getReturnData();
        // 触发数据源监听器
        if (result != null) {
            switch (actionId) {
                case ADDINDEX:
                    model.setValue(TOPINDEX, ((ListSelectedRowCollection) result).get(0).getPrimaryKeyValue());
                    break;
                case ADDSUBINDEX:
                    Object[] idArray = (((ListSelectedRowCollection) result).stream().map(ListSelectedRow::getPrimaryKeyValue).toArray());
                    model.setValue(SUBINDEXS, idArray);
                    break;
                default:
            }
        }
    }

    /**
     * The index model list is narrowed to the chosen analysis system, to enabled models and by a
     * tablenumber condition; with no system the pick is cancelled after getSystem's tip.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if (key.equals(KEY_INDEXMODEL)) {
            DynamicObject system = this.getSystem();
            if (system == null) {
                evt.setCancel(true);
                return;
            }
            QFilter filter = new QFilter("system", "=", system.getPkValue());
            filter.and("enable", "=", "1");
            filter.and("tablenumber", "!=", " ");
            evt.getCustomQFilters().add(filter);
        }
    }

    /**
     * Returns the selected analysis system, or shows a tip asking the user to choose one and
     * returns null.
     */
    private DynamicObject getSystem() {
        DynamicObject dy = (DynamicObject) this.getModel().getValue(KEY_ANASYSTEM);
        if (dy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“分析体系”。", "IBAIndexTreeSchemaEdit_0", "macc-iba-formplugin", new Object[0]));
            return null;
        } else {
            return dy;
        }
    }
}
