/*
 * Starts MicroEmulator in-process with the tkn MIDlet and waits until its tknCanvas is on the
 * display. It then drives the canvas by calling its key handlers directly and waiting on its frame
 * counter, time. All tests share one emulator through the static m and c, so title() puts the
 * canvas back on the title screen before each test. Many tests press KEY_NUM3 to freeze play,
 * write canvas fields, and press it again so the next frames act on the planted state.
 */
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

// Drives tkn and its tknCanvas as MicroEmulator runs them, one emulator per JVM.
public class tknTest{

    /**
     * Set once by startemu and shared by every test.
     */
    static tkn m;
    static tknCanvas c;

    static void startemu() throws Exception{
	org.microemu.app.Main.main(new String[]{"--rms","memory","--appclassloader","system","tkn"});
	// Polls every 50 ms, up to 600 times (about 30 s). Both checks are needed, because tkn can be
	// the current MIDlet before its display shows a tknCanvas.
	for(int w=0;!(MIDletBridge.getCurrentMIDlet() instanceof tkn)
	      || !(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof tknCanvas);w++){
	    assertTrue("no tknCanvas on the display",w<600);
	    Thread.sleep(50);
	}
	m=(tkn)MIDletBridge.getCurrentMIDlet();
	c=(tknCanvas)Display.getDisplay(m).getCurrent();
	// Two frames prove the frame thread is running before any test reads state.
	frames(2);
    }

    // waits until the frame thread has run n frames
    static void frames(int n) throws Exception{
	// The target is relative to the current count, so waiting for 3 frames at time 40 ends once
	// time reaches 43. The loop fails after 500 polls of 10 ms if the counter stalls.
	int t=c.time+n;
	for(int w=0;c.time<t;w++){
	    assertTrue("the frame thread stopped",w<500);
	    Thread.sleep(10);
	}
    }

    /**
     * The extra frame after the release lets the game see the key go up before the caller reads
     * any fields.
     */
    static void hold(int key,int n) throws Exception{
	c.keyPressed(key);
	frames(n);
	c.keyReleased(key);
	frames(1);
    }

    static void press(int key) throws Exception{ hold(key,1); }

    static boolean shown(Command cm) throws Exception{
	// getCommands is reached by reflection with setAccessible so the test can see which commands
	// the canvas carries.
	Method gc=Displayable.class.getDeclaredMethod("getCommands");
	gc.setAccessible(true);
	return ((Vector)gc.invoke(c)).contains(cm);
    }

    // Puts one still object of the given area kind on the player's area at x,y while play is frozen.
    static int place(int area,int x,int y) throws Exception{
	press(Canvas.KEY_NUM3);
	// This is the row-major index of the current area: areax 2, areay 1 and areamax 5 give 7.
	int pt=c.areax+c.areay*c.areamax;
	// With enenum at 1, only slot 0 is live, so any earlier objects are dropped.
	c.areaene[pt]=area;c.enenum=1;
	c.enex[0]=x;c.eney[0]=y;c.enevx[0]=c.enevy[0]=0;
	c.enehp[0]=c.enepow[0]=c.enedef[0]=100;
	// The second press resumes play, so the next frame acts on the object, for example when it
	// touches the player.
	press(Canvas.KEY_NUM3);
	return pt;
    }

    @BeforeClass public static void launch() throws Exception{ startemu(); }

    @Before public void title() throws Exception{
	// Sets bit 1 of charflg, the bit the status test sees set after a KEY_NUM3 press. It then
	// waits out phase 9, which turns into 10 after a few frames.
	c.charflg|=0b10;
	frames(1);
	while(c.phase==9)frames(1);
	c.phase=10;c.softkeyin(0);
	frames(1);
    }

    @Test public void launchshowstitle() throws Exception{
	assertEquals(0,c.phase);
	assertTrue(shown(c.com1));
    }

