/*
 * Orders friends by plain string comparison of their sort letters, with every "#" entry after all
 * others.
 */
package com.dordevio.bbm.widget.sidebar;

import com.dordevio.bbm.model.Friend;

import java.util.Comparator;

/**
 * 按首字母排序好友，"#" 排在最后。
 */
public class PinyinComparator implements Comparator<Friend> {

    @Override
    public int compare(Friend o1, Friend o2) {
        boolean other1 = "#".equals(o1.getSortLetters());
        boolean other2 = "#".equals(o2.getSortLetters());
        // Exactly one of the two is "#", and that one goes last.
        if (other1 != other2) {
            return other1 ? 1 : -1;
        }
        return o1.getSortLetters().compareTo(o2.getSortLetters());
    }
}
