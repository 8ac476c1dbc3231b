/*
 * Drives a sprite-based actor through five update states: idle with optional patrol routes,
 * walking with a perpendicular input step, a queued one-shot animation, walking a route string,
 * and walking straight to a target for a script. A route string is a run of two-character steps, a
 * direction letter and a digit count of 16-pixel tiles; setRoute splits it, and stepRoute turns
 * each step into a target and moves toward it every update. Patrol routes added by addRoute are
 * chosen in state 0 when a delay runs out, and may be walked there and back. Scripts call in
 * through onResult and can be paused until a route or walk ends. updatePosition adds the
 * companion, look overlay and mark sprite after the base class update.
 */
package unnamed;

import java.util.Vector;

public class RouteActor extends Sprite implements MessageListener
{
    /**
     * Values for the inherited state field; updateState also handles 0 for idle or patrolling and
     * 1 for walking with input.
     */
    public static final byte STATE_ROUTE = 30;

    public static final byte STATE_CARTOON = 10;

    public static final byte STATE_WALK_TO = 40;

    public static final int MODE_RUN = 1;

    /**
     * Read from GameWorld.player by patrolling actors: while it is set, they keep walking even
     * when overlapping the player.
     */
    public boolean blocked = false;

    public ScriptInterpreter touchScript;

    public String touchScriptName = "";

    /**
     * Script paused by a waiting setRoute call; stepRoute sets it running again when the route
     * ends.
     */
    private ScriptInterpreter waitingScript;

    /**
     * When false, route steps move the actor without changing direction and show the opposite walk
     * frame, so it walks backwards.
     */
    private boolean routeRelative = true;

    /**
     * Two-character steps of the current route, such as U3 or R2; null once the route has ended.
     */
    private String[] routeSteps;

    /**
     * routeState 1 means stepRoute reads the next step, 2 means it is moving toward that step's
     * target.
     */
    private byte stepIndex, routeState;

    /**
     * Direction to face when a route or script walk ends; setRoute sets it from its dir argument
     * or from the current direction.
     */
    public byte defaultDir;

    private byte lastDir;

    public short savedX, savedY;

    public boolean routeEnabled;

    /**
     * Patrol data as pairs: the route string at 2 * i, and at 2 * i + 1 a byte array of route
     * indices that may follow route i.
     */
    public Vector routeData;

    /**
     * One signed delay per route, in updates; its magnitude reloads delayCounter and a negative
     * value makes the route walked there and back.
     */
    public byte[] routeDelays;

    private byte delayCounter;

    private byte routeIndex;

    /**
     * Cleared when a patrol route starts forward and set once its mirrored walk starts, so a
     * negative-delay route is reversed only once.
     */
    private boolean walkedBack = true;

    /**
     * Overlay drawn above the sprite; while it is set, the mark sprite is not drawn.
     */
    private Overlay lookSprite;

    /**
     * Action the look overlay returns to when its current animation finishes.
     */
    private byte pendingAction;

    /**
     * Sprite height from the last draw, used to place overlays above the actor.
     */
    public short baseHeight = 0;

    public int timer;

    /**
     * queuedAction plays in STATE_CARTOON until the sprite finishes, which sets actionDone;
     * queuedDir is the action to switch to afterwards, or -1 to stay.
     */
    private byte queuedAction;

    private boolean actionDone;

    public byte queuedDir = -1;

    /**
     * While slowed, updatePosition draws only every second call until stepCount passes maxSteps;
     * loop then stops drawing instead of ending the slow mode.
     */
    public boolean slowed;

    public byte stepCount;

    public byte maxSteps = 10;

    public boolean loop;

    /**
     * Set while heading for targetX and targetY; followTarget clears it on arrival.
     */
    public boolean following;

    public Overlay shadow;

    public Overlay markSprite;

    public short lastX;

    /**
     * Mirrors the sprite's actions and is moved to the actor's position on each draw.
     */
    public Overlay companionMover;

    /**
     * Added to walk and idle frame indices in state 1 and updateFacing; route steps ignore it.
     */
    public byte frameOffset;

    /**
     * While set, each route update moves the player to one pixel below this actor.
     */
    public boolean hasTrail;
    
    public RouteActor(GameWorld gameWorld)
    {
        super( gameWorld );
        
        // kind starts as MODE_RUN; stepRoute checks for kind 3 to restore input when a waited
        // route ends.
        kind = MODE_RUN;
    }

