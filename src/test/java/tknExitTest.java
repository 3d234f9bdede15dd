import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.*;

// In a JVM of its own (surefire's reuseForks is off), since it ends the MIDlet.
public class tknExitTest{

    @Test public void exitdestroysmidlet() throws Exception{
	tknTest.startemu();
	tknTest.m.commandAction(tknTest.c.com1,tknTest.c);
	for(int i=0;i<100 && MIDletBridge.getCurrentMIDlet()==tknTest.m;i++)Thread.sleep(50);
	assertFalse(tknTest.c.running);
	assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	// the frame thread has ended
	Thread.sleep(300);
	int t=tknTest.c.time;
	Thread.sleep(500);
	assertEquals(t,tknTest.c.time);
    }
}
