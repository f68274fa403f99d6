/*
 * Web-view fragment showing one agenda entry as HTML; its lifecycle overrides only call through to
 * EAChildWebViewFragment.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;

import com.solberen.android.easyapp.base.fragments.EAChildWebViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EAAgendaItem;

public class EAAgendaModuleWebViewFragment extends EAChildWebViewFragment {
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
	}
	
	@Override
	public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
    }

	
	/**
	 * Time range goes in the first heading and the name in the second, then the description and
	 * image paragraphs, each only when non-null and non-empty. An entry with range 9:00-10:00,
	 * name Keynote and no description or image therefore yields just the two headings.
	 */
	@Override
	public String toHTML(EAObject item) {
		EAAgendaItem cellObject = (EAAgendaItem) item;
		StringBuilder htmlBuffer = new StringBuilder();
		htmlBuffer.append("<h1>");
		htmlBuffer.append(cellObject.getTimeRange());
		htmlBuffer.append("</h1>");
		htmlBuffer.append("<h2>");
		htmlBuffer.append(cellObject.getObjectName());
		htmlBuffer.append("</h2>");
		if(cellObject.getObjectDescription() != null && cellObject.getObjectDescription().length() != 0) {
			htmlBuffer.append("<p>");
			htmlBuffer.append(cellObject.getObjectDescription());
			htmlBuffer.append("</p>");
		}
		if (cellObject.getImageURL() != null && cellObject.getImageURL().length() != 0) {
			htmlBuffer.append("<p><img src='");
			htmlBuffer.append(cellObject.getImageURL());
			htmlBuffer.append("'/></p>");
		}
        return(htmlBuffer.toString());
	}
	
}
