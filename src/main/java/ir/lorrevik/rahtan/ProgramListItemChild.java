/*
 * Holds one child row of a program list: a backing JSON record plus an id, an index string, two
 * superset flags, a child index and an optional bitmap. Title and thumbnail path are read from the
 * JSON record, not from the fields.
 */
package ir.lorrevik.rahtan;

import android.graphics.Bitmap;

import org.json.JSONObject;

public class ProgramListItemChild {
	private JSONObject jsonObject;
	private int id;
	public String index = "";
	public boolean isSuperSet = false;
	public boolean isSuperSetPrev = false;
	private String title;
	private int childIndex;
	public Bitmap image;

	public JSONObject getJsonObject() {
		return jsonObject;
	}
	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTitle() {
		// Starts empty, so a missing JSON record (the has call fails and is caught) returns "".
		String title = "";
		try {
			// A record without a "Title" key shows "----" rather than an empty title.
			if(jsonObject.has("Title"))
				title = jsonObject.getString("Title");
			else
				title = "----";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return title;
	}
	
	public String getImagePath() {
		// Stays the literal text "null" when the record is missing or has no "ThumbPath".
		String value = "null";
		try {
			value = jsonObject.getString("ThumbPath");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	public int getChildIndex() {
		return childIndex;
	}
	public void setChildIndex(int childIndex) {
		this.childIndex = childIndex;
	}
}