    /**
     * A new look overlay starts on its last action.
     */
    public final void setLookSprite(Overlay animSprite)
    {
        lookSprite = animSprite;

        if (lookSprite != null)
            lookSprite.setAction(lookSprite.getActionCount() - 1);
    }

    public final void setLook(int action)
    {
        if (lookSprite != null)
        {
            pendingAction = (byte) action;

            // Action 5 is shown at once; any other waits until the current overlay animation
            // finishes, when updatePosition applies pendingAction.
            if (action == 5)
                lookSprite.setAction(action);
        }
    }

    public void updatePosition(int x, int y)
    {
        // Slow mode: stepCount counts calls and odd counts return before drawing, so with maxSteps
        // 10 the calls that raise it to 2, 4 and so on up to 10 draw. Once it is 11 the next call
        // ends slow mode, or with loop set returns before drawing on every later call.
        if (slowed)
        {
            if (stepCount > maxSteps)
            {
                if (loop)
                    return;
                
                slowed = false;
            }

            ++stepCount;
            
            if (stepCount % 2 == 1)
                return;
        }

        super.updatePosition( x, y );

        if (companionMover != null)
        {
            companionMover.nextFrame();
            companionMover.setPosition(x, y);
        }

        if (sprite != null)
            baseHeight = (short) sprite.getHeight();

        if (lookSprite != null)
        {
            lookSprite.nextFrame();

            // When centered, centerOffset is passed as the last draw argument in place of y.
            if (centered)
                lookSprite.draw(x, y - baseHeight, centerOffset);
            else
                lookSprite.draw(x, y - baseHeight, y);

            // A finished overlay animation falls back to the action chosen by setLook.
            if (lookSprite.isFinished())
                lookSprite.setAction(pendingAction);
            
            // Returning here keeps the mark sprite from being drawn while a look overlay is set.
            return;
        }

        // The mark appears 5 pixels above the sprite only while the actor is idle and isn't the
        // actor in the active dialog.
        if (state == 0 && GameWorld.activeDialog != this && markSprite != null)
        {
            markSprite.nextFrame();
            markSprite.draw(x, y - baseHeight - 5, y);
        }
    }

