/*
 * List fragment for the accident-center module that routes row taps by the row's display name. A
 * taxi row dials its number, a hospital row opens a maps search, a 911 row asks for confirmation
 * before dialing, and a case-evaluation row is ignored. Any other name falls back to the base
 * fragment's click handling. toHTML renders disclaimer items, and getRowImage loads row thumbnails
 * through the parent activity's asset manager.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewFragment;
import com.solberen.android.easyapp.base.managers.RoundedImageView;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EAAccidentCenterCall911Item;
import com.solberen.android.easyapp.modules.models.EAAccidentCenterCallTaxiItem;
import com.solberen.android.easyapp.modules.models.EAAccidentCenterDisclaimerItem;
import com.solberen.android.easyapp.modules.models.EAAccidentCenterLocateHospitalItem;

public class EAAccidentCenterModuleFragment extends EASingleSectionListViewFragment {
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Dispatch relies on exact name strings, and each matched name implies a specific item
		// subclass; a row whose name and type disagree throws ClassCastException at the cast.
		final EAObject cellObject = mListData.get(position);
		
		if (cellObject.getObjectName().equals("Case Evaluation")) {
			// clicks on the case evaluation row are ignored
			
		} else if (cellObject.getObjectName().equals("Call A Taxi Cab")) {
			EAAccidentCenterCallTaxiItem callTaxiItem = ((EAAccidentCenterCallTaxiItem) cellObject);
			// ACTION_DIAL only opens the dialer with the number filled in; the user still places
			// the call.
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + callTaxiItem.getTaxiPhoneNumber()));
			getActivity().startActivity(callIntent);
		} else if (cellObject.getObjectName().equals("Locate Nearest Hospital")) {
			final EAAccidentCenterLocateHospitalItem locateHospitalItem = ((EAAccidentCenterLocateHospitalItem) cellObject);
			// The query is URI-encoded so spaces and symbols survive in the q parameter, e.g.
			// nearest hospital becomes nearest%20hospital.
			Intent locateNearestHospitalIntent =  new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/?q="+ Uri.encode(locateHospitalItem.getHospitalSearchQuery())));
			startActivity(locateNearestHospitalIntent);
		} else if (cellObject.getObjectName().equals("Call 911")) {
			final EAAccidentCenterCall911Item call911Item = ((EAAccidentCenterCall911Item) cellObject);
			// One listener serves both dialog buttons: the positive button opens the dialer, and
			// the negative button just lets the dialog close.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						//Yes button clicked
						Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + call911Item.getPhoneString()));
						getActivity().startActivity(callIntent);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						//No button clicked
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Call " + call911Item.getPhoneString() + "?").setPositiveButton("Yes", dialogClickListener)
			    .setNegativeButton("No", dialogClickListener).show();
		} else {
			super.onItemClick(parent, view, position, id);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
	}
	
	/**
	 * Only disclaimer items get an HTML page here; any other item type passed in fails the cast.
	 */
	@Override
	public String toHTML(EAObject item) {
		EAAccidentCenterDisclaimerItem cellObject = (EAAccidentCenterDisclaimerItem) item;
		return("<h1>" + cellObject.getObjectName() + "</h1><p>" + cellObject.getDisclaimerText() + "</p>");
	}
	
	@Override
	public void getRowImage(EAObject item, ImageView cellImage, RoundedImageView.RowPosition position) {
		// A RuntimeException while loading the thumbnail is swallowed, which leaves the cell's
		// image as it was.
		try {
			Bitmap im = mParentActivity.getAssetManager().getImageFileAsBitmap(this.getActivity(), mParentActivity.getRootResourceDirectory(),
			    item.getImageThumbnailURL(), mParentActivity.getCurrentVirtualApp().getVirtualAppID());
			cellImage.setImageBitmap(im);
		} catch (RuntimeException e) {
			//noop
		}
	}
	
}
