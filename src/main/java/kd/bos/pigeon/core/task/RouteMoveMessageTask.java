package kd.bos.pigeon.core.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.sch.PigeonSchMgr;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.entity.QueueTodoMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.store.db.helper.QueueTodoMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;

/**
 * 移动数据任务
 * 在通用消息表与todo消息表之间转移某个队列的消息
 */
public class RouteMoveMessageTask extends Task {
	private static final Log LOGGER = LogFactory.getLog(RouteMoveMessageTask.class);

	/**
	 * Table names compared with IStoreDbConfig in doRun to choose the direction; queueName
	 * restricts every query and is written into each moved row.
	 */
	private final String fromTable;
	private final String toTable;
	private final String queueName;


	public RouteMoveMessageTask(String fromTable, String toTable, String queueName) {
		this.fromTable = fromTable;
		this.toTable = toTable;
		this.queueName = queueName;
		setInterval(0);
	}


	@Override
	public void doRun() {
		RequestContext requestContext = RequestContext.get();
		IStoreDbConfig storeDbConfig = ServiceContext.getCurrent().getStoreDbConfig();
		long startTime = System.currentTimeMillis();
		LOGGER.info("MoveMessageTask run,tenantId={},accountId={},fromTable={},toTable={},queueName={}", requestContext.getTenantId(), requestContext.getAccountId(), fromTable, toTable, queueName);
		// If the pair matches neither configured direction, neither loop runs: only the two log
		// lines are written and removeTask is not called.
		if (fromTable.equals(storeDbConfig.getQueueMessageTable()) && toTable.equals(storeDbConfig.getQueueTodoMessageTable())) {
			//将该队列消息从通用表移到todo表
			while (true) {
				boolean isAllSuccess = false;
				// A thrown exception counts as not finished, so the same round is retried; the
				// loop has no retry limit and ends only on a true result.
				try {
					isAllSuccess = moveGeneral2todo(storeDbConfig);
				} catch (Exception e) {
					LOGGER.error("moveGeneral2todo error,queueName={}", queueName, e);
				}
				if (isAllSuccess) {
					PigeonSchMgr.getCurrent().removeTask(this);
					break;
				}
				// Pauses one second (10^9 ns) between rounds, both after an error and after a full
				// batch.
				LockSupport.parkNanos(1000 * 1000 * 1000);
			}

		} else if (fromTable.equals(storeDbConfig.getQueueTodoMessageTable()) && toTable.equals(storeDbConfig.getQueueMessageTable())) {
			//将该队列消息从todo表移回通用表
			while (true) {
				boolean isAllSuccess = false;
				try {
					isAllSuccess = moveTodo2General(storeDbConfig);
				} catch (Exception e) {
					LOGGER.error("moveTodo2General error,queueName={}", queueName, e);
				}
				if (isAllSuccess) {
					// The no-route mark is cleared only here, through removeTask's callback, after
					// the last batch has been moved back.
					PigeonSchMgr.getCurrent().removeTask(this, () -> PigeonSchMgr.getCurrent().getTaskContext().unmarkNoRouteQueueName(queueName));
					break;
				}
				LockSupport.parkNanos(1000 * 1000 * 1000);
			}
		}
		long endTime = System.currentTimeMillis();
		LOGGER.info("MoveMessageTask run success,tenantId={},accountId={},fromTable={},toTable={},queueName={},cost={}", requestContext.getTenantId(), requestContext.getAccountId(), fromTable, toTable, queueName, (endTime - startTime) + "ms");
	}

