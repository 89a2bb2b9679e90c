/*
 * Carries four strings, duid, username, pic and threadId, set once by the constructor and read
 * through getters; no setter exists, so an instance keeps them.
 */
package com.daltetix.events;

public class MutualMatchEvent {
	private String duid;
	private String username;
	private String pic;
	private String threadId;
	
	public MutualMatchEvent(String duid, String username, String pic, String threadId){
		super();
		this.duid = duid;
		this.username = username;
		this.pic = pic;
		this.threadId = threadId;
	}

	public String getDuid() {
		return duid;
	}

	public String getUsername() {
		return username;
	}

	public String getPic() {
		return pic;
	}
	
	public String getThreadId() {
		return threadId;
	}
}
