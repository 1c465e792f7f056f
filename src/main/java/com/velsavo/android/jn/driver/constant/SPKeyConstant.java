/*
 * Holds the string keys for four stored pictures: the head portrait and the front, back and
 * hand-held ID-card shots.
 */
package com.velsavo.android.jn.driver.constant;

public class SPKeyConstant {

    public static final String KEY_PICTURE_FOR = "key_picture_for";// 头像
    public static final String KEY_PICTURE_ONE = "key_picture_one";// 身份证正面
    public static final String KEY_PICTURE_TWO = "key_picture_two";// 身份证反面
    public static final String KEY_PICTURE_THREE = "key_picture_three";// 身份证手持

}
