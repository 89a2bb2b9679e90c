/*
 * Abstract BaseFragment whose subclasses must expose the ViewGroup holding their profile.
 */
package com.daltetix.fragments;

import android.view.ViewGroup;

public abstract class UserProfileHolderFragment extends BaseFragment {

	public abstract ViewGroup getProfileHolder();
}
