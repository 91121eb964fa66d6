/*
 * Builds the messaging configuration XML by filling #{{...}} placeholders in a fixed skeleton from
 * a parameter map. getMsgframeTemplate walks the map once. String arrays become lines joined by
 * newlines, and lists become one XML element per item. Nested maps are unpacked one level: lists
 * inside them are rendered the same way, and other values fill placeholders named by their own
 * keys. Any other value is substituted through toString, and each replace hits every occurrence,
 * so resendTimes fills both producerCfg and destinations. Placeholders with no matching key stay
 * in the output as written.
 */
package com.ai.ipu.msgframe.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MsgframeTemplate {

	/**
	 * Every line ends with the host line separator from CommonUtil.getCRLF, so the text differs
	 * between Windows and Linux hosts. The queues, subscribes, centers and clusters slots each sit
	 * on their own line and receive XML fragments rendered by the caller.
	 */
	private static String generateMsgframeTemplate() {
		StringBuffer template = new StringBuffer();
		template.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append(CommonUtil.getCRLF())
				.append("<!--配置文件版本：#{{version}}-->").append(CommonUtil.getCRLF())
				.append("<msgframeCfg xmlns=\"http://www.asiainfo.com/msgframe\">").append(CommonUtil.getCRLF())
				.append("    <name>#{{name}}</name>").append(CommonUtil.getCRLF())
				.append("    <globalCfg/>").append(CommonUtil.getCRLF()).append("    <producerCfg>")
				.append(CommonUtil.getCRLF()).append("\t\t<resendTimes>#{{resendTimes}}</resendTimes>")
				.append(CommonUtil.getCRLF()).append("\t\t<resenddelay>#{{resenddelay}}</resenddelay>")
				.append(CommonUtil.getCRLF()).append("\t\t<replyTimeOut>#{{replyTimeOut}}</replyTimeOut>")
				.append(CommonUtil.getCRLF()).append("\t\t<!--消息发送流控配置 -->").append(CommonUtil.getCRLF())
				.append("\t\t<rateLimitThresholdNum>#{{rateLimitThresholdNum}}</rateLimitThresholdNum>")
				.append(CommonUtil.getCRLF()).append("\t\t<rateLimitWaitTime>#{{rateLimitWaitTime}}</rateLimitWaitTime>")
				.append(CommonUtil.getCRLF()).append("\t</producerCfg>").append(CommonUtil.getCRLF())
				.append("\t<!--后面都是从控制台拉取得数据,需要发送的topic或者queue -->").append(CommonUtil.getCRLF())
				.append("\t<destinations timeout=\"#{{timeout}}\" resendtimes=\"#{{resendTimes}}\" resenddelay=\"#{{resenddelay}}\">")
				.append(CommonUtil.getCRLF()).append("\t\t#{{queues}}").append(CommonUtil.getCRLF())
				.append("\t</destinations>").append(CommonUtil.getCRLF())
				.append("\t<!--subscribeCenter 订阅的中心，统一化配置 -->").append(CommonUtil.getCRLF())
				.append("\t<subscribes>").append(CommonUtil.getCRLF()).append("\t\t#{{subscribes}}")
				.append(CommonUtil.getCRLF()).append("\t</subscribes>").append(CommonUtil.getCRLF())
				.append("\t<!-- containClusters: 定义了中心部署在哪些集群上 -->").append(CommonUtil.getCRLF())
				.append("\t<centers>").append(CommonUtil.getCRLF()).append("\t\t#{{centers}}").append(CommonUtil.getCRLF())
				.append("\t</centers>").append(CommonUtil.getCRLF()).append("\t<clusters>").append(CommonUtil.getCRLF())
				.append("\t\t#{{clusters}}").append(CommonUtil.getCRLF()).append("\t</clusters>")
				.append(CommonUtil.getCRLF()).append("\t<persistence>").append(CommonUtil.getCRLF())
				.append("\t\t<exceptionPersistence>").append(CommonUtil.getCRLF())
				.append("\t\t\t<!-- 持久化类型：db（数据库）,class(实现类) -->").append(CommonUtil.getCRLF())
				.append("\t\t\t<!-- 生产者异常处理,必须实现com.ai.aif.msgframe.common.ex.exception.IExceptionPersitence接口 -->")
				.append(CommonUtil.getCRLF())
				.append("\t\t\t<producerExceptionClass>com.ai.aif.msgframe.exception.ProducerExceptionHandle</producerExceptionClass>")
				.append(CommonUtil.getCRLF())
				.append("\t\t\t<!-- 消费者异常处理,必须实现com.ai.aif.msgframe.common.ex.exception.IExceptionPersitence接口 -->")
				.append(CommonUtil.getCRLF())
				.append("\t\t\t<consumerExceptionClass>com.ai.aif.msgframe.consumer.ex.ConsumerExceptionHandle</consumerExceptionClass>")
				.append(CommonUtil.getCRLF()).append("\t\t</exceptionPersistence>").append(CommonUtil.getCRLF())
				.append("\t\t<!-- logPersistence 消息是否进行客户端持久化-false、true -->").append(CommonUtil.getCRLF())
				.append("\t</persistence>").append(CommonUtil.getCRLF())
				.append("</msgframeCfg>").append(CommonUtil.getCRLF());
		return template.toString();
	}
	

	/**
	 * params and every value in it must be non-null, since each branch calls getClass, instanceof
	 * or toString on the value. Entries are applied in iteration order to the text as it stands,
	 * so text inserted by one entry can still contain placeholders that a later key fills.
	 */
	public static String getMsgframeTemplate(Map<String,Object> params){
		String templateInfo = generateMsgframeTemplate();

		Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry<String, Object> entry = it.next();
			// Arrays must be String[], as the cast requires; each element goes on its own line, so
			// {"a","b"} becomes a, CRLF, b, CRLF.
			if (entry.getValue().getClass().isArray()) {
				String[] values = (String[]) entry.getValue();
				StringBuffer replaceValues = new StringBuffer();
				for (String value : values) {
					replaceValues.append(value).append(CommonUtil.getCRLF());
				}
				templateInfo = templateInfo.replace("#{{"+entry.getKey()+"}}", replaceValues.toString());
			}else if(entry.getValue() instanceof ArrayList){
				List list = (List)entry.getValue();
				StringBuffer values = new StringBuffer();
				for(int i = 0;i<list.size();i++){
					// Each item goes through a fastjson round trip, so beans and maps alike become
					// a Map of property names to values before rendering.
					String jsonString = JSON.toJSONString(list.get(i));
					Map map = JSON.parseObject(jsonString, Map.class);
					StringBuffer value = new StringBuffer();
					// A LinkedHashMap item, which is how YAML mappings load by default, takes its
					// element name from the parameter key minus its last character, so "queues"
					// gives <queue. Other item types use their lower-cased simple class name.
					if ("linkedhashmap".equalsIgnoreCase(list.get(i).getClass().getSimpleName())) {
						value.append("<").append(entry.getKey().toLowerCase().substring(0,entry.getKey().length()-1)).append(" ");
					}else {
						value.append("<").append(list.get(i).getClass().getSimpleName().toLowerCase()).append(" ");
					}
				    Iterator<Map.Entry> iterator = map.entrySet().iterator();
				    // have records whether a url property was seen; it decides between an open
				    // element with a closing tag and a self-closing one.
				    boolean have = false;
				    StringBuffer url = new StringBuffer();
				    while(iterator.hasNext()){
				        Map.Entry entry1 = iterator.next();
				        // A "url" property becomes a child element after the start tag. Every other
				        // property is written as an attribute. For {name: q1, url: {host: h1}} this
				        // gives <queue name="q1"  ><url user="admin" password="admin">h1</url>. A
				        // missing host prints "null".
				        if ("url".equalsIgnoreCase(entry1.getKey().toString())) {
				        	have = true;
				        	String jsonUrl = JSON.toJSONString(entry1.getValue());
				        	Map mapUrl = JSON.parseObject(jsonUrl, Map.class);
				        	url.append("<").append(entry1.getKey().toString().toLowerCase()).append(" ")
				        	.append("user").append("=\"").append(mapUrl.get("user")==null?"admin":mapUrl.get("user")).append("\" ")
				        	.append("password").append("=\"").append(mapUrl.get("password")==null?"admin":mapUrl.get("password"))
				        	.append("\">").append(mapUrl.get("host")).append("</").append(entry1.getKey().toString().toLowerCase()).append(">")
				        	.append(CommonUtil.getCRLF());
				        }else {
				        	value.append(entry1.getKey().toString()).append("=").append("\"").append(entry1.getValue()).append("\" ");
						}
				    }
				    if (have) {
				    	// The url child follows the start tag, then a line break and the closing
				    	// tag; unlike the self-closing branch, no line break follows the closing
				    	// tag.
				    	value.append(" >").append(url);
				    	if ("linkedhashmap".equalsIgnoreCase(list.get(i).getClass().getSimpleName())) {
				    		values.append(value.toString()).append(CommonUtil.getCRLF()).append("</").append(entry.getKey().toLowerCase().substring(0,entry.getKey().length()-1)).append(">");
						}else{
							values.append(value.toString()).append(CommonUtil.getCRLF()).append("</").append(list.get(i).getClass().getSimpleName().toLowerCase()).append(">");
						}
						
					}else {
						// With no url, the attributes close as a self-closing element: {name: q1}
						// gives <queue name="q1"  /> followed by a line break.
						values.append(value.toString()).append(" />").append(CommonUtil.getCRLF());
					}

				}
				// All items are joined into one fragment that replaces the placeholder named by
				// the parameter key.
				templateInfo = templateInfo.replace("#{{"+entry.getKey()+"}}", values.toString());
			}else if(entry.getValue() instanceof Map) {
				Iterator<Map.Entry> iterator = ((Map) entry.getValue()).entrySet().iterator();
				String key = null;
				while(iterator.hasNext()) {
					Map.Entry entry1 = iterator.next();
					if(entry1.getValue() instanceof ArrayList){
						List list = (List)entry1.getValue();
						StringBuffer values = new StringBuffer();
						// Unlike the top-level list branch, the key is lower-cased for both the
						// element name and the placeholder, so a key "Queues" fills #{{queues}}
						// with <queue elements.
						key = entry1.getKey().toString().toLowerCase();
						for(int i = 0;i<list.size();i++){
							String jsonString = JSON.toJSONString(list.get(i));
							Map map = JSON.parseObject(jsonString, Map.class);
							StringBuffer value = new StringBuffer();
							// Here the element name always comes from the key minus its last
							// character, whatever the item's class.
							value.append("<").append(key.substring(0,key.length()-1)).append(" ");
						    Iterator<Map.Entry> iterator2 = map.entrySet().iterator();
						    boolean have = false;
						    StringBuffer url = new StringBuffer();
						    while(iterator2.hasNext()){
						        Map.Entry entry2 = iterator2.next();
						        if ("url".equalsIgnoreCase(entry2.getKey().toString())) {
						        	have = true;
						        	String jsonUrl = JSON.toJSONString(entry2.getValue());
						        	Map mapUrl = JSON.parseObject(jsonUrl, Map.class);
						        	url.append("<").append(entry2.getKey().toString().toLowerCase()).append(" ")
						        	.append("user").append("=\"").append(mapUrl.get("user")==null?"admin":mapUrl.get("user")).append("\" ")
						        	.append("password").append("=\"").append(mapUrl.get("password")==null?"admin":mapUrl.get("password"))
						        	.append("\">").append(mapUrl.get("host")).append("</").append(entry2.getKey().toString().toLowerCase()).append(">")
						        	.append(CommonUtil.getCRLF());
						        }else {
						        	value.append(entry2.getKey().toString()).append("=").append("\"").append(entry2.getValue()).append("\" ");
								}
						    }
						    if (have) {
						    	value.append(" >").append(url);
						    	values.append(value.toString()).append(CommonUtil.getCRLF()).append("</").append(key.substring(0,key.length()-1)).append(">");
							}else {
								values.append(value.toString()).append(" />").append(CommonUtil.getCRLF());
							}
						}
						templateInfo = templateInfo.replace("#{{"+key+"}}", values.toString());
					}else {
						// Non-list values, including deeper maps, are substituted through
						// toString.
						templateInfo = templateInfo.replace("#{{"+entry1.getKey()+"}}", entry1.getValue().toString());
					}
				}
			}else {
				// Scalars are written as text, so an Integer 3 under resendTimes puts 3 in both
				// places that placeholder appears.
				templateInfo = templateInfo.replace("#{{"+entry.getKey()+"}}", entry.getValue().toString());
			}
		}
		return templateInfo;
	}

}
