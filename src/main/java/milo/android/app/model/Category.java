/*
 * Holds a category and lazily builds one shared list of five fixed categories, looking up their
 * icon and title resources by name.
 */
package milo.android.app.model;

import java.util.ArrayList;

import milo.android.app.base.BaseApp;

import org.json.JSONObject;

public class Category extends BaseModel {

	private static final long serialVersionUID = 1L;
	
	public int id;
	public int drawableId;
	public String description;
	public int titleId;
	
	/**
	 * Fills only id and description; drawableId and titleId keep their current values.
	 */
	public void parse(JSONObject json) {
		this.id = json.optInt("id");
		this.description = json.optString("des");
	}
	
	private static ArrayList<Category> list;
	
	public static ArrayList<Category> getList() {
		if(list == null) {
			list = new ArrayList<Category>();
			// Index i gives id i + 1 but resource suffix i, so id 1 uses icon_0 and
			// category_title_0. A missing resource yields id 0.
			for(int i = 0; i < 5; i++) {
				Category c = new Category();
				c.id = i + 1;
				c.drawableId = BaseApp.sInst.getResources().getIdentifier(String.format("icon_%d", i), "drawable", BaseApp.sInst.getPackageName());
				c.titleId = BaseApp.sInst.getResources().getIdentifier(String.format("category_title_%d", i), "string", BaseApp.sInst.getPackageName());
				
				list.add(c);
			}
		}
		
		return list;
	}
}
