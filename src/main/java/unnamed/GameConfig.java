package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Main canvas — manages the screen stack, rendering, input, music,
// script bridging and transitions.
public final class GameConfig extends Canvas implements MessageListener, Runnable
{
    // --- fields ---
    private static short frameDelay = 80; // target frame delay in ms
    private static long frameTime;
    private static long sleepTime;
    public static final Font font;
    public static final byte fontHeight;
    public static final byte charWidth;
    private static Thread thread;
    public static short screenWidth;
    public static short screenHeight;
    private static GameConfig instance;
    private static Vector screens;
    private static LogoScreen logoScreen;
    private static MainMenuScreen menuScreen;
    private static MessageBox messageBox;
    private static FadeEffect transition;
    public static GameWorld mapScreen;
    public static BoxDrawer noteScreen;
    private static SceneManager sceneManager;
    private static ScriptInterpreter sayCommand;
    private static ScriptInterpreter effectCommand;
    private static ScriptInterpreter logoCommand;
    private static ScriptInterpreter buyMenuCommand;
    private static ScriptInterpreter depotCommand;
    private static ScriptBridge tempLayer;
    private static EventSystem eventSystem;
    public static short selectedValue;
    private static int[] fadeTarget;
    private static int[] fadePixels;
    private static boolean subtitleActive;
    private static boolean subtitleOver;
    private static ScriptInterpreter subtitleCommand;
    private static Overlay subtitleSprite;
    private static Vector subtitleLines;
    private static String[] subtitleText;
    private short subtitleY;
    private short subtitleBottom;
    private static boolean subtitleInstant;
    private short subtitleTop;
    private byte subtitleIndex;
    private byte subtitleEnd;
    private static Player musicPlayer;
    public static String musicPath;
    private static boolean musicPending;
    public static byte musicVolume;
    private static VolumeControl volumeControl;
    private static byte musicLoops;
    public static boolean inputLocked;
    public static boolean keysEnabled;
    public static boolean savedEnemiesRun;
    private static boolean hasSpeaker;
    private static short speakerId;
    public static ScriptInterpreter pendingCueCommand;
    public static Vector dialogLines;
    private static byte dialogPage;
    public static boolean dialogActive;
    private static short dialogWidth;
    private static short dialogY;
    private static short dialogX;
    private int dialogTextColor;
    private static long lastTickTime;
    private static int autoAdvanceDelay;
    private static int autoAdvanceTimer;
    public static boolean messageActive;
    public static boolean hudHidden;
    private static String messageText;
    private static short messageHeight;
    private static Image panelTile;

    static {
        font = Font.getFont(0, 0, 8);
        fontHeight =(byte)font.getHeight();
        charWidth=(byte)font.stringWidth("宽");
        new Vector();
        musicPath="";
        musicPending=false;
        inputLocked=false;
        keysEnabled=true;

        dialogLines=new Vector();
        dialogWidth=170;
        dialogY=0;
        dialogX=0;
        hudHidden=false;
    }

    public GameConfig() {
        ConfigReader config;

        this.dialogTextColor=16777215;
        this.setFullScreenMode(true);
        screenWidth=240;
        screenHeight=320;
        // Key table used by keyPressed and keyReleased. The index of a matching code is its bit
        // position in KeyInput.bits. The order matters, because scripts and checks such as
        // testAndClear(2) and testAndClear(131136) test these bit positions.
        KeyInput.keyCodes=new int[]{0,48,49,50,51,52,53,54,55,56,57,42,35,-1,-2,-3,-4,-5,-6,-7};

        config = Draw.readConfig("/config.ini");
        // These settings are read from config.ini but overwritten just below, so all features end
        // up enabled.
        GameUtil.sayEnabled=config.getInt("isSay",1)==1;
        GameUtil.deadEnabled=config.getInt("isDead",1)==1;
        GameUtil.minusEnabled=config.getInt("isMinus",1)==1;
        GameUtil.sayEnabled=true;
        GameUtil.deadEnabled=true;
        GameUtil.minusEnabled=true;
        GameUtil.extraEnabled=true;
        sceneManager=SceneManager.getInstance();
        sceneManager.register(this,"main");
        tempLayer=new ScriptBridge();
        sceneManager.register(tempLayer,"temp");
        mapScreen=new GameWorld(screenWidth,screenHeight);
        sceneManager.register(mapScreen,"map");
        mapScreen.eventId=1201;
        mapScreen.owner=this;
        eventSystem=new EventSystem();
        sceneManager.register(eventSystem,"event");
        noteScreen=new BoxDrawer(screenWidth,screenHeight,this);
        noteScreen.init();
        noteScreen.eventId=1701;
        noteScreen.owner=this;
        sceneManager.register(noteScreen,"note");
        messageBox=new MessageBox(screenWidth,screenHeight);
        messageBox.eventId=1301;
        messageBox.owner=this;
        screens=new Vector();
        instance=this;
        // The boot script runs before the world is built. It can only call bridge functions that
        // do not need GameWorld state.
        ScriptInterpreter script=Draw.loadScript("/gamess/begin.s",this);
        script.callFunctionByName("main");
        GameWorld.loadRecordNames();
        GameWorld.loadBuyRecord();
        Item.loadProNames();
        Item.loadAttributePoints();
    }

    public static GameConfig getInstance() {
        return instance;
    }

    public final void startThread() {
        // Only the first call starts the loop thread.
        if(thread==null) {
            thread=new Thread(this);
            thread.start();
        }
    }

