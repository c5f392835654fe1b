/*
 * Serializable model for a top-level goods category: its name and the list of GoodsSortSmall
 * subcategories it contains.
 */
package com.dordevio.bbm.model;

import java.io.Serializable;
import java.util.List;

/**
 * 分类Model
 */
public class GoodsSortBig implements Serializable{

	private String name;

	private List<GoodsSortSmall> sortSmallList;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<GoodsSortSmall> getSortSmallList() {
		return sortSmallList;
	}

	public void setSortSmallList(List<GoodsSortSmall> sortSmallList) {
		this.sortSmallList = sortSmallList;
	}
}
