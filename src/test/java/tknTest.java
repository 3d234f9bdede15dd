import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

// Drives tkn and its tknCanvas as MicroEmulator runs them, once per JVM: the frame thread never ends.
public class tknTest{

    static tkn m;
    static tknCanvas c;

    static void startemu() throws Exception{
	org.microemu.app.Main.main(new String[]{"--rms","memory","--appclassloader","system","tkn"});
	for(int w=0;!(MIDletBridge.getCurrentMIDlet() instanceof tkn)
	      || !(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof tknCanvas);w++){
	    assertTrue("no tknCanvas on the display",w<600);
	    Thread.sleep(50);
	}
	m=(tkn)MIDletBridge.getCurrentMIDlet();
	c=(tknCanvas)Display.getDisplay(m).getCurrent();
	frames(2);
    }

    // waits until the frame thread has run n frames
    static void frames(int n) throws Exception{
	int t=c.time+n;
	for(int w=0;c.time<t;w++){
	    assertTrue("the frame thread stopped",w<500);
	    Thread.sleep(10);
	}
    }

    static boolean shown(Command cm) throws Exception{
	Method gc=Displayable.class.getDeclaredMethod("getCommands");
	gc.setAccessible(true);
	return ((Vector)gc.invoke(c)).contains(cm);
    }

    @BeforeClass public static void launch() throws Exception{ startemu(); }

    @Test public void launchshowstitle() throws Exception{
	assertEquals(0,c.phase);
	assertTrue(shown(c.com1));
    }
}