    protected final void paint(Graphics g) {
        GameObject screen;
        g.setFont(font);
        int i;
        // Screens draw from the bottom of the stack up, so index 0, the most recent push, is drawn
        // last and ends up on top.
        // The loop thread pushes, removes and replaces the stack (clearScreens) while this draws,
        // so one stack is read, under its lock.
        Vector stack=screens;
        synchronized(stack){
            for(i=stack.size()-1;i>=0;--i){
                if((screen=(GameObject)stack.elementAt(i)).visible) {
                    screen.draw(g);
                }
            }
        }
        if(dialogActive&&dialogLines.size()>0){
            // dialogLines holds pairs of entries, with the text at 2*page and its pixel height as
            // a decimal string at 2*page+1. For example, page 1 reads the entries at index 2 and
            // 3.
            i=Integer.parseInt((String)dialogLines.elementAt((dialogPage<<1)+1));
            drawPanel(dialogX,dialogY,dialogWidth,i+10,2050);
            BoxDrawer.drawBox(167,dialogX,dialogY,dialogWidth,i+10,true,
                    -1);
            GameUtil.drawText((String)dialogLines.elementAt(dialogPage<<1),
                    screenWidth/2,dialogY+5,170,2,dialogTextColor,2055);
        }
        if(messageActive){
            // The extra fontHeight+4 leaves room for the two button labels under the text.
            i=messageHeight+10+fontHeight+4;
            drawPanel(dialogX-2,dialogY,dialogWidth+4,i,2000);
            BoxDrawer.drawBox(167,dialogX-2,dialogY,dialogWidth+4,i,true,
                    -1);
            GameUtil.drawText(messageText,screenWidth/2,dialogY+5,170,2,
                    16776396,2010);
            Draw.drawString("确定",dialogX+5,dialogY+i-3,4,16776396,
                    2010);
            Draw.drawString("取消",dialogX+dialogWidth-5,
                    dialogY+i-3,5,16776396,2010);
        }
        if(subtitleActive){
            int done=0;
            // Bit 2 (key 48, the first mask) skips the subtitles unless they were started with
            // setOver.
            if(!subtitleOver&&KeyInput.testAndClear(2)) {
                done=1;
            }
            // Text scrolls up 2 px per frame. The block is done once its last line rises above
            // subtitleTop plus one line.
            subtitleY-=2;
            int lineCount=subtitleLines.size();
            if(subtitleY+fontHeight*lineCount<subtitleTop+fontHeight){
                if(subtitleInstant) {
                    done=1;
                } else if(
                        subtitleSprite.getAction()==this.subtitleEnd) {
                    done=1;
                } else{
                    // Pushing subtitleTop far off sets up the next page. Index 1 re-lays the text
                    // directly, while later pages advance the sprite action and let the odd-action
                    // check below load the text.
                    subtitleTop=-1000;
                    ++subtitleIndex;
                    if(subtitleIndex!=1) {
                        subtitleSprite.setAction(subtitleSprite.getAction()+1);
                    } else{
                        initSubtitle(subtitleIndex,subtitleText[subtitleIndex]);
                    }
                }
            }
            if(done!=0){
                // Resumes the script that started the subtitles before state is cleared.
                if(subtitleCommand!=null){
                    subtitleCommand.running=true;
                    subtitleCommand=null;
                }
                subtitleActive=false;
                subtitleInstant=false;
                subtitleSprite=null;
                subtitleLines.removeAllElements();
            } else{
                Draw.fillRect((byte)1,0,0,screenWidth,screenHeight,
                        true,0,0,2000);
                if(subtitleIndex>0&&subtitleSprite!=null){
                    Draw.fillRect((byte)1,screenWidth/2,
                            screenHeight/2-95,160,95,true,2,14007390,
                            2001);
                    subtitleSprite.nextFrame();
                    subtitleSprite.draw(screenWidth/2,
                            screenHeight/2+15,2001);
                    // An odd action that has finished playing moves on one action and lays out
                    // subtitleText[subtitleIndex]. That array must hold the index, or an
                    // ArrayIndexOutOfBoundsException is thrown.
                    if(subtitleSprite.getAction()%2==1&&
                            subtitleSprite.isFinished()){
                        subtitleSprite.setAction(subtitleSprite.getAction()+
                                1);
                        initSubtitle(subtitleIndex,
                                subtitleText[subtitleIndex]);
                    }
                }
                lineCount=subtitleLines.size();
                // Lines within three rows of the top fade by 0x111111 for every 3 px, with at most
                // 15 steps. For example, 9 px above this limit gives 16777215-3*1118481, a grey of
                // 0xCCCCCC.
                int fadeLimit=subtitleTop+(fontHeight+1)*3;
                Draw.setClip(0,0,screenWidth,
                        screenHeight-fontHeight-5);
                for(int line=lineCount-1;line>=0;--line){
                    String text=(String)subtitleLines.elementAt(line);
                    int lineY=subtitleY+(fontHeight+1)*line;
                    int color;
                    if(lineY<=fadeLimit) {
                        color=16777215-1118481*
                                Math.min((fadeLimit-lineY)/3,15);
                    } else{
                        color=16777215;
                    }
                    Draw.drawWrappedText(text,screenWidth/2,lineY,0,subtitleTop,
                            screenWidth,subtitleBottom,2,color,2201);
                }
                Draw.resetClip();
                if(!subtitleOver) {
                    Draw.drawString("0键跳过",screenWidth-2,
                            screenHeight-2,5,16777215,2201);
                }
            }
        }
        Draw.flushLayer(g);
        if(MessageBox.dialogOpen) {
            messageBox.draw(g);
        }

        // A fade is only rendered while the map is in phase 1. When a fade-in finishes, the map is
        // shown and the HUD restored. When a fade-out finishes, the map stays hidden.
        if((transition!=null)&&(!FadeEffect.done)&&
                (mapScreen.state==1)){
            transition.render(g,transition.fadeIn,12,0);
            if(FadeEffect.finished){
                if(effectCommand!=null){
                    effectCommand.running=true;
                    effectCommand=null;
                }
                if(transition.fadeIn){
                    GameWorld.mapReady=true;
                    transition=null;
                    resumeMapHud();
                } else{
                    GameWorld.mapReady=false;
                }
            }
        }
        if(((GameWorld.mapReady)&&(mapScreen.state==1))&&
                (!screens.contains(noteScreen))) {
            mapScreen.paintMinimap(g);
        }
        // A pending skill fade forces a type-0 fade each frame. showTransition restarts it with
        // reset(0,8000) every frame until FadeEffect.finished.
        if(mapScreen.skillFade){
            showTransition(0);
            GameWorld.mapFocus=true;
            transition.render(g,transition.fadeIn,42,-1);
            if(FadeEffect.finished){
                mapScreen.skillFade=false;
                transition=null;
                GameWorld.playerSkill=null;
                GameWorld.player.locked=false;
            }
        }
        // Rank modes 9–11 draw over everything. Modes 10 and 11 also skip any later overlays.
        if(MainMenuScreen.rankMode==11){
            MainMenuScreen.drawUploadScreen(g);
            return;
        }
        if(MainMenuScreen.rankMode==10){
            MainMenuScreen.drawQQScreen(g);
            return;
        }
        if(MainMenuScreen.rankMode==9) {
            MainMenuScreen.drawRankScreen(g);
        }
    }

