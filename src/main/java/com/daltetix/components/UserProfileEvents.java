/*
 * Two callbacks each receive a viewer object and a Boolean vote.
 */
package com.daltetix.components;

public interface UserProfileEvents{
	public void onUserProfileVoteCompleted(Object viewer, Boolean vote);
	public void onUserProfileVoteWillCompleted(Object viewer, Boolean vote);
}
