package com.zalmelix.tksforparents;

/**
 * The mother's profile: the father's page, filled from MotherInfo.
 */
public class StudentParentsMother extends StudentParentsFather {

    @Override
    protected String getParentInfo(Child objChild) {
        return objChild.sMotherInfo;
    }
}
