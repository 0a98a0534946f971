/*
 * Holds a server status and message pair; only the status has a getter.
 */
package com.calmelin.testing.model;

/** 服务器返回的状态与提示 **/
public class Msg {
	private String bystatus;
	private String bymsg;

	public String getBystatus() {
		return bystatus;
	}
}
