package com.tutk.agza;

/**
 * Defaults that can/must be overridden by client.
 */
final class DefaultConfig {
	
	static String	host		    = "mqtt.example";
	static int		port		    = 1883;

	static String	kpnsUri			= "http://notify.example:7379/tpns";
}
