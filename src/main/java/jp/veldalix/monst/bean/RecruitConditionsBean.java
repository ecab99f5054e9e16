/*
 * Serializable holder for a list of tag strings set once by the constructor; KeepClassMembers
 * keeps the field from being renamed or stripped by ProGuard.
 */
package jp.veldalix.monst.bean;

import java.io.Serializable;
import java.util.List;

import proguard.annotation.KeepClassMembers;

/**
 * The tag conditions of a joined recruitment, carried in an abuse report.
 */
@KeepClassMembers
public class RecruitConditionsBean implements Serializable {
    private List<String> tags;

    public RecruitConditionsBean(List<String> tags) {
        this.tags = tags;
    }
}
