/*
 * The steps the session callback moves through for one Graph API request.
 */
package com.selmerex.facebookmanager;

enum CustomState {
    CUSTOMSTATE_OPEN_SESSION ,
    CUSTOMSTATE_ASK_PERMISSIONS,
    CUSTOMSTATE_ASK_PERMISSIONS_RESULT,
    CUSTOMSTATE_GET_RESULT,
    CUSTOMSTATE_FINISH_CALL
}
