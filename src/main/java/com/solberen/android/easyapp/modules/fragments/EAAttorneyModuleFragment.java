/*
 * List fragment for attorney profiles whose toHTML builds the detail page. The page has the name
 * as heading, then a paragraph with an optional image fixed at 100 pixels wide, followed by the
 * description.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;

import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EAAttorneyItem;

public class EAAttorneyModuleFragment extends EASingleSectionListViewFragment {
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
	}
	
	@Override
	public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
    }


	/**
	 * The image is skipped when its URL is null or empty, and the description is appended as it
	 * is. A non-EAAttorneyItem argument fails the cast.
	 */
	@Override
	public String toHTML(EAObject item) {
		EAAttorneyItem cellObject = (EAAttorneyItem) item;
		StringBuilder htmlBuffer = new StringBuilder();
		htmlBuffer.append("<h1>");
		htmlBuffer.append(cellObject.getObjectName());
		htmlBuffer.append("</h1><p>");
		if (cellObject.getImageURL() != null && cellObject.getImageURL().length() != 0) {
			htmlBuffer.append("<p><img src='");
			htmlBuffer.append(cellObject.getImageURL());
			htmlBuffer.append("' width='100px'/></p>");
		}
		htmlBuffer.append(cellObject.getObjectDescription());
		htmlBuffer.append("</p>");
        return(htmlBuffer.toString());
	}
	
}
