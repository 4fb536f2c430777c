package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphRequest; Facebook's Graph can't be had. Only the "me"
 * request exists: it answers, on the main thread, the fields asked for ("fields", default
 * "id,name") of the user that the access token was given to. Of them id, name, email, picture
 * (picture.data.url) and token_for_business ("fb-business-token:" + the user id, which the
 * backend replacement checks) are known; a field the user has no value for is left out.
 */
public class GraphRequest
{
	public interface GraphJSONObjectCallback
	{
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken mAccessToken;
	private final GraphJSONObjectCallback mCallback;
	private Bundle mParameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback)
	{
		mAccessToken = accessToken;
		mCallback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback)
	{
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters)
	{
		mParameters = parameters;
	}

	public void executeAsync()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
			JSONObject me = answerMe();
			if (mCallback != null) {
				mCallback.onCompleted(me, new GraphResponse(me));
			}
		}});
	}

	private JSONObject answerMe()
	{
		if (mAccessToken == null) {
			return null;
		}
		try {
			JSONObject me = new JSONObject();
			for (String field : mParameters.getString("fields", "id,name").split(",")) {
				field = field.trim();
				if (field.equals("id")) {
					me.put("id", mAccessToken.getUserId());
				}
				else if (field.equals("name")) {
					me.putOpt("name", mAccessToken.mName);
				}
				else if (field.equals("email")) {
					me.putOpt("email", mAccessToken.mEmail);
				}
				else if (field.equals("token_for_business")) {
					me.put("token_for_business", "fb-business-token:" + mAccessToken.getUserId());
				}
				else if (field.equals("picture") && mAccessToken.mPictureUrl != null) {
					me.put("picture", new JSONObject().put("data", new JSONObject().put("url", mAccessToken.mPictureUrl)));
				}
			}
			return me;
		}
		catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
