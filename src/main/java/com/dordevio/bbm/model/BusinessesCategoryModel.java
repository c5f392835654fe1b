/*
 * Holds one named business-area category with a list of entries and a selection flag.
 * getCategoryModels returns the stored list itself, so edits through it change this model.
 */
package com.dordevio.bbm.model;

import java.util.ArrayList;

/**
 * 商圈分类模型
 * 
 */
public class BusinessesCategoryModel {

	private String name = ""; // 名称
	private ArrayList categoryModels = new ArrayList(); // 数据集合
	private boolean isSelect = false; // 是否选中

	public ArrayList getCategoryModels() {
		return categoryModels;
	}

	public String getName() {
		return name;
	}

	public boolean isSelect() {
		return isSelect;
	}

	public void setCategoryModels(ArrayList categoryModels) {
		this.categoryModels = categoryModels;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

}