    public static void clearPixelCache() {
        fadeTarget=null;
        fadePixels=null;
    }

    // Fade-in pixel manipulation for alpha transitions.
    public static boolean drawFade(Graphics g,int imageId,int x,int y,int step,int unused) {
        int i;
        Image image;
        int alphaMask;

        // Mask for the alpha byte. Alpha is read as (pixel&0xFF000000)>>>24.
        alphaMask=-16777216;
        // fadeTarget holds the target pixels of image 80. fadePixels starts as the same RGB with
        // alpha 0 and is kept between calls until clearPixelCache.
        if(fadeTarget==null) {
            image=Draw.createAlphaImage(80);
            if(fadeTarget==null){
                int width=image.getWidth();
                int height=image.getHeight();
                fadeTarget=new int[width*height];
                image.getRGB(fadeTarget,0,width,0,0,width,height);
                fadePixels=new int[fadeTarget.length];
                System.arraycopy(fadeTarget,0,fadePixels,0,fadeTarget.length);
                for(i=0;i<fadeTarget.length;++i) {
                    fadePixels[i]=fadePixels[i]&16777215;
                }
            }
        }
        int imageWidth=Draw.getImageWidth(80);
        int imageHeight=Draw.getImageHeight(80);
        boolean rising=false;
        for(i=0;i<fadeTarget.length;++i){
            int alpha=(fadePixels[i]&alphaMask)>>>24;
            int targetAlpha=(fadeTarget[i]&alphaMask)>>>24;
            if(alpha<targetAlpha){
                // Each call raises alpha by 15 toward its target, so a fully opaque pixel takes
                // about 17 calls. The return stays true while any pixel is still rising.
                fadePixels[i]=alpha+15<<24|fadePixels[i]&16777215;
                rising=true;
            }
        }
        if(fadePixels!=null) {
            // drawRGB takes imageWidth as the scan length and draws at (x, 0). The other
            // parameters are unused.
            g.drawRGB(fadePixels,0,imageWidth,x,0,imageWidth,imageHeight,true);
        }
        return rising;
    }

    private void initSubtitle(int page,String text){
        // Page 0 (plain subtitles) scrolls the full screen. Later pages scroll in the lower half
        // under the sprite.
        if(page==0){
            subtitleTop= 20;
            subtitleY=(short)(screenHeight-30);
            subtitleBottom=(short)(screenHeight-40);
        } else{
            subtitleTop=(short)(screenHeight/2+30);
            subtitleY=(short)(screenHeight-20);
            subtitleBottom=(short)(screenHeight/2-50);
        }
        subtitleLines=new Vector();
        GameUtil.wrapText(subtitleLines,text,screenWidth);
    }

    public static void playMusic(String path,int loopCount) {
        if((path==null)||(path.equals(""))) {
            return;
        }
        if(musicPlayer!=null){
            try{
                // 400 is STARTED and 300 is PREFETCHED. The player is stopped, then deallocated,
                // then closed, in that order.
                if(musicPlayer.getState()==400) {
                    musicPlayer.stop();
                }
                if(musicPlayer.getState()==300) {
                    musicPlayer.deallocate();
                }
                musicPlayer.close();
                musicPlayer=null;
            } catch(MediaException e){
                e.printStackTrace();
            }
        }
        // Setting musicPending asks run() to build the new player on its next frame.
        musicPath=path;
        musicLoops=-1;
        musicPending=true;
    }

    private static void startMusic(){
        try{
            if(musicPlayer!=null) {
                musicPlayer.start();
            }
        } catch(Exception e){
        }
    }

    public static void setMusicVolume(int volume){
        // A volume of 0 stops music; stopMusic(true) stores 0 only while music plays, so callers
        // store the volume first and run() will not restart it.
        if(volume==0){
            stopMusic(true);
            return;
        }
        musicVolume=(byte)volume;
        if(volumeControl!=null) {
            volumeControl.setLevel(volume);
        } else {
            musicPending=true;
        }
    }

    public static void stopMusic(boolean forgetVolume){
        try{
            if(musicPlayer!=null){
                if(musicPlayer.getState()==400) {
                    musicPlayer.stop();
                }
                if(musicPlayer.getState()==300) {
                    musicPlayer.deallocate();
                }
                musicPlayer.close();
                musicPlayer=null;
                volumeControl=null;
                // Only a true argument forgets the volume. Script stops and pausing keep it, so
                // later playback resumes at the same level.
                if(forgetVolume) {
                    musicVolume=0;
                }
            }
        } catch(Exception e){
        }
        // Any pending load is cancelled, even when there was no player.
        musicPending=false;
    }