    public void updateState()
    {
        super.updateState();

        switch (state)
        {
            case 0:
                // Idle clears busy, which state 1 and followTarget test before adding side steps
                // or updating the facing.
                busy = false;
                
                // Patrol: delayCounter counts down each idle update; at zero or below the next
                // route is chosen and the counter is reloaded from that route's delay.
                if (routeEnabled && --delayCounter <= 0)
                {
                    byte[] nextRoutes;
                    byte nextIndex;
                    String route;
                    
                    // First choice: a random entry of the current route's follow-up list, taken
                    // only when the list is non-empty and the pick differs from the current route.
                    if ((nextRoutes = (byte[]) routeData.elementAt((routeIndex << 1) + 1)).length > 0 && (nextIndex = nextRoutes[GameUtil.random(nextRoutes.length)]) != routeIndex)
                    {
                        routeIndex = nextIndex;
                        setRoute((String) routeData.elementAt(routeIndex << 1), direction);
                        delayCounter = (byte) Math.abs(routeDelays[routeIndex]);
                        walkedBack = false;
                        
                        break;
                    }
                    
                    // A negative delay marks a route as walked there and back. walkedBack
                    // alternates, so the forward walk is followed once by the mirrored walk, then
                    // the next route in order.
                    if (routeDelays[routeIndex] < 0 && !walkedBack)
                    {
                        // walk the same route backwards with mirrored directions
                        route = (String) routeData.elementAt(routeIndex << 1);
                        StringBuffer reversed = new StringBuffer();
                        
                        // i walks the digits from the end and i - 1 is each step's letter, so the
                        // steps come out in reverse order with mirrored letters: R2D1 becomes
                        // U1L2. Lower-case letters come out upper-case, and any other letter is
                        // kept.
                        for (int i = route.length() - 1; i >= 0; i -= 2)
                        {
                            char dir = route.charAt(i - 1);
                            switch (dir)
                            {
                                case 68:
                                case 100:
                                    dir = 'U';
                                    break;
                                    
                                case 76:
                                case 108:
                                    dir = 'R';
                                    break;
                                    
                                case 82:
                                case 114:
                                    dir = 'L';
                                    break;
                                    
                                case 85:
                                case 117:
                                    dir = 'D';
                            }

                            reversed.append(dir);
                            reversed.append(route.charAt(i));
                        }

                        setRoute(reversed.toString(), direction);
                        delayCounter = (byte) Math.abs(routeDelays[routeIndex]);
                        walkedBack = true;
                        
                        break;
                    }
                    
                    // Otherwise the next route in order is taken, wrapping to route 0 after the
                    // last.
                    if (++routeIndex >= routeDelays.length)
                        routeIndex = 0;

                    setRoute((String)routeData.elementAt(routeIndex << 1), direction);
                    delayCounter = (byte) Math.abs(routeDelays[routeIndex]);
                    walkedBack = false;
                }

                break;

            case 1:
                // Directions are 0 up, 1 down, 2 left, 3 right. The actor moves along its
                // direction through stage.moveActor, and when not busy an input other than -1 adds
                // a side step: for vertical directions input 2 moves left and others right, and
                // for horizontal ones input 0 moves up and others down.
                switch (direction)
                {
                    case 0:
                        playFrame(6 + frameOffset);
                        stage.moveActor( this, 0, - speedY);

                        if (!busy && input != -1)
                        {
                            playFrame(input == 2 ? 5 : 7);
                            
                            stage.moveActor(this, input == 2 ? - speedX : speedX, 0);
                        }

                        break;

                    case 1:
                        playFrame(4 + frameOffset);
                        stage.moveActor(this, 0, speedY);
                        
                        if (!busy && input != -1)
                        {
                            playFrame(input == 2 ? 5 : 7);
                            stage.moveActor(this, input == 2 ? - speedX : speedX, 0);
                        }

                        break;

                    case 2:
                        playFrame(5 + frameOffset);
                        stage.moveActor(this, - speedX, 0);
                        
                        if (!busy && input != -1)
                        {
                            playFrame(input == 0 ? 6 : 4);
                            stage.moveActor(this, 0, input == 0 ? - speedY : speedY);
                        }

                        break;

                    case 3:
                        playFrame(7 + frameOffset);
                        stage.moveActor(this, speedX, 0);
                        
                        if (!busy && input != -1)
                        {
                            playFrame(input == 0 ? 6 : 4);
                            stage.moveActor(this, 0, input == 0 ? - speedY : speedY);
                        }
                }

                // followTarget may turn the actor for the next update or end the walk.
                followTarget(targetX, targetY);
                
                return;

            case STATE_CARTOON:
                // After the queued action finishes, queuedDir -1 keeps the actor here and steps
                // the sprite and companion frame back by one each update; otherwise queuedDir is
                // played as the next action and the actor returns to idle.
                if (actionDone)
                {
                    if (queuedDir == -1)
                    {
                        sprite.setFrame(sprite.getFrame() - 1);
                        
                        if (companionMover != null)
                        {
                            companionMover.setFrame(companionMover.getFrame() - 1);
                        }
                        
                        break;
                    }
                    
                    playFrame(queuedDir);
                   
                    state = 0;
                    queuedDir = -1;
                    
                    break;
                }
                
                // The action is replayed each update until the sprite reports it finished.
                playFrame(queuedAction);
                
                if (sprite.isFinished())
                {
                    actionDone = true;
                }
                
                break;

            case STATE_ROUTE:
                busy = true;
                stepRoute();
                
                return;

            case STATE_WALK_TO:
                // Unlike state 1, this walk changes x and y directly by the speed, without
                // stage.moveActor.
                busy = true;
                
                switch (direction)
                {
                    case 0:
                        playFrame(6);
                        y = (short) (y - speedY);
                        
                        break;

                    case 1:
                        playFrame(4);
                        y = (short) (y + speedY);
                        
                        break;

                    case 2:
                        playFrame(5);
                        x = (short) (x - speedX);
                        
                        break;

                    case 3:
                        playFrame(7);
                        x = (short) (x + speedX);
                }

                followTarget(targetX, targetY);

                // Once followTarget ends the walk, the script held in GameWorld.activeScript runs
                // again; defaultDir -1 keeps the facing followTarget chose.
                if (!following && GameWorld.activeScript != null)
                {
                    if (defaultDir != -1)
                    {
                        direction = defaultDir;
                        updateFacing(true);

                    }

                    GameWorld.activeScript.running = true;
                   
                    GameWorld.activeScript = null;
                }
        }
    }

