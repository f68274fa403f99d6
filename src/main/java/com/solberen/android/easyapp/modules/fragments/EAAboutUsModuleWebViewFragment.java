/*
 * Web-view fragment that shows one about-us item as HTML; its lifecycle methods only call through
 * to EAChildWebViewFragment, and toHTML supplies the markup.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;

import com.solberen.android.easyapp.base.fragments.EAChildWebViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EAAboutUsItem;

public class EAAboutUsModuleWebViewFragment extends EAChildWebViewFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
	}
	
	/**
	 * Produces the same markup as EAAboutUsModuleFragment.toHTML: name heading, an image only when
	 * the URL is non-empty, then the description. A non-EAAboutUsItem argument fails the cast.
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
