// Stand-in for the Tencent MBox game-centre client (outside code no registry serves). It reaches no
// network: uploaded scores are kept in memory and requests are answered from them.
package com.tencent.mbox;

import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MBoxClient {
	// Answer codes the listener reads: 12 carries the ranking, 3 the result of an upload.
	private static final int RANK = 12, UPLOAD = 3;
	// Best score per user, kept for the life of the program: {user id, name, score}.
	private static final Vector scores = new Vector();
	private final InfoListener listener;
	private final Display display;
	private final Canvas canvas;

	public MBoxClient(MIDlet midlet, Display display, Canvas canvas, InfoListener listener, int screenWidth,
			int screenHeight, int leftSoftKey, int rightSoftKey, byte appId, byte channel, String extra) {
		this.listener = listener;
		this.display = display;
		this.canvas = canvas;
	}

	// The ranking as "score|name#" rows, best first.
	public void requestData(int type) {
		StringBuffer rows = new StringBuffer();
		synchronized (scores) {
			for (int i = 0; i < scores.size(); i++) {
				Object[] s = (Object[]) scores.elementAt(i);
				rows.append(s[2]).append('|').append(s[1]).append('#');
			}
		}
		answer(RANK, new ResponseInfo(0, rows.toString()));
	}

	public void uploadUserData(int userId, String name, int score, int level, String a, String b, String c) {
		int rank = 1;
		synchronized (scores) {
			for (int i = 0; i < scores.size(); i++) {
				if (((Integer) ((Object[]) scores.elementAt(i))[0]).intValue() == userId) {
					Object[] old = (Object[]) scores.elementAt(i);
					if (((Integer) old[2]).intValue() > score) {
						score = ((Integer) old[2]).intValue();
					}
					scores.removeElementAt(i);
					break;
				}
			}
			while (rank <= scores.size() && ((Integer) ((Object[]) scores.elementAt(rank - 1))[2]).intValue() >= score) {
				rank++;
			}
			scores.insertElementAt(new Object[] { new Integer(userId), name.length() == 0 ? String.valueOf(userId) : name,
					new Integer(score) }, rank - 1);
		}
		answer(UPLOAD, new ResponseInfo(0, "上传成功，当前排名第" + rank + "名"));
	}

	// The operator's community screen is not rebuilt: a note stands for it and hands the screen
	// back to the game after two seconds.
	public void startMBox(int page, int count) {
		Alert note = new Alert("QQ社区", "社区暂不可用", null, AlertType.INFO);
		note.setTimeout(2000);
		display.setCurrent(note, canvas);
	}

	// Answers come later on another thread, as a network answer would: the callers set their
	// "waiting" state right after the request.
	private void answer(final int code, final ResponseInfo info) {
		new Thread() {
			public void run() {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				listener.notify(code, info);
			}
		}.start();
	}
}
