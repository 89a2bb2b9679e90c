/*
 * Holds the UserProfileItem passed to the constructor and hands back that same reference.
 */
package com.daltetix.events;

import com.daltetix.objects.UserProfileItem;

public class UserProfileShownEvent{
	private UserProfileItem profile = null;
	
	public UserProfileShownEvent(UserProfileItem profile){
		super();
		this.profile = profile;
	}
	
	public UserProfileItem getProfile(){
		return profile;
	}
}
