package com.dordevio.bbm.model;

/**
 * 群组（GroupAdapter 的行，还没有字段被用到）
 */
public class Group {
}
