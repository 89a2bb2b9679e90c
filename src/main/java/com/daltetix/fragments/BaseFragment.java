/*
 * Puts fragments into R.id.content_frame with one back-stack entry per fragment class, named and
 * tagged by the class name, and hides the keyboard when any subclass pauses; getActiveFragment
 * reads the top entry's name to find that fragment again.
 */
package com.daltetix.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.daltetix.R;
import com.daltetix.utils.Utils;

public class BaseFragment extends Fragment
{
	/**
	 * Static, so one value is shared by all instances; only written here.
	 */
	private static Fragment lastFragment = null;
	
	public static void setContent(FragmentManager managerFragment, Fragment detailFragment) 
	{
		if (managerFragment != null) 
		{
			// The class name is the back-stack name and the fragment's tag, so each fragment class has
			// at most one entry and getActiveFragment finds it.
			String tag = detailFragment.getClass().getName();
			
			// Removes this class's earlier entry and everything above it: with stack A, B, C,
			// showing a new B pops B and C, then pushes B, giving A, B.
			managerFragment.popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			
		    FragmentTransaction ft = managerFragment.beginTransaction();
		    
		    ft.replace(R.id.content_frame, detailFragment, tag);
		    ft.addToBackStack(tag);
		    ft.commit();
		    
		    lastFragment = detailFragment;
		}
	}
	
	protected void setContent(Fragment detailFragment) 
	{
		setContent(getFragmentManager(), detailFragment);
	}
	
	public void setLastFragment(Fragment detailFragment)
	{
		lastFragment = detailFragment;
	}
	
	@Override
    public void onPause() 
    {
    	Utils.hideKeyboard(getActivity());
    	
    	super.onPause();
    }
    
    public BaseFragment getActiveFragment() 
    {
		if (getFragmentManager().getBackStackEntryCount() == 0) 
        {
            return null;
        }
        String tag = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
        
        return (BaseFragment) getFragmentManager().findFragmentByTag(tag);
    }
}
