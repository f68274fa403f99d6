/*
 * Web-view fragment rendering a single attorney profile as HTML; onCreate and onSaveInstanceState
 * only call through to EAChildWebViewFragment.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;

import com.solberen.android.easyapp.base.fragments.EAChildWebViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EAAttorneyItem;

public class EAAttorneyModuleWebViewFragment extends EAChildWebViewFragment {
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
	}
	
	@Override
	public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
    }

	
	/**
	 * Markup matches EAAttorneyModuleFragment.toHTML: name heading, then an image 100 pixels wide
	 * only when the URL is non-empty, then the description.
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
