/*
 * Shared constants for the SDK classes that implement this interface: preference file names and
 * keys, an audio sample rate, a broadcast action, and request codes that let a single
 * task-completion callback tell tasks apart.
 */
package com.cyberen.sdk.core.internal;

/**
 * Constants to all SDK classes.
 * 
 */
public interface Constants {
	/**
	 * internal system constants
	 */
	public final static String 	DEVICE_TYPE = "ANDROID";
	/**
	 * Preference key, not a value; the application guid passed at initialization is stored under
	 * it.
	 */
	public final static String 	APPLICATION_GUID = "sonic.guid";
	public final static long	BEACON_SEARCH_MAX_TIME = 9000;
	
	/**	
	 * Audio sample rate (samples per second)
	 */	
	public final static int		SAMPPERSEC = 44100;
	
	/**
	 * Internal broadcast intent actions
	 */
	String	SONIC_PASSIVE_INTENT						= "cyberen.custom.intent.action.passiveactivated";

	/*
	 * Interal preferences
	 */
	public final static String PREF_FILE_NAME 				= "sonic.prefs";
	public final static String PREF_FILE_NAME_CORE			= "sonic.prefs.core";
	public final static String PREF_REGISTERED 				= "sonic.registered";
	public final static String PREF_USE_LOCATION 			= "sonic.use_location";
	public final static String PREF_USE_BACKGROUND 			= "sonic.use_background";
	public final static String PREF_LISTENING_CURRENTLY_RUNNING = "sonic.running";
	
	/*
	 * Task requests references
	 */
	public final static int REQ_REGISTER_DEVICE = 0;
	/**
	 * Codes must stay distinct, because completion handling switches on them.
	 */
	public final static int REQ_GET_ACTIVATION  = 1;
	public final static int REQ_MARK_ENGAGED 	= 2;
	public final static int REQ_UPDATE_CACHE 	= 3;
	public final static int REQ_LOCATION_UPDATE = 4;
	public final static int REQ_CREATE_ACTIVATION = 5;
}
