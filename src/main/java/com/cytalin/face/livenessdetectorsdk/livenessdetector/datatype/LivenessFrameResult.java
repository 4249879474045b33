/*
 * Holds one frame's liveness result as public fields. fromString fills them from a JSON string and
 * reports whether parsing succeeded. toString prints the session state, the action types and the
 * action results.
 */
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import com.cytalin.libcommon.utility.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LivenessFrameResult {
  @SuppressWarnings("unused")
  public static final String TAG = "LivenessFrameResult";

  public int rtn;
  public int sessionState;
  public ArrayList<Integer> actionTypes = new ArrayList<Integer>();
  public boolean isActionChanged;
  public int currentActionIndex;
  /**
   * Stores only the integer state field of each object in the actionResults array.
   */
  public ArrayList<Integer> actionResults = new ArrayList<Integer>();
  public ArrayList<Integer> errorCodeOfInAction = new ArrayList<Integer>();
  public int remainTimeoutMilliSecond;

  /**
   * Fills this result from a JSON string; list entries are appended to the existing lists.
   */
  public boolean fromString(String frameResult) {
    try {
      LogUtil.d(TAG, "Read LivenessFrameResult from String: " + frameResult);
      JSONObject object = new JSONObject(frameResult);
      // Every key is required: getInt, getBoolean and getJSONArray throw JSONException when a key
      // is missing or has the wrong type, and the method then returns false.
      this.rtn = object.getInt("rtn");
      this.sessionState = object.getInt("sessionState");
      this.isActionChanged = object.getBoolean("isActionChanged");
      this.currentActionIndex = object.getInt("currentActionIndex");
      this.remainTimeoutMilliSecond = object.getInt("remainTimeoutMilliSecond");

      // A failure part-way through leaves the fields already set and any entries already added in
      // place.
      JSONArray errorCodeOfInActionArray = object.getJSONArray("errorCodeOfInAction");
      for (int i = 0; i < errorCodeOfInActionArray.length(); ++i) {
        this.errorCodeOfInAction.add(errorCodeOfInActionArray.getInt(i));
      }

      JSONArray array = object.getJSONArray("actionTypes");
      for (int i = 0; i < array.length(); ++i) {
        actionTypes.add(array.getInt(i));
      }

      JSONArray arrayResults = object.getJSONArray("actionResults");
      for (int i = 0; i < arrayResults.length(); ++i) {
        // Each element must be an object with an integer state; for example {"state": 2} adds 2.
        JSONObject actionResult = arrayResults.getJSONObject(i);
        actionResults.add(actionResult.getInt("state"));
      }
    } catch (JSONException e) {
      LogUtil.e(
          TAG,
          "JSONException at LivenessFrameResult::fromString, frameResult = " + frameResult,
          e);
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    // rtn, isActionChanged, currentActionIndex, errorCodeOfInAction and remainTimeoutMilliSecond
    // are left out of this summary.
    return "SessionState: "
        + sessionState
        + ", actionTypes: "
        + actionTypes.toString()
        + ", actionResults: "
        + actionResults.toString();
  }
}
