/*
 * A GameCanvas that runs a top-down action game on its own thread. run sets up fonts, the
 * play-frame geometry and the enemy arrays. It then calls threadcall about every 100 ms, and
 * threadcall advances the state in calccount and redraws in paintscr. Key callbacks arrive on the
 * UI thread and change the shared keystate bit mask and the phase field, which the game thread
 * reads on its next frame. Each floor is a grid of areamax by areamax areas whose contents are
 * packed into areaene, and the high score lives in a three-record RecordStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

class tknCanvas  extends  GameCanvas implements Runnable{

    private  Random  r = new Random();

    boolean running;
    tkn tknins;
	/**
	 * Held-key bit mask set and cleared by setkeystate: digits 0-9 are bits 0x1 to 0x200, star
	 * 0x4000, pound 0x8000, the game actions left, up, right and down 0x10000 to 0x80000, and fire
	 * 0x100000.
	 */
	int keystate=0;
	Command com0,com1;
	int gwid, ghei;

	int lwid,lhei;
	int ii,point;

	/**
	 * phase selects the screen: 0 title, 2 play, 9 dying animation, 10 game over, 30 help;
	 * keyPressed, calccount and paintscr each branch on it.
	 */
	int phase,keycount,numcount;

	Font f1,f2,f3; 
	int fw1,fh1,fw2,fh2,fw3,fh3;
	int docpage,docmax,hiscore,hif;

	int[] enex,eney;
	int[] enevx,enevy;
        int[] eneox,eneoy;
        int[] enehp;
        int[] enestat;
	int[] enepow,enedef,enedex;
	int enenum;
	int enemax,enesize;
	int time=0;
	/**
	 * waku* is the square play frame in pixels, centred on screen; pathsize is half the width of
	 * each passage gap to a neighbouring area.
	 */
	int wakux,wakuy,wakuw,wakuh;
	int drawtype;
	int reqdraw,pathsize;
	int areax,areay,floor;
	int areamax,areanum;
	/**
	 * chard is 0 before any move, then 1 up, 2 down, 3 left, 4 right. charflg bit 1 means the key
	 * is held, bit 2 means the status overlay is open (play frozen), and bit 4 is a one-frame hit
	 * flash. Bits 0xf00 survive initfloor and go to record 3.
	 */
	int charx,chary,chard,charsize,charrun,charflg,charox,charoy;
	// per area: enemy count in the upper 16 bits, kind in the lower bits (0x100 key, 0x200 door, 0x400 item box)
	int[] areaene;
	int keypos,doorpos;
	int hp,hpmax,hpmed;
	int pow,def,dex;
	int mct,messkind;
	/**
	 * armtype 1 is the melee strike and 2 the straight shot. armcount counts melee frames down, or
	 * stays nonzero while a shot flies. armdir uses chard's values.
	 */
	int armtype,armcount,armdir,armmax,armsp,armx,army;
	int armstat,armsp2;
	/**
	 * damnum is the last damage dealt, shown by message 99; charcount is the height of the
	 * shrinking player square in phase 9.
	 */
	int damnum,charcount;
	String nm,reb;
	int rank,helppage;
	Graphics ggrp;

    tknCanvas(){super(false);}
    public void run(){

	    long ti2=0;

	    ggrp=this.getGraphics();
	    running=true;

	  f1=Font.getFont(Font.FACE_MONOSPACE ,Font.STYLE_PLAIN ,Font.SIZE_LARGE);
	  fh1=f1.getHeight(); fw1=f1.stringWidth("0"); 
	  f2=Font.getFont(Font.FACE_MONOSPACE ,Font.STYLE_PLAIN ,Font.SIZE_MEDIUM);
	  fh2=f2.getHeight(); fw2=f2.stringWidth("0");
	  f3=Font.getFont(Font.FACE_MONOSPACE ,Font.STYLE_PLAIN ,Font.SIZE_SMALL);
	  fh3=f3.getHeight(); fw3=f3.stringWidth("0");

	    com1=new Command("\u7d42\u4e86",Command.SCREEN, 1);
	    this.addCommand(com1);
	    this.setCommandListener(this.tknins);
	    // Besides returning the score, loadhi fills hif and charflg from records 2 and 3.
	    hiscore=loadhi();

	    phase=0;

	    gwid=getWidth(); ghei=getHeight();
	    System.out.println("gwid:"+gwid+" ghei:"+ghei);
	    
	    lwid=gwid/5;lhei=ghei/5;
	    docmax=5;

	    wakuw=wakuh=100;
	    wakux=(gwid-wakuw)/2;
	    wakuy=(ghei-wakuh-fh2-2)/2;
	    if(wakuy<0)wakuy=0;
	    pathsize=wakuw/4;

	    drawtype=1;
	    reqdraw=0b11111111;

	    // Five slots per array; getenenum never asks for more than three enemies, and object areas
	    // use only slot 0.
	    enemax=5;
	    enex=new int [enemax];
	    eney=new int [enemax];
	    eneox=new int [enemax];
	    eneoy=new int [enemax];
	    enevx=new int [enemax];
	    enevy=new int [enemax];
	    enehp=new int [enemax];
	    enestat=new int [enemax];
	    enepow=new int [enemax];
	    enedef=new int [enemax];
	    enedex=new int [enemax];
	    enenum=1;
	    enesize=16;

	    areax=areay=0;
	    areamax=4;
	    areanum=areamax*areamax;
	    charsize=enesize;
	    areaene=new int[areanum];
            armmax=4;
            armsp=12;
	    armsp2=armsp*10/14;


            // The frame is fitted to the screen before startinit builds floor 1, so the player and
            // enemies are placed with these sizes.
            initwakusize(1);

	    startinit();
	    rank=-1;

	    // main loop, one frame per 100 ms, until exitappli clears running
	    while(running){

		    threadcall();

			// Busy-waits until 100 ms have passed since the previous frame began. Because ti2
			// starts at 0 the first frame runs at once, and a frame that takes over 100 ms is
			// followed immediately by the next.
			while(System.currentTimeMillis() < (ti2 + 100)){} 
		    ti2=System.currentTimeMillis();

	    }
    } 

	/**
	 * Mode 0 gives a fixed 100-pixel frame with 16-pixel sprites; mode 1 fits the frame to the
	 * shorter screen side. Example: 240x320 gives temp 240, a 220-pixel frame, enesize 240/100*16
	 * = 32 and armsp 12*32/16 = 24. Integer division makes a 176-pixel side give 16.
	 */
	void initwakusize(int mode){

	    if(mode==0){
			wakuw=wakuh=100;
			enesize=16;
	    }else if(mode==1){
		int temp;
		if(gwid>ghei)temp=ghei;
		else temp=gwid;
		wakuw=wakuh=temp-20;
		enesize=temp/100*16;
	    }else{
		wakuw=wakuh=100;
		enesize=16;
	    }

	    wakux=(gwid-wakuw)/2;
	    // Leaves fh2+2 pixels below the frame for the status line; on a screen too short for that
	    // the frame is pinned to the top.
	    wakuy=(ghei-wakuh-fh2-2)/2;
	    if(wakuy<0)wakuy=0;
	    pathsize=wakuw/4;
	    charsize=enesize;

	    armsp=getexpand(12);

	}

    /**
     * Resets the player stats and score to their starting values, removes the back command that
     * overset adds, and builds floor 1.
     */
    public void startinit(){
	    hpmax=hp=100;
	    hpmed=10;
	    dex=def=pow=100;
	    this.removeCommand(com0);
	    this.setCommandListener(this.tknins);
	    numcount=0;
	    point=0;
	    floor=1;

	    initfloor();
    }

    /**
     * Clearing running ends the loop in run after the current frame, and paintscr returns early
     * from then on.
     */
    public void exitappli(){

	running=false;

	tknins.exitappli();

    }

    public void setname(String s){
		nm=s;
    }

    public void nextfloor(){

	    floor++;
	    initfloor();
    }

    /**
     * Centres the player, then fills every area: the enemy count goes in the upper 16 bits and the
     * kind in the low bits. For example, 2 enemies of kind 3 give 0x20003.
     */
    public void initfloor(){

	    charx=charox=wakux+wakuw/2-charsize/2;
	    chary=charoy=wakuy+wakuh/2-charsize/2;
        chard=0;
	    armtype=1;
        armcount=0;
        armdir=0;

	    int num,kind;
	    for(ii=0;ii<areamax*areamax;ii++){
		num=getenenum();
		areaene[ii]=num<<16&0xffff0000;
		kind=getenekind();

	     	areaene[ii]+=kind;

	    	// Kind 0 (or 7) turns the area into a single item box (count 1, flag 0x400).
	    	if(kind==7 || kind==0)areaene[ii]=0x10400;

	    }

	    // nextInt()%areamax lies in -3..3 for areamax 4, and negating folds it into 0..3.
	    areax=r.nextInt()%areamax;
	    if(areax<0)areax=-areax;
	    areay=r.nextInt()%areamax;
	    if(areay<0)areay=-areay;

	    int ppos=areax+areay*areamax;
	    // The start area is emptied, and the loop below keeps the key and door apart from it and
	    // from each other.
	    areaene[ppos]=0;

	    do{
			keypos=r.nextInt()%areanum;
			if(keypos<0)keypos=-keypos;
			doorpos=r.nextInt()%areanum;
			if(doorpos<0)doorpos=-doorpos;
	    }while((keypos==doorpos)
			   ||(ppos==keypos)
			   ||(ppos==doorpos));

	    // Key and door overwrite whatever was generated there, each as one object (count 1).
	    areaene[keypos]=0x10100;
	    areaene[doorpos]=0x10200;

	    // Clears the key-held, overlay and hit bits, so every floor needs a new key.
	    charflg&=0xf00;

	    initarea();
	    mct=10;messkind=1;

	    // Floor bonus on arrival: floor 2 adds 100 points, floor 3 adds 200.
	    if(floor>1)point+=(floor-1)*100;

    }

    /**
     * Reads the count for the current area. Areas with a 0x700 flag get one object in slot 0 at
     * the frame centre and stop; otherwise each enemy gets stats and a random start inside the
     * frame.
     */
    public void initarea(){

	int pt=areax+areay*areamax;
	enenum=areaene[pt]>>16&0xffff;
	for(ii=0;ii<enenum;ii++){

		if((areaene[pt]&0x700)!=0){

			enex[ii]=wakux+wakuw/2-charsize/2;
			eney[ii]=wakuy+wakuh/2-charsize/2;
			enehp[ii]=100;
			break;
	    }

	    setenepara(ii,areaene[pt]&0xf);

	    int rdx;

	    // spawn on the half away from the side the player entered from
	    rdx=r.nextInt()%(wakuw-enesize-2);
	    if(rdx<0)rdx=-rdx;
	    // rdx lies in 0..wakuw-enesize-3. Moving left (chard 3), the player appears at the right
	    // edge and enemies are squeezed into the left half; moving right (chard 4) adds wakuw/2 to
	    // use the right half.
	    if(chard==3)rdx=rdx/2;
	    else if(chard==4)rdx=rdx/2+wakuw/2;
	    enex[ii]=eneox[ii]=rdx+wakux+1;

	    rdx=r.nextInt()%(wakuh-enesize-2);
	    if(rdx<0)rdx=-rdx;
	    if(chard==1)rdx=rdx/2;
	    else if(chard==2)rdx=rdx/2+wakuh/2;
	    eney[ii]=eneoy[ii]=rdx+wakuy+1;

	    enestat[ii]=0;

	}

	// Cancels any attack still running when the area changes.
	armcount=0;

	reqdraw=0b11111111;

    }

    /**
     * Each velocity component is in -2..2 and the loop rejects a standstill. At floor 1, basehp is
     * 100, so hp is 98..102, and kind 6 adds 20. Kinds 4, 3 and 2 boost pow, def and dex likewise,
     * and kind 2 also moves twice as fast.
     */
    public void setenepara(int ii,int kd){

	int dxp,dyp;

	do{
	    dxp=r.nextInt()%3;
	    dyp=r.nextInt()%3;

	}while(dxp==0 && dyp==0);


	int basehp=90+10*floor;
	if(kd==6)
		enehp[ii]=basehp+r.nextInt()%3+basehp*2/10;
	else
	    enehp[ii]=basehp+r.nextInt()%3;

	int basestat=95+5*floor;
	if(kd==4)
		enepow[ii]=basestat+r.nextInt()%3+basestat*2/10;
	else
		enepow[ii]=basestat+r.nextInt()%3;

	if(kd==3)
		enedef[ii]=basestat+r.nextInt()%3+basestat*2/10;
	else
		enedef[ii]=basestat+r.nextInt()%3;

	if(kd==2){
		enedex[ii]=basestat+r.nextInt()%3+basestat*2/10;
	dxp*=2;dyp*=2;
	}else
		enedex[ii]=basestat+r.nextInt()%3;

	enevx[ii]=dxp;
	enevy[ii]=dyp;

    }

    /**
     * Below floor 3 there is one enemy. Otherwise nextInt()%2+2 gives 1..3, and a 3 becomes 1
     * before floor 6 or 2 before floor 9, so three enemies appear only from floor 9 on.
     */
    public int getenenum(){

	    int rnum;

	    if( floor < 3 ){
			rnum=1;
	    }else{
			rnum=r.nextInt()%2+2;
		    if(floor<6 && rnum==3)rnum=1;
		    else if(floor<9 && rnum==3)rnum=2;
	    }

	    return rnum;

    }

    /**
     * rkind lies in -99..99. Below floor 3, 81..99 gives 0 (an item box), -9..80 gives kind 1, and
     * the rest kind 2; deeper floors split the range among more kinds.
     */
    public int getenekind(){

	    int rkind;

	    rkind=r.nextInt()%100;

	    if(floor < 3 ){

		    if(rkind>80)return 0;
		    if(rkind>-10)return 1;
		    else return 2;
		
	    }else if(floor < 6 ){

		    if(rkind>80)return 0;
		    if(rkind>35)return 1;
		    if(rkind>-10)return 2;
		    if(rkind>-55)return 3;
		    else return 4;
	    }else{

		    if(rkind>80)return 0;
		    if(rkind>50)return 1;
		    if(rkind>20)return 2;
		    if(rkind>-10)return 3;
		    if(rkind>-40)return 4;
		    if(rkind>-70)return 5;
		    else return 6;

	    }

    }

    /**
     * Runs on the game thread: state is updated before drawing, so each frame shows this tick's
     * result.
     */
    public void threadcall(){

	  time++;

	  calccount();
	  paintscr(ggrp);
    }

    public void movearea(){

	initarea();

    }

    /**
     * Takes the wanted position. Leaving the frame is allowed only through a passage centred on
     * the side, and only toward an existing neighbour. Once fully past the wall, the area index
     * changes, the player reappears beyond the opposite edge and movearea rebuilds the enemies.
     */
    public void charmove(int x,int y){

	int chx=x,chy=y;

	int xr=gwid/2,yr=wakuy+wakuh/2;

	    // leaving through the top passage
	    if(y<wakuy){

		if(areay<=0){

		    chy=wakuy;
		    areay=0;

		}else{

		    // The passage spans xr-pathsize to xr+pathsize. With a 100-pixel frame, pathsize is
		    // 25, so a 16-pixel player fits when x is from xr-25 to xr+9.
		    if((x>=xr-pathsize && x+charsize<=xr+pathsize)){

			reqdraw=0b11111111;

			if(y<wakuy-charsize){
			    areay--;
			    chy=wakuy+wakuh;
			    movearea();
			}

			reqdraw|=0b10000;
		    }else{

			// Outside the passage the sideways move is undone and the player rests against the
			// wall.
			chx=charx;chy=wakuy;

		    }
		}

	    }

	    // bottom
	    if(y+charsize>wakuy+wakuh){

       		if(areay>=areamax-1){

		    chy=wakuy+wakuh-charsize;
		    areay=areamax-1;

		}else{

		    if((x>=xr-pathsize && x+charsize<=xr+pathsize)){

			reqdraw=0b11111111;

			if(y>wakuy+wakuh){

			    areay++;			
			    chy=wakuy-charsize;
			    movearea();

			}

		    }else{

			chx=charx;chy=wakuy+wakuh-charsize;

		    }

		}

	    }

	    // left
	    if(x<wakux){

		if(areax<=0){

		    chx=wakux;
		    areax=0;

		}else{

		    if((y>=yr-pathsize && y+charsize<=yr+pathsize)){

			reqdraw=0b11111111;

			if(x<wakux-charsize){
			    areax--;
			    chx=wakux+wakuw;
			    movearea();

			}

		    }else{

			chy=chary;chx=wakux;

		    }

		}

	    }

	    // right
	    if(x+charsize>wakuw+wakux){

		if(areax>=areamax-1){

		    chx=wakux+wakuw-charsize;
		    areax=areamax-1;

		}else{

		    if((y>=yr-pathsize && y+charsize<=yr+pathsize)){

			reqdraw=0b11111111;

			if(x>wakux+wakuw){

			    areax++;			
			    chx=wakux-charsize;
			    movearea();

			}

		    }else{

			chy=chary;chx=wakux+wakuw-charsize;

		    }
		}

	    }

	    // The previous position is kept in charox/charoy before the new one is stored.
	    charox=charx;charoy=chary;charx=chx;chary=chy;
	    reqdraw|=0b10;
    }

    /**
     * rnum lies in -99..99: 51..99 gives a potion, 1..50 raises hpmax by 2..8, -49..0 raises pow
     * by 2..4, and the rest raise def.
     */
    public void getitem(){

	    int rnum;

	    rnum=r.nextInt()%100;

	    if(rnum>50){
		messkind=11;
		hpmed++;
	    }else if(rnum>0){
		messkind=12;
		hpmax+=getplus(8);
	    }else if(rnum>-50){
		messkind=13;
		pow+=getplus(3);
	    }else{
		messkind=14;
		def+=getplus(3);
	    }

    }

    /**
     * nextInt()%2 is -1..1, giving 2..4 for kind 3; nextInt()%4 is -3..3, giving 2..8 otherwise.
     */
    public int getplus(int kind){

	    if(kind==3){
			return r.nextInt()%2+3;

	    }else{
			return r.nextInt()%4+5;
	    }


    }

    /**
     * For each enemy, first tests the player's attack (only in enemy areas), then contact with the
     * player. Zeroing armcount after a hit means one attack damages at most one enemy.
     */
    public void checkenehit(int pt){

	for(int en=0;en<enenum;en++){

	    // player's attack against enemies
	    if(armcount>0){

		if((areaene[pt]&0x700)==0){

		    if(enehp[en]<=0){
				continue;
			}
			
			if(armtype==3){
				int hitcount=0;
				
				if((armstat&0b01)!=0){
					if( (armx-charsize < enex[en]) && (armx+charsize > enex[en])
					 &&	(army-charsize < eney[en]) && (army+charsize > eney[en])){
							hitarm(en,pt);
							armstat=0;
					}else{
							hitcount++;
					}
				
				}

				
				if(hitcount==0)armcount=0;
			}else{
				
				// A hit needs the weapon and enemy positions within charsize of each other on both
				// axes.
				if( (armx-charsize < enex[en]) && (armx+charsize > enex[en])
				 &&	(army-charsize < eney[en]) && (army+charsize > eney[en])){
						hitarm(en,pt);
						armcount=0;
				}
				
		    }

		}
	    }

	    // contact with the player
	    if( enehp[en]>0 && (enex[en]-enesize <= charx) && (enex[en]+enesize >= charx)
	    &&	(eney[en]-enesize <= chary) && (eney[en]+enesize >= chary)){
			// Touching an object acts once and returns. enenum 0 stops the object from being drawn
			// or tested again, and clearing areaene keeps it gone when the area is revisited.
			if((areaene[pt]&0x100)!=0){
					charflg|=1;areaene[pt]=0;
					messkind=2;mct=8;
					enenum=0;
					return;
			}

		if((areaene[pt]&0x400)!=0){
					areaene[pt]=0;
					getitem();
					mct=8;
					enenum=0;
					return;
			}

			// Without the key the door only shows message 3; with it, nextfloor rebuilds the whole
			// grid.
			if((areaene[pt]&0x200)!=0){
				if((charflg&1)!=0){
					nextfloor();
					return;
				}
				messkind=3;mct=8;
				return;
			}

			// Example: enepow 100 and def 100 give 20. The damage doubles when the random value is
			// a multiple of 50, then shifts by -4..4 with a floor of 1. It applies on every frame
			// of overlap.
			if(enehp[en] > 0 ){
					int damage=20*enepow[en]/def;
					if(r.nextInt()%50==0)damage*=2;

                if((damage=damage+r.nextInt()%5)<1){
                    damage=1;
                }

	    	        charflg|=0b100;
				hp-=damage;
			    if(hp<=0)overset();
			}
		}


	}

    }

    /**
     * Starts the phase 9 shrink with charcount = charsize. Only a score above the stored one is
     * saved, with the current floor and the 0xf00 flag bits cleared. The back command is rebuilt
     * so softkeyin(0) can restart.
     */
    public void overset(){
		hp=0;
	    phase=9;charcount=charsize;mct=0;

		if(point>hiscore){

			charflg&=0xfffff0ff;
			hif=floor;hiscore=point;
			savehi(hiscore);

		}

   	    this.removeCommand(com0);
	    com0=new Command("\u623b\u308b",Command.SCREEN, 0);
	    this.addCommand(com0);
  	    this.setCommandListener(this.tknins);
	
    }

    /**
     * The base is 50 for melee and 20 for the shot, scaled by pow/enedef. Example: 50*100/120 = 41
     * before the random part. A kill lowers the count in the upper 16 bits, keeps the kind bits,
     * and scores floor*5+10 plus or minus 1.
     */
    public void hitarm(int ene,int areapt){

	int damage=0,damage0;

		if(armtype==1)damage0=50;
		else damage0=20;

		damage=damage0*pow/enedef[ene];
		if(r.nextInt()%50==0)damage*=2;

            if((damage=damage+r.nextInt()%5)<1){
                damage=1;
            }

	point++;damnum=damage;mct=2;messkind=99;

		enehp[ene]-=damage;
        enestat[ene]|=0x1000000;

		if(enehp[ene]<=0){
			int count=areaene[areapt];

			count=(count>>16&0xffff)-1;
		areaene[areapt]=(count<<16&0xffff0000)+(areaene[areapt]&0xffff);
			enehp[ene]=0;
			point+=floor*5+10+r.nextInt()%2;
			if(count<=0){
				// the last enemy may leave an item box behind
				if(r.nextInt()%100>50){
					areaene[areapt]=0x10400;
					enex[0]=enex[ene];
					eney[0]=eney[ene];
					enehp[0]=1;

				}

			}

		}

    }

    /**
     * Melee lasts the two frames set by charattack. A shot advances armsp pixels a frame and ends
     * when it reaches the frame edge.
     */
    public void movearm(){

		if(armtype==1){
			armcount--;reqdraw=0xff;
		}else if(armtype==2){
			switch(armdir){
			    case 1:
				army-=armsp;
				if(army<wakuy)armcount=0;
				break;
			    case 2:
				army+=armsp;
				if(army+charsize>wakuy+wakuh)armcount=0;
				break;
			    case 3:
				armx-=armsp;
				if(armx<wakux)armcount=0;
				break;
			    case 4:
				armx+=armsp;
				if(armx+charsize>wakux+wakuw)armcount=0;
				break;
			}
		}
	
    }

    public void calccount(){

	int xx,yy;
        
		if(phase==9){

			// With charsize 16 the square shrinks over 8 frames before the game-over screen.
			if(charcount>0)charcount-=2;
			else{
				phase=10;
			}

		}else if(phase==2){

			int keys=keystate;
			int step;
			
	    	// While the status overlay is open nothing moves and message timers pause.
	    	if((charflg&0b10)!=0)return;

			if(mct>0)mct--;

	    	// After more than five frames of movement the step grows: with charsize 16, from 4 to
	    	// 10 pixels.
	    	if( charrun > 5)step=charsize*10/16;
	    	else step=charsize*4/16;
	    	xx=charx;yy=chary;

        	// Both bits are tested because setkeystate gives digit keys their own bit and uses the
        	// game action only when no digit matched.
        	if(((keys&0x10000)!=0) || ((keys&0x10)!=0)){
				chard=3;xx-=step;
		    }else if((keys&0x20000)!=0 || (keys&0x4)!=0){
				chard=1;yy-=step;
        	}else if((keys&0x40000)!=0 || (keys&0x40)!=0){
				chard=4;xx+=step;
        	}else if((keys&0x80000)!=0 || (keys&0x100)!=0){
				chard=2;yy+=step;
        	}
	
			 charrun++;
       		if(chard!=0)charmove(xx,yy);
	    	// chard keeps the facing for attacks, so the run ends when no direction key is held.
	    	if((keys&0xf0154)==0)charrun=0;

		int areapt=areax+areay*areamax;

	
		// Only enemy areas have a nonzero low byte; key, door and box flags sit above 0xff, so
		// objects stay still.
		if((areaene[areapt]&0xff)!=0){

        	for(ii=0;ii<enenum;ii++)
				moveene(ii,areaene[areapt]&0xf);
			reqdraw|=0b100;
        }


		// The player, then enemies, then the weapon are moved before collisions, so hits use this
		// frame's positions.
		if(armcount>0)movearm();

		checkenehit(areapt);

		}

    }

    /**
     * The next position comes from the velocity. On a wall the component is reversed and the
     * position is held one pixel inside. Homing, at speed 2..4 toward the player, is tried only on
     * frames with no bounce.
     */
    public void moveene(int ene,int kind){

    int xx=enex[ii]+enevx[ii],yy=eney[ii]+enevy[ii];
    int didy=0x0,didx=0x0;

	// bounce off the walls
	if(xx>=wakux && xx+enesize <  wakux+wakuw){
		didx=1;
	}else{
		enevx[ii]=-enevx[ii];
		if(xx<wakux)
			xx=wakux+1;
		else
			xx=wakux+wakuw-enesize-1;
	}
	if(yy>=wakuy && yy+enesize <  wakuy+wakuh){
		didy=1;
	}else{
		enevy[ii]=-enevy[ii];
		if(yy<wakuy)
			yy=wakuy+1;
		else
			yy=wakuy+wakuh-enesize-1;
	}

	// stronger kinds sometimes steer toward the player
	if(didx*didy==1){

	    if(kind>=4 && r.nextInt()>0){
		int spd=r.nextInt()%2+3;
		if(enex[ii]<charx)
		    enevx[ii]=spd;
		else if(enex[ii]>charx)
		    enevx[ii]=-spd;
		else
		    enevx[ii]=0;

	    }

	    if((kind==3 || kind>=5) && r.nextInt()>0){
		int spd=r.nextInt()%2+3;
		if(eney[ii]<chary)
		    enevy[ii]=spd;
		else if(eney[ii]>chary)
		    enevy[ii]=-spd;
		else
		    enevy[ii]=0;

	    }

	}

	eneox[ii]=enex[ii];eneoy[ii]=eney[ii];
	enex[ii]=xx;eney[ii]=yy;

	
    }

    /**
     * Before any move the attack goes downward. Melee puts the strike one charsize in front of the
     * player; the shot starts on the player.
     */
    public void charattack(){

		if(chard==0)armdir=2;
		else
            armdir=chard;

		switch(armtype){
			case 1:
                armstat=0b1;
				armcount=2;
				switch(armdir){
				    case 1:
					armx=charx;army=chary-charsize;
					break;
				    case 2:
					armx=charx;army=chary+charsize;
					break;
				    case 3:
					armx=charx-charsize;army=chary;
					break;
				    case 4:
					armx=charx+charsize;army=chary;
					break;
				}
			    break;
			default:
				int armmax;

                if(armtype==2)armmax=1;
				else armmax=8;
                armstat=0b1;
				armx=charx;army=chary;
                armcount=1;
                break;

		}

    }

    /**
     * Example: hpmax 100 heals 33 plus -2..2, capped at hpmax, using one potion.
     */
    public void hpmedical(){

        if(hp<hpmax && hpmed>0){

            int medsize=hpmax/3+(r.nextInt()%3);

            hp+=medsize;
            if(hp>=hpmax)hp=hpmax;
            hpmed--;
        
	    }

    }

    /**
     * Releasing a key clears its bit in every phase, so no key stays latched across screens.
     */
    protected synchronized void keyReleased(int keyCode){
        setkeystate(keyCode,0);
    }

    protected synchronized void keyPressed(int keyCode){

	int km=getGameAction(keyCode);
	if(phase == 0){
		if(keyCode==Canvas.KEY_NUM1){
			initwakusize(0);
			phase=2;
		}else if(keyCode==Canvas.KEY_NUM2){
			initwakusize(1);
			phase=2;
		}else if(keyCode==Canvas.KEY_NUM9){
			helppage=1;
			phase=30;
		}
		
	}else if(phase == 10){

		if(keyCode==Canvas.KEY_POUND){
			startinit();
			phase=0;
		}

	}else if(phase == 30){
		
		if(km==Canvas.LEFT){
			helppage--;
			if(helppage<=0)helppage=7;
			
		}else if(km==Canvas.RIGHT){
			helppage++;
			if(helppage>7)helppage=1;
			
		}else if(keyCode==Canvas.KEY_NUM0){
			phase=0;
		}


	}else if(phase == 2){

		// Held keys are recorded even while the overlay is open, so movement resumes at once when
		// it closes.
		setkeystate(keyCode,1);

		if(keyCode==Canvas.KEY_NUM3){
			if((charflg&0b10)!=0)charflg&=0xfffffffd;
			else charflg|=0b10;
			reqdraw=0b11111111;
		}

		if((charflg&0b10)!=0)return;
		
		// Attacking and switching weapons wait until the current attack has ended.
		if(armcount<1){

			if(km==Canvas.FIRE)charattack();
			if(keyCode==Canvas.KEY_NUM5){
				armtype++;
				if(armtype>2)armtype=1;
				messkind=20+armtype;mct=8;
			}
		}

		if(keyCode==Canvas.KEY_NUM1)hpmedical();

	    }

    }

    /**
     * swt 1 sets and swt 0 clears the bit. A key matching neither a digit nor a listed game action
     * yields 0 and changes nothing.
     */
    void setkeystate(int keyCode,int swt){

	int key;

	switch(keyCode){

		case Canvas.KEY_NUM0:key=0x1;break;
		case Canvas.KEY_NUM1:key=0x2;break;
		case Canvas.KEY_NUM2:key=0x4;break;
		case Canvas.KEY_NUM3:key=0x8;break;
		case Canvas.KEY_NUM4:key=0x10;break;
		case Canvas.KEY_NUM5:key=0x20;break;
		case Canvas.KEY_NUM6:key=0x40;break;
		case Canvas.KEY_NUM7:key=0x80;break;
		case Canvas.KEY_NUM8:key=0x100;break;
		case Canvas.KEY_NUM9:key=0x200;break;
		case Canvas.KEY_STAR:key=0x4000;break;
		case Canvas.KEY_POUND:key=0x8000;break;
		default:key=0;

	}
	if(key==0){

	    int km=getGameAction(keyCode);

	    switch(km){

		case Canvas.UP:key=0x20000;break;
		case Canvas.LEFT:key=0x10000;break;
		case Canvas.RIGHT:key=0x40000;break;
		case Canvas.DOWN:key=0x80000;break;
		case Canvas.FIRE:key=0x100000;break;

	    }

	}

	if(swt==1)keystate|=key;
	else if(swt==0)keystate&=~key;

    }

    /**
     * Clears the screen, then in play phases paints the red surround, the black frame and the
     * passages that lead to existing neighbours. Phase-specific content follows, and flushGraphics
     * shows the finished buffer.
     */
    public void paintscr(Graphics gpp){

	int px,py,rad;

	if(!running)return;
	if(ggrp==null)return;


	ggrp.setColor(0,0,0);
	ggrp.fillRect(0,0,gwid,ghei);
	ggrp.setFont(f2);

	ggrp.setColor(255,255,255);
	// Setting every reqdraw bit makes each frame take the full-redraw branch below.
	reqdraw=0xff;

	if(phase==2 || phase==9 || phase==10){
	    if((reqdraw&0b1)!=0){

		 ggrp.setColor(125,0,0);
		 ggrp.fillRect(0,0,gwid,ghei);

		ggrp.setColor(0,0,0);
		ggrp.fillRect(wakux,wakuy,wakuw,wakuh);
	
		// passages to neighbouring areas
		if(areay>0)ggrp.fillRect(gwid/2-pathsize,0,pathsize*2,wakuy);
		if(areay<areamax-1)ggrp.fillRect(gwid/2-pathsize,wakuy+wakuh,pathsize*2,ghei-wakuy-wakuh);
		if(areax>0)ggrp.fillRect(0,wakuh/2+wakuy-pathsize,wakux,pathsize*2);
		if(areax<areamax-1)ggrp.fillRect(wakux+wakuw,wakuh/2+wakuy-pathsize,wakux,pathsize*2);

	    }else{
		ggrp.setColor(0,0,0);
		ggrp.fillRect(wakux,wakuy,wakuw,wakuh);
		ggrp.fillRect(charox,charoy,charsize,charsize);
	    }
	}

	ggrp.setColor(255,255,255);

	if(phase==0 || phase==20 || phase==30){

		if(phase==0){
		ggrp.setFont(f1);
		cst(gpp,"\u95d8\u89d2s",fh1*2);
		ggrp.setFont(f2);

		cst(gpp,"1:ORG  SIZE",ghei/2-fh2*2);
		cst(gpp,"2:FULL SIZE",ghei/2-fh2);
		cst(gpp,"(C)2001,2009 kuroda",ghei-fh2);
		gpp.setColor(200,200,200);
		cst(gpp,"9:\u64cd\u4f5c\u8aac\u660e",ghei/2);

		setcolnum(gpp,2);
		if(hiscore>0){
		 	ggrp.setColor(255,255,0);
			cst(gpp,"\u6700\u9ad8\u70b9",ghei/2+fh2*2);

			cst(gpp,""+hiscore,ghei/2+fh2*3);
	    	}
	    	py=ghei/2-fh2;
	    	}else if(phase==30){
	    		drawhelp(gpp);
	    	}



	}else if(phase==9){

		drawunder(gpp);

		px=charx;
		py=chary+charsize-charcount;rad=charsize;

		ggrp.setColor(255,255,255);
		gpp.fillRect(px,py,rad,charcount);

	}else if(phase==2){

	    int ppos=areax+areay*areamax;

	    // The low 16 bits hold either an enemy kind, which picks the colour through setcolnum, or
	    // the 0x100/0x200/0x400 object flags.
	    int apt=areaene[ppos]&0xffff;
	    setcolnum(ggrp,apt&0xf);

	    for(ii=0;ii<enenum;ii++){

			if(enehp[ii] > 0 ){

		    	if(apt==0x100){

			    	drawkey(gpp,enex[ii],eney[ii]);

		    	}else if(apt==0x200){

			    	drawdoor(gpp,enex[ii],eney[ii]);

		    	}else if(apt==0x400){

			    	drawbox(gpp,enex[ii],eney[ii]);

				}else{

            	    drawene(gpp,ii,apt);
				}

	    	}
			
	    }

	    setcolnum(ggrp,7);
            // The hit flash shows as an outline for one frame, then its bit is cleared.
            if((charflg&0b100)!=0){
                charflg&=0xfffffffb;
                gpp.drawRect(charx,chary,charsize-1,charsize-1);
	     }else{
                gpp.fillRect(charx,chary,charsize,charsize);

            }
	    if(armcount>0)gpp.drawRect(armx+1,army+1,charsize-3,charsize-3);


	    drawunder(gpp);

		if((charflg&0b10)!=0)
			drawstat(gpp);

	    reqdraw=0;

	}else if(phase==10){


	drawunder(gpp);

	int by=fh2*4;


	setcolnum(ggrp,0);
	gpp.fillRect(gwid/8,by-fh2*3/2,gwid*3/4,fh2*4);
	setcolnum(ggrp,10);
	gpp.drawRect(gwid/8,by-fh2*3/2,gwid*3/4,fh2*4);

	setcolnum(ggrp,7);
	cst(gpp,"\u7d42\u4e86",by);

	cst(gpp,point+"\u70b9",by+fh2*2);
	if(point==hiscore){
		setcolnum(ggrp,2);
		cst(gpp,"\u6700\u9ad8\u70b9\u3067\u3059",by+fh2);
	}

	}
	
	flushGraphics();


    }

    /**
     * Maps 0..15 to a fixed palette; any other value draws black.
     */
    void setcolnum(Graphics g,int kind){

        switch(kind){

        case 0:g.setColor(0,0,0);break;
        case 1:g.setColor(0,0,255);break;
        case 2:g.setColor(0,255,0);break;
        case 3:g.setColor(0,255,255);break;
        case 4:g.setColor(255,0,0);break;
        case 5:g.setColor(255,0,255);break;
        case 6:g.setColor(255,255,0);break;
	case 7:g.setColor(255,255,255);break;
	case 8:g.setColor(125,125,125);break;
	case 9:g.setColor(0,0,125);break;
	case 10:g.setColor(0,125,0);break;
	case 11:g.setColor(0,125,125);break;
	case 12:g.setColor(125,0,0);break;
	case 13:g.setColor(125,0,125);break;
	case 14:g.setColor(125,125,0);break;
	case 15:g.setColor(200,200,200);break;
	default:g.setColor(0,0,0);

        }

    }

    public void drawunder(Graphics g){

	// The blue bar is drawn only when there is room below the frame; otherwise the text sits over
	// the surround.
	if(ghei-wakuy-wakuh > fh2+2){
		setcolnum(g,9);
		g.fillRect(0,ghei-fh2-2,gwid,fh2+2);
	}


	setcolnum(g,7);

	// While mct counts down a message replaces the floor and hp readout.
	if(mct>0)drawmess(g);
	else {

		g.drawString(""+floor,5,ghei-1,Graphics.LEFT|Graphics.BOTTOM);
		rightstring(g,""+hp+"/"+hpmax,ghei-1);

	}

    }

    public void drawene(Graphics g,int ene,int col){
  
	setcolnum(g,col&0xf);

        // The hit mark set by hitarm draws the enemy as an outline for one frame, then is cleared.
        if((enestat[ene]&0x1000000)!=0){
            enestat[ene]&=0xf0ffffff;
            g.drawRect(enex[ene],eney[ene],enesize-1,enesize-1);
        }else{
            g.fillRect(enex[ene],eney[ene],enesize,enesize);
        }

    }

    // scales a size given for a 16-pixel character to the current charsize
    int getexpand(int s){
        // Example: with charsize 32, getexpand(4) is 8.
        return s*charsize/16;
    }

    public void drawkey(Graphics g,int x,int y){
	
	setcolnum(g,6);
	g.fillRect(x+getexpand(4),y+getexpand(1),getexpand(7),getexpand(4));
	g.fillRect(x+getexpand(6),y+getexpand(5),getexpand(2),getexpand(10));
	g.fillRect(x+getexpand(8),y+getexpand(10),getexpand(2),getexpand(3));

    }

    public void drawdoor(Graphics g,int x,int y){
	
	g.setColor(255,125,0);
	g.fillRect(x+getexpand(2),y,getexpand(12),getexpand(16));
	setcolnum(g,6);
	g.drawRect(x+getexpand(10),y+getexpand(7),getexpand(2),getexpand(2));

    }

    public void drawbox(Graphics g,int x,int y){

	setcolnum(g,8);
	// Unlike drawkey and drawdoor, the inner rectangle uses a fixed 4-pixel inset.
	g.drawRect(x,y,charsize,charsize);
	g.drawRect(x+4,y+4,charsize-8,charsize-8);

    }

    public void drawstat(Graphics g){


	// The panel sits over the top of the frame and spans its width, with text lines at fh2
	// spacing.
	int stx=wakux,sty=fh2;

 	setcolnum(g,0);
	g.fillRect(stx,sty+fh2/2,wakuw-1,fh2*6);

	setcolnum(g,10);
	g.drawRect(stx,sty+fh2/2,wakuw-1,fh2*6);

	setcolnum(g,7);

	cst(g,"PLAYER",sty+fh2*2);
	cst(g,""+point+"\u70b9",sty+fh2*6);

	setcolnum(g,2);

	cst(g,"\u56de\u5fa9\u5264 "+hpmed,sty+fh2*3);
	cst(g,"\u653b\u6483\u529b "+pow,sty+fh2*4);
	cst(g,"\u9632\u5fa1\u529b "+def,sty+fh2*5);

    }

    public void drawmess(Graphics g){

	// Called only while mct is above zero; a messkind with no case draws nothing.
	switch(messkind){
	  case 1:
	    cst(g,"\u7b2c "+floor+" \u9762",ghei/2-fh2*2);
	    cst(g,""+point+"\u70b9",ghei-1);
	    break;
	  case 2:
	    cst(g,"\u9375\u3092\u62fe\u3063\u305f\uff01",ghei-1);
	    break;
	  case 3:
	    cst(g,"\u9375\u304c\u306a\u3044\uff01",ghei-1);
	    break;
	  case 11:
	    cst(g,"\u56de\u5fa9\u5264",ghei-1);
	    break;
	  case 12:
	    cst(g,"\u4f53\u529b\u6700\u9ad8\u5024\u4e0a\u6607",ghei-1);
	    break;
	  case 13:
	    cst(g,"\u653b\u6483\u529b\u4e0a\u6607",ghei-1);
	    break;
	  case 14:
	    cst(g,"\u9632\u5fa1\u529b\u4e0a\u6607",ghei-1);
	    break;
	  case 21:
	    cst(g,"\u81f3\u8fd1\u653b\u6483",ghei-1);
	    break;
	  case 22:
	    cst(g,"\u76f4\u7dda\u653b\u6483",ghei-1);
	    break;
	  case 99:
	    cst(g,""+damnum,ghei-1);
	    break;
	}

    }

    public void cst(Graphics g,String s,int y){

	// Centres horizontally using the current font; y is the text baseline's bottom edge.
	g.drawString(s,(gwid-g.getFont().stringWidth(s))/2,y,Graphics.LEFT|Graphics.BOTTOM);

    }

    public void rightstring(Graphics g,String s,int y){

	// Measured with f2, so it is right-aligned with a 5-pixel margin only when f2 is the current
	// font.
	g.drawString(s,gwid-f2.stringWidth(s)-5,y,Graphics.LEFT|Graphics.BOTTOM);

    }

	
    void drawhelp(Graphics gr){

	int bs,tx,ty,boxh;
	String d;
	
	switch(helppage){
	
	case 1:
		d="\u30bf\u30a4\u30c8\u30eb\u753b\u9762\u3067\u3001\u65e7\u5f0f\u30b5\u30a4\u30ba\u3082\u3057\u304f\u306f\u30d5\u30eb\u30b5\u30a4\u30ba\u3092\u9078\u629e\u3059\u308b\u3068\u30b2\u30fc\u30e0\u3092\u958b\u59cb\u3057\u307e\u3059\u3002";
		break;
	case 2:
		d="\u767d\u3044\u77e9\u5f62\u3092\u64cd\u4f5c\u3057\u3001\u8272\u3064\u304d\u77e9\u5f62\u3092\u5012\u3057\u3064\u3064\u3072\u305f\u3059\u3089\u5148\u3092\u76ee\u6307\u3057\u307e\u3059\u3002";
		break;
	case 3:
		d="\u65b9\u5411\u30ad\u30fc\u307e\u305f\u306f\u6570\u5b57\u306e\uff12\uff18\uff14\uff16\u3067\u4e0a\u4e0b\u5de6\u53f3\u306b\u767d\u77e9\u5f62\u3092\u52d5\u304b\u3057\u3001\u6c7a\u5b9a\u30ad\u30fc\u3067\u9032\u884c\u65b9\u5411\u3078\u653b\u6483\u3057\u307e\u3059\u3002\uff11\u3067\u4f53\u529b\u56de\u5fa9\u5264\u4f7f\u7528\u3001\uff15\u3067\u653b\u6483\u5207\u308a\u66ff\u3048\u3001\uff13\u3067\u72b6\u614b\u8868\u793a\u3067\u3059\u3002";
		break;
	case 4:
		d="\u821e\u53f0\u3068\u306a\u308b\u300c\u9762\u300d\u306f\uff11\uff16\u306e\u300c\u533a\u753b\u300d\u3067\u69cb\u6210\u3055\u308c\u3066\u3044\u307e\u3059\u3002\u9762\u306e\u3069\u3053\u304b\u306e\u533a\u753b\u306b\u306f\u9375\u3068\u6249\u304c\u3042\u308a\u3001\u9375\u3092\u62fe\u3063\u3066\u6249\u306b\u5165\u308b\u3068\u6b21\u306e\u9762\u306b\u5411\u304b\u3044\u307e\u3059\u3002\u9762\u304c\u9032\u3080\u3068\u6575\u3082\u5f37\u529b\u306b\u306a\u3063\u3066\u3044\u304d\u307e\u3059\u3002";
		break;
	case 5:
		d="\u753b\u9762\u4e0b\u6bb5\u306e\u6570\u5b57\u306f\u3001\u5de6\u304c\u73fe\u5728\u306e\u9762\u3001\u53f3\u304c\u4f53\u529b\u5024\u3068\u6700\u5927\u4f53\u529b\u5024\u3067\u3059\u3002";
		break;
	case 6:
		d="\u653b\u6483\u306b\u306f\u300c\u81f3\u8fd1\u653b\u6483\u300d\u3068\u300c\u76f4\u7dda\u653b\u6483\u300d\u304c\u3042\u308a\u307e\u3059\u3002\u524d\u8005\u306f\u81f3\u8fd1\u306e\u76f8\u624b\u306b\u3057\u304b\u653b\u6483\u3067\u304d\u307e\u305b\u3093\u304c\u653b\u6483\u529b\u304c\u9ad8\u304f\u3001\u5f8c\u8005\u306f\u9060\u8ddd\u96e2\u304b\u3089\u3082\u653b\u6483\u3067\u304d\u307e\u3059\u304c\u653b\u6483\u529b\u304c\u4f4e\u304f\u306a\u3063\u3066\u3044\u307e\u3059\u3002";
		break;
	case 7:
		d="\u8272\u3064\u304d\u77e9\u5f62\u306b\u63a5\u89e6\u3059\u308b\u3068\u4f53\u529b\u3092\u596a\u308f\u308c\u307e\u3059\u3002\u4f53\u529b\u304c\uff10\u306b\u306a\u308b\u3068\u7d42\u4e86\u3067\u3059\u3002\u6642\u6298\u4e8c\u91cd\u67a0\u304c\u51fa\u308b\u3053\u3068\u304c\u3042\u308a\u307e\u3059\u304c\u3001\u3053\u308c\u3092\u53d6\u308b\u3068\u72b6\u614b\u5024\u306e\u3044\u305a\u308c\u304b\u304c\u4e0a\u6607\u3057\u307e\u3059\u3002";
		break;
	default:
		d="";
		break;
	}
	gr.setFont(f3);
	// Estimates the text width at two digit-widths per character. Example: 60 characters with fw3
	// 6 give 720; a 240-wide screen gives tx 216 and (720+215)/216 = 4 lines, so the box is 7 font
	// lines tall including title and footer.
	bs=d.length()*2*fw3;
	tx=gwid-fw3*4;ty=(bs+tx-1)/tx;

	boxh=(ty+3)*fh3;
	bs=fw3;

	ty=(ghei-boxh)/2;

	gr.setColor(0,0,0);
	gr.fillRect(bs,ty,tx+fw3*2,boxh);
	gr.setColor(255,255,255);	
	gr.drawRect(bs,ty,tx+fw3*2,boxh);
	
	drawdanrakustr(gr,bs+fw3,ty+fh3*5/2,tx,3,d);

	gr.setColor(0,255,0);
	cst(gr,"\u64cd\u4f5c\u8aac\u660e("+helppage+"/7)",ty+fh3*3/2);
	cst(gr,"\u2190\u2192:page 0:exit",ty+boxh-fh3/2);
	
    }

    
    int drawdanrakustr(Graphics g,int x,int y,int w,int fd,String str){
	    return drawdanrakustr(g,x,y,w,fd,str,0);
    }

    // draws str wrapped to width w, one line per font height; returns the line count
    int drawdanrakustr(Graphics g,int x,int y,int w,int fd,String str,int jflg){

	    int size,sw,sh;
	    int ymax,qc=0,nc,stx,sty,s,siz,pc;
	    char []chr;

	    // An empty string draws nothing and returns 0.
	    if((size=str.length())<=0)return 0;
	
	    sw=sh=0;
	    switch(fd){
		case 1:sw=fw1;sh=fh1;break;
		case 2:sw=fw2;sh=fh2;break;
		case 3:sw=fw3;sh=fh3;break;
	    }
	    chr=new char[size];

	    for(nc=0;nc<size;nc++){
		chr[nc]=str.charAt(nc);
	    }

	    nc=0;qc=0;ymax=0;pc=0;

	    stx=x;sty=y;
	    siz=w/(sw*2);

	    String sx=null,sx1=null;

	    // Grows the line one character at a time, measured with f3. A prefix narrower than w is
	    // remembered; one exactly w wide is drawn. A wider one draws the remembered prefix and
	    // steps back a character to start the next line. The tail is drawn when the end is
	    // reached.
	    while((++nc < size) || (qc==0)){
			if(nc>=size){qc=1;nc=size;}

			sx1=new String(chr,pc,nc-pc);

			if(qc==0){
		    	if((s=f3.stringWidth(sx1))<w){
					sx=sx1;
		    	}else if(s==w){
					qc=1;
	    		}else{
					sx1=sx;nc--;qc=1;
			    }
			}

			if(qc==1){

		    	g.drawString(sx1,stx,sty,Graphics.LEFT|Graphics.BOTTOM);

		    	sty+=sh;ymax++;sx1=null;
		    	pc=nc;
		    	if(nc>=size)break;
		    	qc=0;
			}

		}
	sx=null;sx1=null;

	// Requests a collection after each call, once the temporary strings are released.
	System.gc();
	return ymax;

    }

    /**
     * Opens without creating the store, which loadhi has made. Failures are printed and otherwise
     * ignored.
     */
    void savehi(int sc){


	RecordStore rs=null;

	try{

	    rs=RecordStore.openRecordStore("tkn",false);

		rsWriteInt(rs,1,sc);
		rsWriteInt(rs,2,hif);
		rsWriteInt(rs,3,charflg&0xf00);
	    rs.closeRecordStore();

	}catch(Exception e){System.out.println("savesp-err:"+e.toString());
	
	    try{
			if(rs!=null)rs.closeRecordStore();
		}
	    catch(Exception re){}

	}

    }

    /**
     * Writes val as a 4-byte big-endian int over the existing record recid; errors are printed and
     * swallowed.
     */
    public synchronized void rsWriteInt(RecordStore rs,int recid,int val){

	ByteArrayOutputStream baos = null;
	DataOutputStream dos = null;
	byte byData[]=null;

	try{

		baos=new ByteArrayOutputStream();
		dos=new DataOutputStream(baos);

	    dos.writeInt(val);

	    byData=baos.toByteArray();

	    rs.setRecord(recid,byData,0,byData.length);

		dos=null;
		baos=null;

	 }catch(Exception e){System.out.println("wrRS-err:"+e.toString());
		}

    }

    /**
     * The store is created on first use with three zero records and the score returned as 0. If
     * opening or reading throws before sc is set, -1 is returned.
     */
    public int loadhi(){
	
	RecordStore rs=null;

	byte byData[]=null;
	int sc=-1;

	try{

	    rs=RecordStore.openRecordStore("tkn",true);

	    if(rs.getNumRecords () == 0){

		System.out.println("new-RS: ");

		ByteArrayOutputStream baos = new ByteArrayOutputStream ();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeInt(0);
		byData=baos.toByteArray();

		// records 1..3: high score, its floor, saved flags
		for(int rn=1;rn<=3;rn++ ){
	
		    rs.addRecord(byData,0,byData.length);

		}

		sc=0;

	    }else{

		sc=rsReadInt(rs,1);
		hif=rsReadInt(rs,2);
		charflg=rsReadInt(rs,3);

	    }

	    rs.closeRecordStore();

	    byData =null;

	}catch(Exception e){System.out.println("loadsp-err:"+e.toString());

	    try{
			if(rs!=null)rs.closeRecordStore();
		}
	    catch(Exception re){}

	}

    return sc;

	}

    /**
     * Returns 0 when the record cannot be read.
     */
    public synchronized int rsReadInt(RecordStore rs,int recid){
	
	int val=0;
	byte byData[]=null;

	ByteArrayInputStream bais = null;
	DataInputStream dis = null;

	try{

	    byData=rs.getRecord(recid);

	    bais=new ByteArrayInputStream (byData);
	    dis=new DataInputStream (bais);

	    val = dis.readInt();

		dis.close();
	    dis=null;
		bais.close();
	    bais=null;
	    byData=null;

 	}catch(Exception e){System.out.println("rdRS-err:"+e.toString());}

		return val;

    }

public void softkeyin(int key){

	// Key 0 restarts from the title with fresh stats in phase 9 or above, which includes dying,
	// game over and help; key 1 quits.
	if(key==0){
	if(phase>=9){
		startinit();
		phase=0;
	}
	}else if(key==1){
		exitappli();
	}
}


}
