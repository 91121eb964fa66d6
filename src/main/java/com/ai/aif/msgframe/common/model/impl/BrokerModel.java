/*
 * Represents one broker URL inside a cluster and owns the producer and consumer models built for
 * it. The constructor copies URL, user and password from the cluster's URL entry and calls init.
 * init loads producer and consumer classes by name from the cluster's MQ type, asks the
 * destination rule and then the canary rule for the destination list, and builds one producer and
 * one consumer per destination by reflection. handleDisconnection and handleReconnect edit the two
 * lists and report state changes up to the parent ClusterModel. For ActiveMQ, a connection failure
 * during construction schedules a reconnect task on a static pool shared by all brokers.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.health.StateHandler;
import com.ai.aif.msgframe.common.model.IMsgframeModel;
import com.ai.aif.msgframe.common.route.ICanaryRule;
import com.ai.aif.msgframe.common.route.IDestinationRule;
import com.ai.aif.msgframe.common.route.impl.DefaultCanaryRule;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.thread.ActivemqReconnectPoolTask;
import com.ai.aif.msgframe.common.thread.ThreadFactoryImpl;
import com.asiainfo.msgframe.Clusters;
import com.asiainfo.msgframe.Destination;

import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jms.JMSException;

import org.apache.activemq.transport.TransportDisposedIOException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: Broker模型
 */
public class BrokerModel extends StateHandler {

    /**
     * 日志
     */
    private static final Logger logger = LoggerFactory.getLogger(BrokerModel.class);

    private String url;

    private String user;

    private String password;

    private ClusterModel parentModel;

    private List<ProducerModel> producers = new ArrayList<ProducerModel>();

    private List<ConsumerModel> consumers = new ArrayList<ConsumerModel>();

    /**
     * Holds one pending task from registerSubscribeTask. runSubscribeTask runs it at most once and
     * then clears it.
     */
    private Runnable subscribeTaskAfterConnect = null;

    /**
     * ActiveMQ连接失败后异步重连的线程池
     */
    private static ExecutorService MQ_RECONNECT_POOL = Executors.newFixedThreadPool(4, new ThreadFactoryImpl("Check_DownBroker"));
    /**
     * 构造器
     *
     * @param parentModel 所属群组模型
     * @param url         url定义接口
     */
    public BrokerModel(ClusterModel parentModel, Clusters.Cluster.Url url) throws MsgFrameClientException {
        this.url = url.getStringValue();
        this.user = url.getUser();
        this.password = url.getPassword();
        this.parentModel = parentModel;
        try {
            // init logs and swallows every failure except InvocationTargetException, so only an
            // error thrown by a producer or consumer constructor reaches here. The BrokerModel is
            // still created, with whatever models were added before the failure.
            this.init();
        } catch (InvocationTargetException e) {
            logger.error("创建生产者和消费者连接失败，broker=" + this, e);
            if (this.parentModel.getCfg().getType().toString().toLowerCase().equals("activemq")) {
                // Reconnect is scheduled only for ActiveMQ, and only when the wrapped exception is
                // a JMSException caused by a refused connection, a disposed transport or a socket
                // timeout. Any other failure is only logged.
                if (e.getTargetException() instanceof JMSException &&
                        (e.getTargetException().getCause() instanceof ConnectException || e.getTargetException().getCause() instanceof TransportDisposedIOException || e.getTargetException().getCause() instanceof SocketTimeoutException)) {
                    logger.error("mq=activemq时，启动异步线程每5秒尝试重新连接，broker=" + this);
                    // The task receives this model. The pool is static, so every broker shares its
                    // four threads.
                    MQ_RECONNECT_POOL.execute(new ActivemqReconnectPoolTask(this));
                }
            }
        }
    }

