/*
 * Holds one nickname entry of a contact as data row id, nickname, type and custom label, all
 * public and null until set. Unlike the email, phone and IM holders it has no validity check.
 */
package com.dordero.android.ibackup.activity.phone;

import java.io.Serializable;

public class NicknameDetails implements Serializable {
	public String nickDataID=null,nick=null,nickType=null,customLabel=null;

	public String getNickDataID() {
		return nickDataID;
	}

	public void setNickDataID(String nickDataID) {
		this.nickDataID = nickDataID;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getNickType() {
		return nickType;
	}

	public void setNickType(String nickType) {
		this.nickType = nickType;
	}

	public String getCustomLabel() {
		return customLabel;
	}

	public void setCustomLabel(String customLabel) {
		this.customLabel = customLabel;
	}
}
