/*
 * Wraps one UserProfileItem given at construction; the getter returns that same reference.
 */
package com.daltetix.events;

import com.daltetix.objects.UserProfileItem;

public class UserProfileLoadedEvent{
	private UserProfileItem profile = null;
	
	public UserProfileLoadedEvent(UserProfileItem profile){
		super();
		this.profile = profile;
	}
	
	public UserProfileItem getProfile(){
		return profile;
	}
}
