/*
 * Builds a three-level category tree from SAX events: goodssort becomes GoodsSortBig, a nested
 * sort becomes GoodsSortSmall and a nested item becomes GoodsSortBase. Each start tag puts a fresh
 * object in the field for its level, and the matching end tag appends it to its parent's list. The
 * result is right only when the XML nests in that order. Read getDataList after parsing ends.
 */
package com.dordevio.bbm.service;

import com.dordevio.bbm.model.GoodsSortBase;
import com.dordevio.bbm.model.GoodsSortBig;
import com.dordevio.bbm.model.GoodsSortSmall;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GoodsXmlParserHandler extends DefaultHandler  {

	/**
	 * Never cleared, so a handler reused for a second parse appends to the first result.
	 */
	private List<GoodsSortBig> goodsSortBigList = new ArrayList<GoodsSortBig>(); // 存放商品分类列表
	GoodsSortBig goodsSortBig = new GoodsSortBig(); // 存放商品大类对象
	GoodsSortSmall goodsSortSmall = new GoodsSortSmall(); // 存放商品小类对象
	GoodsSortBase goodsSortBase = new GoodsSortBase(); // 存放商品类型对象
	
	/**
	 * 获取解析xml的内容
	 */
	public List<GoodsSortBig> getDataList(){
		return goodsSortBigList;
	}
	
	/**
	 * 文档开始时调用
	 */
	@Override
	public void startDocument() throws SAXException {
	}
	
	/**
	 * 文档遇到元素是调用
	 * qName 元素名字
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (qName.equals("goodssort")) {
			goodsSortBig = new GoodsSortBig();	// 创建新的商品大类
			// Attributes are read by position: the first is the name and, for sort, the second is
			// the number. Reordering them in the XML swaps the values, and a missing one gives
			// null.
			goodsSortBig.setName(attributes.getValue(0));
			goodsSortBig.setSortSmallList(new ArrayList<GoodsSortSmall>());
		}else if (qName.equals("sort")) {
			goodsSortSmall = new GoodsSortSmall();
			goodsSortSmall.setName(attributes.getValue(0));
			goodsSortSmall.setNumber(attributes.getValue(1));
			goodsSortSmall.setSortBaseList(new ArrayList<GoodsSortBase>());
		}else if (qName.equals("item")) {
			goodsSortBase = new GoodsSortBase();
			goodsSortBase.setName(attributes.getValue(0));
		}
		
	}
	
	/**
	 * 文档遇到结束元素是调用
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (qName.equals("item")) {
			goodsSortSmall.getSortBaseList().add(goodsSortBase);
		}else if (qName.equals("sort")) {
			goodsSortBig.getSortSmallList().add(goodsSortSmall);
		}else if (qName.equals("goodssort")) {
			goodsSortBigList.add(goodsSortBig);
		}
	}
	
	/**
	 * ch是当前元素的内容
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		
	}
}