    /**
     * 初始化Broker模型
     */
    public void init() throws InvocationTargetException {
        // Destination settings come from the cluster's parent model, while the MQ type comes from
        // the cluster's own config.
        Destination destination = parentModel.getParentModel().getCfg();

        String mqType = parentModel.getCfg().getType().toString();
        // Only "activemq" is rewritten, to fix the class-name casing. For example, type activemq
        // yields com.ai.aif.msgframe.producer.mq.activemq.ActiveMQProducerModel. Other types are
        // lowercased for the package and used unchanged for the class prefix.
        if (mqType.equals("activemq")) {
            mqType = "ActiveMQ";
        }
        String producerClassName = "com.ai.aif.msgframe.producer.mq." + mqType.toLowerCase() + "." + mqType + "ProducerModel";
        String consumerClassName = "com.ai.aif.msgframe.consumer.mq." + mqType.toLowerCase() + "." + mqType + "ConsumerModel";
        try {
            // Both classes need a public (BrokerModel, DestinationInfo) constructor. A missing
            // class or constructor falls to the generic catch and is only logged.
            Class producerClass = Class.forName(producerClassName);
            Class consumerClass = Class.forName(consumerClassName);

            // 获取目的地规则类
            IDestinationRule rule = (IDestinationRule) (Class.forName(destination.getRuleClass()).newInstance());
            // The rule class named in the destination config is instantiated anew on each init
            // call and supplies the base destination list.
            List<DestinationInfo> bos = rule.makeDestinations(parentModel.getParentModel());

            // 使用金丝雀流量规则
            ICanaryRule canaryRule = (ICanaryRule) (DefaultCanaryRule.getCanaryRuleImplClass().newInstance());
            // The canary rule's result replaces bos, so producers and consumers are built from the
            // canary-adjusted destinations.
            bos = canaryRule.makeDestinations(parentModel.getParentModel(), bos);

            ProducerModel producerModel = null;
            ConsumerModel consumerModel = null;
            // A pair is added only after both of its constructors succeed, so after init both
            // lists have one entry per destination, in the same order.
            for (DestinationInfo bo : bos) {
                producerModel = (ProducerModel) producerClass.getConstructor(BrokerModel.class, DestinationInfo.class).newInstance(this, bo);
                consumerModel = (ConsumerModel) consumerClass.getConstructor(BrokerModel.class, DestinationInfo.class).newInstance(this, bo);
                this.producers.add(producerModel);
                this.consumers.add(consumerModel);
            }
        } catch (InvocationTargetException e) {
            // Rethrown so the constructor can inspect the target exception and decide whether to
            // reconnect.
            throw e;
        } catch (Exception e) {
            logger.error("创建生产者和消费者连接失败", e);
        }
    }

    /**
     * 登记后续订阅任务
     *
     * @param runnable
     */
    public void registerSubscribeTask(Runnable runnable) {
        this.subscribeTaskAfterConnect = runnable;
    }

    /**
     * 执行订阅任务
     */
    public void runSubscribeTask() {
        // 执行订阅任务
        if (this.subscribeTaskAfterConnect != null) {
            // Runs on the calling thread. The field is cleared only after run returns normally, so
            // an exception leaves the task registered.
            this.subscribeTaskAfterConnect.run();
            this.subscribeTaskAfterConnect = null;
        }
    }

    /**
     * 获得Activemq重连线程池
     * @return
     */
    public static ExecutorService getMqReconnectPool(){
        // Returns the same static pool the constructor uses. After shutDownPools this returns
        // null.
        return MQ_RECONNECT_POOL;
    }

    /**
     * 获取所有生产者模型
     *
     * @return 所有生产者模型
     */
    public List<ProducerModel> getProducers() {
        return this.producers;
    }

    /**
     * 获取所有消费者模型
     *
     * @return 所有消费者模型
     */
    public List<ConsumerModel> getConsumers() {
        return this.consumers;
    }

    /**
     * 关闭ActiveMQ重连线程池
     */
    protected void shutDownPools(){
        // shutdownNow interrupts any running reconnect tasks. The static reference is then
        // dropped, so later calls skip this block.
        if(MQ_RECONNECT_POOL != null && !MQ_RECONNECT_POOL.isShutdown()){
            try{
                MQ_RECONNECT_POOL.shutdownNow();
                MQ_RECONNECT_POOL = null;
            }catch(Exception e){
                logger.error("ActiveMQ重试线程池关闭异常", e);
            }
        }
    }


    /**
     * 处理断线
     *
     * @param model 消息框架模型
     */
    protected void handleDisconnection(IMsgframeModel model) {

        // 区分生产者模型
        if (model instanceof ProducerModel && this.producers.contains(model)) {

            // 从生产者列表移除
            this.producers.remove(model);

            // 向上级报告断线
            if (this.producers.size() == 0) {
                // The broker is reported down to the cluster only when its last producer is
                // removed. Consumers that remain do not keep it marked up.
                this.parentModel.handleDisconnection(this);
            }
        } else {
            // Any model that is not a listed producer ends up here. Consumers are removed without
            // notifying the parent.
            this.consumers.remove(model);
        }
    }

