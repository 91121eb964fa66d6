/*
 * Consumer model for an ActiveMQ broker that obtains its transport from ActiveMQResources when it
 * is built: an MQTT client for mqtt urls, otherwise a JMS session. The session or client is only
 * held here; this class creates no JMS consumer.
 */
package com.ai.aif.msgframe.consumer.mq.activemq;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.resources.ActiveMQResources;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;

import javax.jms.JMSException;
import javax.jms.Session;

import org.eclipse.paho.client.mqttv3.MqttClient;

/**
 * @Description: ActiveMQ消费者模型，订阅由订阅任务完成
 */
public class ActiveMQConsumerModel extends ConsumerModel {

    private MqttClient mqttClient;

    private Session session;

    /**
     * 构造器，mqtt地址取连接池中的客户端，其余地址创建会话
     *
     * @param brokerModel Broker模型
     * @param destination 目的地
     */
    public ActiveMQConsumerModel(BrokerModel brokerModel, DestinationInfo destination) throws JMSException {
        super(destination);
        String clusterName = brokerModel.getParentModel().getCfg().getName();
        String url = brokerModel.getUrl();
        if (url.contains("mqtt://")) {
            this.mqttClient = ActiveMQResources.getInstance().getMQTTConnection(clusterName, url, brokerModel);
        } else {
            this.session = ActiveMQResources.getInstance().createSession(clusterName, url, brokerModel, false);
        }
    }
}
