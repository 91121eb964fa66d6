package com.ai.aif.msgframe.common.route;

import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;

import java.util.List;

/**
 * @Description: 金丝雀流量规则
 */
public interface ICanaryRule {

    /**
     * 按金丝雀流量调整目的地
     *
     * @param subjectModel 主题模型
     * @param destinations 目的地规则生成的目的地
     * @return 目的地列表
     */
    List<DestinationInfo> makeDestinations(SubjectModel subjectModel, List<DestinationInfo> destinations);
}
