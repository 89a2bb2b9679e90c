/*
 * Wraps one MessageThreadResult, set in the constructor and only read afterward through its
 * getter; nothing checks it for null.
 */
package com.daltetix.events;

import com.daltetix.objects.MessageThreadResult;

public class MessageThreadLoadedEvent {
	private MessageThreadResult messageThread;
	
	public MessageThreadLoadedEvent(MessageThreadResult messageThread){
		super();
		this.messageThread = messageThread;
	}
	
	public MessageThreadResult getMessageThread() {
		return messageThread;
	}
}