    private void stepRoute()
    {
        if (routeState == 1)
        {
            // End of route: face defaultDir, which also sets state 0 through updateFacing, resume
            // a waiting script, and for kind 3 restore input from the stage setting.
            if (stepIndex >= routeSteps.length)
            {
                direction = defaultDir;
                updateFacing(true);

                if (waitingScript != null)
                {
                    waitingScript.running = true;
                    waitingScript = null;

                    if (kind == 3)
                        GameWorld.inputEnabled = stage.inputAfterPrompt;
                }

                hasTrail = false;
                routeSteps = null;
                
                return;
            }
            
            char dirChar = routeSteps[stepIndex].charAt(0);
            int count;
            
            // The second character must be a digit, and its value is the tile count; any other
            // character returns without advancing, so the same step is read again on the next
            // update.
            if ((count = routeSteps[stepIndex].charAt(1) - 48) < 0 || count > 9)
            {
                new StringBuffer().append("routeLogic step wrong:").append(routeSteps[stepIndex]).toString();
                
                return;
            }
            
            // Following steps with the same letter merge into one target, so D2D3 walks 5 tiles;
            // the letter comparison is case-sensitive.
            for (int i = stepIndex + 1; i < routeSteps.length && routeSteps[i].charAt(0) == dirChar; ++i)
            {
                count += routeSteps[i].charAt(1) - 48;
                ++stepIndex;
            }

            // Letters by character code are D, L, R and U in either case. A count of 0 only turns
            // the actor when relative and moves on to the next step; otherwise the target lies
            // count tiles of 16 pixels away, so R3 from x 32 aims at x 80.
            switch (dirChar)
            {
                case 68:
                case 100:
                    if (count == 0)
                    {
                        if (routeRelative)
                            playFrame(0);

                        ++stepIndex;
                        
                        break;
                    }
                    
                    if (routeRelative)
                    {
                        playFrame(4);
                        direction = 1;
                    }
                    else
                    {
                        playFrame(6);
                    }
                    
                    setTarget( x, y + (count << 4) );
                    routeState = 2;
                    
                    break;

                case 76:
                case 108:
                    if (count == 0)
                    {
                        if (routeRelative)
                            playFrame(1);
                        
                        ++stepIndex;
                        
                        break;
                    }
                    
                    if (routeRelative)
                    {
                        playFrame(5);
                        direction = 2;
                    }
                    else
                    {
                        playFrame(7);
                    }
                    
                    setTarget(x - (count << 4), y);
                    routeState = 2;
                    
                    break;

                case 82:
                case 114:
                    if (count == 0)
                    {
                        if (routeRelative)
                            playFrame(3);
                        
                        ++stepIndex;
                        
                        break;
                    }
                    
                    if (routeRelative)
                    {
                        playFrame(7);
                        direction = 3;
                        
                    } else
                    {
                        playFrame(5);

                    }
                    
                    setTarget(x + (count << 4), y);
                    routeState = 2;
                    
                    break;

                case 85:
                case 117:
                    if (count == 0)
                    {
                        if (routeRelative)
                            playFrame(2);
                        
                        ++stepIndex;
                        
                        break;
                    }
                    
                    if (routeRelative)
                    {
                        playFrame(6);
                        direction = 0;
                    }
                    else
                    {
                        playFrame(4);
                    }
                    
                    setTarget(x, y - (count << 4));
                    routeState = 2;
                    
                    break;

                default:
                    // An unknown letter sets no target and doesn't advance, so routeState stays 1
                    // on the same step.
                    new StringBuffer().append("routeLogic dir wrong:").append(routeSteps[stepIndex]).toString();
                    
                    break;
            }

            // lastDir keeps the walking direction for routeState 2, which restores it on each
            // update.
            lastDir = direction;
        }
        else if (routeState == 2)
        {
            direction = lastDir;
            
            // Each axis moves by its speed, clamped at the target: x 40 with speedX 4 and targetX
            // 42 gives 42, not 44.
            short oldX = x;
            short oldY = y;
            
            if (x < targetX)
            {
                x = (short) Math.min(x + speedX, targetX); 
            }
            else if (x > targetX)
            {
                x = (short) Math.max(x - speedX, targetX);
            }
            
            if (y < targetY)
            {
                y = (short) Math.min(targetY, y + speedY);
            }
            else if (y > targetY)
            {
                y = (short) Math.max(targetY, y - speedY);
            }

            // Patrolling actors face the player while in the active dialog, and pause while
            // overlapping the player unless the player is blocked; a paused update undoes this
            // step's move and shows the idle frame.
            if (routeEnabled)
            {
                boolean stopped = false;

                if (GameWorld.activeDialog == this)
                {
                    // XOR with 1 gives the opposite direction: up and down swap, as do left and
                    // right.
                    direction = (byte) (GameWorld.player.direction ^ 1);
                    stopped = true;
                }

                if (GameWorld.player.blocked || !GameWorld.overlaps(this, GameWorld.player))
                {
                    // defaultDir follows the walking direction, so the actor ends the route facing
                    // the way it last walked.
                    defaultDir = direction;

                    if (direction == 1)
                        playFrame(4);
                    else if (direction == 0)
                        playFrame(6);
                    else if (direction == 2)
                        playFrame(5);
                    else if (direction == 3)
                        playFrame(7);
                }
                else
                {
                    stopped = true;
                }

                if (stopped)
                {
                    x = oldX;
                    y = oldY;

                    if (direction == 1)
                        playFrame(0);
                    else if (direction == 0)
                        playFrame(2);
                    else if (direction == 2)
                        playFrame(1);
                    else if (direction == 3)
                        playFrame(3);
                }
            }

            // A step ends only when both coordinates reach the target; stepRoute then reads the
            // next step on the following update.
            if (x == targetX && y == targetY)
            {
                ++stepIndex;
                routeState = 1;
            }
        }

        if (hasTrail)
            GameWorld.player.setPosition(x, y + 1);
    }

