/*
 * Declares an empty public class with no fields or methods.
 */
package com.huawei.huaweichain.user;

public class Wrapper {
}
