package kd.bos.pigeon.core.task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.entity.QueueTodoMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.store.db.helper.QueueTodoMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.util.CollectionUtils;

public class ClearMessageTask extends Task {

    private static final Log LOGGER = LogFactory.getLog(ClearMessageTask.class);

    /**
     * Scheduled at the fixed clear interval from the start.
     */
    public ClearMessageTask() {
        setInterval(PigeonConstant.MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_VALUE);
    }

    @Override
    public void doRun() {
        long startTime = System.currentTimeMillis();
        // 1天前
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        Date oneDayAgoDate = calendar.getTime();

        IStoreDbConfig storeDbConfig = ServiceContext.getCurrent().getStoreDbConfig();
        // 1.删除失败消息
        RequestContext requestContext = RequestContext.get();
        // The request context is captured up front so the final log reports its tenant and
        // account.
        int totalDeleteMsgSize = 0;
        // Caps a run at 30 queries of 1000, up to 30000 failed messages; a larger backlog is left
        // for later runs.
        for (int i = 0; i < 30; i++) {
            // No offset is passed, so each pass takes whatever failed messages still match after
            // the previous deletes.
            List<QueueMessageEntity> messageEntityList = QueueMessageEntityHelper.queryList(PigeonmqFactory.getVhost(), storeDbConfig, 1000, new String[]{MessageStatus.FAILED.getDesc()});
            if (CollectionUtils.isEmpty(messageEntityList)) {
                break;
            }
            List<Long> idList = new ArrayList<>(messageEntityList.size());
            for (QueueMessageEntity tempMessageEntity : messageEntityList) {
                idList.add(tempMessageEntity.getId());
            }
            int deleteMsgSize = QueueMessageEntityHelper.deleteIdList(storeDbConfig, idList);
            // Adds the count the delete returns, not the number of ids sent.
            totalDeleteMsgSize = totalDeleteMsgSize + deleteMsgSize;
        }

        // 2.删除todo表一天前的数据
        int totalDeleteTodoMsgSize = 0;
        for (int i = 0; i < 30; i++) {
            List<QueueTodoMessageEntity> todoMessageEntityList = QueueTodoMessageEntityHelper.queryList(PigeonmqFactory.getVhost(), storeDbConfig, 1000, oneDayAgoDate);
            if (CollectionUtils.isEmpty(todoMessageEntityList)) {
                break;
            }
            List<Long> idList = new ArrayList<>(todoMessageEntityList.size());
            for (QueueTodoMessageEntity tempMessageEntity : todoMessageEntityList) {
                idList.add(tempMessageEntity.getId());
            }
            int deleteTodoMsgSize = QueueTodoMessageEntityHelper.deleteIdList(storeDbConfig, idList);
            totalDeleteTodoMsgSize = totalDeleteTodoMsgSize + deleteTodoMsgSize;
        }
        long endTime = System.currentTimeMillis();
        LOGGER.info("ClearMessageTaskSuccess,tenantId={},accountId={},deleteMsgSize={},deleteTodoMsgSize={},cost={}", requestContext.getTenantId(), requestContext.getAccountId(), totalDeleteMsgSize, totalDeleteTodoMsgSize, (endTime - startTime) + "ms");
        // The interval is reapplied after every run.
        setInterval(PigeonConstant.MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_VALUE);
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }
}
