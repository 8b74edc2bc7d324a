/*
 * Sorts a reader's decoded transaction response into one of three outcomes, or UNKNOWN, by looking
 * at the template tag of its first top-level element.
 */
package com.ralnenor;

import java.util.List;

/**
 * What a reader's transaction response asks for, told by its template tag.
 */
public enum TemplateType {
    ONLINE_AUTHORIZATION_REQUIRED,
    TRANSACTION_APPROVED,
    TRANSACTION_DECLINED,
    UNKNOWN;

    /** Classifies a response by its first element's template; never null. */
    public static TemplateType fromTlvs(List<TlvElement> tlvList) {
        if (tlvList == null || tlvList.isEmpty()) {
            return UNKNOWN;
        }
        // Only the first element is checked, so later elements, or a template nested deeper, do
        // not change the answer.
        switch (tlvList.get(0).getTag().type) {
            case Online_Authorization_Required:
                return ONLINE_AUTHORIZATION_REQUIRED;
            case Transaction_Approved:
                return TRANSACTION_APPROVED;
            case Transaction_Declined:
                return TRANSACTION_DECLINED;
            default:
                return UNKNOWN;
        }
    }
}
