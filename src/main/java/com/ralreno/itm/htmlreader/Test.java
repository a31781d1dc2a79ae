/*
 * Prints the sample string from the "&@_@_@&" separator onward, including the separator.
 */
package com.ralreno.itm.htmlreader;

public class Test {
	public static void main(String[] arg){
		String url = "www.baidu.com&@_@_@&www.sina.com";
		System.out.println(url.substring(url.indexOf("&@_@_@&")));
	}
}
