/*
 * Contract for views that callers can show and hide.
 */
package com.zaldevel.ExpandTabView;

public interface ViewBaseAction {	
	public void show();
	public void hide();	
}
