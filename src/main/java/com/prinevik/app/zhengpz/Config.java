/*
 * Holds the server base address that request paths are appended to.
 */
package com.prinevik.app.zhengpz;

public class Config {

    public static String Host = "https://app.example";
}
