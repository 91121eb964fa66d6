/*
 * Keeps process-wide caches of JMS connection factories, pooled JMS connections and pooled MQTT
 * clients for brokers, reached through a lazily created singleton. Connection pools are keyed by
 * cluster name plus URL and built once under a lock with a double-checked lookup, sized by the
 * cluster's pool size. Each BrokerModel is then mapped to one pooled entry by its hash code.
 * getConnection obtains factories from getConnectionFactory, which picks the ActiveMQ client for
 * tcp URLs and the Qpid JMS client for amqp URLs. createSession, resetTranPortFailedConn,
 * stopConnection and clearConnResources all work on the same static JMS connection map.
 */
package com.ai.aif.msgframe.common.resources;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.util.InetAddressUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.util.ClassLoadingAwareObjectInputStream;
import org.apache.activemq.util.IdGenerator;
import org.apache.qpid.jms.JmsConnectionFactory;
import org.apache.qpid.jms.policy.JmsDefaultDeserializationPolicy;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: activemq资源类
 */
public class ActiveMQResources {

    /**
     * 日志
     */
    private static final Logger log = LoggerFactory.getLogger(ActiveMQResources.class);

    /**
     * 连接工厂缓存
     */
    private static volatile Map<String, ConnectionFactory> CONNECTION_FACTORY_MAP = new HashMap<>();


    /**
     * 连接缓存
     */
    private static volatile ConcurrentHashMap<String, List<Connection>> CONN_MAP = new ConcurrentHashMap();

    /**
     * MQTT连接缓存
     */
    private static volatile ConcurrentHashMap<String, List<MqttClient>> MQTT_CONN_MAP = new ConcurrentHashMap();

    /**
     * 客户端id生成器
     */
    private final IdGenerator clientIdGenerator = new IdGenerator();

    /**
     * 获取连接工厂，按url缓存，使用broker配置的用户名和密码
     * @param url
     * @param user
     * @param password
     * @return
     */
    private ConnectionFactory getConnectionFactory(String url, String user, String password){

        // Double-checked caching: the first containsKey avoids the lock once a URL is cached. The
        // second check, under the lock, keeps two threads from each creating a factory for one
        // URL.
        if(!CONNECTION_FACTORY_MAP.containsKey(url)){
            synchronized(CONNECTION_FACTORY_MAP){
                // double check解决同步和阻塞
                if(!CONNECTION_FACTORY_MAP.containsKey(url)){
                    if (url.contains("tcp://")) {
                        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(user, password, url);
                        // Sends time out after 3000 ms. Trust-all is off, so object messages
                        // deserialize only classes from the client's trusted package list.
                        connectionFactory.setSendTimeout(3000);
                        connectionFactory.setTrustAllPackages(false);
                        CONNECTION_FACTORY_MAP.put(url, connectionFactory);
                    } else if (url.contains("amqp://")) {
                        // The Qpid client serves amqp URLs. Its default deserialization policy is
                        // cast to the concrete class so that an allow list can be set on it.
                        JmsConnectionFactory connectionFactory = new JmsConnectionFactory(user, password, url);
                        // 对象消息只反序列化与ActiveMQ相同的可信包
                        ((JmsDefaultDeserializationPolicy) connectionFactory.getDeserializationPolicy()).setAllowList(String.join(",", ClassLoadingAwareObjectInputStream.serializablePackages));
                        CONNECTION_FACTORY_MAP.put(url, connectionFactory);
                    } else if (url.contains("mqtt://")) {
                        // mqtt不使用连接工厂
                    }
                    // Runs for every scheme. For mqtt or unknown URLs nothing is stored, so the
                    // final get returns null and each later call repeats the check.
                    log.info("创建连接工厂成功，连接工厂信息：" + url);
                }
            }
        }
        return CONNECTION_FACTORY_MAP.get(url);
    }

