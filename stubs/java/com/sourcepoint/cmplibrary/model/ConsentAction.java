// Stand-in for Sourcepoint's com.sourcepoint.cmplibrary.model.ConsentAction (not served by any
// registry): a user action and the campaign it belongs to.
package com.sourcepoint.cmplibrary.model;

import com.sourcepoint.cmplibrary.exception.CampaignType;
import com.sourcepoint.cmplibrary.model.exposed.ActionType;

public class ConsentAction {

    private final ActionType mActionType;
    private final CampaignType mCampaignType;

    public ConsentAction(ActionType actionType, CampaignType campaignType) {
        mActionType = actionType;
        mCampaignType = campaignType;
    }

    public ActionType getActionType() {
        return mActionType;
    }

    public CampaignType getCampaignType() {
        return mCampaignType;
    }
}
