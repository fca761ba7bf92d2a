/*
 * Shows a splash image decoded from bytes held by the midlet, then hands control back to it after
 * a delay. The constructor decodes the image, starts a thread that runs run, and makes this canvas
 * current. paint draws the image centred on black. A decoding error, a paint with no image, or a
 * failure in the delayed calls ends the midlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

 public class SplashCanvas extends Canvas implements Runnable{
    
    private Midlet midlet;
    
    private String key = strings[0];
    
    private int centerX;
    private int centerY;
    private Image splashImage;
    
    /**
     * Both strings are unscrambled once, when the class loads, before any instance field such as
     * key reads them.
     */
    private static final String[] strings = new String[]{unscramble(toChars("")),unscramble(toChars(""))};
   
    
    public SplashCanvas(Midlet midlet){
        setFullScreenMode(true);
        
        this.midlet = midlet;
        
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        
        splashImage = loadSplashImage();
        
        Thread splashThread = new Thread(this);
        splashThread.start();
        
        Display.getDisplay(midlet).setCurrent(this);
    }
    
    protected void paint(Graphics g){
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        if(splashImage != null)
            g.drawImage(splashImage, centerX, centerY,
                        Graphics.HCENTER | Graphics.VCENTER);
        else
            quit();
        
    }
    
    /**
     * Each output byte is the bitwise inverse of the input byte minus the digit at key position 1.
     * It gains one more when its index modulo the digit at position 0 equals the digit at position
     * 2.
     */
    private Image loadSplashImage(){
        Image splash = null;
        
        try{
            byte[] data = midlet.xBbt;
            byte[] buf = new byte[data.length];
            for(int i = 0; i < buf.length; ++i){
              buf[i] = (byte)(~data[i] - digitValue(key.charAt(1)));
              if(i % digitValue(key.charAt(0)) == digitValue(key.charAt(2)))
                buf[i] += 1;
            }
            splash = Image.createImage(buf, 0, buf.length);
        }catch(Exception e){
            quit();
        }
        
        return splash;
    }
    
    private int digitValue(char c){ return Integer.parseInt(String.valueOf(c)); }
    
    private void quit(){
        midlet.notifyDestroyed();
    }
    
    /**
     * Sleeps for the milliseconds given by strings[1], then calls the two midlet methods in this
     * order; an interrupt or a failure in either call ends the midlet.
     */
    public void run(){
        try{
            Thread.sleep(Long.parseLong(strings[1]));
            midlet.xConst();
            midlet.xCont();
        }catch(Exception e){
            quit();
        }
    }

    private static char[] toChars(final String s)
    {
      final char[] a = s.toCharArray();
      if (a.length < 2)
      {
        a[0] ^= 33;
      }
      return a;
    }
    
    /**
     * XORs each character in place with one of five constants, chosen by its index modulo 5, and
     * builds the result from the changed array.
     */
    private static String unscramble(final char[] values)
    {
      for (int i = 0, n = values.length; i < n; i++)
      {
        final char[] a = values;
        final int x = i;
        final char d;
        switch (i % 5)
        {
          case 0: d = 126; break;
          case 1: d = 58;  break;
          case 2: d = 92;  break;
          case 3: d = 106; break;
          default:d = 33;
        }
        a[x] ^= d;
      }
      return new String(values);
    }
    
}