    @Test public void helppages() throws Exception{
	press(Canvas.KEY_NUM9);
	assertEquals(30,c.phase);assertEquals(1,c.helppage);
	press(c.getKeyCode(Canvas.RIGHT));
	assertEquals(2,c.helppage);
	press(c.getKeyCode(Canvas.LEFT));press(c.getKeyCode(Canvas.LEFT));
	assertEquals(7,c.helppage);
	press(Canvas.KEY_NUM0);
	assertEquals(0,c.phase);
    }

    @Test public void startgame() throws Exception{
	press(Canvas.KEY_NUM1);
	assertEquals(2,c.phase);assertEquals(100,c.wakuw);
	assertEquals(1,c.floor);assertEquals(100,c.hp);assertEquals(100,c.hpmax);assertEquals(10,c.hpmed);
	assertEquals(1,c.messkind);assertTrue(c.mct>0);
	title();
	press(Canvas.KEY_NUM2);
	// The frame takes the smaller screen side minus 20, so a 240x320 screen gives 220.
	assertEquals(2,c.phase);assertEquals(Math.min(c.gwid,c.ghei)-20,c.wakuw);
    }

    @Test public void moving() throws Exception{
	press(Canvas.KEY_NUM2);
	int x=c.charx;
	press(c.getKeyCode(Canvas.LEFT));
	assertTrue(c.charx<x);
	x=c.charx;
	press(Canvas.KEY_NUM6);
	assertTrue(c.charx>x);
	// with the keys released a while, the next move starts at the slow step again
	frames(6);x=c.charx;
	press(Canvas.KEY_NUM4);
	// The first step after idle frames is at most half a charsize.
	assertTrue(c.charx<x && x-c.charx<=c.charsize*8/16);
	// area (0,1) with an empty area above; the player against the top wall, left of the passage
	press(Canvas.KEY_NUM3);
	// areaene[0] is area (0,0); clearing it empties the area above.
	c.enenum=0;c.areax=0;c.areay=1;c.areaene[0]=0;c.charx=c.wakux+1;
	press(Canvas.KEY_NUM3);
	hold(Canvas.KEY_NUM2,20);
	assertEquals(c.wakuy,c.chary);assertEquals(c.wakux+1,c.charx);assertEquals(1,c.areay);
	press(Canvas.KEY_NUM3);
	c.charx=c.gwid/2-c.charsize/2;
	press(Canvas.KEY_NUM3);
	// Holding UP for 40 frames from the passage column carries the player into area (0,0).
	hold(c.getKeyCode(Canvas.UP),40);
	assertEquals(0,c.areay);assertEquals(c.wakuy,c.chary);
    }

    @Test public void attacking() throws Exception{
	press(Canvas.KEY_NUM1);
	press(c.getKeyCode(Canvas.LEFT));
	press(Canvas.KEY_NUM5);
	assertEquals(2,c.armtype);assertEquals(22,c.messkind);
	c.keyPressed(c.getKeyCode(Canvas.FIRE));c.keyPressed(Canvas.KEY_NUM5);
	assertEquals(3,c.armdir);assertTrue(c.armcount>0);assertEquals(2,c.armtype);
	c.keyReleased(c.getKeyCode(Canvas.FIRE));c.keyReleased(Canvas.KEY_NUM5);
	frames(10);
	press(Canvas.KEY_NUM5);
	assertEquals(1,c.armtype);assertEquals(21,c.messkind);
	// an enemy within the close attack's reach that does not touch the player
	int pt=place(0x10001,c.charx-c.charsize*3/2,c.chary);
	c.enehp[0]=1000;
	int p=c.point;
	press(c.getKeyCode(Canvas.FIRE));frames(1);
	assertTrue(c.enehp[0]<1000);assertEquals(p+1,c.point);
	c.enehp[0]=1;
	press(c.getKeyCode(Canvas.FIRE));frames(1);
	// A killed enemy either clears the area's kind or leaves the item-box kind 0x10400.
	assertTrue(c.areaene[pt]>>16==0 || c.areaene[pt]==0x10400);
	// Allows a difference of 1 in the score.
	assertEquals(p+2+15,c.point,1);
    }

