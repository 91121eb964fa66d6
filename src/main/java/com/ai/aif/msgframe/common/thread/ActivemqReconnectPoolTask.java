/*
 * Retry loop for a BrokerModel whose connection failed. It waits five seconds, calls init, and
 * repeats as long as init throws InvocationTargetException. After the first successful init it
 * logs, runs the broker's registered subscribe task once and ends.
 */
package com.ai.aif.msgframe.common.thread;

import com.ai.aif.msgframe.common.model.impl.BrokerModel;

import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: ActiveMQ重连任务，每5秒重新初始化Broker模型，成功后执行登记的订阅任务
 */
public class ActivemqReconnectPoolTask implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(ActivemqReconnectPoolTask.class);

    private static final long RETRY_INTERVAL = 5000L;

    private final BrokerModel brokerModel;

    /**
     * 构造器
     *
     * @param brokerModel 连接失败的Broker模型
     */
    public ActivemqReconnectPoolTask(BrokerModel brokerModel) {
        this.brokerModel = brokerModel;
    }

    public void run() {
        while (true) {
            try {
                // Because the sleep comes first, the earliest retry is five seconds after the task
                // starts; an interrupt during the sleep ends the task without running the
                // subscribe task.
                Thread.sleep(RETRY_INTERVAL);
                this.brokerModel.init();
            } catch (InterruptedException e) {
                return;
            } catch (InvocationTargetException e) {
                // Logs the cause unwrapped from the reflection exception; runtime exceptions from
                // init are not caught and end the thread.
                logger.error("重新连接失败，5秒后重试，broker=" + this.brokerModel, e.getTargetException());
                continue;
            }
            logger.info("重新连接成功，broker=" + this.brokerModel);
            this.brokerModel.runSubscribeTask();
            return;
        }
    }
}
