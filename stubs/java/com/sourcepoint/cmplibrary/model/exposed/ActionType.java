// Stand-in for Sourcepoint's com.sourcepoint.cmplibrary.model.exposed.ActionType (not served by any
// registry): the user actions on a consent message or privacy manager.
package com.sourcepoint.cmplibrary.model.exposed;

public enum ActionType { SHOW_OPTIONS, REJECT_ALL, ACCEPT_ALL, MSG_CANCEL, SAVE_AND_EXIT, PM_DISMISS }