    @Test public void enemies() throws Exception{
	press(Canvas.KEY_NUM1);
	place(0x10001,c.wakux+1,c.wakuy+1);
	c.enevx[0]=c.enevy[0]=-2;
	frames(3);
	// Both velocities flip sign after hitting the top-left walls.
	assertEquals(2,c.enevx[0]);assertEquals(2,c.enevy[0]);
	assertTrue(c.enex[0]>c.wakux+1 && c.eney[0]>c.wakuy+1);
	assertEquals(100,c.hp);
	place(0x10001,c.charx,c.chary);
	assertTrue(c.hp<100);
    }

    @Test public void itembox() throws Exception{
	press(Canvas.KEY_NUM1);
	int[] was={c.hpmed,c.hpmax,c.pow,c.def};
	int pt=place(0x10400,c.charx,c.chary);
	int[] now={c.hpmed,c.hpmax,c.pow,c.def};
	int up=0;
	// Exactly one stat rises, and its messkind is 11 to 14 in array order.
	for(int i=0;i<4;i++)if(now[i]>was[i]){up++;assertEquals(11+i,c.messkind);}
	assertEquals(1,up);assertEquals(0,c.areaene[pt]);assertEquals(0,c.enenum);
    }

    @Test public void keyanddoor() throws Exception{
	press(Canvas.KEY_NUM1);
	place(0x10200,c.charx,c.chary);
	// Without the key, the door shows message 3 and the floor stays the same.
	assertEquals(3,c.messkind);assertEquals(1,c.floor);
	int pt=place(0x10100,c.charx,c.chary);
	assertEquals(1,c.charflg&1);assertEquals(0,c.areaene[pt]);
	int p=c.point;
	place(0x10200,c.charx,c.chary);
	assertEquals(2,c.floor);assertEquals(p+100,c.point);
    }

    @Test public void medicine() throws Exception{
	press(Canvas.KEY_NUM1);
	c.hp=90;
	press(Canvas.KEY_NUM1);
	assertEquals(100,c.hp);assertEquals(9,c.hpmed);
	press(Canvas.KEY_NUM1);
	// At full hp, another press uses no medicine.
	assertEquals(100,c.hp);assertEquals(9,c.hpmed);
    }

    @Test public void status() throws Exception{
	press(Canvas.KEY_NUM1);
	place(0x10001,c.wakux+1,c.wakuy+1);
	c.enevx[0]=1;
	press(Canvas.KEY_NUM3);
	int x=c.enex[0];
	frames(3);
	// While frozen, the enemy keeps its x even with a velocity.
	assertEquals(2,c.charflg&2);assertEquals(x,c.enex[0]);
	press(Canvas.KEY_NUM3);
	assertEquals(0,c.charflg&2);assertTrue(c.enex[0]>x);
    }

    @Test public void gameover() throws Exception{
	press(Canvas.KEY_NUM1);
	c.hp=1;
	// An object of kind 0 on the player takes the last hp.
	place(0,c.charx,c.chary);
	assertEquals(9,c.phase);
	frames(10);
	assertEquals(10,c.phase);assertTrue(shown(c.com0));
    }

    @Test public void highscore() throws Exception{
	press(Canvas.KEY_NUM1);
	int hi=c.hiscore+50;
	c.point=hi;c.hp=1;
	place(0,c.charx,c.chary);
	assertEquals(hi,c.loadhi());
	title();
	press(Canvas.KEY_NUM1);
	c.point=hi-1;c.hp=1;
	// A lower score does not overwrite the stored high score.
	place(0,c.charx,c.chary);
	assertEquals(hi,c.loadhi());assertEquals(hi,c.hiscore);
    }

    @Test public void backtotitle() throws Exception{
	for(int i=0;i<2;i++){
	    press(Canvas.KEY_NUM1);
	    c.floor=3;c.point=5;c.hp=1;
	    place(0,c.charx,c.chary);
	    frames(10);
	    // Covers both ways back to the title, the pound key and the com0 command.
	    if(i==0)press(Canvas.KEY_POUND);
	    else m.commandAction(c.com0,c);
	    assertEquals(0,c.phase);assertEquals(100,c.hp);assertEquals(1,c.floor);assertEquals(0,c.point);
	}
    }
}
