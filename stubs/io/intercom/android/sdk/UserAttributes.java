package io.intercom.android.sdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Intercom SDK's UserAttributes: the user's id, mail and custom attributes.
 */
public class UserAttributes
{
	private final Map<String, Object> mAttributes;

	private UserAttributes(Map<String, Object> attributes)
	{
		mAttributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
	}

	/** For tests: every attribute by name ("user_id", "email" and the custom ones). */
	public Map<String, Object> toMap()
	{
		return mAttributes;
	}

	public static class Builder
	{
		private final Map<String, Object> mAttributes = new LinkedHashMap<>();

		public Builder withUserId(String userId)
		{
			mAttributes.put("user_id", userId);
			return this;
		}

		public Builder withEmail(String email)
		{
			mAttributes.put("email", email);
			return this;
		}

		public Builder withCustomAttribute(String name, Object value)
		{
			mAttributes.put(name, value);
			return this;
		}

		public Builder withCustomAttributes(Map<String, ?> attributes)
		{
			if (attributes != null) {
				mAttributes.putAll(attributes);
			}
			return this;
		}

		public UserAttributes build()
		{
			return new UserAttributes(mAttributes);
		}
	}
}