    /**
     * 获取MQTT连接
     * @param clusterName
     * @param url
     * @param brokerModel
     * @return
     * @throws JMSException
     */
    public MqttClient getMQTTConnection(String clusterName, String url, BrokerModel brokerModel) throws JMSException {
        String connKey = clusterName + "_" + url;
        if(!MQTT_CONN_MAP.containsKey(connKey)){
            synchronized(MQTT_CONN_MAP){
                if(!MQTT_CONN_MAP.containsKey(connKey)){
                    int poolSize = brokerModel.getParentModel().getCfg().getPoolSize();
                    List<MqttClient> connList = new CopyOnWriteArrayList<MqttClient>();
                    // Tries poolSize clients. A failed connect is logged and skipped, so the pool
                    // may hold fewer clients than configured.
                    for (int i = 0; i < poolSize; i++) {
                        // Clean session, a 10-second connect timeout and a 20-second keep-alive;
                        // Paho takes both values in seconds.
                        MqttConnectOptions options = new MqttConnectOptions();
                        options.setCleanSession(true);
                        options.setConnectionTimeout(10);
                        options.setKeepAliveInterval(20);
                        options.setUserName(brokerModel.getUser());
                        // The password is set only when present; the user name is passed as given.
                        if (brokerModel.getPassword() != null) {
                            options.setPassword(brokerModel.getPassword().toCharArray());
                        }

                        MqttClient client = null;
                        try {
                            // The id joins host IP, host name, app id, container name and a
                            // generated id, so pooled clients in this process get distinct ids.
                            String clientId = "ip:" + InetAddressUtil.getIp() + "_containerId:" + InetAddressUtil.getHostName() + "_appId:"
                                    + InetAddressUtil.getAppId() + "_center:" + ContainerModel.getCfg().getName() + "_" + clientIdGenerator.generateId();
                            client = new MqttClient(url.replace("mqtt", "tcp"), clientId, new MemoryPersistence());
                            client.connect(options);
                            log.error("创建连接成功，连接信息：" + brokerModel.getUrl());
                            connList.add(client);
                        } catch (Exception e) {
                            log.error("创建至mq的mqtt连接出错!", e);
                        }
                    }

                    // Only a completely empty pool aborts. Nothing is cached in that case, so the
                    // next call tries again.
                    if (connList.size() == 0) {
                        throw new JMSException("无法初始化连接池，请检broker地址是否可用");
                    }
                    MQTT_CONN_MAP.put(connKey, connList);
                }
            }
        }

        List<MqttClient> mqttClientList = MQTT_CONN_MAP.get(connKey);
        // Picks a client by broker hash. For example, with 3 clients and hashCode -7, abs gives 7
        // and 7 % 3 = 1. A given hash maps to the same client while the pool is unchanged.
        int index = Math.abs(brokerModel.hashCode())%mqttClientList.size();
        return mqttClientList.get(index);
    }

    /**
     * 获取连接
     * @param clusterName
     * @param url
     * @param brokerModel
     * @return
     * @throws JMSException
     */
    public Connection getConnection(String clusterName, String url, BrokerModel brokerModel) throws JMSException {
        String connKey = clusterName + "_" + url;
        if(!CONN_MAP.containsKey(connKey)){
            synchronized(CONN_MAP){
                if(!CONN_MAP.containsKey(connKey)){
                    List<Connection> connList = new CopyOnWriteArrayList<Connection>();
                    int poolSize = brokerModel.getParentModel().getCfg().getPoolSize();
                    // Unlike the MQTT pool, any failure here is fatal. The new connection and all
                    // connections already started are closed and the error is rethrown, so no
                    // partial pool is cached.
                    for (int i = 0;i<poolSize;i++){
                        // The factory is looked up by the broker's own URL, while the pool key
                        // uses the url argument.
                        Connection conn = getConnectionFactory(brokerModel.getUrl(), brokerModel.getUser(), brokerModel.getPassword()).createConnection();
                        try {
                            String clientId = "ip:" + InetAddressUtil.getIp() + "_containerId:" + InetAddressUtil.getHostName() + "_appId:"
                                    + InetAddressUtil.getAppId() + "_center:" + ContainerModel.getCfg().getName() + "_" + clientIdGenerator.generateId();
                            // JMS permits setting the client id only before the connection is
                            // otherwise used, so it is set before start.
                            conn.setClientID(clientId);
                            conn.start();
                        } catch (Throwable e){
                            conn.close();
                            for (Connection started : connList) {
                                started.close();
                            }
                            log.error("创建连接失败，连接信息：" + brokerModel.getUrl(), e);
                            throw e;
                        }
                        log.error("创建连接成功，连接信息：" + brokerModel.getUrl());
                        connList.add(conn);
                    }

                    // Reached only when poolSize is zero or less, because every iteration either
                    // adds a connection or throws.
                    if (connList.size() == 0) {
                        throw new JMSException("无法初始化连接池，请检broker地址是否可用");
                    }
                    CONN_MAP.put(connKey, connList);
                }
            }
        }

        List<Connection> connectionList = CONN_MAP.get(connKey);
        // Uses the same hash-based pick as the MQTT pool, so one broker keeps using one
        // connection.
        int index = Math.abs(brokerModel.hashCode())%connectionList.size();
        return connectionList.get(index);
    }

