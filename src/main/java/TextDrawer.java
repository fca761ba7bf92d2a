/*
 * Draws rich text from an array of segments and wraps words to a width. A String is laid out word
 * by word, a Font changes the font, an int[] pair changes colour or alignment, an Image followed
 * by an int[] of region values is drawn inline, and a nested Object[] is drawn recursively. The
 * layout position lives in static fields, so pendingX carries a partly filled line from one
 * segment to the next. drawText resets those fields before starting, and the result is the height
 * used.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextDrawer
{
    // TODO Hardcoded max buffer size. Should be static final and changable from elsewhere if needed
    public static int charBufferSize = 200;
    /**
     * Shared scratch buffer for one span of text. It is allocated lazily and replaced by a larger
     * one whenever a span does not fit.
     */
    private static char[] charBuffer = null;
    
    /**
     * Offset from x where the next content continues on the current line; 0 means a fresh line.
     */
    private static int pendingX;
    private static int offsetY;
    
    /**
     * Sizes the buffer for as many 'i' characters of the current font as fit in width, plus 10.
     * For example, 240 pixels with a 3 pixel 'i' gives 90.
     */
    public static final void initBuffer(Graphics g, int width) {
        charBufferSize = (width/g.getFont().charWidth('i'))+10;
        System.err.println("charBufferSize = "+charBufferSize);
        //Forces the buffer to be reallocated with the new size
        charBuffer = null;
    }
    
    /**
     * Builds the two-value segments that drawSegments reads: pair(1, colour) sets the colour, and
     * pair(2, anchor) sets the anchor and alignment.
     */
    public static int[] pair(int t, int u) {
        return new int[]{t,u};
    }
    
    
    
    public static int drawText(Graphics g, Object[] data, int x, int y, int width, int anchor) {
        offsetY=0;
        pendingX=0;//TODO verify that implied alignments works.
        return drawSegments(g,   data,   x,   y,   width,   anchor);
    }
    
    /**
     * Walks the segments in order until reading past the end throws
     * ArrayIndexOutOfBoundsException; null entries are logged and skipped. Returns the distance
     * from the starting y to the bottom of the current line.
     */
    private static int drawSegments(Graphics g, Object[] segments, int x, int y, int width, int anchor) {
        Object obj = null;
        int i = 0, last=0, a = 0, b=0;
        Font font = g.getFont();
        StringBuffer sb=new StringBuffer();
        char[] chars= getCharBuffer();
        char current = '\0';
        int startline = y;//Start y-coord of this subpart
        int align = 0;//horizontal offset from the current alignment
        int lineheight = font.getHeight();
        
        try {
            while (true)
            {
                try{
                    if((obj = segments[i++])==null) {
                        System.out.println("Oj, nu var obj == null i vText.doDraw");
                        continue;
                    }
                }
                catch(ArrayIndexOutOfBoundsException e) {
                    break;
                }
                if (obj instanceof String)
                {
                    
                    try {
                        sb.delete(0, sb.length());
                    }
                    catch(Exception e) {
                    }
                    
                    sb.append((String)obj);
                    last = a = b = current = 0;
                    
                    if (sb.length()>0)
                    {
                        // Each space, newline or end of string (read as 0) closes the span from a
                        // to b and tests it against the line. Example with 10 pixel characters,
                        // width 100 and pendingX 0: in "aa bb" the space records last = 2, and the
                        // end measures 50, draws all five characters and leaves pendingX at 50 for
                        // the next segment.
                        while (true)
                        {
                            
                            try {current = sb.charAt(b);} catch(IndexOutOfBoundsException e) {current = 0;}
                            if (current==32||current=='\n'||current=='\0')
                            {
                                try{
                                    // The buffer grows when a span does not fit it.
                                    int length=b-a;
                                    if (length > chars.length) {
                                        chars = charBuffer = new char[length];
                                    }
                                    try{
                                        sb.getChars(a, b, chars, 0);
                                    }
                                    catch(Exception e){
                                    }
                                    int tempx = font.charsWidth(chars, 0, length)+pendingX;
                                    // An overflowing span with no earlier break point cannot be
                                    // split, so any text pending on this line pushes it to the
                                    // next line instead.
                                    if (tempx>width) {
                                        if (last<=a)
                                        {
                                            if(pendingX!=0) {
                                                tempx-=pendingX;
                                                pendingX=0;
                                                y += lineheight;
                                            }
                                        }
                                    }
                                    
                                    //Länge på nuvarande line.
                                    if ((current==0||current=='\n')&&tempx<=width)
                                        last=b;
                                    
                                    //last bör ha värdet på sista spets i raden:
                                    if ((last>(a+1))&&(current=='\n'||current=='\0'||tempx>width))
                                    {
                                        //fixa radbryt
                                        int linebreak=0;
                                        if(chars[last-a-1]=='\r')
                                            linebreak=1;
                                        
                                        g.drawChars(chars, 0, last-a-linebreak, x+pendingX+align, y + offsetY, anchor);
                                        
                                        // a and b jump past the break point. With width 40, "aa
                                        // bbb" overflows at its end, so "aa" is drawn, a becomes
                                        // 3, and "bbb" is drawn on the next line when the end is
                                        // reached again.
                                        a=b=last+1;
                                        if(tempx<=width&&current!=10)
                                            pendingX=tempx;
                                        else {
                                            pendingX=0;
                                            y += lineheight;
                                        }
                                        // Any non-zero value works here: it keeps the
                                        // end-of-string check below from stopping the scan while
                                        // text after the drawn line remains.
                                        if (tempx>width) current=118;
                                    }
                                    else
                                    {
                                        if (current==32) {
                                            last=b;
                                        }
                                    }
                                }catch(Exception e) {
                                    System.out.println("start = "+a+" last = "+last+" current = "+b+""+"sb.length = "+(sb.length())+""+sb.toString()+""+( (String) obj)+""+i);
                                    e.printStackTrace();
                                }
                            }
                            if (current==0)
                                break;
                            
                            b++;
                        }
                    }
                }
                else if(obj instanceof Font)
                {
                    font = (Font) obj;
                    g.setFont(font);
                    lineheight = font.getHeight();
                }
                else if(obj instanceof int[])
                {
                    try{
                        int[] ref=(int[]) obj;
                        if(ref[0]==1)
                            g.setColor(ref[1]);
                        else if (ref[0]==2)
                        {
                            // align shifts text and nested parts by 0, half of width, or width for
                            // a left, centred or right anchor.
                            anchor=ref[1];
                            if ((anchor&Graphics.LEFT)!=0)
                                align=0;
                            else if ((anchor&Graphics.HCENTER)!=0)
                                align=width>>1;
                            else if((anchor&Graphics.RIGHT)!=0)
                                align=width;
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                else if(obj instanceof Image)
                {
                    
                    Image image = (Image)obj;
                    // An Image must be followed by an int[] of source x, y, width, height and
                    // transform. pendingX then advances by the whole image width, not the region
                    // width, and images are never wrapped.
                    int[] tmp = (int[]) segments[i++];
                    g.drawRegion(image, tmp[0], tmp[1], tmp[2], tmp[3], tmp[4], x+pendingX, y + offsetY, anchor);
                    pendingX+=image.getWidth();
                }
                else if(obj instanceof Object[])
                {
                    int c = g.getColor();
                    // The part returns its height, down to the foot of its last line, and the
                    // text goes on from that line.
                    y += drawSegments(g, (Object[])obj, x+align, y, width, anchor) - g.getFont().getHeight();
                    g.setFont(font);
                    g.setColor(c);
                    
                }
                
            }
        }
        catch(Exception e) {
            // Running past the end, including an Image with no region array after it, ends the
            // walk silently; other errors are printed.
            if (!(e instanceof ArrayIndexOutOfBoundsException))
                e.printStackTrace();
        }
        // Example: text that wraps once moves y down one line height, so the result is two line
        // heights.
        return (y-startline)+lineheight;
    }
    
    
    private static final char[] getCharBuffer() {
        if (charBuffer == null) {
            charBuffer = new char[charBufferSize];
        }
        return charBuffer;
    }
    
}
