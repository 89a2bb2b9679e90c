/*
 * Pairs a duid string with a primitive yes/no vote, so the vote can never be null.
 */
package com.daltetix.events;

public class UserProfileVotedEvent{
	private String duid = null;
	private boolean yesVote = false;
	
	public UserProfileVotedEvent(String duid, boolean yesVote){
		super();
		this.duid = duid;
		this.yesVote = yesVote;
	}
	
	public String getDuid(){
		return duid;
	}
	
	public boolean isYesVote() {
		return yesVote;
	}
}
