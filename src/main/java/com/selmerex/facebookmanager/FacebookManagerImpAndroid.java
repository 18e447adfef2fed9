/*
 * Runs one Facebook Graph API GET at a time for the game and returns the outcome through a native
 * callback. callGraphAPI resets the result fields, sets the state to the open-session step and
 * calls the session status callback directly. The SDK also calls that callback as the session
 * changes, and it steps through opening the session, checking or requesting read permissions, and
 * starting the request. The request runs on a worker thread raced against a ten-second timeout
 * task, and whichever ends first reports resultCode, accessToken and responseText on the GL
 * thread. The static methods act through the instance the constructor stores.
 */
package com.selmerex.facebookmanager;

import android.os.AsyncTask;

import com.facebook.AppEventsLogger;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class FacebookManagerImpAndroid {
    private Cocos2dxActivity cocos2dxActivity = null;
    private AsyncTask<Void, Void, Void> requestTask;
    private AsyncTask<Void, Void, Void> timeoutTask;
    // state machine driving the Graph API call through the session callbacks
    private CustomState customState;
    private String openFBGraphPath;
    private List<String> permissions;
    /**
     * Stays empty on success; otherwise it holds one of the 4000-series codes below.
     */
    private String resultCode;
    private String responseText;
    private String accessToken;
    /**
     * The number of milliseconds the timeout task sleeps before giving up on the request.
     */
    static final long REQUEST_TIMEOUT = 10000;
    static final String ERRORCODE_UNKNOWN_ERROR = "4000";
    static final String ERRORCODE_ACTIVITY_ERROR = "4001";
    static final String ERRORCODE_OPEN_SESSION_USER_CANCELLED = "4002";
    static final String ERRORCODE_OPEN_SESSION_FAILED = "4003";
    static final String ERRORCODE_CANNOT_ASK_PERMISSIONS = "4004";
    static final String ERRORCODE_ASK_PERMISSIONS_USER_CLOSED = "4005";
    static final String ERRORCODE_ASK_PERMISSIONS_USER_CANCELLED = "4006";
    static final String ERRORCODE_CANNOT_CALL_GRAPHAPI = "4007";
    static final String ERRORCODE_CALL_GRAPHAPI_FAILED = "4008";
    static final String ERRORCODE_CALL_GRAPHAPI_TIMEOUT = "4009";
    static final String ERRORCODE_CALL_GRAPHAPI_EXCEPTION = "4010";

    /**
     * The latest constructed instance; once onDestroy sets it to null, callGraphAPI and
     * activateApp do nothing.
     */
    static FacebookManagerImpAndroid connector = null;
    /**
     * Implemented natively; in this class it is called only from _didGraphAPIResponse, on the GL
     * thread.
     */
    static public native void didGraphAPIResponse(String resultCode, String accessToken, String responseText);

    public FacebookManagerImpAndroid(Cocos2dxActivity activity) {
        connector = this;
        cocos2dxActivity = activity;
    }

    public Session.StatusCallback getCallback() {
        return callback;
    }

    private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(final Session session, final SessionState state,
                         final Exception exception) {
			// The token is copied whenever the session has one, so failure reports carry it as
			// well.
			if (session != null && session.getAccessToken() != null) {
				accessToken = session.getAccessToken();
			}

			switch (customState) {
            case CUSTOMSTATE_OPEN_SESSION:
				if (exception != null) {
					//do catch exception
					resultCode = (exception.getMessage() == null) ? ERRORCODE_OPEN_SESSION_USER_CANCELLED : ERRORCODE_OPEN_SESSION_FAILED;
					_didGraphAPIResponse();
					customState = CustomState.CUSTOMSTATE_FINISH_CALL;
					break;
				}
                // With no session or a closed one, a new active session is opened with login UI
                // allowed and this same callback. The state stays OPEN_SESSION, so the SDK's next
                // call lands here again.
                if (session == null || session.isClosed()){
                    Session.openActiveSession(cocos2dxActivity, true, callback);
                    break;
                }
                // An open session moves straight to the permission step by re-entering on the same
                // thread; a session that is still opening falls through and waits for the next
                // callback.
                if (session.getState().isOpened()) {
                    customState = CustomState.CUSTOMSTATE_ASK_PERMISSIONS;
                    call(session, state, exception);
                }
                break;
			case CUSTOMSTATE_ASK_PERMISSIONS:
                if(exception != null || session.isClosed()){
                    resultCode = ERRORCODE_CANNOT_ASK_PERMISSIONS;
                    _didGraphAPIResponse();

                    customState = CustomState.CUSTOMSTATE_FINISH_CALL;
                    break;
				}

                if (session.isOpened()) {
                    // Every requested permission must already be granted. The state is set before
                    // asking so that the callback from the permission dialog lands in the result
                    // branch.
                    if (!session.getPermissions().containsAll(permissions)) {
                        customState = CustomState.CUSTOMSTATE_ASK_PERMISSIONS_RESULT;
                        Session.getActiveSession().requestNewReadPermissions(
                                new Session.NewPermissionsRequest(
                                        cocos2dxActivity, permissions));
                        break;
                    }

                    customState = CustomState.CUSTOMSTATE_GET_RESULT;
                    call(session, state, exception);
                }
                break;

			case CUSTOMSTATE_ASK_PERMISSIONS_RESULT:
				if (exception != null || session.isClosed()) {
                    resultCode = ERRORCODE_ASK_PERMISSIONS_USER_CLOSED;
                    _didGraphAPIResponse();
                    customState = CustomState.CUSTOMSTATE_FINISH_CALL;
                    break;
				} else if (session.isOpened()) {
					// After the dialog, any requested permission still missing counts as the user
					// declining (4006); a closed session or an exception gives 4005.
					if (!session.getPermissions().containsAll(permissions)) {
						//User didn't grant permission
						resultCode = ERRORCODE_ASK_PERMISSIONS_USER_CANCELLED;
	                    _didGraphAPIResponse();
						customState = CustomState.CUSTOMSTATE_FINISH_CALL;
						break;
					}
					customState = CustomState.CUSTOMSTATE_GET_RESULT;
					call(session, state, exception);
				}
				break;

			case CUSTOMSTATE_GET_RESULT:
				if (exception != null || session.isClosed()) {
		            resultCode = ERRORCODE_CANNOT_CALL_GRAPHAPI;
		            _didGraphAPIResponse();
		            customState = CustomState.CUSTOMSTATE_FINISH_CALL;
					break;
				} else if (session.isOpened()) {
					requestTask = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
	                        // executeAndWait blocks this worker thread, so onCompleted has set the
	                        // fields before doInBackground returns. On success resultCode stays ""
	                        // and responseText holds the JSON. A task cancelled by a newer call or
	                        // the timeout leaves the fields alone.
	                        new Request(session, openFBGraphPath, null, HttpMethod.GET,
	                                new Request.Callback() {
	                                    @Override
	                                    public void onCompleted(Response response) {
	                                        if (isCancelled()) {
	                                            return;
	                                        }
	                                        if (response.getError() != null){
	                                            resultCode = ERRORCODE_CALL_GRAPHAPI_FAILED;
	                                            customState = CustomState.CUSTOMSTATE_FINISH_CALL;
	                                        } else {
	                                            responseText = response.getGraphObject().getInnerJSONObject().toString();
	                                            customState = CustomState.CUSTOMSTATE_FINISH_CALL;
	                                        }
	                                    }
	                                }).executeAndWait();
							return null;
						}
						@Override
						protected void onPostExecute(Void result) {
                            // Runs on the UI thread. If the timeout is still pending, it is
                            // cancelled and this side reports. A cancelled AsyncTask gets
                            // onCancelled instead of onPostExecute, so only one of the two tasks
                            // reports.
                            if(timeoutTask != null &&
                                    timeoutTask.getStatus() != Status.FINISHED){
                                timeoutTask.cancel(true);
                                _didGraphAPIResponse();
                            }
							super.onPostExecute(result);
						}
					};

					timeoutTask = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							try {
								Thread.sleep(REQUEST_TIMEOUT);
							} catch (Exception e) {
							}
							return null;
						}
						@Override
						protected void onPostExecute(Void result) {
                            // Reached when the request is still running after ten seconds: the
                            // request is cancelled and the game gets 4009, and a late onCompleted
                            // sees isCancelled and leaves the fields alone. A request that takes 3
                            // seconds finishes first and cancels this task instead, which
                            // interrupts its sleep.
                            if( requestTask != null &&
                            requestTask.getStatus() != Status.FINISHED){
                                requestTask.cancel(true);
                                resultCode = ERRORCODE_CALL_GRAPHAPI_TIMEOUT;
                                customState = CustomState.CUSTOMSTATE_FINISH_CALL;
                                _didGraphAPIResponse();
                            }
							super.onPostExecute(result);
						}
					};
					// Both tasks go to the thread pool so they run in parallel; on the default
					// serial executor the timeout would wait behind the request.
					timeoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				break;
            // Once a result has been reported, further session changes are ignored until
            // callGraphAPI resets the state.
            case CUSTOMSTATE_FINISH_CALL:

                break;
            default:
                // Reached only by a state that has no case above; it reports 4000 and then
                // re-enters, landing in FINISH_CALL, which stops.
                resultCode = ERRORCODE_UNKNOWN_ERROR;
                _didGraphAPIResponse();
                customState = CustomState.CUSTOMSTATE_FINISH_CALL;
                call(session, session.getState(), exception);
                break;
			}
		}
	};
	
	public void _didGraphAPIResponse() {
        // The fields are read when the runnable runs on the GL thread, not when it is posted.
        cocos2dxActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
            	didGraphAPIResponse(resultCode, accessToken, responseText);
            }
        });//callback to game。
	}

	
	static void callGraphAPI(final String graphPath,final String[] inputPermissions) {
		// without an activity there is nothing to report the result through
		if (connector == null) {
			return;
		}
        // Cleared so that nothing from an earlier call is reported with this one.
        connector.resultCode = "";
        connector.accessToken = "";
        connector.responseText = "";
		// open session
		connector.customState =  CustomState.CUSTOMSTATE_OPEN_SESSION;
		connector.openFBGraphPath = graphPath;
		connector.permissions = Arrays.asList(inputPermissions);
		
		// Tasks still running from an earlier call are cancelled so they cannot report over this
		// one.
		if(connector.requestTask!=null &&
				connector.requestTask.getStatus()!= AsyncTask.Status.FINISHED){
			connector.requestTask.cancel(true);
		}
		if(connector.timeoutTask!=null &&
				connector.timeoutTask.getStatus()!=AsyncTask.Status.FINISHED){
			connector.timeoutTask.cancel(true);
		}
		// Starts the state machine directly with the active session, passing CLOSED when there is
		// none so the first step opens one.
		connector.callback.call(Session.getActiveSession(), Session.getActiveSession()==null?SessionState.CLOSED:Session.getActiveSession().getState(), null);
	}

    static void activateApp(){
        // Needs both the instance and its activity; otherwise nothing is logged.
        if(connector != null && connector.cocos2dxActivity != null){
            AppEventsLogger.activateApp(connector.cocos2dxActivity);
        }
    }

	static void logout() {
		Session session = Session.getActiveSession(); 
		if (session != null) { 
			// Closing and clearing the stored token means the next callGraphAPI finds a closed
			// session and opens a new one through login.
			session.closeAndClearTokenInformation();
		} 
	}

    /**
     * Called from the activity's onDestroy; dropping the static instance turns the static calls
     * into no-ops.
     */
    public void onDestroy() {
        connector = null;
    }
}
