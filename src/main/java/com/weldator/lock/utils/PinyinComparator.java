/*
 * Orders OpenRecordBean objects by their sort letters: "@" comes before everything, "#" after
 * everything, and other strings follow String.compareTo. The equality test runs first, so two "@"
 * or two "#" values compare as 0.
 */
package com.weldator.lock.utils;

import com.weldator.lock.bean.OpenRecordBean;

import java.util.Comparator;

public class PinyinComparator implements Comparator<OpenRecordBean> {

    @Override
    public int compare(OpenRecordBean o1, OpenRecordBean o2) {
        if (o1.getSortLetters().equals(o2.getSortLetters())) {
            return 0;
        } else if (o1.getSortLetters().equals("@") || o2.getSortLetters().equals("#")) {
            return -1;
        } else if (o1.getSortLetters().equals("#") || o2.getSortLetters().equals("@")) {
            return 1;
        } else {
            return o1.getSortLetters().compareTo(o2.getSortLetters());
        }
    }

}
