/*
 * An output-node action that turns the upstream tool results in its string parameter map into
 * render jobs and starts the queue that renders them. It parses fetchData, groups the rows by each
 * row's agent code, hands any attribution results to AdtributorIndexFetchHelper, and adds one or
 * more BizRenderInfo jobs per agent through InvokeRenderHelper. Only after all jobs are queued
 * does it call startBizAgentQueue with the error text and any attribution tips. It always returns
 * an empty map.
 */
package kd.macc.iba.diagnosis.render;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.macc.iba.diagnosis.dto.BizRenderInfo;
import kd.macc.iba.diagnosis.enums.AgentEnum;
import kd.macc.iba.diagnosis.fecthindex.AdtributorIndexFetchHelper;
import kd.macc.iba.diagnosis.model.AdtriFetchResult;
import kd.macc.iba.diagnosis.msg.AgentMsg;
import kd.macc.iba.diagnosis.msg.ErrorMessageMsg;

/**
 * 处理上游返回的工具输出结果
 * 发送本输出结点所有Agent的消息体
 */
public class PrepareRenderNewUtil implements IGPTAction {
    private static final Log logger = LogFactory.getLog(PrepareRenderNewUtil.class);
    private static final String QING_FETCHDATA = "qing_render";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {

        // 通用参数
        String runId = map.get("runId");
        String identifyType = map.get("identifyType");
        String userInput = map.get("userInput");
        String chatSessionId = map.get("chatSessionId");
        // 各分析所需的业务参数
        String fetchDataStr = map.get("fetchData");
        String adtriResultString = map.get("adtriResults");
        String adtriTipList = map.get("adtriTipList");
        String errorMsg = map.get("errorMsg");
        String statisticsMapStr = map.get("statisticsMap");
        String statisticsParamStr  = map.get("statisticsParam");
        JSONObject statisticsMap = JSONObject.parseObject(statisticsMapStr);
        JSONObject statisticsParam = JSONObject.parseObject(statisticsParamStr);

        //数据准备
        List<Map> fetchData = JSONArray.parseArray(fetchDataStr,Map.class);
        // Iteration order of this HashMap sets the order in which agents are enqueued below.
        Map<AgentEnum,List<Map<String,Object>>>  dataMap = new HashMap<>(1);
        fetchData.stream().forEach(v->{
            // The code is read as text through + "", so a row without agentenum is looked up with
            // the string "null".
            AgentEnum agentenum = AgentEnum.getEnumByCode(v.get("agentenum")+"");
            dataMap.computeIfAbsent(agentenum,k->new ArrayList<>()).add(v);
        });
        logger.info("<wf_cwzdfx>--进入输出结点，需要输出个数：{}，分别是：{}",dataMap.size(),dataMap.keySet());

        //数据输出
        if(!StringUtils.isEmpty(adtriResultString)) {
            logger.info("<wf_cwzdfx>--进入输出结点，归因结果：{}", adtriResultString);
            List<AdtriFetchResult> adtriResults = JSONArray.parseArray(adtriResultString,AdtriFetchResult.class);
            // Attribution results are queued here, before startBizAgentQueue runs at the end.
            AdtributorIndexFetchHelper.addBizAgentQueue(chatSessionId,runId,adtriResults,userInput);
        }

        // 当前输出结点执行
        dataMap.forEach((k,v)->{
            switch (k){
                case FIA:
                    // FIA rows are split by analysis_type, with a missing type grouped under an
                    // empty string, and each group becomes one job that carries the statistics
                    // data. For example, rows typed A, A, B give two jobs.
                    Map<Object, List<Map<String, Object>>> group = v.stream().collect(Collectors.groupingBy(e->Optional.ofNullable(e.get("analysis_type")).orElse("")));
                    group.forEach((key,value)->{
                        InvokeRenderHelper.addBizAgentQueue(
                                new BizRenderInfo(chatSessionId,runId,identifyType,userInput,k,value,statisticsMap,statisticsParam)
                        );
                    });
                    break;
                // All OPFR rows go into a single job.
                case OPFR:
                    InvokeRenderHelper.addBizAgentQueue(
                            new BizRenderInfo(chatSessionId,runId,identifyType,userInput,k,v)
                    );
                    break;
                default:
                    // Any other agent gets one job per row, so three rows give three jobs.
                    v.forEach(a->{
                        InvokeRenderHelper.addBizAgentQueue(
                                new BizRenderInfo(chatSessionId,runId,identifyType,userInput,k,Collections.singletonList(a))
                        );
                    });
                    break;
            }
        });

        List<AgentMsg> adtriTipListArray = new ArrayList<>(1);
        if(!StringUtils.isEmpty(adtriTipList)){
            // Tips are parsed as ErrorMessageMsg and passed on as AgentMsg; startBizAgentQueue
            // sends them and stores them for history, at most once per run.
            List<ErrorMessageMsg> errorMessageMsgs = JSONArray.parseArray(adtriTipList,ErrorMessageMsg.class);
            adtriTipListArray.addAll(errorMessageMsgs);
        }
        //开始输出
        InvokeRenderHelper.startBizAgentQueue(chatSessionId, runId, errorMsg,adtriTipListArray);
        return Collections.emptyMap();
    }


}
