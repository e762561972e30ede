package com.zalralor.models;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The home pictures feed: a dictionary with the "photos" array of rows and an optional "modal" row
 * for the promo modal.
 */
public class HomePhotosModel {
	private final List<DataRow> data = new ArrayList<DataRow>();
	private final DataRow modalDataRow;

	public HomePhotosModel(NSDictionary feed) {
		// The casts require "photos" to be an array of dictionaries and "modal" a dictionary. A
		// missing key gives no rows or a null modal row.
		NSArray photos = (NSArray) feed.objectForKey("photos");
		if (photos != null) {
			for (NSObject photo : photos.getArray()) {
				data.add(new DataRow((NSDictionary) photo));
			}
		}
		NSDictionary modal = (NSDictionary) feed.objectForKey("modal");
		modalDataRow = modal == null ? null : new DataRow(modal);
	}

	public List<DataRow> getData() {
		return data;
	}

	public DataRow getModalDataRow() {
		return modalDataRow;
	}
}
