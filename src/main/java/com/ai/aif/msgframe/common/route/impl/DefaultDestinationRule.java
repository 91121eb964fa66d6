/*
 * Maps each subject to exactly one destination whose tag and physical queue are both the subject
 * name with index 0, so ORDER_QUEUE yields (ORDER_QUEUE, 0, ORDER_QUEUE) in a new list.
 */
package com.ai.aif.msgframe.common.route.impl;

import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.IDestinationRule;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 默认目的地规则，每个主题一个目的地，物理队列即主题
 */
public class DefaultDestinationRule implements IDestinationRule {

    public List<DestinationInfo> makeDestinations(SubjectModel subjectModel) {
        List<DestinationInfo> destinations = new ArrayList<DestinationInfo>();
        destinations.add(new DestinationInfo(subjectModel.getSubject(), 0, subjectModel.getSubject()));
        return destinations;
    }
}