    public void resetTranPortFailedConn(String clusterName, String url, BrokerModel brokerModel) throws JMSException {
        // Replaces every connection in the pool for this key. Each new connection is started
        // before its old one is closed. If a start fails, the new connection is closed and the
        // pass stops, leaving the remaining old connections in place. A missing or empty pool is
        // ignored.
        synchronized(CONN_MAP){
            String connKey = clusterName + "_" + url;
            List<Connection> connList = CONN_MAP.get(connKey);
            if(connList != null && connList.size() > 0) {
                // The loop walks the copy-on-write list's snapshot, so adding and removing inside
                // it is allowed. Replacements go to the end, so the order changes and a broker's
                // hash may then select a different connection.
                for(Connection conn : connList){
                    Connection connNew = getConnectionFactory(brokerModel.getUrl(), brokerModel.getUser(), brokerModel.getPassword()).createConnection();
                    try{
                        connNew.start();
                    } catch (Throwable e){
                        connNew.close();
                        throw e;
                    }
                    try{
                        conn.close();
                    }catch (Throwable e){
                        // A failed close is only logged, so the replacement continues.
                        log.error("关闭TransportFailed的连接时出现异常" + conn);
                    }

                    connList.add(connNew);
                    connList.remove(conn);
                }
            }
        }
    }

    /**
     * 创建会话
     * @param clusterName
     * @param url
     * @param brokerModel
     * @param isTrans
     * @return
     * @throws JMSException
     */
    public Session createSession(String clusterName, String url, BrokerModel brokerModel, boolean isTrans) throws JMSException {
        Session session = null;
        // The flag only chooses between transacted and non-transacted sessions. JMS ignores the
        // acknowledge mode for transacted sessions.
        if (isTrans) {
            session = getConnection(clusterName, url, brokerModel).createSession(Boolean.TRUE, Session.AUTO_ACKNOWLEDGE);
        } else {
            session = getConnection(clusterName, url, brokerModel).createSession(Boolean.FALSE, Session.AUTO_ACKNOWLEDGE);
        }
        return session;

    }

    /**
     * 获取实例
     * 单例模式
     * @return
     */
    public static final ActiveMQResources getInstance(){
        // The JVM creates the instance when LazyHolder is first accessed, under its
        // class-initialization lock.
        return LazyHolder.INSTANCE;
    }

    public boolean stopConnection(String subject, String clusterName, String url, BrokerModel brokerModel){
        String connKey = clusterName + "_" + url;
        // The key is built as in getConnection, from cluster name and URL only.
        return stopConnection(connKey);
    }

    /**
     * 按连接key停止并移除连接
     * @return
     */
    public boolean stopConnection(String connKey){
        // The pool is removed before its connections are closed, so a later getConnection rebuilds
        // it. A stop or close failure is logged and the loop moves on. Returns true whether or not
        // the key existed.
        if (CONN_MAP.containsKey(connKey)){
            List<Connection> connList = CONN_MAP.remove(connKey);
            for (Connection conn : connList) {
                try {
                    conn.stop();
                    conn.close();
                } catch (JMSException e) {
                    log.error("ActiveMQ连接信息停止失败", e);
                }
            }
        }
        return true;
    }

    /**
     * 清除连接资源
     * @return
     * @throws MsgFrameClientException
     */
    public boolean clearConnResources() throws MsgFrameClientException{

        // Closes every cached JMS connection, then empties the map. Factories and MQTT clients
        // stay cached.
        for (List<Connection> connList : CONN_MAP.values()) {
            for (Connection conn : connList) {
                try {
                    conn.stop();
                    conn.close();
                } catch (Exception e) {
                    log.error("ActiveMQ消费者停止失败", e);
                }
            }
        }

        CONN_MAP.clear();
        return true;
    }

    /**
     * 获取连接缓存Map
     * @return
     */
    public static ConcurrentHashMap<String, List<Connection>> getCONN_MAP() {
        // Returns the live map, so callers' changes alter the cache directly.
        return CONN_MAP;
    }

    /**
     * 单例容器
     */
    private static class LazyHolder{
        private static final ActiveMQResources INSTANCE = new ActiveMQResources();
    }
}
