package com.ai.aif.msgframe.common.route;

import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;

import java.util.List;

/**
 * @Description: 目的地规则
 */
public interface IDestinationRule {

    /**
     * 生成主题的目的地
     *
     * @param subjectModel 主题模型
     * @return 目的地列表
     */
    List<DestinationInfo> makeDestinations(SubjectModel subjectModel);
}