    public final void run(){
        do{
            long frameStart=System.currentTimeMillis();
            try{
                // Music is created on this thread, not in playMusic. playMusic only records the
                // path and sets musicPending, so scripts never block on media setup. A volume of 0
                // keeps the request pending.
                if((musicPending)&&(musicVolume!=0)){
                    musicPlayer=Manager.createPlayer(
                            this.getClass().getResourceAsStream(musicPath),
                            "audio/midi");
                    // A player is moved through realize and then prefetch before it starts. State
                    // 100 is UNREALIZED and 200 is REALIZED in the MMAPI Player constants.
                    if(musicPlayer.getState()==100) {
                        musicPlayer.realize();
                    }
                    if(musicPlayer.getState()==200) {
                        musicPlayer.prefetch();
                    }
                    // musicLoops is -1 from playMusic, which makes the player loop forever.
                    musicPlayer.setLoopCount(musicLoops);
                    musicPlayer.start();
                    // volumeControl is only set once a player has started. Until then,
                    // setMusicVolume just flags a pending start.
                    volumeControl=(VolumeControl)musicPlayer.getControl("VolumeControl");
                    volumeControl.setLevel(musicVolume);
                    musicPending=false;
                }
            } catch(MediaException e){
                e.printStackTrace();
                stopMusic(false);
            } catch(IOException e){
                e.printStackTrace();
                stopMusic(false);
            }
            if(BeginMidlet.paused) {
                // The game resumes only after the countdown has passed below zero and
                // KeyInput.resetIfKeyDown() agrees. It then restarts music from musicPath and
                // dismisses the pause banner with nextDialogLine.
                if(--autoAdvanceTimer<0&&
                        KeyInput.resetIfKeyDown()){
                    BeginMidlet.paused=false;
                    playMusic(musicPath,-1);
                    startMusic();
                    nextDialogLine();
                    KeyInput.bits=0;
                }
            } else {
                SceneManager.tick();
                if(!subtitleActive){
                    if(dialogActive) {
                        checkAutoAdvance();
                    } else{
                        if(!GameWorld.mapBusy){
                            if(MainMenuScreen.rankMode==11){
                                MainMenuScreen.handleUploadInput();
                            }else if(MainMenuScreen.rankMode==10){
                                MainMenuScreen.handleRankInput();
                            }else{
                                if(FadeEffect.finished){
                                    // screens[0] is the top. Screens in state 1 get onFrame, but
                                    // only the top screen gets handleInput, and only when input is
                                    // unlocked, the screen takes input and no message box is up.
                                    int last=screens.size()-1;
                                    for(int i=last;i>=0;--i){
                                        GameObject screen;
                                        if((screen=(GameObject)screens.elementAt(i)).active){
                                            switch(screen.state){
                                                case 1:
                                                    screen.onFrame();
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        if(((!inputLocked)&&(i==0))&&
                                                (screen.takesInput)&&
                                                (!MessageBox.dialogOpen)) {
                                            screen.handleInput();
                                        }
                                    }
                                }
                                // An open message box takes its own onFrame/handleInput pass each
                                // frame.
                                if(MessageBox.dialogOpen){
                                    messageBox.onFrame();
                                    messageBox.handleInput();
                                }
                            }
                        }
                    }
                }
            }
            repaint();
            frameTime=System.currentTimeMillis()-frameStart;
            // The frame is padded to frameDelay ms, with 2 ms subtracted and the result clamped at
            // 0. For example, a 30 ms frame at a delay of 80 sleeps 48 ms.
            if(frameTime<frameDelay){
                try{
                    sleepTime=frameDelay-frameTime-2;
                    if(sleepTime<0L) {
                        sleepTime=0L;
                    }
                    Thread.sleep(sleepTime);
                } catch(InterruptedException e){
                    e.printStackTrace();
                }
            }
            // While suspended, the loop only polls for resume and skips the quit check.
            if(BeginMidlet.suspended==true) {
                if(BeginMidlet.closing) {
                    Thread.yield();
                }
                BeginMidlet.getInstance().checkResume();
                if(BeginMidlet.closing);
                continue;
            }
            // Quitting is held back while MainMenuScreen.menuState is 6.
            if((BeginMidlet.closing)&&(MainMenuScreen.menuState!=6)){
                stopMusic(true);
                Thread.yield();
                BeginMidlet.quitApp();
            }
        } while(true);
    }

    public final void keyPressed(int keyCode){
        if(!keysEnabled) {
            return;
        }
        // Any key press clears every held key and the released bit (bit 0), so only the newest key
        // counts as held and a press followed by no release never sets bit 0.
        KeyInput.bits=0;
        KeyInput.bits=KeyInput.bits&-2;
        // The loop stops at index 1, so key code slot 0 (value 0) is never matched and bit 0 is kept
        // for the "a key was released" signal.
        for(int i=KeyInput.keyCodes.length-1;i>0;--i){
            if(KeyInput.keyCodes[i]!=keyCode) {
                continue;
            }
            // Bit i stands for KeyInput.keyCodes[i]. For example, key code 48 sits at index 1 and sets
            // bit 2 (value 2). An unmatched key code leaves bits at 0.
            KeyInput.bits=KeyInput.bits|1<<i;
            return;
        }
    }

    public final void keyReleased(int keyCode){
        if(!keysEnabled) {
            return;
        }
        // Bit 0 is set on every release, even for key codes that are not in the key code table.
        KeyInput.bits=KeyInput.bits|1;
        for(int i=KeyInput.keyCodes.length-1;i>0;--i){
            if(KeyInput.keyCodes[i]!=keyCode) {
                continue;
            }
            // Only the released key's own bit is cleared, and bit 0 stays set.
            KeyInput.bits=KeyInput.bits&~(1<<i);
            return;
        }
    }

    public static void checkAutoAdvance() {
        // The time-only advance fires once autoAdvanceDelay ms have passed since the last line.
        if((autoAdvanceDelay!=0)&&
                (System.currentTimeMillis()-lastTickTime>=autoAdvanceDelay)){
            lastTickTime=System.currentTimeMillis();
            nextDialogLine();
        }
        // The timer-based advance also needs one of the key bits in 131136 to be set and cleared.
        // Both advances share lastTickTime.
        if((autoAdvanceTimer!=0)&&
                (((System.currentTimeMillis()-lastTickTime>=autoAdvanceTimer)&&
                        (KeyInput.testAndClear(131136)))))
        {
            lastTickTime=System.currentTimeMillis();
            nextDialogLine();
        }
    }

    public static void removeScreen(GameObject screen) {
        screens.removeElement(screen);
    }

    /**
     * The screen is moved to the top even if it is already present, so the stack never holds
     * duplicates.
     */
    public static void pushScreen(GameObject s) {
        if(screens.contains(s)) {
            screens.removeElement(s);
        }
        screens.insertElementAt(s,0);
    }

    public static boolean hasScreen(GameObject s) {
        return screens.contains(s);
    }

    private static void showTransition(int type){
        if(transition==null) {
            transition=new FadeEffect();
        }
        transition.reset(type,8000);
        // The HUD is not paused for skill fades, so finishing one does not need
        // resumeMapHud.
        if(!mapScreen.skillFade) {
            pauseMapHud();
        }
    }

    public static void openNote(){
        noteScreen.prepareNote();
        BoxDrawer.scrollOffset=0;
        pauseMapHud();
        pushScreen(noteScreen);
    }

    public static void updateNote(int first,int count,int type){
        noteScreen.updateItem(first,count,type);
        pauseMapHud();
        pushScreen(noteScreen);
    }

    public static void closeNote(){
        noteScreen.closeNote();
        pauseMapHud();
        pushScreen(noteScreen);
    }

    public static void openNotePage(int page){
        noteScreen.openPage(page);
        pauseMapHud();
        pushScreen(noteScreen);
    }

    /**
     * A new Vector replaces the old one, so references to the previous stack keep their old
     * contents.
     */
    public static void clearScreens(){
        screens=new Vector();
    }

    public static void showOptions(String options){
        String[] items=GameUtil.split(options,(char)44);
        messageBox.setSize(GameUtil.maxItemWidth(items)+16,Math.max(20,
                fontHeight+2));
        // The options are centred using their width and count. Options are split on ',' (44).
        messageBox.setPosition((screenWidth-messageBox.boxWidth)/2,
                (screenHeight-messageBox.itemHeight*items.length)/2);
        messageBox.setItems(items);
        // The box waits 8 frames before reacting, which keeps the key that opened it from also
        // answering it.
        MessageBox.waitFrames=8;
        MessageBox.dialogMode=2;
    }

    private static void showSelect(String text,int actorId,int look,boolean atTop){
        // An actor id of -1 means there is no speaker. Id 0 is the player's map sprite, which is
        // released again in handleEvent 1301.
        if(actorId!=-1){
            hasSpeaker=true;
            speakerId=(short)actorId;
            GameWorld.setHeroLook(speakerId,look);
        } else {
            hasSpeaker=false;
        }
        if(MessageBox.overlay==null) {
            MessageBox.overlay=Draw.loadSprite("/ui/next.sprite","/ui/next.png");
        }
        // The box sits above the bottom with three text lines plus padding, or at y=5 when atTop
        // (sayUp) is set.
        int boxY=screenHeight-(MessageBox.lineHeight*3+5)-16;
        if(atTop) {
            boxY=5;
        }
        messageBox.setBounds(4,boxY,screenWidth-8,
                MessageBox.lineHeight*3+16,3);
        messageBox.setText(text);
        MessageBox.waitFrames=8;
        MessageBox.dialogMode=1;
        GameWorld.resetPlayerState();
        pauseMapHud();
    }

    public final void openMenu(){
        if(menuScreen==null){
            menuScreen=new MainMenuScreen(screenWidth,screenHeight);
            menuScreen.eventId=1101;
            menuScreen.owner=this;
            sceneManager.register(menuScreen,"menu");
        }
        GameWorld.mapReady=false;
        playMusic("/music/menu.mid",-1);
        menuScreen.reset();
        clearScreens();
        pushScreen(menuScreen);
    }

    public final void handleEvent(int eventType,int result,int selected){
        if(eventType==1001){
            if(logoCommand==null) {
                return;
            }
            logoCommand.running=true;
            return;
        }
        if(eventType==1002){
            if(logoCommand!=null){
                logoCommand.running=true;
                logoCommand=null;
            }
            removeScreen(logoScreen);
            LogoScreen.imageLogo=null;
            LogoScreen.overlaySprite=null;
            logoScreen=null;
            Draw.clearCache();
            return;
        }
        if(eventType==1101){
            // A non-zero result keeps the menu on the stack.
            noteScreen.refreshNote();
            if(result!=0) {
            } else{
                removeScreen(menuScreen);
            }
            return;
        }
        if(eventType==1301){
            if(sayCommand!=null) {
                sayCommand.running=true;
            }
            // A result of 1 frees the speaker's mover. Any other result stores selected for
            // getSelect.
            if(result==1){
                if(hasSpeaker){
                    RouteActor actor;
                    if(speakerId==0) {
                        GameWorld.player.setLookSprite(null);
                    } else if(
                            ((actor=(RouteActor)GameWorld.findSpriteById(speakerId,
                                    GameWorld.actors))!=null))
                    {
                        actor.setLookSprite(null);
                    }
                    hasSpeaker=false;
                }
            } else{
                selectedValue=(short)selected;
                if(MessageBox.visible2){
                    MessageBox.visible2=false;
                    Item.dirtyFlag=true;
                }
            }
            resumeMapHud();
            MessageBox.reset();
            return;
        }
        if(eventType==1501){
            if(effectCommand==null) {
                return;
            }
            effectCommand.running=true;
            return;
        }
        if(eventType==1701){
            removeScreen(noteScreen);
            noteScreen.onResume();
            // Result 1 goes back to the menu, 8 resumes a buy script and 0x50 resumes a depot
            // script. Every result restores the HUD.
            if(result==1){
                if(BoxDrawer.restoreMapFlag) {
                    GameWorld.saveRecord(GameWorld.levelType);
                }
                openMenu();
            } else if(result==8){
                if(buyMenuCommand!=null){
                    buyMenuCommand.running=true;
                    buyMenuCommand=null;
                }
            } else if((result==0x50)&&
                    (depotCommand!=null)){
                depotCommand.running=true;
                depotCommand=null;
            }
            resumeMapHud();
            return;
        }
    }

    public final void onResult(ScriptInterpreter scriptInterpreter,String fn){
        int arg1;
        int arg2;
        if(fn.equals("say")){
            if(!GameUtil.sayEnabled){
                return;
            }
            sayCommand=scriptInterpreter;
            scriptInterpreter.running=false;
            // Arguments come off the stack in reverse order. The last int pushed is popped first,
            // which gives showSelect(text, actorId, extra).
            arg1=scriptInterpreter.popInt();
            arg2=scriptInterpreter.popInt();
            showSelect(scriptInterpreter.popString(),arg2,arg1,false);
            return;
        }
        if(fn.equals("sayUp")){
            if(!GameUtil.sayEnabled){
                return;
            }
            sayCommand=scriptInterpreter;
            scriptInterpreter.running=false;
            arg1=scriptInterpreter.popInt();
            arg2=scriptInterpreter.popInt();
            showSelect(scriptInterpreter.popString(),arg2,arg1,true);
            return;
        }
        if(fn.equals("return")){
            if(mapScreen==null) {
                return;
            }
            GameWorld.clearCurrent();
            return;
        }
        if(fn.equals("getModel")) {
        } else if(fn.equals("showMap")){
            mapScreen.subState=10;
            pushScreen(mapScreen);
            frameDelay=80;
            return;
        }
        if(fn.equals("toSelect")){
            sayCommand=scriptInterpreter;
            scriptInterpreter.running=false;
            showOptions(scriptInterpreter.popString());
            pauseMapHud();
            return;
        }
        if(fn.equals("toSelectSay")){
            sayCommand=scriptInterpreter;
            scriptInterpreter.running=false;
            String options=scriptInterpreter.popString();
            String text=scriptInterpreter.popString();
            showOptions(options);
            showSelect(text,-1,0,false);
            MessageBox.dialogMode=3;
            return;
        }
        if(fn.equals("getSelect")){
            scriptInterpreter.setReturnInt(selectedValue);
            return;
        }
        if(fn.equals("toEffect")){
            effectCommand=scriptInterpreter;
            scriptInterpreter.running=false;
            arg2=scriptInterpreter.popInt();
            // Both commands hide the map and resume the script when the fade finishes or on event
            // 1501.
            GameWorld.mapReady=false;
            showTransition(arg2);
            return;
        }
        if(fn.equals("closeEffect")){
            effectCommand=scriptInterpreter;
            scriptInterpreter.running=false;
            arg2=scriptInterpreter.popInt();
            GameWorld.mapReady=false;
            showTransition(arg2);
            return;
        }
        if(fn.equals("clearScript")){
            GameUtil.clearScript(scriptInterpreter);
            return;
        }
        if(fn.equals("initGame")){
            GameState.totalGold=0;
            GameState.totalKills=0;
            BoxDrawer.skillTarget=null;
            GameWorld.slotKinds=new byte[6];
            GameWorld.slotIds=new byte[6];
            BoxDrawer.resetSkills();
            mapScreen.createPlayer();
            BoxDrawer.applySkill(GameWorld.player);
            BoxDrawer.refreshSkills();
            Item.initBags();
            GameWorld.lastActor=null;
            GameWorld.missions.removeAllElements();
            EventSystem.reset();
            return;
        }
        if(fn.equals("addSpriteLogo")){
            logoScreen.eventId=scriptInterpreter.popInt();
            String imagePath=scriptInterpreter.popString();
            String spritePath=scriptInterpreter.popString();
            Overlay overlay=Draw.loadSprite(spritePath,imagePath);
            arg1=screenWidth/2;
            arg2=(screenHeight/2)+25;
            LogoScreen.overlaySprite=overlay;
            LogoScreen.logoX=(short)arg1;
            LogoScreen.logoY=(short)arg2;
            // A sprite that failed to load has no frame count and falls back to mode 0.
            if(overlay!=null) {
                LogoScreen.lastFrame=(byte)(LogoScreen.overlaySprite.getFrameCount()
                        -1);
            }
            LogoScreen.mode=2;
            if(overlay==null) {
                LogoScreen.mode=0;
            }
            scriptInterpreter.running=false;
            logoCommand=scriptInterpreter;
            return;
        }
        if(fn.equals("addImageLogo")){
            logoScreen.eventId=scriptInterpreter.popInt();
            int frames=scriptInterpreter.popInt();
            Image image=Draw.loadImage(scriptInterpreter.popString());
            arg1=screenWidth/2;
            arg2=screenHeight/2;
            LogoScreen.mode=1;
            LogoScreen.imageLogo=image;
            LogoScreen.logoX=(short)arg1;
            LogoScreen.logoY=(short)arg2;
            LogoScreen.imageFrames=(short)frames;
            if(image==null) {
                LogoScreen.mode=0;
            }
            scriptInterpreter.running=false;
            logoCommand=scriptInterpreter;
            return;
        }
        if(fn.equals("addMusicLogo")){
            logoScreen.eventId=scriptInterpreter.popInt();
            LogoScreen.mode=3;
            scriptInterpreter.running=false;
            logoCommand=scriptInterpreter;
            return;
        }
        if(fn.equals("setLogoBgColor")){
            arg1=scriptInterpreter.popInt();
            arg2=scriptInterpreter.popInt();
            int red=scriptInterpreter.popInt();
            logoScreen.bgRed=(short)red;
            logoScreen.bgGreen=(short)arg2;
            logoScreen.bgBlue=(short)arg1;
            return;
        }
        if(fn.equals("toLogo")){
            logoCommand=scriptInterpreter;
            if(logoScreen==null){
                logoScreen=new LogoScreen(
                        screenWidth,screenHeight);
                logoScreen.eventId=1001;
                logoScreen.owner=this;
            }
            pushScreen(logoScreen);
            return;
        }
        if(fn.equals("toMenu")){
            menuScreen=null;
            MainMenuScreen.scriptResource=scriptInterpreter.popString();
            openMenu();
            return;
        }
        if(fn.equals("loadMusic")){
            playMusic(scriptInterpreter.popString(),-1);
            return;
        }
        if(fn.equals("stopMusic")){
            stopMusic(false);
            return;
        }
        if(fn.equals("gameExit")){
            BeginMidlet.exitGame();
            return;
        }
        if(fn.equals("toCue")){
            boolean skip=scriptInterpreter.popBoolean();
            arg1=scriptInterpreter.popInt();
            arg2=scriptInterpreter.popInt();
            addDialogLine(scriptInterpreter.popString(),arg2,arg1);
            // Unless skip is set, the script stays suspended until nextDialogLine resumes it.
            if(skip){
                return;
            }
            scriptInterpreter.running=false;
            pendingCueCommand=scriptInterpreter;
            return;
        }
        if(fn.equals("removeProp")){
            arg2=scriptInterpreter.popInt();
            arg1=scriptInterpreter.popInt();
            int kind=scriptInterpreter.popInt();
            int i=0;
            // The item is removed once per unit, so a count of 0 or less removes nothing.
            while(i<arg2) {
                Item.removeItem(kind,arg1);
                ++i;
            }
            return;
        }
        if(fn.equals("addMoney")){
            arg2=scriptInterpreter.popInt();
            Item.addGold(arg2);
            return;
        }
        if(fn.equals("minusMoney")){
            // Money is taken away by adding the negative amount.
            arg2=scriptInterpreter.popInt();
            Item.addGold(-arg2);
            return;
        }
        if(fn.equals("getMoney")){
            scriptInterpreter.setReturnInt(Item.gold);
            return;
        }
        if(fn.equals("bagIsFull")){
            scriptInterpreter.setReturnBool(
                    Item.isStorageFull());
            return;
        }
        if(fn.equals("getPropSurplus")){
            scriptInterpreter.setReturnInt(Item.countEmptySlots());
            return;
        }
        if(fn.equals("getPropNum")){
            arg1=scriptInterpreter.popInt();
            scriptInterpreter.setReturnInt(Item.countItems(
                    scriptInterpreter.popInt(),arg1));
            return;
        }
        if(fn.equals("randomNum")){
            arg1=scriptInterpreter.popInt();
            scriptInterpreter.setReturnInt(GameUtil.randomRange(
                    scriptInterpreter.popInt(),arg1));
            return;
        }
        if(fn.equals("toBuyMenu")){
            boolean skip=scriptInterpreter.popBoolean();
            arg2=scriptInterpreter.popInt();
            int first=scriptInterpreter.popInt();
            scriptInterpreter.popInt();
            updateNote(first,arg2,0);
            // Unless skip is set, the script is suspended until note event 8.
            if(!skip){
                buyMenuCommand=scriptInterpreter;
                scriptInterpreter.running=false;
            } else{
                buyMenuCommand=null;
                return;
            }
        } else if(fn.equals("toDepotMenu")){
            boolean skip=scriptInterpreter.popBoolean();
            noteScreen.prepareNote();
            pushScreen(noteScreen);
            BoxDrawer.depotReady=true;
            // With skip set, the depot opens without suspending the script.
            if(skip){
                depotCommand=null;
                return;
            }
            depotCommand=scriptInterpreter;
            scriptInterpreter.running=false;
            return;
        } else{
            if(fn.equals("toNoteMenu")){
                // The note menu opens only if it is not already on the stack, so the same screen
                // is never pushed twice.
                if(!screens.contains(noteScreen)){
                    noteScreen.showNoteMenu();
                    pushScreen(noteScreen);
                    pauseMapHud();
                    return;
                } else{
                    return;
                }
            }
            if(fn.equals("toNoteDraw")){
                if(!screens.contains(noteScreen)){
                    BoxDrawer.drawEnabled=false;
                    pushScreen(noteScreen);
                    return;
                } else{
                    return;
                }
            }
            if(fn.equals("isHaveEquip")){
                arg2=scriptInterpreter.popInt();
                arg1=scriptInterpreter.popInt();
                int i=0;
                while(i<Item.equipped.length) {
                    if(((Item.equipped[i]!=null)&&
                            (((Item.equipped[i].subType==arg1)&&
                                    (Item.equipped[i].id==arg2)))))
                    {
                        scriptInterpreter.setReturnBool(true);
                        return;
                    }
                    ++i;
                }
                scriptInterpreter.setReturnBool(false);
                return;
            }
            if(fn.equals("setStart")){
                int count=scriptInterpreter.popInt();
                // The strings are popped in reverse to rebuild script order. Playback starts at
                // index 1, so at least two strings are needed. Index 0 is not shown by this path.
                subtitleText=new String[count];
                int i=count-1;
                while(i>=0) {
                    subtitleText[i--]=scriptInterpreter.popString();
                }
                String imagePath=scriptInterpreter.popString();
                String spritePath=scriptInterpreter.popString();
                subtitleSprite=Draw.loadSprite(spritePath,imagePath);
                subtitleEnd=4;
                subtitleIndex=1;
                initSubtitle(subtitleIndex,subtitleText[subtitleIndex]);
                subtitleActive=true;
                subtitleOver=false;
                subtitleCommand=scriptInterpreter;
                scriptInterpreter.running=false;
                return;
            }
            if(fn.equals("subtitles")){
                // Single-page subtitles end as soon as the text scrolls out, with no sprite.
                subtitleText=new String[1];
                subtitleText[0]=scriptInterpreter.popString();
                subtitleIndex=0;
                initSubtitle(0,subtitleText[0]);
                subtitleActive=true;
                subtitleOver=false;
                subtitleInstant=true;
                subtitleCommand=scriptInterpreter;
                scriptInterpreter.running=false;
                return;
            }
            if(fn.equals("setOver")){
                int count;
                // Same layout as setStart. Playback starts at sprite action 6 and ends on the last
                // action, and the skip key is disabled.
                int i=(count=scriptInterpreter.popInt())-1;
                subtitleText=new String[count];
                while(i>=0) {
                    subtitleText[i--]=scriptInterpreter.popString();
                }
                String imagePath=scriptInterpreter.popString();
                String spritePath=scriptInterpreter.popString();
                subtitleSprite=Draw.loadSprite(spritePath,imagePath);
                subtitleSprite.setAction(6);
                subtitleEnd=(byte)(subtitleSprite.getActionCount()-1);
                subtitleOver=true;
                subtitleIndex=1;
                initSubtitle(subtitleIndex,subtitleText[subtitleIndex]);
                subtitleActive=true;
                subtitleCommand=scriptInterpreter;
                scriptInterpreter.running=false;
                return;
            }
            if(fn.equals("setMoneyMultiple")){
                Item.scaleV=(byte)scriptInterpreter.popInt();
                GameWorld.saveBuyRecord();
            } else if(fn.equals("setExpMultiple")){
                Item.scaleU=(byte)scriptInterpreter.popInt();
                GameWorld.saveBuyRecord();
            } else if(fn.equals("getMoneyMultiple")){
                scriptInterpreter.setReturnInt(Item.scaleV);
                return;
            } else if(fn.equals("getExpMultiple")){
                scriptInterpreter.setReturnInt(Item.scaleU);
                return;
            } else if(fn.equals("setDropMultiple")){
                Item.scaleW=(byte)scriptInterpreter.popInt();
                GameWorld.saveBuyRecord();
            } else if(fn.equals("getDropMultiple")){
                scriptInterpreter.setReturnInt(Item.scaleW);
                return;
            } else if(fn.equals("getMoneyMax")){
                scriptInterpreter.setReturnInt(Item.maxValue);
                return;
            } else if(fn.equals("getMinMoney")){
                scriptInterpreter.setReturnInt(0);
                return;
            } else if(fn.equals("getNum")){
                scriptInterpreter.setReturnInt(99999);
                return;
            } else if(fn.equals("resetSkill")){
                BoxDrawer.applySkill(GameWorld.player);
                return;
            } else if(fn.equals("setDelMission")){
                BoxDrawer.missionFlag=scriptInterpreter.popBoolean();
                return;
            }
        }
    }

    public static boolean containsScreen(Object object) {
        return screens.contains(object);
    }

    // Queue a dialog line with optional auto-advance timer.
    public static void addDialogLine(String text,int delay,int timer) {
        // If the new text equals the text of the last queued pair, it is skipped, so a repeated
        // cue does not add a second page.
        if(dialogLines.size()>1){
            String lastText=(String)dialogLines.elementAt(
                    dialogLines.size()-2);
            if(lastText.equals(text)) {
                return;
            }
        }
        dialogActive=true;
        dialogY=(short)((screenHeight/2)-24);
        dialogX=(short)((screenWidth-dialogWidth)/2);
        dialogLines.addElement(text);
        // The height is estimated from charWidth times the character count and wrapped at 170 px.
        // For example, 12 chars at width 12 give 144 px, which is 1 line, so the height is
        // 1*(fontHeight+1). With 15 chars, 180 px gives 2 lines.
        int textWidth=charWidth*text.length();
        dialogLines.addElement(""+
                ((textWidth/170)+(textWidth%170==0?0:1))*(fontHeight+
                        1));
        lastTickTime=System.currentTimeMillis();
        // A zero delay turns off time-only advancing. A zero autoAdvanceTimer turns off the
        // key-gated advance in checkAutoAdvance.
        autoAdvanceDelay=delay;
        autoAdvanceTimer=timer;
    }

    public static void nextDialogLine(){
        ++dialogPage;
        // Once the last pair has been shown, the whole queue is reset. A waiting cue script is
        // resumed on every advance, not only the last one.
        if(dialogPage>=(dialogLines.size()/2)){
            dialogActive=false;
            dialogPage=0;
            dialogLines.removeAllElements();
        }
        if(pendingCueCommand!=null){
            pendingCueCommand.running=true;
            pendingCueCommand=null;
        }
    }

    /**
     * Only the first of several nested pauses saves enemiesRun, and resume restores it once. Calls
     * must pair up, or the saved flag is lost.
     */
    public static void pauseMapHud(){
        if(!hudHidden){
            savedEnemiesRun=GameWorld.enemiesRun;
            GameWorld.enemiesRun=false;
            hudHidden=true;
        }
    }

    public static void resumeMapHud(){
        if(hudHidden){
            GameWorld.enemiesRun=savedEnemiesRun;
            hudHidden=false;
        }
    }

    // Layout centered text message box with word-wrap.
    public static void showMessage(String text){
        dialogY=(short)((screenHeight/2)-24);
        dialogX=(short)((screenWidth-dialogWidth)/2);
        messageText=text;
        // Lines wrap at 170 px (0xAA), which matches the dialog width.
        char wrapWidth='\u00aa';
        // An empty string never enters the loop, so messageHeight is 0 and the box keeps only its
        // padding.
        int length=text.length();
        int lineWidth=0;
        int lines=0;
        int i=0;
        while(i<length){
            if(i<length-2){
                // "/n" and "/m" both break the line. The width restarts from the glyph two places
                // past the marker.
                if(text.substring(i,i+2).equals("/n")){
                    i+=2;
                    if(i<length-3) {
                        lineWidth=font.stringWidth(
                                text.substring(i+2,i+3));

                    }
                    ++lines;
                }
                // the index may have moved past the end above
                if(i<length-2&&text.substring(i,i+2).equals("/m")){
                    i+=2;
                    if(i<length-3) {
                        lineWidth=font.stringWidth(
                                text.substring(i+2,i+3));

                    }
                    ++lines;
                }
            }
            if(i<length-1) {
                lineWidth+=font.stringWidth(text.substring(i,i+1));
            }
            if(lineWidth>=wrapWidth){
                if(i<length-1) {
                    lineWidth=font.stringWidth(text.substring(i,i+1));

                }
                ++lines;
            }
            // The last character ends the final line and counts it, so any non-empty text gives at
            // least one line.
            if(i==length-1){
                ++lines;
                break;
            }
            ++i;
        }
        messageHeight=(short)((fontHeight+1)*lines);
        messageActive=true;
        pauseMapHud();
    }

    public static void hideMessage(boolean resumeHud) {
        messageActive=false;
        messageText=null;
        if(resumeHud) {
            resumeMapHud();
        }
    }

    // Tiles a 32x16 background over the given area.
    public static void drawPanel(int x,int y,int width,int height,int layer){
        Draw.setClip(x,y,width,height);
        int dx=0;
        // Starts at the top-left and tiles in 32x16 steps. The clip trims the last partial tile.
        // For example, a 170-wide area needs 6 columns, which cover 192 px.
        while(dx<width) {
            int dy=0;
            while(dy<height){
                // The tile is created once and cached in a static field for later calls.
                if(panelTile==null) {
                    panelTile=Draw.createImage(32,16,0,187);
                }
                Draw.drawImage(panelTile,x+dx,y+dy,0,
                        0,layer);
                dy+=16;
            }
            dx+=32;
        }
        Draw.resetClip();
    }

    // Pauses the game unless a note or menu box is open.
    public static void pauseGame(){
        // Pausing is skipped while a note or menu box is open, and a second call while already
        // paused does nothing.
        if((BoxDrawer.activeGrid!=null)||MainMenuScreen.mboxOpen) {
            return;
        }
        if(BeginMidlet.paused) {
            return;
        }
        BeginMidlet.paused=true;
        // A cue script waiting on the dialog is kept: the resume's nextDialogLine resumes it.
        dialogPage=0;
        dialogLines.removeAllElements();
        KeyInput.bits=0;
        // The pause banner reuses the dialog queue, with no auto delay and a timer of 5. While
        // paused, run() counts autoAdvanceTimer down once per frame instead of treating it as
        // milliseconds.
        addDialogLine("暂停",0,5);
        stopMusic(false);
    }

    public final void showNotify(){
        // The game-centre screen (openMBox) has handed the screen back.
        MainMenuScreen.mboxOpen=false;
    }

    /**
     * Going to the background pauses the game and stops music.
     */
    public final void hideNotify(){
        System.out.println("hideNotify() called");
        pauseGame();
    }
}
