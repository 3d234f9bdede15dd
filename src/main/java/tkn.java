/*
 * MIDlet shell that shows tknCanvas, runs it on its own thread and passes its two commands to the
 * canvas as soft keys 0 and 1.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class tkn extends MIDlet implements CommandListener
{
  tknCanvas tknc=new tknCanvas();

  public tkn()
  {
    Display.getDisplay(this).setCurrent(tknc);
    tknc.tknins=this;

    // The thread starts in the constructor, not startApp, so resuming never starts a second one.
    Thread th=new Thread(tknc);
    th.start();
    }

  public void startApp() { }
  public void pauseApp() { }
  public void destroyApp(boolean unc) { }

  public void exitappli()
  {
    destroyApp(false);
    notifyDestroyed();
    }
  public void commandAction(Command comnd,Displayable dspy)
  {
    // Commands are matched by reference, and any other command is ignored.
    if (comnd==tknc.com0) tknc.softkeyin(0);
    else  if (comnd==tknc.com1)tknc.softkeyin(1);
  }
}