    /**
     * Coordinates are cast to short.
     */
    public final void setTarget(int x, int y)
    {
        targetX = (short) x;
        targetY = (short) y;
    }

    /**
     * Script calls dispatched by method name; each branch pops its arguments from the interpreter
     * in the order shown, and an unmatched name does nothing.
     */
    public final void onResult(ScriptInterpreter scriptInterpreter, String method)
    {
        if (method.equals("addToMap"))
        {
            GameWorld.addNpc(this);
            
            return;
        }
        
        if (method.equals("initKSpriteX"))
        {
            // The first string popped is passed second to loadSprite and is then released through
            // Draw.releaseImage.
            String resourceName = scriptInterpreter.popString();
            sprite = Draw.loadSprite(scriptInterpreter.popString(), resourceName);
            
            Draw.releaseImage(resourceName);
            
            return;
        }
        
        if (method.equals("faceToPlayer"))
        {
            direction = 1;
            playFrame(0);
            
            return;
        }
        
        if (method.equals("backToPlayer"))
        {
            direction = 0;
            playFrame(2);
            
            return;
        }
        
        if (method.equals("setAction"))
        {
            playFrame( scriptInterpreter.popInt() );
            
            return;
        }
        
        if (method.equals("getId"))
        {
            scriptInterpreter.setReturnInt(id);
            
            return;
        }
        
        if (method.equals("setRoute"))
        {
            // Pops a direction, where -1 keeps the current one, then the relative flag, the wait
            // flag and the route string.
            int routeDir = scriptInterpreter.popInt();
            
            routeRelative = scriptInterpreter.popBoolean();
            
            boolean waitForEnd = scriptInterpreter.popBoolean();
            String route = scriptInterpreter.popString();
            
            boolean relative = routeRelative;
            
            setRoute(route, routeDir);

            routeRelative = relative;
            
            // Without waiting, the script keeps running and any earlier waiting script is dropped;
            // with waiting, it is paused until stepRoute finishes the route.
            if (!waitForEnd)
            {
                waitingScript = null;
                
                return;
            }
            
            waitingScript = scriptInterpreter;
            waitingScript.running = false;
            
            return;
        }
        
        if (method.equals("moveTo"))
        {
            // Walks straight to (x, y) in pixels, as searchWay does; the script waits in
            // GameWorld.activeScript until the walk ends (STATE_WALK_TO).
            int targetY = scriptInterpreter.popInt();
            setTarget(scriptInterpreter.popInt(), targetY);
            following = true;
            state = STATE_WALK_TO;
            GameWorld.activeScript = scriptInterpreter;
            scriptInterpreter.running = false;

            return;
        }
        
        if (method.equals("setSpeed"))
        {
            // speedY is popped before speedX.
            speedY = (byte) scriptInterpreter.popInt();
            speedX = (byte) scriptInterpreter.popInt();
        }
    }

