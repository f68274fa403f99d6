/*
 * List fragment for agenda entries. Each row shows the time range as its main text and the name as
 * detail text. toHTML turns an entry into a page with the time range as heading and the name as
 * subheading, followed by the description and image when present.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;

import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EAAgendaItem;

public class EAAgendaModuleFragment extends EASingleSectionListViewFragment {
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
	}
	
	@Override
	public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
    }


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
		// The description and image paragraphs are added only when their strings are non-null and
		// non-empty, so blank fields leave no empty paragraphs.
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
	
	/**
	 * Matches on the runtime class name containing AgendaItem, so any other item type gets an
	 * empty detail line.
	 */
	@Override
	public String getRowDetailText(EAObject item) {
		String text = "";
		if (item.getClass().getName().contains("AgendaItem")) {
			text = ((EAAgendaItem)item).getObjectName();
		}
		return text;
	}
	
	/**
	 * Agenda items show their time range as the row title, while other types use the base
	 * fragment's text.
	 */
	@Override
	public String getRowText(EAObject item) {
		String text = "";
		if (item.getClass().getName().contains("AgendaItem")) {
			text = ((EAAgendaItem)item).getTimeRange();
		} else {
			text = super.getRowText(item);
		}
		return text;
	}
}
