/*
 * Adds an @-mention count and a list of mentioned users to HelpBuy. The count is stored separately
 * and nothing keeps it equal to the list size. persons starts null, unlike the count, so callers
 * must check getPersons before using it.
 */
package com.dordevio.bbm.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 团购模型
 * 
 */
public class GroupBuy extends HelpBuy implements Serializable {

	private int atPersonNumber = 0; // @人数
	private ArrayList persons; // @用户信息

	public int getAtPersonNumber() {
		return atPersonNumber;
	}

	public ArrayList getPersons() {
		return persons;
	}

	public void setAtPersonNumber(int atPersonNumber) {
		this.atPersonNumber = atPersonNumber;
	}

	public void setPersons(ArrayList persons) {
		this.persons = persons;
	}
}
