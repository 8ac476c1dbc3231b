/*
 * Runs a background loop that lets the main screen and each registered timed task update with the
 * current time. They share one dirty rectangle, which the loop then repaints and resets. Nothing
 * happens unless the view was active recently. Every exception, interruption included, is caught,
 * and the loop carries on.
 */
package unnamed;

// 后台刷新线程：定时让当前视图和已注册的定时任务更新状态，
// 并重画它们标记的脏矩形区域。
public final class RepaintThread extends Thread {
	
    private static ListenerList handlerList;

    // 有活动视图时每100毫秒检查一次，否则每300毫秒
    public final void run() {
        long sleeptime = 100L;
        // One rectangle is reused on every pass: the view and the tasks enlarge it, and the
        // repaint step resets its bounds to empty sentinels.
        DirtyRect dirtyRect = new DirtyRect();
        while(true) {
        	try {
            	Thread.sleep(sleeptime);
            	ActiveView activeview;
            	if ( (activeview = UiStyles.mainScreen) != null )
            	{
            		long currentTime = System.currentTimeMillis();
            		// 视图在最近3分钟内活动过才更新
            		if(currentTime - activeview.lastActive < 180000L)
                	{
            			activeview.updateView(currentTime, dirtyRect);
                    	
            			// 通知所有已注册的定时任务
            			if(handlerList != null)
                        {
                    		Object[] tasks = handlerList.items;
                            // Tasks run in array order and the scan stops at the first null slot,
                            // so any entries after a gap are skipped.
                            for(int i = 0; i < tasks.length && (tasks[i] != null); i++)	
            					((TimedTask)tasks[i]).process(currentTime, dirtyRect);
                        }

                    	// 如果矩形是脏的，就重画该区域并清空矩形
                        if (dirtyRect.dirty) {
                        	// A MAX_VALUE or MIN_VALUE bound means that edge was never set, so it
                        	// falls back to 0; e.g. minX 10 and maxX 50 give x 10 and width 40.
                        	int x = dirtyRect.minX == Integer.MAX_VALUE ? 0 : dirtyRect.minX;
                        	int y = dirtyRect.minY == Integer.MAX_VALUE ? 0 : dirtyRect.minY;
                        	int width = dirtyRect.maxX == Integer.MIN_VALUE ? 0 : dirtyRect.maxX - dirtyRect.minX;
                        	activeview.repaint(x, y, width, dirtyRect.maxY == Integer.MIN_VALUE ? 0 : dirtyRect.maxY - dirtyRect.minY);
                        	dirtyRect.minX = Integer.MAX_VALUE;
                        	dirtyRect.minY = Integer.MAX_VALUE;
                        	dirtyRect.maxX = Integer.MIN_VALUE;
                        	dirtyRect.maxY = Integer.MIN_VALUE;
                        	dirtyRect.dirty = false;
                        	sleeptime = 100L;
                        }
                	}
            		continue;
            	}
            	// This is reached only when there is no main screen, and the 300 ms wait then
            	// lasts until a repaint sets it back to 100.
            	sleeptime = 300L;        		
        	} catch (InterruptedException interruptedexception) {
            } catch (Throwable ex) {
            }
    	}
    }
    
}
