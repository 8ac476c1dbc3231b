/*
 * Updates MainMenuScreen's static fields from network replies. Request code 12 parses the returned
 * ranking text, and code 3 stores the score-upload reply and sets rankMode to 10. netStatus
 * becomes 1 on a zero response code and 2 otherwise, and any other request code changes nothing.
 */
package unnamed;

import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;

// class 响应处理类，处理从服务器传回来的排行榜数据 
final class ResponseHandler implements InfoListener {

    // 处理不同类型的网络数据
    public final void notify(int code, ResponseInfo rspInfo) {

        // 获取排行榜数据
        if (code == 12) {
        	
        	// 请求不成功
            if ((code = rspInfo.getCode()) != 0) {
            	MainMenuScreen.netStatus = 2;
                return;
            }
            
            // 下载到数据，解析数据，
            String rankText = rspInfo.getMessage();
            // A successful reply with no message still sets netStatus to 1.
            if (rankText != null) {
                MainMenuScreen.parseRankData(rankText);
            }
            MainMenuScreen.netStatus = 1;
            return;
            
        } else if (code == 3) {
        	
        	// 发送成绩
        	if ((code = rspInfo.getCode()) == 0) {
        		MainMenuScreen.uploadText = rspInfo.getMessage();
        		// uploadText holds the server's reply, which the QQ screen (rankMode 10) shows.
        		MainMenuScreen.rankMode = 10;
        		MainMenuScreen.netStatus = 1;
        	} else {
        		MainMenuScreen.netStatus = 2; 
        	}
        }
        return;
    }
    
}
