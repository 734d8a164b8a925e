/*
 * Checked exception that carries an AgzaDispatcher reference and no message.
 */
package com.tutk.agza;

final class DispatcherException 
	extends Exception {
	
	final AgzaDispatcher dispatcher;
	
	DispatcherException(AgzaDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

}
