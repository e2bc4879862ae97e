package com.dornetor.drawrace2.config;

public interface AppRaterConfig {
	// significant events needed before the first and the following prompts
	public static final int EVENTS_TO_FIRST_PROMPT = 2;
	public static final int EVENTS_TO_SECOND_PROMPT = 4;
}
