/*
 * Pairs a ChatGridResult with an int page, both fixed in the constructor and exposed only through
 * getters.
 */
package com.daltetix.events;

import com.daltetix.objects.ChatGridResult;

public class ChatGridPageLoadedEvent{
	private ChatGridResult chatGridResult = null;
	private int page = 0;
	
	public ChatGridPageLoadedEvent(ChatGridResult chatGridResult, int page){
		super();
		this.chatGridResult = chatGridResult;
		this.page = page;
	}

	public ChatGridResult getChatGridResult() {
		return chatGridResult;
	}
	
	public int getPage(){
		return page;
	}
}
