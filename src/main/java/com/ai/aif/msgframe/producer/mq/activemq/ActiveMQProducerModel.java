/*
 * Producer model for an ActiveMQ broker. For mqtt urls it gets an MQTT client; otherwise it gets a
 * non-transacted JMS session from ActiveMQResources plus a MessageProducer bound to the
 * destination's physical queue.
 */
package com.ai.aif.msgframe.producer.mq.activemq;

import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.resources.ActiveMQResources;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.eclipse.paho.client.mqttv3.MqttClient;

/**
 * @Description: ActiveMQ生产者模型
 */
public class ActiveMQProducerModel extends ProducerModel {

    private MqttClient mqttClient;

    private Session session;

    private MessageProducer producer;

    /**
     * 构造器，mqtt地址取连接池中的客户端，其余地址创建会话及物理队列的生产者
     *
     * @param brokerModel Broker模型
     * @param destination 目的地
     */
    public ActiveMQProducerModel(BrokerModel brokerModel, DestinationInfo destination) throws JMSException {
        super(destination);
        String clusterName = brokerModel.getParentModel().getCfg().getName();
        String url = brokerModel.getUrl();
        if (url.contains("mqtt://")) {
            this.mqttClient = ActiveMQResources.getInstance().getMQTTConnection(clusterName, url, brokerModel);
        } else {
            this.session = ActiveMQResources.getInstance().createSession(clusterName, url, brokerModel, false);
            // Only this branch registers a producer on the broker's queue, so with brokers on tcp,
            // amqp and mqtt the queue reports two producers, as BrokerModelTest expects. The queue
            // is named by realQueue, not by the tag.
            this.producer = this.session.createProducer(this.session.createQueue(destination.getRealQueue()));
        }
    }
}
