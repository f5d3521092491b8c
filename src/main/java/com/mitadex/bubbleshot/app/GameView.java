/*
 * Runs a bubble-shooter game on a SurfaceView. surfaceCreated loads the bitmaps and sounds, fills
 * the top half of a 30 by 30 grid of color indices and starts a thread whose run loop calls draw
 * and then gamelogic about every 33 ms. Touch input on the UI thread aims the cannon, fires on
 * release and handles pause, resume and restart; draw, gamelogic and onTouchEvent are synchronized
 * on the view, so touch handling and a frame's drawing or logic run one after the other. draw
 * rebuilds the ballsrect collision boxes from the grid m_number, and checkcollosion or the top-row
 * snap writes a shot ball into it. Matches and detached balls are queued in deletecell by the
 * flood fills, then removed one at a time by the deletion and drop steps of gamelogic, each adding
 * a point. A timer pushes new rows in from the top, faster as the level rises, and any ball in the
 * last row ends the game.
 */
package com.mitadex.bubbleshot.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class GameView extends SurfaceView  implements SurfaceHolder.Callback,Runnable
{ 
	private SurfaceHolder sfh; 
	private Paint paint; 
	
	/**
	 * Locked at the start of each draw and posted back at its end; it is only valid between those
	 * two calls.
	 */
	private Canvas canvas; 
	/**
	 * Cleared by surfaceDestroyed; run checks it only at the top of each frame, so the frame
	 * already under way still finishes.
	 */
	private boolean flag; //不断刷新的标记
	
	Thread th;
	
	/**
	 * Indexed by the color numbers stored in m_number; entry 0 also supplies the size used for
	 * every layout and collision box.
	 */
	public static Bitmap[] myTexture;
	/**
	 * Degrees from straight up, positive to the right, as onTouchEvent derives it with atan2; draw
	 * rotates the cannon by it and gamelogic moves the flying ball along it.
	 */
	float cannon_rotation=0;
   
	public static Random  random;
	public static Bitmap  bitmap_onebullet,
						  gamebackground,
						  cannon,
						  dispbk,
						  resume,
						  restart,
						  circle;
	
	public static SoundPool sp;
	/**
	 * Set from the view size in surfaceCreated; every screen-space rectangle and the grid size are
	 * derived from these two values.
	 */
	public static int viewportW=0;
	public static int viewportH=0;
	/**
	 * Color index of the ball waiting in the cannon, drawn fresh each time a shot starts.
	 */
	int m_next;
	/**
	 * Sound handles returned by SoundPool.load, filled in surfaceCreated before the loop thread
	 * starts.
	 */
	static public int[] spid;
    
	//99 表示空格；m_number[29][29] 用来存放正在掉落的球
	int[][] m_number = new int[30][30];
	/**
	 * Scratch copy of the board used only by getdropballs to remember which balls the linked-ball
	 * search did not reach.
	 */
	int[][] m_color = new int[30][30]; 
	/**
	 * Number of ball colors; random.nextInt(m_items) yields indices 0 to 6.
	 */
	int m_items = 7;
	/**
	 * Top-left of the waiting ball, recomputed in every draw. A shot starts from here, and
	 * onTouchEvent aims relative to it.
	 */
	Point m_nextpos = new Point(0,0);
	/**
	 * Set by a touch release and consumed by the next gamelogic call, which turns it into a ball
	 * in flight.
	 */
	boolean isfiring = false;
	/**
	 * Top-left of the ball in flight, kept in whole pixels, so each step is truncated.
	 */
	Point flyingballpos=new Point(0,0);
	boolean isflying=false;
	/**
	 * Position of the touch that resumed or restarted the game; later events at exactly this point
	 * are ignored.
	 */
	Point mousepos = new Point(0,0);
    /**
     * True while matched balls in deletecell are being erased, one per frame.
     */
    boolean isdeling = false;
    int flyingball = 0;
    /**
     * Which side wall the ball last bounced off; at most one of the pair is true, and it picks the
     * horizontal direction of each step.
     */
    boolean islefout = false;
    boolean isrightout = false;
    boolean isoutbound = false;
    /**
     * Replaced in surfaceCreated by half the ball width, so a shot moves that many pixels per
     * frame.
     */
    int flyingspeed = 20;
    /**
     * Playable columns and rows, computed in surfaceCreated. The grid is 30 by 30, so cells past
     * these bounds stay 99.
     */
    public static int m_col = 0; 
    public static int m_row = 0;
    
    /**
     * isdrop means detached balls are queued to fall; isdroping means one of them is currently
     * falling down the screen.
     */
    boolean isdrop = false;
    boolean isdroping = false;
    int score=0;
    public static int highscore=0;
    /**
     * Shared by two steps: checkcollosion stores the cell it placed a ball in, which the match
     * search then starts from; the drop step later reuses both fields for the falling ball's
     * column and row.
     */
    int dropx=0;
    int dropy=0;
    boolean isgameover = false;
  	boolean pauseflag = false;
    boolean isfirsttime = false;
    /**
     * Milliseconds counted toward the next added row; reset each time rows are added and at game
     * over.
     */
    long  timeaccumlator = 0;
    /**
     * Seconds between added rows; starts at 60 and shrinks as the level rises.
     */
    int  addalinespan = 60;
    /**
     * Duration of the last completed frame; gamelogic reads the value left by the previous frame
     * because it runs before this is updated.
     */
    long frametime = 0;
    int m_level = 0;
    long timer = 0;
    /**
     * Set when a touch resumes or restarts; cleared by the first later touch at a different point.
     */
    boolean restartflag = false;
    
	/**
	 * Work queue shared by both flood fills, the deletion step and the drop step; entries are
	 * taken from the end.
	 */
	List<EmptyCell> deletecell;
	/**
	 * Rebuilt by every draw, so checkcollosion and getdropballs see the board as last drawn; it
	 * stays empty until the first frame has been drawn.
	 */
	List<ballrect> ballsrect;
    
	/**
	 * Only registers for surface callbacks and takes focus; bitmaps, the grid, sounds and the loop
	 * thread are all set up in surfaceCreated.
	 */
	public GameView(Context context) 
   {    super(context);
	
    	
        sfh = this.getHolder(); 
        sfh.addCallback(this); 
        
        paint = new Paint(); 
        paint.setColor(Color.WHITE); 
        this.setFocusable(true); //获取焦点
        this.setFocusableInTouchMode(true);
   } 
	 
	 
	
    /**
     * Frame loop on the thread started by surfaceCreated. Each pass draws, updates the game and
     * then sleeps to fill a 33 ms budget, about 30 frames per second: a frame that took 12 ms
     * sleeps 21 ms.
     */
    @Override
    public void run() 
    { 
    	while(flag)
        {
			 long start = System.currentTimeMillis();
			 
			 draw(); 
			 gamelogic();
			 long end = System.currentTimeMillis();
			 
			 // A frame that already used 33 ms or more starts the next one at once.
			 if (end - start < 33)
			 {
				 try {
					Thread.sleep(33 - (end - start)); 
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			 }
			 // Measures the whole frame, the sleep included. gamelogic adds this value to
			 // timeaccumlator.
			 frametime = System.currentTimeMillis() - start;
        }
    } 
    
    
    /**
     * One queued grid cell, given by column x, row y and the color it held when queued, so the
     * ball can be restored or animated after its cell is cleared.
     */
    class EmptyCell
    {
	    public int x;
	    public int y;
	    public int color;
	    
	    public EmptyCell(int x_pos,int y_pos,int m_color)
	    {
	    	this.x=x_pos;
	    	this.y=y_pos;
	    	this.color=m_color;
	    }
    }
    
    /**
     * Collision square of one drawn ball, given by its edges, with its grid indices and color.
     */
    class ballrect
    {
	    	public float x;
	    	public float y;
	    	public int right;
	    	public int bottom;
	    	public int x_index;
	    	public int y_index; 
	    	public int color;

    	public ballrect(float x_pos,float y_pos,int r,int b,int x_dex,int y_dex,int m_color)
    	{
    	    	this.x=x_pos;
    	    	this.y=y_pos;
    	    	this.right=r;
    	    	this.bottom=b;
    	    	this.x_index=x_dex;
    	    	this.y_index=y_dex; 
    	    	this.color = m_color;
    	}
    }
    
    /* 绘图方法 */ 
    private synchronized void draw() 
    { 
        // lockCanvas gives null while the surface is not ready; the frame is then skipped, and the
        // unlock below is guarded the same way.
        canvas = sfh.lockCanvas(); 
        if(canvas != null) 
        {   
        	// Boxes are rebuilt from the current board so that collisions match what this frame
        	// shows.
        	if (ballsrect.size()>0) ballsrect.clear();
        	canvas.drawBitmap(gamebackground, 0, 0, paint);
        	//绘制构成的方块
        	for (int x=0;x<m_col;x++)
        	{
        		for (int y=0;y<m_row;y++)
        		{
        			if (m_number[x][y]!=99)
        			{
        				float m_x ;
        				float m_y ;
        				// Odd rows are drawn half a ball height further right, which staggers the
        				// rows into a hexagonal layout that the neighbor checks in the flood fills
        				// follow.
        				if (y%2==0)
        				{
        				m_x =(bitmap_onebullet.getHeight()+3)*x;
        		    	m_y =bitmap_onebullet.getHeight()*y; 
        		    	// The collision box is the square inscribed in the round ball: it is inset
        		    	// by w(√2−1)/(2√2) and has side w/√2. For a 32 px ball that is an inset of
        		    	// 5 and a side of 23, so column 2 of an even row gives l = 35*2+5 = 75 and
        		    	// r = 98.
        		    	int l = (myTexture[0].getHeight()+3)*x+(int)Math.round(myTexture[0].getWidth()*(Math.sqrt(2)-1)/(2*Math.sqrt(2)));
        		    	int t = myTexture[0].getWidth()*y+(int)Math.round(myTexture[0].getHeight()*(Math.sqrt(2)-1)/(2*Math.sqrt(2)));
        		    	int r = l+(int)Math.round(myTexture[0].getWidth()/Math.sqrt(2));
        		    	int b = t+(int)Math.round(myTexture[0].getHeight()/Math.sqrt(2));
        		    	ballsrect.add(new ballrect(l,t,r,b,x,y,m_number[x][y]));
        				}
        				else
        				{
        					m_x =(bitmap_onebullet.getHeight()+3)*x+bitmap_onebullet.getHeight()/2;
            		    	m_y =bitmap_onebullet.getHeight()*y;
            		    	int l = (myTexture[0].getHeight()+3)*x+myTexture[0].getHeight()/2+(int)Math.round(myTexture[0].getWidth()*(Math.sqrt(2)-1)/(2*Math.sqrt(2)));
         		    		int t = myTexture[0].getWidth()*y+(int)Math.round(myTexture[0].getHeight()*(Math.sqrt(2)-1)/(2*Math.sqrt(2)));
         		    		int r = l+(int)Math.round(myTexture[0].getWidth()/Math.sqrt(2));
         		    		int b = t+(int)Math.round(myTexture[0].getHeight()/Math.sqrt(2));
         		    		ballsrect.add(new ballrect(l,t,r,b,x,y,m_number[x][y]));          		    		
        				}
        				// The value stored in the grid is used directly as the texture index.
        				canvas.drawBitmap(myTexture[m_number[x][y]], m_x, m_y, paint);
        			}
        		}
        	}
        	// Pivot for the cannon rotation, at the vertical middle of the cannon bitmap.
        	float x=viewportW/2+cannon.getWidth()/2;
        	float y=viewportH-cannon.getHeight()/2;
        	canvas.drawBitmap(dispbk, 0, viewportH-bitmap_onebullet.getHeight(), paint);
        	// The ring is drawn 6 px up and left of the waiting ball, so it frames the ball drawn
        	// later at m_nextpos.
        	canvas.drawBitmap(circle, viewportW/2-6, viewportH-myTexture[m_next].getHeight()*3/2-6, paint);
        	
        	// save and restore limit the rotation to the cannon bitmap; the ball and the text
        	// drawn after it stay upright.
        	canvas.save();
        	canvas.rotate(cannon_rotation, x, y);
        	canvas.drawBitmap(cannon, viewportW/2+1, viewportH-cannon.getHeight()*3/2, paint);
        	
        	canvas.restore();
        	
        	// Recomputed every frame because gamelogic copies it when a shot starts.
        	m_nextpos.x = viewportW/2;
        	m_nextpos.y = viewportH-myTexture[m_next].getHeight()*3/2;
        	canvas.drawBitmap(myTexture[m_next], m_nextpos.x, m_nextpos.y, paint);
        	if (isdroping)
        	{
            	// The falling ball is placed in whole texture sizes from dropx and dropy, which
            	// the drop step advances one row per frame.
            	Point droppos= new Point(dropx*myTexture[0].getWidth(),dropy*myTexture[0].getHeight());
            	if (m_number[29][29]!=99)
            	{
                	canvas.drawBitmap(myTexture[m_number[29][29]], droppos.x, droppos.y, paint);
                }
        	}
        	
        	if (isflying) 
        	{
        		canvas.drawBitmap(myTexture[flyingball], flyingballpos.x, flyingballpos.y, paint);
        	}
        	
        	// Score, high score and level go in the bottom strip over dispbk.
        	Paint p = new Paint();
        	Typeface font = Typeface.create( "MS Gothic", Typeface.BOLD_ITALIC);
        	p.setColor(Color.BLUE);
        	p.setTypeface(font);
        	p.setTextSize(12);
        	canvas.drawText("  Score: "+String.valueOf(score),5,viewportH-30,p);
        	
        	p.setColor(Color.RED);
        	canvas.drawText("HiScore: "+String.valueOf(highscore),5,viewportH-10,p);
        	p.setColor(Color.MAGENTA);
         	canvas.drawText("Level: "+String.valueOf(m_level),viewportW-50,viewportH-10,p);
         
         	p.setColor(Color.BLUE);
         	// The label at this spot reads PAUSE while playing and RESUME while paused;
         	// onTouchEvent tests a rectangle starting at the same x for taps.
         	if (!pauseflag) canvas.drawText("PAUSE",viewportW/2+100,viewportH-30,p);
         	else 
         	{
         		canvas.drawText("RESUME",viewportW/2+100,viewportH-30,p);
         		canvas.drawBitmap(resume, (viewportW-resume.getWidth())/2, (viewportH-resume.getHeight())/2, paint);
             	
         	}
         	if (isgameover)
             {
            	canvas.drawBitmap(restart, (viewportW-restart.getWidth())/2, (viewportH-restart.getHeight())/2, paint);
            	
             }
        } 
        if (canvas != null) 
            sfh.unlockCanvasAndPost(canvas); 
    } 
    
    private void update() 
    { 
    } 
    
    /* 游戏逻辑方法 */ 
    public synchronized void gamelogic()
    {
    	// Starting a shot hands the waiting ball over to flight from the cannon position and draws
    	// a new waiting color at once.
    	if (isfiring)
        {
        	flyingballpos.x = m_nextpos.x; 
        	flyingballpos.y = m_nextpos.y; 
        	flyingball = m_next;
        	m_next=random.nextInt(m_items);
        	isfiring = false;
        	isflying = true;
        }
        // Each step moves flyingspeed pixels along the cannon angle; cos(π/2−θ) equals sin θ, so
        // dx = speed·sin θ and dy = −speed·cos θ. With θ = 30° and speed 16, x gains 8 and y at
        // 500 becomes (int)486.14 = 486.
        if ((isflying)||(isdeling)) 
        {
        	if (cannon_rotation>0)
                {
            	if (!isrightout)
            	{
            		flyingballpos.x = (int)(flyingballpos.x+flyingspeed*(float)Math.cos(Math.PI/2-cannon_rotation*Math.PI/180));
            	    flyingballpos.y = (int)(flyingballpos.y-flyingspeed*Math.sin(Math.PI/2-cannon_rotation*Math.PI/180));
            	}
            	else
            	{
            		// After a wall bounce the horizontal part of the step is reversed while the
            		// ball keeps rising.
            		flyingballpos.x = (int)(flyingballpos.x-flyingspeed*(float)Math.sin(Math.abs(cannon_rotation*Math.PI/180)));
            	    flyingballpos.y = (int)(flyingballpos.y-flyingspeed*(float)Math.cos(Math.abs(cannon_rotation*Math.PI/180)));	
            	}	    	
        	}
        	if (cannon_rotation<0)
            {
        		
        	if (!islefout)
        	{
        		flyingballpos.x = (int) (flyingballpos.x-flyingspeed*(float)Math.cos(Math.PI/2-Math.abs(cannon_rotation*Math.PI/180)));
        	    flyingballpos.y = (int)(flyingballpos.y-flyingspeed*(float)Math.sin(Math.PI/2-Math.abs(cannon_rotation*Math.PI/180)));
        	}
        	else
        	{
        		flyingballpos.x = (int)(flyingballpos.x+flyingspeed*(float)Math.sin(Math.abs(cannon_rotation*Math.PI/180)));
        	    flyingballpos.y = (int)(flyingballpos.y-flyingspeed*(float)Math.cos(Math.abs(cannon_rotation*Math.PI/180)));	
        	}
            
            }
        	// At exactly 0 degrees neither branch above moves the ball, so the angle is nudged to
        	// a tiny positive value and the ball rises straight from the next frame on.
        	if (cannon_rotation==0) cannon_rotation+=0.00001f;
            	
           
            // A ball leaving the screen is clamped back to the edge it crossed; a side wall also
            // records the bounce so the next steps head the other way.
            if ((flyingballpos.x<0)||(flyingballpos.y<0)||(flyingballpos.x+myTexture[flyingball].getWidth()>viewportW)||(flyingballpos.y>viewportH))
            {
            	if (flyingballpos.x<0) 
                {
                	flyingballpos.x = 0;
                	sp.play(spid[6],1, 1, 0, 0, 1);
                	// Setting one side clears the other, so after bouncing off both walls the ball
                	// follows the most recent bounce.
                	islefout = true;
                	if (isrightout)
                	 {
                  	  isrightout = false;
                  	  
                    }
                }
                if (flyingballpos.x+myTexture[flyingball].getWidth()>viewportW) 
                {
                	flyingballpos.x = viewportW - myTexture[flyingball].getWidth();
                	sp.play(spid[6],1, 1, 0, 0, 1);
                	isrightout = true;
                	if (islefout)
                	 {
                  	  islefout = false;
                  	  
                    }
                	
                }
            	if (flyingballpos.y<0) 
            	{
            		flyingballpos.y = 0;
            		sp.play(spid[6],1, 1, 0, 0, 1);
            	}
                // Clamps a ball that has gone past the bottom of the screen back to the bottom
                // edge.
                if ((flyingballpos.y>viewportH)&&(cannon_rotation!=0))
                {
                	flyingballpos.y = viewportH;
                }
            }
        }
            
            if (isflying)
            {
            	// A ball reaching the top snaps into row 0 at the column under its center: center x
            	// over the slot pitch of height + 3, as draw spaces them. If that cell is taken, the
            	// fractional part picks a neighbor. For example, a center at 87.5 px with 35 px
            	// slots gives 2.5, which is not above 2.5, so the left neighbor is tried.
            	if (flyingballpos.y==0)
            	{
            		isflying = false;
            		float x=(float)(flyingballpos.x+myTexture[flyingball].getWidth()/2)/(myTexture[flyingball].getHeight()+3);
            		// This local hides the field dropx. It holds the landing column for
            		// killthesamecolor below, and stays -1, which matches nothing, when neither
            		// cell is free.
            		int dropx=-1;
            		if (m_number[(int)x][0]==99) 
            		{
            			m_number[(int)x][0]=flyingball;
                		dropx = (int)x;
            		}
            		else
            		{
            			// Right of the column's midpoint tries the right neighbor, otherwise the
            			// left one. At column 0 the right neighbor is tried instead.
            			if (x>(int)x+0.5) 
            			{
            				if ((int)x<m_col-1)
                			{
            					if (m_number[(int)x+1][0]==99)
            					{
            						m_number[(int)x+1][0]=flyingball;
                    				dropx=(int)x+1;
                    				
            					}
                    			
                			}
            				
            			}
            			else
            			{
            				if ((int)x>0)
                			{
            					if (m_number[(int)x-1][0]==99)
            					{
            						m_number[(int)x-1][0]=flyingball;
                    				dropx=(int)x-1;
                    				
            					}
                    			
                			}
            				else
            				{
            					if (((int)x<m_col-1)&&(m_number[(int)x+1][0]==99))
                    			{
            						m_number[(int)x+1][0]=flyingball;
                    				dropx=(int)x+1;
                    				
                    			}
            				}
            			}
            			
            		}
            		
            		// The wall sound doubles as the landing sound for a ball that snaps into the
            		// top row.
            		sp.play(spid[6],1, 1, 0, 0, 1);
            		flyingballpos.y = 0;
            		
            		// Balls still queued to fall or to be erased stay queued and are not counted.
            		int queued = deletecell.size();
            		killthesamecolor(dropx,0,flyingball);
            		int m_count = deletecell.size();
	    			// The fill cleared each matched cell to 99; writing the queued colors back
	    			// keeps the balls visible until the deletion step removes them. The shot ball
	    			// counts too, because the fill reaches its cell again from a matching
	    			// neighbor.
	    			for (int i=0;i<m_count;i++)
	    			{
	    				EmptyCell onecell=deletecell.get(i);
	    				m_number[onecell.x][onecell.y]=onecell.color;
	    			}
            		// Three or more balls of one color, the shot one included, start the deletion.
            		// Fewer leave the board as it was and are taken off the queue again.
            		if (m_count-queued>=3)
            		{
            			isdeling = true;
            		}
            		else
            		{
            			deletecell.subList(queued, m_count).clear();
            			isoutbound = false;
            			islefout = false;
            			isrightout = false;
            		}
            		
            	}
            	else if (checkcollosion()) //检测撞球
            	{
            		// checkcollosion has already written the ball into a free cell and set the
            		// dropx and dropy fields, so the match search starts from the cell the ball
            		// landed in.
            		sp.play(spid[5],1, 1, 0, 0, 1);
            		isflying = false;
            		int queued = deletecell.size();
            		killthesamecolor(dropx,dropy,flyingball);
            		int m_count = deletecell.size();
	    			for (int i=0;i<m_count;i++)
	    			{
	    				EmptyCell onecell=deletecell.get(i);
	    				m_number[onecell.x][onecell.y]=onecell.color;
	    			}
            		if (m_count-queued>=3)
            		{
            			isdeling = true;
            			//点中至少5个之后的连发奖励
            			if (m_count-queued>=5)
            			{
            				sp.play(spid[0],1, 1, 0, 0, 1); // 产生音效
            			}
                		
            		}
            		else
            		{
            			deletecell.subList(queued, m_count).clear();
            			isoutbound = false;
            			islefout = false;
            			isrightout = false;
            		}
            		
            		
            	}
            }
            
    		
            if (isdeling)
            {
            	 // One ball per frame is taken from the end of the queue and scored, which turns a
            	 // match into a short erase animation. When the queue is empty, deletion ends and
            	 // the bounce flags reset for the next shot.
            	 int m_count = deletecell.size();
	            	if (m_count>0)
	    			{
            		EmptyCell onecell = deletecell.get(m_count-1);
					
    				m_number[onecell.x][onecell.y]=99;
    				deletecell.remove(m_count-1);
    				score++;
    				
    				sp.play(spid[3],1, 1, 0, 0, 1); // 产生音效
    				}
	    			else
	    			{
	    				isoutbound = false;
	        			islefout = false;
	        			isrightout = false;
	    				deletecell.clear();
	            		isdeling= false;
	            		
	    			}
            	}
            
            // Detached balls are searched for only when no deletion or drop is running, so the
            // search never adds to the queue of a running pass.
            if (!isdrop&&!isdeling&&!isdroping)
            {
    			// getdropballs queues every ball below row 0 that is not connected to row 0 and
    			// reports whether there were any.
    			if(getdropballs()==true)
    			{
    				if (deletecell.size()>=5)
        			{
        				sp.play(spid[0],1, 1, 0, 0, 1); // 产生音效
        			}
    				isdrop = true;
    			}
    			
            }
            
            // Starts one falling ball at a time: the ball is taken off the board, its color is
            // parked in the spare slot m_number[29][29] and it scores a point. When nothing is
            // left to start, the drop ends.
            if ((!isdroping)&&(isdrop))
            {
            	int m_count = deletecell.size();
            	if (m_count>0)
    			{
            		EmptyCell onecell = deletecell.get(m_count-1);
					m_number[29][29]=onecell.color;
					dropy = onecell.y; 
					dropx = onecell.x; 
    				m_number[onecell.x][onecell.y]=99;
    				deletecell.remove(m_count-1);
    				isdroping = true;
    				score++;
    				sp.play(spid[1],1, 1, 0, 0, 1); // 产生音效
    			}
            	else
            	{
            		isdrop = false;
            	}
		    
            }
            
            if (isdroping)
            {
            	// The ball falls one row per frame, so a ball at row 5 with m_row 24 takes 18
            	// frames to reach the bottom row, where the spare slot is emptied.
            	if (dropy<m_row-1) 
            	{
            		dropy++;
            		
            	}
            	if (dropy==m_row-1) m_number[29][29]=99;
            	
            	if (dropy>=m_row-1)
            	{
            		 
            		isdroping=false;
            	}
            }
            
            // Runs before the game-over check below, so the final score of a lost game is already
            // saved when score is reset.
            if ((!isgameover)&&(score>highscore))
            {
            	highscore = score;
            }
            	
            // The level rises each time the score passes another multiple of 80; score 80 gives
            // level 1.
            if (score/80>m_level)
            {
            	m_level++;
            	sp.play(spid[9],1, 1, 0, 0, 1); // 产生音效
            	// The row interval drops by 4 each level while above 20: 60, 56, down to 20 at
            	// level 10. It then stays at 20 until level 20, is 15 for levels 20 to 29 and 10
            	// from level 30 on.
            	if (addalinespan>20) addalinespan-=4;
            	if ((m_level>=20)&&(m_level<30)) addalinespan = 15;
            	if (m_level>=30) addalinespan = 10;
            	
            }
            
            // Frame milliseconds build up here. New lines arrive once the total reaches
            // addalinespan seconds, two at once below level 10. The counter stands still while
            // paused or after game over.
            if ((!isgameover)&&(!pauseflag))
            {
            	timeaccumlator+=frametime;
            	if (timeaccumlator/1000>=addalinespan)
            	{
            		sp.play(spid[2],1, 1, 0, 0, 1); // 产生音效
            		// At the starting 60 s interval and about 33 ms per frame, rows arrive roughly
            		// every 1800 frames.
            		if (m_level<10) 
            		{
            			addaline();
            			addaline();
            		}
            		else addaline();
            		timeaccumlator = 0;
            	}
            	
            }
            
            // A ball in the last row ends the game: the score, level, timer and interval are
            // reset, and every remaining ball is queued to drop, which clears the board in the
            // following frames.
            if ((!isgameover)&&(ballstobottom()))
            {
            	//游戏结束了..
            	sp.play(spid[4],1, 1, 0, 0, 1); // 产生音效
                score=0;
            	timeaccumlator=0;
            	isgameover = true;
            	m_level = 0;
            	addalinespan = 60;
            	deletecell.clear();
            	for (int i=0;i<m_col;i++)
        		{       		
        			for (int j=0;j<m_row;j++)
        			{
        				if (m_number[i][j]!=99) deletecell.add(new EmptyCell(i,j,m_number[i][j]));
        			}
        		}
            	if (deletecell.size()>0) isdrop = true;

            }
    }

	
		
    /**
     * Runs on the UI thread; being synchronized, it never changes the board in the middle of a
     * frame. It returns true for every event, which keeps move and up events of the gesture
     * coming.
     */
    @Override 
    public synchronized boolean onTouchEvent(MotionEvent event) 
    { 
        // Only down and move events record a position; other actions leave (0, 0) for the button
        // tests below.
        int pressX = 0; 
        int pressY = 0; 
      	
    	if (!pauseflag)
    	{
	    	if(event.getAction()==MotionEvent.ACTION_DOWN || event.getAction()==MotionEvent.ACTION_MOVE) { 
	            pressX = (int)event.getX(); 
	            pressY = (int)event.getY();
	        }
	        // Pause area: from 100 px right of center to the right edge, 30 px tall at the bottom
	        // of the screen.
	        Rect inpause = new Rect(viewportW/2+100,viewportH-30,viewportW,viewportH);
	        boolean into = inpause.contains(pressX, pressY);
	        // Pausing only blocks aiming, firing and the row timer; gamelogic keeps running, so a
	        // ball in flight, an erase or a drop still finishes.
	        if (into) pauseflag=true;    	
    	}
    	else
    	{
	    	int pressX1 = 0; 
	        int pressY1 = 0; 
			if(event.getAction()==MotionEvent.ACTION_DOWN || event.getAction()==MotionEvent.ACTION_MOVE) 
			{ 
	            pressX1 = (int)event.getX(); 
	            pressY1 = (int)event.getY();
	        }
			Rect inpause = new Rect(viewportW/2+100,viewportH-30,viewportW,viewportH);
	        boolean into = inpause.contains(pressX1, pressY1);
				// Resume area: the bounds of the resume bitmap as draw centers it on the screen.
				Rect inresume = new Rect((viewportW-resume.getWidth())/2,(viewportH-resume.getHeight())/2,(viewportW-resume.getWidth())/2+resume.getWidth(),(viewportH-resume.getHeight())/2+resume.getHeight()); 
		   		boolean intoresume = inresume.contains(pressX1, pressY1);
		   		if ((into)||(intoresume))
		   		{
		   			pauseflag=false;
		   			// The resuming touch is remembered so that its own later events are not taken
		   			// as aiming or firing.
		   			restartflag=true;
		   			mousepos.x = pressX1;
		   			mousepos.y = pressY1;
		   		}	
    	}
    	
        // While the game is over, a tap on the centered restart bitmap builds a new board;
        // highscore is kept.
        if (isgameover)
        {
        	if(event.getAction()==MotionEvent.ACTION_DOWN || event.getAction()==MotionEvent.ACTION_MOVE) 
        	{ 
	            pressX = (int)event.getX(); 
	            pressY = (int)event.getY();
	            Rect inrestart = new Rect((viewportW-restart.getWidth())/2,(viewportH-restart.getHeight())/2,(viewportW-restart.getWidth())/2+restart.getWidth(),(viewportH-restart.getHeight())/2+restart.getHeight());
	            boolean into = inrestart.contains(pressX, pressY);
	        
	            if (into)
	            {
	            	isfirsttime = false;
	            	deletecell.clear();
	            	renew();
	            	isgameover = false;
	            	restartflag = true;
	            	score = 0;
	            	mousepos.x = pressX;
		    		mousepos.y = pressY;
	            }
	            
        	} 
        	
        }
        
        //忽略按下恢复/重新开始按钮的那一次触摸
        if (restartflag)
        {
        	// Any event at a different position ends the suppression, so the next real touch aims
        	// and fires normally.
        	pressX = (int)event.getX(); 
            pressY = (int)event.getY();
            if ((mousepos.x==pressX)&&(mousepos.y==pressY))
            {
            	return true;
            }
            else
            {
            	restartflag = false;
            }
        	
        }
        
        // Aiming and firing work only while no ball is in flight, the game is running and it is
        // not paused.
        if ((!isflying)&&(!isgameover)&&(!pauseflag))
        {
        	int m_x = (int)event.getX(); 
        	int m_y = (int)event.getY();
        	// Only touches above the waiting ball aim, which keeps the vertical difference
        	// positive and the angle between −90 and 90 degrees. A touch 100 px right of and 100
        	// px above the ball gives atan2(100, 100) = 45 degrees.
        	if((event.getAction()==MotionEvent.ACTION_DOWN || event.getAction()==MotionEvent.ACTION_MOVE)&&(m_y<m_nextpos.y))
        	{
        		cannon_rotation = (float)(Math.atan2((m_x-m_nextpos.x),(m_nextpos.y-m_y))*180/Math.PI);
        	}	
        	
        	// Release fires along the angle set by the last down or move event; gamelogic starts
        	// the shot on its next call.
        	if (event.getAction()==MotionEvent.ACTION_UP)
        	{
        		//点击后，子弹开始飞
        		isfiring = true;
        		sp.play(spid[7],1, 1, 0, 0, 1); // 产生音效
        	}
        	    
        }
        // The start sound plays again on the first touch of each game, since a restart clears
        // isfirsttime.
        if (!isfirsttime){
        	sp.play(spid[8],1, 1, 0, 0, 1); // 产生音效
        	isfirsttime=true;
        }	
		return true;
    	
    } 
    	
    /**
     * Rebuilds the board as surfaceCreated does: random colors in the top half of the playable
     * rows, 99 everywhere else, including the spare slot m_number[29][29], and a new waiting
     * color.
     */
    public void renew()
    {
    	for (int i=0;i<30;i++)
    	{
    		for (int j=0;j<30;j++)
    		{
    			if ((i<m_col)&&(j<(m_row/2)))
    			{
    				m_number[i][j] = random.nextInt(m_items);
    			}
    			else m_number[i][j] = 99;	
    		}
    	}
    	
    	m_next=random.nextInt(m_items);
    }
    /**
     * Shifts every playable column down one row and fills row 0 with random colors. The shift
     * overwrites the last row, so it runs only while that row is empty.
     */
    public void addaline()
    {
    	if (ballstobottom()==false)
    	{
    		for (int i=0;i<m_col;i++)
        	{
        		for (int j=m_row-1;j>=0;j--)
        		{
        			if (j>0) m_number[i][j] = m_number[i][j-1];
        		}
        	}
    		// j here walks the columns; the whole top row gets a new random color.
    		for (int j=0;j<m_col;j++)
    		{
    			m_number[j][0] = random.nextInt(m_items);
    		}
    	} 	
    }
    
    
    /**
     * True when any playable column holds a ball in the last row, the game-over condition.
     */
    public boolean ballstobottom()
    {
    	boolean retvalue = false;
    	
    	for (int i=0;i<m_col;i++)
    	{
    		if (m_number[i][m_row-1]!=99)
    		{
    			retvalue=true;
    			break;
    		}
    	}
    	if (retvalue) return true;
    	else return false;
    }
    
    /**
     * Finds balls below row 0 that are not connected to row 0, queues them in deletecell and
     * returns true if there are any, leaving m_number as it found it.
     */
    public boolean getdropballs()
    {
    	boolean retvalue = false;
    	// With no recorded boxes nothing is searched, so no drop starts before the first frame has
    	// been drawn.
    	if (ballsrect.size()==0)  return retvalue;
    	
    	for (int i=0;i<m_col;i++)
    	{
    		// getlinkedballs clears to 99 and queues every ball reachable from an occupied top-row
    		// cell, whatever its color. Afterwards the board holds only unreached balls, plus any
    		// top-row ball that no neighbor reached back to.
    		if (m_number[i][0]!=99) getlinkedballs(i,0,m_number[i][0]);
    	}
    	
    	if (deletecell.size()>0) 
    	{
    	//找出掉下的球
    		for (int x=0;x<m_col;x++)
    		{
    			for (int y=0;y<m_row;y++)
    			{
    				// m_color keeps a snapshot of the unreached balls; rows below 0 are then
    				// emptied in m_number.
    				m_color[x][y]=m_number[x][y];
    				if (y!=0) m_number[x][y]=99;
    			}
    		}
    		// Writing the queued colors back restores every connected ball.
    		int m_count = deletecell.size();
			for (int i=0;i<m_count;i++)
			{
				EmptyCell onecell=deletecell.get(i);
				m_number[onecell.x][onecell.y]=onecell.color;
			}
			deletecell.clear();
    		
    		// Each leftover ball below row 0 is detached. It is queued and put back on the board
    		// so the drop step can take it off cell by cell. Example: a lone ball at (3, 5) is
    		// queued, while one at (3, 1) touching an occupied (3, 0) was reached and stays.
    		for (int x=0;x<m_col;x++)
    		{
    			for (int y=0;y<m_row;y++)
    			{
    				if (m_color[x][y]!=99) 
    				{
    					if (y!=0) deletecell.add(new EmptyCell(x,y,m_color[x][y]));
    					m_number[x][y]=m_color[x][y];
    				}
    				
    			}
    		}
    		if (deletecell.size()>0) retvalue = true;
    	}
    	else
    	{
    		// When the search reached nothing, no ball below row 0 touches a top-row ball, so
    		// every one of them is queued.
    		for (int x=0;x<m_col;x++)
    		{
    			for (int y=0;y<m_row;y++)
    			{
    				if (m_number[x][y]!=99)
    				{
    					if (y!=0) deletecell.add(new EmptyCell(x,y,m_number[x][y]));
    				}
    			}
    		}
    		if (deletecell.size()>0) retvalue = true;
    	}
    	if (retvalue) return(true);
    	else return(false);
    }
    
    /**
     * Flood fill over all occupied cells regardless of color, using the same six-neighbor layout
     * as killthesamecolor; each visited cell is queued and cleared to 99 before recursing, so it
     * is visited once.
     */
    public void getlinkedballs(int x,int y,int color)
    {
    	// Reads at x+1 and y+1 rely on the 30 by 30 array being larger than the playable area,
    	// whose extra cells hold 99.
    	if ((x>=0)&&(y>=0)&&(x<=m_col)&&(y<=m_row))
    	{
    		if ((x>0)&&(m_number[x-1][y]!=99))
    		{
		    	deletecell.add(new EmptyCell(x-1,y,m_number[x-1][y]));	
		    	m_number[x-1][y]=99;
		    	getlinkedballs(x-1,y,m_number[x-1][y]);
    		}
    		// Even rows sit half a slot left of odd rows, so their diagonal neighbors are in
    		// column x−1 of the rows above and below; the plain up and down checks further on
    		// cover column x.
    		if ((y%2==0)&&(x>0)&&(y>0)&&(m_number[x-1][y-1]!=99))
    		{
    			deletecell.add(new EmptyCell(x-1,y-1,m_number[x-1][y-1]));	
    			m_number[x-1][y-1]=99;
    			getlinkedballs(x-1,y-1,m_number[x-1][y-1]);
    		}
    		if ((y%2==0)&&(x>0)&&(m_number[x-1][y+1]!=99))
    		{
    			deletecell.add(new EmptyCell(x-1,y+1,m_number[x-1][y+1]));	
    			m_number[x-1][y+1]=99;
    			getlinkedballs(x-1,y+1,m_number[x-1][y+1]);
    		}
    		if ((m_number[x+1][y]!=99))
    		{
    			deletecell.add(new EmptyCell(x+1,y,m_number[x+1][y]));	
    			m_number[x+1][y]=99;
    			getlinkedballs(x+1,y,m_number[x+1][y]);
    		}
    		// Odd rows sit half a slot further right, so their diagonal neighbors are in column
    		// x+1.
    		if ((y%2==1)&&(y>0)&&(m_number[x+1][y-1]!=99))
    		{
    			deletecell.add(new EmptyCell(x+1,y-1,m_number[x+1][y-1]));	
    			m_number[x+1][y-1]=99;
    			getlinkedballs(x+1,y-1,m_number[x+1][y-1]);
    		}
    		if ((y%2==1)&&(m_number[x+1][y+1]!=99))
    		{
    			deletecell.add(new EmptyCell(x+1,y+1,m_number[x+1][y+1]));	
    			m_number[x+1][y+1]=99;
    			getlinkedballs(x+1,y+1,m_number[x+1][y+1]);
    		}
    		if ((y>0)&&(m_number[x][y-1]!=99))
    		{
    			deletecell.add(new EmptyCell(x,y-1,m_number[x][y-1]));	
    			m_number[x][y-1]=99;
    			getlinkedballs(x,y-1,m_number[x][y-1]);
    		}
    		if ((m_number[x][y+1]!=99))
    		{
    			deletecell.add(new EmptyCell(x,y+1,m_number[x][y+1]));	
    			m_number[x][y+1]=99;
    			getlinkedballs(x,y+1,m_number[x][y+1]);
    		}
    	}
    }
    
    /**
     * Same-color flood fill from (x, y) over the six hex neighbors; each match is queued and
     * cleared to 99 so it is not visited twice. The start cell is queued once a matching neighbor
     * reaches back to it. A red ball next to one red ball queues two; with two red neighbors it
     * queues three. A start x of −1 fails the range check, so nothing is queued.
     */
    public void killthesamecolor(int x,int y,int color)
    {
    	if ((x>=0)&&(y>=0)&&(x<=m_col)&&(y<=m_row))
    	{
	    	if ((x>0)&&(m_number[x-1][y]==color))
	    	{
    			deletecell.add(new EmptyCell(x-1,y,color));	
    			m_number[x-1][y]=99;
    			killthesamecolor(x-1,y,color);
    		}
    		if ((y%2==0)&&(x>0)&&(y>0)&&(m_number[x-1][y-1]==color))
    		{
    			deletecell.add(new EmptyCell(x-1,y-1,color));	
    			m_number[x-1][y-1]=99;
    			killthesamecolor(x-1,y-1,color);
    		}
    		if ((y%2==0)&&(x>0)&&(m_number[x-1][y+1]==color))
    		{
    			deletecell.add(new EmptyCell(x-1,y+1,color));	
    			m_number[x-1][y+1]=99;
    			killthesamecolor(x-1,y+1,color);
    		}
    		if ((m_number[x+1][y]==color))
    		{
    			deletecell.add(new EmptyCell(x+1,y,color));	
    			m_number[x+1][y]=99;
    			killthesamecolor(x+1,y,color);
    		}
    		if ((y%2==1)&&(y>0)&&(m_number[x+1][y-1]==color))
    		{
    			deletecell.add(new EmptyCell(x+1,y-1,color));	
    			m_number[x+1][y-1]=99;
    			killthesamecolor(x+1,y-1,color);
    		}
    		if ((y%2==1)&&(m_number[x+1][y+1]==color))
    		{
    			deletecell.add(new EmptyCell(x+1,y+1,color));	
    			m_number[x+1][y+1]=99;
    			killthesamecolor(x+1,y+1,color);
    		}
    		if ((y>0)&&(m_number[x][y-1]==color))
    		{
    			deletecell.add(new EmptyCell(x,y-1,color));	
    			m_number[x][y-1]=99;
    			killthesamecolor(x,y-1,color);
    		}
    		if ((m_number[x][y+1]==color))
    		{
    			deletecell.add(new EmptyCell(x,y+1,color));	
    			m_number[x][y+1]=99;
    			killthesamecolor(x,y+1,color);
    		}
    	}
    }
    
    public boolean checkcollosion()
    {
    	
    	boolean retvalue = false;
    	int m_count = 0;
    	List<ballrect> collosionballs = new LinkedList<ballrect>();  //声明一个链表collosionballs 用于接收碰撞点
    	int balls = 0;
    	ballrect leastdistance = new ballrect(0,0,0,0,0,0,0);
    	//检测子弹BALL与阵列范围内的哪个小球相撞
    	
    	int l = (int)Math.round(flyingballpos.x + myTexture[flyingball].getWidth() * (Math.sqrt(2)-1)/(2*Math.sqrt(2)));
		int t = (int)Math.round(flyingballpos.y + myTexture[flyingball].getHeight() * (Math.sqrt(2)-1)/(2*Math.sqrt(2)));
		int r = l + (int)Math.round(myTexture[flyingball].getWidth()/Math.sqrt(2));
		int b = t + (int)Math.round(myTexture[flyingball].getHeight()/Math.sqrt(2));
	    // Square inscribed in the flying ball, built the same way draw builds the board boxes.
	    Rect flyball = new Rect(l,t,r,b); //计算子弹的边框
    	
	    // Balls are tested against the boxes from the last frame drawn, and an empty list means no
	    // hit.
	    balls=ballsrect.size();
	    if (balls==0) return retvalue;
	    
		for (int i=0;i<balls;i++)
		{
			ballrect onerect = ballsrect.get(i);
			// This Rect spans the ball's box. intersect changes only this local copy.
			Rect ballbeforeflyball = new Rect((int)onerect.x,(int)onerect.y,onerect.right,onerect.bottom); 
			// Every board box overlapping the flying ball's square is collected, with its grid
			// indices.
			if (ballbeforeflyball.intersect(l,t,r,b))
			{
				m_count++;
				collosionballs.add(new ballrect(onerect.x,onerect.y,onerect.right,onerect.bottom,onerect.x_index,onerect.y_index,onerect.color));			
				retvalue = true;
			}
		}
		if (retvalue !=false)
		{
			//找最短距离
			if (m_count>1)
    		{
    			// Of several hits, the one whose box center lies closest to the flying ball's
    			// center is kept; ties keep the earlier entry.
    			float flyposx = flyball.centerX();
    			float flyposy = flyball.centerY();
    			// A hit closer than 800 px replaces the current best.
    			double minidiff=800;
    			int minicount=0;
    			for (int i=0;i<m_count;i++)
    			{
    				ballrect onerect = collosionballs.get(i);
    				// This is the box midpoint.
    				float collosposx = (onerect.x+onerect.right)/2;
					float collosposy = (onerect.y+onerect.bottom)/2;
    				double diff = Math.sqrt(Math.pow(flyposx-collosposx,2)+Math.pow(flyposy-collosposy,2));
    				if (diff<minidiff)
    				{
    					minidiff=diff;
    					minicount=i;
    				}	
    			}
    			leastdistance = collosionballs.get(minicount);
    			
    		}
    		else
    		{
    			leastdistance = collosionballs.get(0);
    		}
    		
    		// The ball goes into the free neighbor cell of the chosen ball whose center lies
    		// closest to the flying ball's center.
    		Point replballcenter = new Point(0,0);
    		double minidist=800;
    		Point minipoint = new Point(0,0);
    		Point flycenter = new Point(flyball.centerX(),flyball.centerY());
    		// Candidates around an even-row ball: left, lower-left, upper-left, below, right and
    		// above, each only if it is free.
    		if (leastdistance.y_index%2==0)
    		{
    			//左
    			if (leastdistance.x_index>0)
    			{
    				if (m_number[leastdistance.x_index-1][leastdistance.y_index]==99)
        			{
        				replballcenter.x=(leastdistance.x_index-1)*(myTexture[0].getHeight()+3)+myTexture[0].getWidth()/2;
        				replballcenter.y=leastdistance.y_index*myTexture[0].getWidth()+myTexture[0].getHeight()/2;
        				double d = Math.sqrt(Math.pow((flycenter.x-replballcenter.x),2)+Math.pow((flycenter.y-replballcenter.y),2));
        				if (d<minidist)
        				{
        					minidist=d;
        					minipoint.x=leastdistance.x_index-1;
        					minipoint.y=leastdistance.y_index;
        				}
       				}	
        			if (m_number[leastdistance.x_index-1][leastdistance.y_index+1]==99)
        			{
        				replballcenter.x=(leastdistance.x_index-1)*(myTexture[0].getHeight()+3)+myTexture[0].getWidth()/2;
        				replballcenter.y=(leastdistance.y_index+1)*myTexture[0].getWidth()+myTexture[0].getHeight()/2;
        				double d = Math.sqrt(Math.pow((flycenter.x-replballcenter.x),2)+Math.pow((flycenter.y-replballcenter.y),2));
        				if (d<minidist)
        				{
        					minidist=d;
        					minipoint.x=(leastdistance.x_index-1);
        					minipoint.y=(leastdistance.y_index+1);
        				}
        			}
        			if (leastdistance.y_index>0)
        			{
        			if (m_number[leastdistance.x_index-1][leastdistance.y_index-1]==99)
        			{
        				replballcenter.x=(leastdistance.x_index-1)*(myTexture[0].getHeight()+3)+myTexture[0].getWidth()/2;
        				replballcenter.y=(leastdistance.y_index-1)*myTexture[0].getWidth()+myTexture[0].getHeight()/2;
        				double d = Math.sqrt(Math.pow((flycenter.x-replballcenter.x),2)+Math.pow((flycenter.y-replballcenter.y),2));
        				if (d<minidist)
        				{
        					minidist=d;
        					minipoint.x=(leastdistance.x_index-1);
        					minipoint.y=(leastdistance.y_index-1);
        				}
        			}
        			}
    			}
    			
    			//下
    			if (m_number[leastdistance.x_index][leastdistance.y_index+1]==99)
    			{
    				replballcenter.x=leastdistance.x_index*(myTexture[0].getHeight()+3)+myTexture[0].getWidth()/2;
    				replballcenter.y=(leastdistance.y_index+1)*myTexture[0].getWidth()+myTexture[0].getHeight()/2;
    				double d = Math.sqrt(Math.pow((flycenter.x-replballcenter.x),2)+Math.pow((flycenter.y-replballcenter.y),2));
    				if (d<minidist)
    				{
    					minidist=d;
    					minipoint.x=leastdistance.x_index;
    					minipoint.y=leastdistance.y_index+1;
    				}
    			}
    			//右
    			if (leastdistance.x_index<m_col-1)
    			{
    				if (m_number[leastdistance.x_index+1][leastdistance.y_index]==99)
        			{
        				replballcenter.x=(leastdistance.x_index+1)*(myTexture[0].getHeight()+3)+myTexture[0].getWidth()/2;
        				replballcenter.y=leastdistance.y_index*myTexture[0].getWidth()+myTexture[0].getHeight()/2;
        				double d = Math.sqrt(Math.pow((flycenter.x-replballcenter.x),2)+Math.pow((flycenter.y-replballcenter.y),2));
        				if (d<minidist)
        				{
        					minidist=d;
        					minipoint.x=leastdistance.x_index+1;
        					minipoint.y=leastdistance.y_index;
        				}
        			}
    			}
    			//上
    			if (leastdistance.y_index>0)
    			{
    				if (m_number[leastdistance.x_index][leastdistance.y_index-1]==99)
    				{
    					replballcenter.x=leastdistance.x_index*(myTexture[0].getHeight()+3)+myTexture[0].getWidth()/2;
    					replballcenter.y=(leastdistance.y_index-1)*myTexture[0].getWidth()+myTexture[0].getHeight()/2;
    					double d = Math.sqrt(Math.pow((flycenter.x-replballcenter.x),2)+Math.pow((flycenter.y-replballcenter.y),2));
    					if (d<minidist)
    					{
    						minidist=d;
    						minipoint.x=leastdistance.x_index;
    						minipoint.y=leastdistance.y_index-1;
    					}
    				}
    			}
    		}
    		else
    		{
    			//左

    			if (leastdistance.x_index>0)
    			{
    				// Candidates around an odd-row ball: left, below, lower-right, right and
    				// upper-right, with centers shifted right by the half slot that odd rows
    				// carry.
    				if (m_number[leastdistance.x_index-1][leastdistance.y_index]==99)
        			{
        				replballcenter.x=(leastdistance.x_index-1)*(myTexture[0].getHeight()+3)+myTexture[0].getHeight()/2+myTexture[0].getWidth()/2;
        				replballcenter.y=leastdistance.y_index*myTexture[0].getWidth()+myTexture[0].getHeight()/2;
        				double d = Math.sqrt(Math.pow((flycenter.x-replballcenter.x),2)+Math.pow((flycenter.y-replballcenter.y),2));
        				if (d<minidist)
        				{
        					minidist=d;
        					minipoint.x=leastdistance.x_index-1;
        					minipoint.y=leastdistance.y_index;
        				}
        			}
    			
    			}	
        	//  	下
    			if (m_number[leastdistance.x_index][leastdistance.y_index+1]==99)
    			{
    				replballcenter.x=leastdistance.x_index*(myTexture[0].getHeight()+3)+myTexture[0].getHeight()/2+myTexture[0].getWidth()/2;
    				replballcenter.y=(leastdistance.y_index+1)*myTexture[0].getWidth()+myTexture[0].getHeight()/2;
    				double d = Math.sqrt(Math.pow((flycenter.x-replballcenter.x),2)+Math.pow((flycenter.y-replballcenter.y),2));
    				if (d<minidist)
    				{
    					minidist=d;
    					minipoint.x=leastdistance.x_index;
    					minipoint.y=leastdistance.y_index+1;
    				}
    			}
    			
    			if (leastdistance.x_index<m_col-1)
    			{			
				
    				if (m_number[leastdistance.x_index+1][leastdistance.y_index+1]==99)
        			{
        				replballcenter.x=(leastdistance.x_index+1)*(myTexture[0].getHeight()+3)+myTexture[0].getHeight()/2+myTexture[0].getWidth()/2;
        				replballcenter.y=(leastdistance.y_index+1)*myTexture[0].getWidth()+myTexture[0].getHeight()/2;
        				double d = Math.sqrt(Math.pow((flycenter.x-replballcenter.x),2)+Math.pow((flycenter.y-replballcenter.y),2));
        				if (d<minidist)
        				{
        					minidist=d;
        					minipoint.x=(leastdistance.x_index+1);
        					minipoint.y=(leastdistance.y_index+1);
        				}
       				}
    				if (m_number[leastdistance.x_index+1][leastdistance.y_index]==99)
        			{
        				replballcenter.x=(leastdistance.x_index+1)*(myTexture[0].getHeight()+3)+myTexture[0].getHeight()/2+myTexture[0].getWidth()/2;
        				replballcenter.y=leastdistance.y_index*myTexture[0].getWidth()+myTexture[0].getHeight()/2;
        				double d = Math.sqrt(Math.pow((flycenter.x-replballcenter.x),2)+Math.pow((flycenter.y-replballcenter.y),2));
        				if (d<minidist)
        				{
        					minidist=d;
        					minipoint.x=leastdistance.x_index+1;
        					minipoint.y=leastdistance.y_index;
        				}
       				}
    				if (leastdistance.y_index>0)
        			{
    					if (m_number[leastdistance.x_index+1][leastdistance.y_index-1]==99)
            			{
    						replballcenter.x=(leastdistance.x_index+1)*(myTexture[0].getHeight()+3)+myTexture[0].getHeight()/2+myTexture[0].getWidth()/2;
            				replballcenter.y=(leastdistance.y_index-1)*myTexture[0].getWidth()+myTexture[0].getHeight()/2;
            				double d = Math.sqrt(Math.pow((flycenter.x-replballcenter.x),2)+Math.pow((flycenter.y-replballcenter.y),2));
            				if (d<minidist)
            				{
            					minidist=d;
            					minipoint.x=leastdistance.x_index+1;
            					minipoint.y=leastdistance.y_index-1;
            				}
            			}
            			
            		}
        			
    			}
    		}
    		// The ball is written in now, so the next draw already shows it in place, and the
    		// fields tell gamelogic where to start the match search.
    		m_number[minipoint.x][minipoint.y] = flyingball;
    		dropx = minipoint.x;
    		dropy = minipoint.y;
		}
		
    	
    	if (retvalue) return true;
    	else return false;
    }
    
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		 
	}
	
	/**
	 * Runs when the surface exists and the view has its size. It loads the bitmaps, sizes the
	 * grid, fills the board and the sounds, and only then starts the loop thread, so the thread
	 * never sees unloaded resources.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{ 
	    	viewportW=this.getWidth();
	    	viewportH=this.getHeight();
	    	myTexture = new Bitmap[8];
	    	random = new Random(); 
	    	bitmap_onebullet=BitmapFactory.decodeResource(getResources(), R.drawable.psball01); 
	    	gamebackground=BitmapFactory.decodeResource(getResources(), R.drawable.gamebg); 
	    	cannon = BitmapFactory.decodeResource(getResources(), R.drawable.cannon);
	    	dispbk=BitmapFactory.decodeResource(getResources(), R.drawable.dispbk); 
	    	circle=BitmapFactory.decodeResource(getResources(), R.drawable.circle); 
	    	resume=BitmapFactory.decodeResource(getResources(), R.drawable.resume);
	    	restart=BitmapFactory.decodeResource(getResources(), R.drawable.restart);
	    	deletecell = new LinkedList<EmptyCell>();
	    	ballsrect = new LinkedList<ballrect>();
	    	
	    	// One ball width is held back from each dimension: a 480 by 800 view with 32 px balls
	    	// gives 14 columns and 24 rows.
	    	m_col=viewportW/bitmap_onebullet.getWidth()-1;
	    	m_row=viewportH/bitmap_onebullet.getHeight()-1;
	    	
	    	// Half a ball width per frame, so a 32 px ball moves 16 px each step.
	    	flyingspeed= bitmap_onebullet.getWidth()/2;
	    	
	    	//球的图片资源ID是连续的
	    	for (int i=0;i<m_items+1;i++)
	        {
	    		// Loads m_items + 1 textures from the consecutive IDs that start at psball01.
	    		// random.nextInt only yields indices below m_items, and draw sizes every ball from
	    		// myTexture[0].
	    		myTexture[i]=BitmapFactory.decodeResource(getResources(), R.drawable.psball01+i); 
	        }
				
			// Fills the top half of the playable rows with random colors, rows 0 to 11 for 24
			// rows, and marks every other cell, the spare slot m_number[29][29] included, as empty
			// with 99.
			for (int x=0;x<30;x++)
			{
				for (int y=0;y<30;y++)
				{
					
					if ((x<m_col)&&(y<(m_row/2)))
					{
						m_number[x][y] = random.nextInt(m_items);
					}
					else
					{
						m_number[x][y] = 99;	
					}
				}
			}
			m_next=random.nextInt(m_items);
			
			
			// Up to 10 sounds play at once on the music stream. The spid order is relied on
			// elsewhere: 0 applause, 1 drop, 2 dropline, 3 erase, 4 fail, 5 hit, 6 hitwall, 7
			// shot, 8 start, 9 upgrade.
			// The pool of an earlier surface is released first.
			if (sp != null) sp.release();
			sp = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
			spid = new int[10];
			spid[0] = sp.load(this.getContext(), R.raw.applause, 1);
			spid[1] = sp.load(this.getContext(), R.raw.drop, 1);
			spid[2] = sp.load(this.getContext(), R.raw.dropline, 1);
			spid[3] = sp.load(this.getContext(), R.raw.erase, 1);
			spid[4] = sp.load(this.getContext(), R.raw.fail, 1);
			spid[5] = sp.load(this.getContext(), R.raw.hit, 1);
			spid[6] = sp.load(this.getContext(), R.raw.hitwall, 1);
			spid[7] = sp.load(this.getContext(), R.raw.shot, 1);
			spid[8] = sp.load(this.getContext(), R.raw.start, 1);
			spid[9] = sp.load(this.getContext(), R.raw.upgrade, 1);
			sp.play(spid[8],1, 1, 0, 0, 1);
			
	        // The loop thread starts only after the board, bitmaps and sounds are all in place.
	        flag = true; //线程标记
	        th = new Thread(this);
	        th.start();
	} 
	 
	/**
	 * Only stops the loop; the thread ends after the frame it is running, and nothing else is
	 * released here.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{ 
	    	flag = false;
	} 
 
}
