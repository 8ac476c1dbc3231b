// Stand-in for the Tencent MBox game-centre SDK (outside code no registry serves): the player's
// game-centre account, whose id a score upload names.
package com.tencent.mbox.cp;

public final class UserInfo {
	private final int userId;

	public UserInfo(int userId) {
		this.userId = userId;
	}

	public int getUserId() {
		return userId;
	}
}
