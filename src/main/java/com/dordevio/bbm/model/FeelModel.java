/*
 * Plain data holder for one feed post: its poster, id, image URL with pixel width and height,
 * text, time, comment count kept as text, a like flag and three untyped lists. Every field starts
 * non-null (an empty string, zero, false or a new list), so a post parsed without content still
 * returns "" from getContent. List getters return the stored list itself and setters keep the
 * given reference, so callers share it. Passing null to a setter replaces the default, and the
 * matching getter then returns null.
 */
package com.dordevio.bbm.model;

import java.util.ArrayList;

public class FeelModel {

	private Friend friend = new Friend(); // 发布者
	private String id = ""; // id
	private String photoUrl = ""; // 图片URL
	private int width = 0; // 宽
	private int height = 0; // 高
	private String content = ""; // 内容
	private String time = ""; // 发布时间
	private String commentNumber = ""; // 评论数
	private boolean isZan = false; // 是否点赞

	private ArrayList dingFriends = new ArrayList(); // 顶的好友
	private ArrayList atFriends = new ArrayList(); // @的好友

	private ArrayList labels = new ArrayList(); // 标签

	public ArrayList getAtFriends() {
		return atFriends;
	}

	public String getCommentNumber() {
		return commentNumber;
	}

	public String getContent() {
		return content;
	}

	public ArrayList getDingFriends() {
		return dingFriends;
	}

	public Friend getFriend() {
		return friend;
	}

	public int getHeight() {
		return height;
	}

	public String getId() {
		return id;
	}

	public ArrayList getLabels() {
		return labels;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public String getTime() {
		return time;
	}

	public int getWidth() {
		return width;
	}

	public boolean isZan() {
		return isZan;
	}

	public void setAtFriends(ArrayList atFriends) {
		this.atFriends = atFriends;
	}

	public void setCommentNumber(String commentNumber) {
		this.commentNumber = commentNumber;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setDingFriends(ArrayList dingFriends) {
		this.dingFriends = dingFriends;
	}

	public void setFriend(Friend friend) {
		this.friend = friend;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLabels(ArrayList labels) {
		this.labels = labels;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setZan(boolean isZan) {
		this.isZan = isZan;
	}

}
