/*
 * List fragment for about-us items that renders a selected item as an HTML page through toHTML. On
 * creation, when the app ID matches one fixed value, it also trims the parent activity's
 * navigation. All other list handling comes from EASingleSectionListViewFragment.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;

import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EAAboutUsItem;

public class EAAboutUsModuleFragment extends EASingleSectionListViewFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only for this exact physical app ID is the hamburger menu item removed and the home
		// arrow hidden; every other app keeps both.
		if (mParentActivity.getPhysicalAppID().equals("2669")) {
			mParentActivity.removeHamburgerMenuItem(false);
			mParentActivity.homeButtonHideArrow();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
	}
	
	/**
	 * Builds a name heading, then an image paragraph only when the image URL is non-null and
	 * non-empty, then the description paragraph. The item must be an EAAboutUsItem or the cast
	 * throws ClassCastException.
	 */
	@Override
	public String toHTML(EAObject item) {
		EAAboutUsItem cellObject = (EAAboutUsItem) item;
		
		StringBuilder htmlBuffer = new StringBuilder();
		htmlBuffer.append("<h1>");
		htmlBuffer.append(cellObject.getObjectName());
		htmlBuffer.append("</h1>");
		if (cellObject.getImageURL() != null && cellObject.getImageURL().length() != 0) {
			htmlBuffer.append("<p><img src='");
			htmlBuffer.append(cellObject.getImageURL());
			htmlBuffer.append("'/></p>");
		}
		
		htmlBuffer.append("<p>");
		htmlBuffer.append(cellObject.getObjectDescription());
		htmlBuffer.append("</p>");
		return(htmlBuffer.toString());
	}
}
