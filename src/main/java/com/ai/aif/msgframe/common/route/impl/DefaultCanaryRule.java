/*
 * Canary rule that leaves routing unchanged: makeDestinations returns the same list object it
 * received, and the static accessor names this class as the rule implementation.
 */
package com.ai.aif.msgframe.common.route.impl;

import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.ICanaryRule;

import java.util.List;

/**
 * @Description: 默认金丝雀流量规则，未配置金丝雀流量时目的地不变
 */
public class DefaultCanaryRule implements ICanaryRule {

    /**
     * 获取金丝雀流量规则实现类
     *
     * @return 实现类
     */
    public static Class getCanaryRuleImplClass() {
        return DefaultCanaryRule.class;
    }

    public List<DestinationInfo> makeDestinations(SubjectModel subjectModel, List<DestinationInfo> destinations) {
        return destinations;
    }
}
