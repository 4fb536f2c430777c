package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphResponse: the object a Graph request answered.
 */
public class GraphResponse
{
	private final JSONObject mObject;

	GraphResponse(JSONObject object)
	{
		mObject = object;
	}

	public JSONObject getJSONObject()
	{
		return mObject;
	}
}
