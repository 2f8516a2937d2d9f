// Stand-in for Sourcepoint's com.sourcepoint.cmplibrary.exception.CampaignType (not served by any
// registry): the consent campaigns.
package com.sourcepoint.cmplibrary.exception;

public enum CampaignType { GDPR, CCPA }