    public final void addRoute(String route, int startDelay, byte[] next)
    {
        // Each call appends a route and its follow-up list as a pair and grows routeDelays by one,
        // so the third call writes index 2. Only the first call loads delayCounter, from the
        // absolute value of its delay.
        if (routeData == null)
        {
            routeData = new Vector();
            routeDelays = new byte[0];

            delayCounter = (byte) Math.abs(startDelay);
        }

        routeEnabled = true;
        routeData.addElement(route);
        routeData.addElement(next);
        
        byte[] oldDelays = routeDelays;
        
        routeDelays = new byte[routeData.size() / 2];
        
        System.arraycopy(oldDelays, 0, routeDelays, 0, oldDelays.length);
        
        // The signed delay is stored, and its sign marks a there-and-back route.
        routeDelays[routeDelays.length - 1] = (byte) startDelay;
    }

    private void setRoute(String route, int dir)
    {
        int length;
        
        // Odd-length routes are rejected and leave the current route and state unchanged.
        if ((length = route.length()) % 2 != 0)
        {
            new StringBuffer().append("setRoute wrong:").append(route).toString();
            
            return;
        }
        
        routeSteps = new String[length / 2];
        
        // U3R2 becomes the steps U3 and R2.
        for (int i = 0; i < routeSteps.length; ++i)
            routeSteps[i] = route.substring(i << 1, (i << 1) + 2);
        
        stepIndex = 0;
        routeState = 1;

        if (dir == -1)
        {
            defaultDir = direction;
        }
        else
        {
            defaultDir = (byte) dir;
        }

        // STATE_ROUTE makes updateState call stepRoute on every update until the route ends.
        state = STATE_ROUTE;
    }

    private void followTarget(int targetX, int targetY)
    {
        if (following)
        {
            // Arrival comes when each axis is within a speed step or half the actor's size, so
            // width 16 and speedX 2 accept any x within 7 pixels. Otherwise the horizontal gap is
            // closed first: at x 100 with targetX 130 the actor turns right, and only once x is
            // close does it steer up or down.
            if ((Math.abs(x - targetX) < speedX || Math.abs(x - targetX) < width / 2)
            		&& (Math.abs(y - targetY) <= speedY || Math.abs(y - targetY) < height / 2)) {
                following = false;
                
                // Arrival also sets state 0 through updateFacing.
                updateFacing(true);
            }
            else if (x - targetX <= -(width / 2) && Math.abs(x - targetX) >= speedX) {
            	direction = 3;
            }   
            else if (x - targetX >= width / 2 && Math.abs(x - targetX) >= speedX) {
            	direction = 2;
            }   
            else if (y - targetY <= -(height / 2) && Math.abs(y - targetY) >= speedY) {
            	direction = 1;
            }   
            else if (y - targetY >= height / 2 && Math.abs(y - targetY) >= speedY) {
                direction = 0;
            }    

            // When not busy, each call also shows the idle frame of the chosen direction and sets
            // state 0.
            if (!busy)
                updateFacing(true);
        }
    }

    public void updateFacing(boolean force)
    {
        // Without force it acts only in state 1; either way it sets state 0 and shows the idle
        // frame for the direction plus frameOffset.
        if (state == 1 || force)
        {
            state = 0;

            if (direction == 1)
                playFrame(0 + frameOffset);
            else if (direction == 0)
            {
                playFrame(2 + frameOffset);
            }
            else if (direction == 2)
            {
                playFrame(1 + frameOffset);
            }
            else if (direction == 3)
            {
                playFrame(3 + frameOffset);
            }
        }
    }

    public final void setSpeed(int speedX, int speedY)
    {
        // Values are cast to byte, so speeds above 127 wrap to negative values.
        this.speedX = (byte) speedX;
        this.speedY = (byte) speedY;
    }

    /**
     * index and direction are both action indices: index plays now, and direction is played after
     * it finishes, or -1 holds the action.
     */
    public final void queueAction(int index, int direction)
    {
        queuedAction = (byte) index;
        actionDone = false;
        queuedDir = (byte) direction;
        playFrame(queuedAction);
        
        state = STATE_CARTOON;
    }

    public final void setMarkSprite(Overlay mover)
    {
        // An existing mark sprite is only replaced by null, so it must be cleared before a new
        // one is set.
        if (markSprite == null || mover == null)
            markSprite = mover;
    }

    public void playFrame(int index)
    {
        if (sprite != null)
        {
            // Action indices beyond the sprite's action count are ignored, not clamped.
            if (index >= sprite.getActionCount())
                return;

            sprite.setAction(index);
            
            // The companion gets the same action, but only when the main sprite accepts it.
            if (companionMover != null)
            {
                companionMover.setAction(index);
            }
        }
    }
}