    /**
     * 处理重连
     *
     * @param model 消息框架模型
     */
    protected void handleReconnect(IMsgframeModel model) {

        // A producer that is already listed is ignored, so repeated reconnect events neither
        // duplicate it nor notify the parent again.
        if (model instanceof ProducerModel) {
            if (this.producers.contains(model)) {
                return;
            }

            // Each producer that is newly re-added reports the broker as reconnected, even if
            // other producers were still present.
            this.producers.add((ProducerModel) model);

            // 向上级汇报连接状态
            this.parentModel.handleReconnect(this);
        } else {
            // Consumers are appended without a duplicate check and without notifying the parent.
            this.consumers.add((ConsumerModel) model);
        }
    }

    /**
     * 获取broker的url
     *
     * @return broker的url
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * 获取所属Cluster的模型
     *
     * @return 群组模型
     */
    public ClusterModel getParentModel() {
        return this.parentModel;
    }

    /**
     * 获取用户名
     *
     * @return 用户名
     */
    public String getUser() {
        return this.user;
    }

    /**
     * 获取密码
     *
     * @return 密码
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * 查找生产者模型
     *
     * @param tag 标识
     * @return 返回生产者模型
     * @throws MsgFrameClientException
     */
    public ProducerModel findProducer(String tag, int index) throws MsgFrameClientException {
        ProducerModel model = null;
        // Scans every producer and keeps the last one whose tag and index both match. tag must be
        // non-null because equals is called on it.
        for (ProducerModel producer : producers) {
            if (tag.equals(producer.getTag()) && producer.getIndex() == index) {
                model = producer;
            }
        }
        // When nothing matches, the method throws instead of returning null, so callers get either
        // a producer or an exception.
        if (model == null) {
            logger.error("找不到Broker：" + this.toString() + "下的" + this.toString() + " tag:" + tag + " index:" + index + "生产者信息");
            throw new MsgFrameClientException("找不到Broker：" + this.toString() + "下的" + this.toString() + " tag:" + tag + " index:" + index + "生产者信息");
        }
        return model;
    }

    public String toString() {
        // Used in log and exception messages. It starts with the cluster's own string, so it needs
        // a non-null parent.
        return getParentModel().toString() + " [broker url]" + url;
    }

    /**
     * 查找消费者模型列表
     *
     * @param tags              子主题数组
     * @param consumerModelList 消费者模型列表
     */
    public void findConsumerModel(List<ConsumerModel> consumerModelList, String[] tags) throws MsgFrameClientException {
        // Appends into the caller's list and checks each tag separately: the list must grow for
        // every tag. Example: with consumers tagged A and B, tags {"A","C"} append A and then
        // throw for C, leaving A in the list.
        for (String tag : tags) {
            int size = consumerModelList.size();
            for (ConsumerModel consumer : consumers) {
                // Tags are trimmed before comparison. "*" adds every consumer, and a consumer
                // matched by two tags is added twice.
                if ("*".equals(tag.trim())) {//tag为*通配时加入
                    consumerModelList.add(consumer);
                    continue;
                }
                if (consumer.getTag().equals(tag.trim())) {
                    consumerModelList.add(consumer);
                }
            }
            if (size == consumerModelList.size()) {
                logger.error(this.getParentModel().getParentModel().getSubject() + "主题找不到单个过滤条件" + tag);
                throw new MsgFrameClientException(this.getParentModel().getParentModel().getSubject() + "主题找不到单个过滤条件" + tag);
            }
        }
    }

    /**
     * 查找消费者模型列表
     *
     * @param physicalQueue     物理队列列表
     * @param consumerModelList 消费者模型列表
     */
    public void findConsumerModel(List<ConsumerModel> consumerModelList, List<String> physicalQueue) throws MsgFrameClientException {
        // Unlike the tag overload, this checks once for the whole list. It throws only if no
        // consumer's real queue appears in physicalQueue.
        int size = consumerModelList.size();
        for (ConsumerModel consumer : consumers) {
            if (physicalQueue.contains(consumer.getRealQueue())) {
                consumerModelList.add(consumer);
            }
        }
        if (size == consumerModelList.size()) {
            logger.error(this.getParentModel().getParentModel().getSubject() + "主题找不到单个过滤条件,physicalQueue=" + physicalQueue);
            throw new MsgFrameClientException(this.getParentModel().getParentModel().getSubject() + "主题找不到单个过滤条件,physicalQueue=" + physicalQueue);
        }
    }
}
