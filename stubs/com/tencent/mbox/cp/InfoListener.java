// Stand-in for the Tencent MBox game-centre SDK (outside code no registry serves): the callback
// through which MBoxClient answers a request.
package com.tencent.mbox.cp;

public interface InfoListener {
	void notify(int code, ResponseInfo info);
}
