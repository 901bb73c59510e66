// Plain stand-in for the Facebook SDK's game request content: title, message and recipients.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestContent {
	private final String mTitle;
	private final String mMessage;
	private final List<String> mRecipients;

	private GameRequestContent(Builder builder) {
		mTitle = builder.mTitle;
		mMessage = builder.mMessage;
		mRecipients = builder.mRecipients;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getMessage() {
		return mMessage;
	}

	public List<String> getRecipients() {
		return mRecipients;
	}

	public static class Builder {
		private String mTitle;
		private String mMessage;
		private List<String> mRecipients = new ArrayList<>();

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		public Builder setRecipients(List<String> recipients) {
			mRecipients = recipients;
			return this;
		}

		public GameRequestContent build() {
			return new GameRequestContent(this);
		}
	}
}
