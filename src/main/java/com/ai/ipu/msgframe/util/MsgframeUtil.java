/*
 * At Spring startup, loads a YAML file relative to the working directory and renders its
 * ipu.msgframe section into configuration XML through MsgframeTemplate. The result is then pushed
 * into the ContainerModel instance. The Spring-managed bean stores itself in a static field so the
 * static getters can read the loaded map; those getters work only after init has run.
 */
package com.ai.ipu.msgframe.util;

import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;
import org.yaml.snakeyaml.Yaml;

@Component
public class MsgframeUtil {

    private static final transient ILogger LOGGER = IpuLoggerFactory.createLogger(MsgframeUtil.class);
    /**
     * Set by init; it stays null until Spring has built the bean.
     */
    private static MsgframeUtil msgframeUtil;
    /**
     * Reassigned only when the file loads, so a read failure keeps the previous tree.
     */
    private Map<String,Object> param;

	@PostConstruct
	public void init(){
        msgframeUtil = this;
        updateConfig();
	}
	
	public void updateConfig(){
        // Any failure, such as a missing file or a rendering error, is logged at info level and
        // swallowed, so startup continues without the rendered configuration.
        try {
		    param =yml2Map("application-ipuSpringMsgframe.yml");
            if(param != null){
    		    if(param.get("ipu") != null && ((Map)param.get("ipu")).get("msgframe") != null){
    				String templateInfo = MsgframeTemplate.getMsgframeTemplate((Map<String,Object>)((Map)param.get("ipu")).get("msgframe"));
    				ContainerModel msgframe = ContainerModel.getInstance();
    				// the template declares utf-8, so encode it that way regardless of the platform default
    				msgframe.updateConfig(new ByteArrayInputStream(templateInfo.getBytes(StandardCharsets.UTF_8)));
    			}
            }
        } catch (Exception e) {
            LOGGER.info("尝试从读取msgframe模板配置异常",e);
        }

	}

	public static String getName() throws Exception{
        if(msgframeUtil != null && msgframeUtil.param != null){
            // Once param is loaded, ipu.msgframe must exist; the value read is the same one that
            // fills the template's name element.
            return (String) ((Map)((Map)msgframeUtil.param.get("ipu")).get("msgframe")).get("name");
        }else{
            throw new IpuException("无法从application.properties或application.yml里读入msgframe配置！");
        }
    }
	
	public static Map<String,Object> yml2Map(String path) throws IOException {
        try (FileInputStream fileInputStream=new FileInputStream(path)) {
            Yaml yaml = new Yaml();
            // An empty document loads as null, which updateConfig checks for.
            return yaml.load(fileInputStream);
        }
    }

	public static Map<String, Object> getKafkaParams(){
		Map<String, Object> kafkaParams;
		// Reads ipu.msgframe.producer.kafka and falls back to an empty HashMap when that key is
		// absent; the producer map itself must exist.
		if(((Map) ((Map) ((Map) msgframeUtil.param.get("ipu")).get("msgframe")).get("producer")).get("kafka") != null) {
			kafkaParams = (Map)((Map) ((Map) ((Map) msgframeUtil.param.get("ipu")).get("msgframe")).get("producer")).get("kafka");
		}else {
			kafkaParams = new HashMap<String, Object>();
		}
		return kafkaParams;
	}
	

}