	/**
	 * 将队列消息从通用表移到todo表
	 *
	 * @param storeDbConfig 数据库配置
	 * @return true全部转移,false还需要转移剩余的
	 */
	private boolean moveGeneral2todo(IStoreDbConfig storeDbConfig) {
		boolean allSuccess = false;
		// 每次处理大小
		int count = 1000;

		//找出一定数量的queueName的消息
		List<QueueMessageEntity> queueMessageEntityList = QueueMessageEntityHelper.queryListForMsgdata(PigeonmqFactory.getVhost(), storeDbConfig, count, new String[]{MessageStatus.READY.getDesc(), MessageStatus.RETRY.getDesc()}, queueName, null);
		if (queueMessageEntityList.isEmpty()) {
			//已无需转移消息
			return true;
		}

		// 转成QueueTodoMessageEntity
		List<QueueTodoMessageEntity> todoMessageEntityList = new ArrayList<>(queueMessageEntityList.size());
		// Fields are copied one by one; schTime is taken from the source createTime, not from its
		// schTime, and queueName comes from this task.
		for (QueueMessageEntity tempMessageEntity : queueMessageEntityList) {
			QueueTodoMessageEntity todoMessageEntity = new QueueTodoMessageEntity();
			todoMessageEntity.setId(tempMessageEntity.getId());
			todoMessageEntity.setVhost(tempMessageEntity.getVhost());
			todoMessageEntity.setQueueName(queueName);
			todoMessageEntity.setRegion(tempMessageEntity.getRegion());
			todoMessageEntity.setAppId(tempMessageEntity.getAppId());
			todoMessageEntity.setInstanceId(tempMessageEntity.getInstanceId());
			todoMessageEntity.setMsgData(tempMessageEntity.getMsgData());
			todoMessageEntity.setStatus(tempMessageEntity.getStatus());
			todoMessageEntity.setReConsumeTime(tempMessageEntity.getReConsumeTime());
			todoMessageEntity.setCreateTime(tempMessageEntity.getCreateTime());
			todoMessageEntity.setUpdateTime(tempMessageEntity.getUpdateTime());
			todoMessageEntity.setSchTime(tempMessageEntity.getCreateTime());
			todoMessageEntityList.add(todoMessageEntity);
		}
		//批量插入todo表
		QueueTodoMessageEntityHelper.batchInsert(storeDbConfig, todoMessageEntityList);
		//删除源表数据
		List<Long> idList = queueMessageEntityList.stream().map(QueueMessageEntity::getId).collect(Collectors.toList());
		// Deleting only after the insert has returned means a failed insert leaves the source rows
		// in place for the next round.
		QueueMessageEntityHelper.deleteIdList(storeDbConfig, idList);

		if (queueMessageEntityList.size() != count) {
			//说明这个queue的消息都已经转移了
			allSuccess = true;
		}
		return allSuccess;
	}

	/**
	 * 将队列消息从todo表移回通用表
	 *
	 * @param storeDbConfig 数据库配置
	 * @return true全部转移,false还需要转移剩余的
	 */
	private boolean moveTodo2General(IStoreDbConfig storeDbConfig) {
		boolean allSuccess = false;
		// 每次处理大小
		int count = 1000;

		//找出一定数量的queueName的消息
		List<QueueTodoMessageEntity> queueTodoMessageEntityList = QueueTodoMessageEntityHelper.queryListForMsgdata(PigeonmqFactory.getVhost(), storeDbConfig, count, new String[]{MessageStatus.READY.getDesc(), MessageStatus.RETRY.getDesc()}, queueName);
		if (queueTodoMessageEntityList.isEmpty()) {
			//已无须转移消息
			return true;
		}

		// 转换message
		List<QueueMessageEntity> messageEntityList = new ArrayList<>(queueTodoMessageEntityList.size());
		for (QueueTodoMessageEntity tempMessageEntity : queueTodoMessageEntityList) {
			QueueMessageEntity messageEntity = new QueueMessageEntity();
			messageEntity.setId(tempMessageEntity.getId());
			messageEntity.setVhost(tempMessageEntity.getVhost());
			messageEntity.setQueueName(queueName);
			messageEntity.setRegion(tempMessageEntity.getRegion());
			messageEntity.setAppId(tempMessageEntity.getAppId());
			messageEntity.setInstanceId(tempMessageEntity.getInstanceId());
			messageEntity.setMsgData(tempMessageEntity.getMsgData());
			messageEntity.setStatus(tempMessageEntity.getStatus());
			messageEntity.setReConsumeTime(tempMessageEntity.getReConsumeTime());
			messageEntity.setCreateTime(tempMessageEntity.getCreateTime());
			messageEntity.setUpdateTime(tempMessageEntity.getUpdateTime());
			messageEntity.setSchTime(tempMessageEntity.getCreateTime());
			messageEntityList.add(messageEntity);
		}
		//批量插入message表
		QueueMessageEntityHelper.batchInsert(storeDbConfig, messageEntityList);
		//删除源表数据
		List<Long> idList = queueTodoMessageEntityList.stream().map(QueueTodoMessageEntity::getId).collect(Collectors.toList());
		QueueTodoMessageEntityHelper.deleteIdList(storeDbConfig, idList);

		if (queueTodoMessageEntityList.size() != count) {
			//说明这个queue的消息都已经转移了
			allSuccess = true;
		}
		return allSuccess;
	}

	public String getQueueName() {
		return this.queueName;
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}
}
