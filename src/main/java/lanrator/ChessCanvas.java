package lanrator;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class ChessCanvas extends FullCanvas
{
  public boolean active = true;
  public boolean needsClear = true;
  public boolean needsRepaint = true;
  
  // Variables used for resource reading
  InputStream    resourceStream;
  byte[]         readBuffer;
  int            readPos = 0, bufferCount = 0, bufferOffset = 0;
  public boolean endOfFile = false;
  
  Font currentFont = null; 			// The current font
  int  lastIndex;
  static final int MAX_ITEMS  = 100;

  public long frameDebt;
  public long frameStartTime;
  public boolean ready;

  //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
  // Application protection
  //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++  
  public boolean hidden = false;
  public String  productId = "000";

  //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
  // Text printing optimization
  //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++  
  String[] textLines  = new String[20];
  int   [] textFlags  = new int   [20];
  int   [] textColors = new int   [20];
  int   [] textX      = new int   [20];
  int   [] textY      = new int   [20];
  int   [] textKinds  = new int   [20];
  
  int   [] clipLeftX  = new int   [20];
  int   [] clipTopY   = new int   [20];
  int   [] clipWidths = new int   [20];
  int   [] clipHeights= new int   [20];
  
  int    textCount    = 0; 
  
  //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
  // Random number generator
  //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
  Random random = new Random();
  
  int tickCount =0;
  int stepCount =0;
  int moveCount =0;
  int moveIndex =0;
  
  //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
  // 3-D
  //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
  public Random   randomSource = new Random();
  
  //  3D variables 
  public int     cameraX, cameraY, cameraZ;
  public short   projScaleX, projScaleY, perspectiveDepth, perspectiveBase;
  public int     projWidth, projHeight;
  public short   centerX, centerY;
  public int     projectedPoint[]= new int[2];
  
  //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
  // Page system variables
  //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
  int stackX[] = new int[8], stackY[] = new int[8], stackType[] = new int[8], stackValue[] = new int[8], stackFlags[] = new int[8], stackLevel[] = new int[8];
  int stackCodes[] = new int[16];
  
  int boardCells[]       = new int[361];
  int boardCellOwners[]  = new int[361];   
  
  String statusText="";
  
  boolean started = true;
  
  //------------------------------
  // Graphics variables           
  //------------------------------ 
  int    focusIndex = 0; 
    
  Class selfClass = this.getClass();
  
  //------------------------------
  // Control variables
  //------------------------------
  public boolean paused = false; 			 // Supend/unsuspend for pause

  //------------------------------
  // Screen info variables      
  //------------------------------
  public Graphics backBuffer;
  public Image    backImage; 				//The back buffer for double buffering
  
  //  A few variables to figure out the size of the window
  public int offsetX; 					// The offset of the drawing area on the screen
  public int offsetY;
  public int areaWidth;
  public int areaHeight;
  
  public int screenWidth; 						// The entire screen width and height
  public int screenHeight;
  public int clipStartX = 0; 					// The current clip area
  public int clipEndX; 
  public int clipStartY; 
  public int clipEndY;
  
  //------------------------------   
  // Key binding through event capture
  //------------------------------ 
  private volatile boolean[] keyDownMain = new boolean[100];	// The game keys
  private volatile boolean[] keyDownAlt = new boolean[100]; 	// The alternate keys
  public int pendingKey = 0;
  
  //------------------------------
  // Graphics varaibles
  //------------------------------
  public Image[] images = new Image[500];
  public Image[] sprites = new Image[100];

  //------------------------------   
  // Methods 
  //------------------------------  
  public void init() 
  {
    areaWidth  = 176;
    areaHeight = 208;

    screenWidth = getWidth(); 						// Get the entire true screen width and height
    screenHeight = getHeight();
    
    if(screenHeight == 146) screenHeight = 160;
    
    // Make sure the areaWidth and areaHeight are no greater than the screen size
    if(screenWidth <= areaWidth) areaWidth = screenWidth;  
    if(screenHeight <= areaHeight) areaHeight = screenHeight;
    
    // Calculate the offsets
    offsetX  = (screenWidth-areaWidth)>>1;
    offsetY  = (screenHeight-areaHeight)>>1;
    
    // Set the clip area
    clipStartX = 0;
    clipEndX = areaWidth;
    clipStartY = 0;
    clipEndY = areaHeight;

    backImage = Image.createImage(areaWidth, areaHeight); 	// create an image to use for double buffering
    backBuffer = backImage.getGraphics();		// Use the image's graphics object as the backBuffer

    backBuffer.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL)); // Set the default font
    selectFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    // 3D camera position and parameters
    cameraX      = 0;           cameraY      = 1000;       cameraZ   = -1000;
    projScaleX      = 1000;        projScaleY      = 1000;
    perspectiveDepth = 48;          perspectiveBase = 9500;
    centerX       = (short) ((areaWidth>>1) -1);     centerY = (short) ((areaHeight>>1) -5);


    random.setSeed(System.currentTimeMillis());  
  }

  void selectFont( int face, int style, int size)
  {
    // Executed after every font change
    currentFont = Font.getFont(face, style, size);
    backBuffer.setFont(currentFont);
  }   

  //------------------------------
  // Extract the given '#'-separated field from a string
  //------------------------------
  String splitField(String aString, int field)
  {
    int i;
    
    int start = 0;
    int fieldCount = 0;
    int end = 0;

      
    // Fields are numbered from 1 and -1 means the whole string. Example: "a#b#c" gives "b" for
    // field 2 and "c" for field 3; field 0, a field past the end, or an empty string gives "".
    if(field == -1) return aString;

    for(i = 0; i < aString.length(); i++)
    {
	if((aString.charAt(i) == '#') || (i == aString.length()-1))
	{
	    fieldCount++;
	    if(field == fieldCount) 
	    {
		if(i == aString.length()-1) return aString.substring(start, i+1); 	// Because substring function will be off by one otherwise
		else return(aString.substring(start, i));
	    }
	    start = i+1;
	}
    }
  
    return("");
  }
 
  //------------------------------
  // Get the modified character.
  //------------------------------
  char toLatin1Char(char origChar)
  {
    byte[] auxByte = new byte[1];
    char rtnChar = origChar;
    auxByte[0] = (byte)origChar;

    // The cast keeps only the low 8 bits, so only chars that come from negative bytes reach the
    // table; zero and unlisted negative values come back unchanged.
    if(auxByte[0] > 0) 
    {
      return rtnChar;
    } 
    else  
    {
      if(auxByte[0] == -02) return 'Þ'; // 222 In decimal
      if(auxByte[0] == -03) return 'ý';
      if(auxByte[0] == -04) return 'ü';
      if(auxByte[0] == -05) return 'û';
      if(auxByte[0] == -06) return 'ú';
      if(auxByte[0] == -07) return 'ù';
      if(auxByte[0] == -10) return 'ö';
      if(auxByte[0] == -11) return 'õ';
      if(auxByte[0] == -12) return 'ô';
      if(auxByte[0] == -13) return 'ó';
      if(auxByte[0] == -14) return 'ò';
      if(auxByte[0] == -15) return 'ñ';
      if(auxByte[0] == -16) return 'ð';
      if(auxByte[0] == -17) return 'ï';
      if(auxByte[0] == -18) return 'î';
      if(auxByte[0] == -19) return 'í';
      if(auxByte[0] == -20) return 'ì';
      if(auxByte[0] == -21) return 'ë';
      if(auxByte[0] == -22) return 'ê';
      if(auxByte[0] == -23) return 'é';
      if(auxByte[0] == -24) return 'è';
      if(auxByte[0] == -25) return 'ç';
      if(auxByte[0] == -26) return 'æ';
      if(auxByte[0] == -27) return 'å';
      if(auxByte[0] == -28) return 'ä';
      if(auxByte[0] == -29) return 'ã';
      if(auxByte[0] == -30) return 'â';
      if(auxByte[0] == -31) return 'á';
      if(auxByte[0] == -32) return 'à';
      if(auxByte[0] == -33) return 'ß';

    }  
    return rtnChar; 
  }

  //------------------------------
  // Change whole string for special characters.
  //------------------------------
  String toLatin1String(String fromString)
  {
    String toString = "";
    char latin1Char;
    int i = 0;

    for(i = 0; i <= fromString.length() - 1; i++)
    {
      latin1Char = toLatin1Char(fromString.charAt(i));
      toString = toString + String.valueOf(latin1Char);
    }
		
    return (toString);
  }
  
  //------------------------------
  // Determine breaks for strings 
  //------------------------------
  String wrapLine(String aString, int pixels)
  {
    int i = 0;
    int lastSpace = 0;
  
    for(i = 0; i < aString.length(); i++)
    {
	if((aString.charAt(i) == ' ') | (aString.charAt(i)== '.') | (i == aString.length() - 1))
	{
	    // Widths are measured on the text before each space, '.' or last char, and the cut keeps
	    // the break character. If the first word is already too wide, lastSpace is still 0 and
	    // only one char is returned, so the caller advances one char at a time.
	    if (textWidth(aString.substring(0, i)) > pixels)	return(aString.substring(0, lastSpace+1));
	    lastSpace = i;
	}
    }
	
    return(aString);
  }
	
  //------------------------------
  // Read a resource file, wrap its lines to the given width and
  // return the requested field of the requested line
  //------------------------------
String loadTextLine(String fileName, int line, int field, String subStrings[], int headIndex, int pixels)
	{
		int index = headIndex;
		String oneString;
		
		//  Parse through to represent the string for printing onto the screen
		openResource(fileName);
		while(!endOfFile)
		{
			oneString = readLine();
			// A last line without '\r' is still kept, while the empty read that follows the final
			// "\r\n" is skipped.
			if(!endOfFile || oneString.length() > 0)
			{
				oneString = toLatin1String(oneString);
				
				// Each wrapped piece takes its own slot, so line counts slots starting at
				// headIndex, not lines of the file; subStrings must be large enough for every
				// piece up to line.
				while (textWidth(oneString) > pixels)
				{
					subStrings[index] = wrapLine(oneString, pixels);
					oneString = oneString.substring(subStrings[index].length(), oneString.length());
					index++;
					
				}
				
				subStrings[index] = oneString;
				if(line == index)
				{
					closeResource();
					lastIndex = index;
					// lastIndex is the slot of the returned line; when line is never reached it is
					// one past the last filled slot and "" is returned.
					return splitField(subStrings[index], field);
				}
				index++;
			}
			
		}
		
		closeResource();
		lastIndex = index;
		return "";
	}

  int textWidth(String inString)
  {
      return currentFont.stringWidth(inString);
  }

  //------------------------------
  // Reading text file
  //------------------------------
public void openResource(String filename)
{

  
  readBuffer = new byte[1024];
  resourceStream = null; // initialise
  resourceStream=getClass().getResourceAsStream(filename);
  
  endOfFile = false;
  readPos = 0;
  bufferCount = 0;
  bufferOffset = 0;
}
  
public void closeResource()
{
  try 
  {
    if(resourceStream != null) resourceStream.close();
    // endOfFile is cleared on close, so it only describes the stream while it is open.
    endOfFile = false;

  }
  catch(IOException e) 
  {
    System.out.println("Can't close file");
  }


}
  
  public int readByte() {
	  int bytesRead;
    readPos++;

	  if(readPos > bufferCount) // End of buffer reached
	  {
      
      try
		  {
			 // If the resource was not found, resourceStream is null and the NullPointerException
			 // is caught below, so a missing file reads as empty.
			 bytesRead = resourceStream.read(readBuffer);
			 // 65535 serves as the end marker because bytes come back signed, in -128..127, so no
			 // data byte can equal it.
			 if(bytesRead == -1) return 65535;
		  }
		  catch(Exception e) 
      {
		   System.out.println("Can't read");
        return 65535;
      }
		  bufferCount+= bytesRead;
	    bufferOffset = bufferCount - bytesRead;
  	}
	  
	  // readPos counts bytes taken from the whole stream and bufferOffset is the stream position
	  // where the current buffer starts. Example: after a first read of 1024 bytes, readPos 1025
	  // triggers a second read; if it returns 300, bufferCount becomes 1324, bufferOffset 1024,
	  // and the index is 1025-1024-1 = 0.
	  return readBuffer[readPos - bufferOffset - 1];
  }

public String readLine()
{
  // Read a line from the file until a carriage return is encountered
  String oneLine = "";
  int code=0;
  char c=0;
  
  while((c != '\r') && (code != 65535))
  {
    code =  readByte(); // read in a byte
    if(code == 65535) endOfFile = true;
    // Bytes with the high bit set become chars 0xFF80..0xFFFF here; toLatin1Char casts them back
    // to negative bytes to map them.
    c = (char)(byte)code; 

    // Append the read character to the string (except carriage return)
    if((c != '\r') && (code != 65535)) oneLine = oneLine + String.valueOf(c); 
  }
  
  // Remove the \n from \r\n (MS-DOS text files)
  // Discard the returned char
  readByte();
  
  return oneLine; // the one line string
  
}

  //------------------------------
  // Queue a text string for display
  //------------------------------
  public void drawText(int kind, int x, int y, String text, int alignH)
  {
    if (!ready) return;
    
    int align = 0;
    
    if((kind == 1) & hidden) return;
    // Text whose top is at or below the area bottom, or 15 or more pixels above it, is dropped.
    // alignH other than -1, 0 or 1 leaves the anchor at 0.
    if((y < areaHeight) & (y > -15) )
    {    
    
      if(alignH == 1 ) align = Graphics.LEFT | Graphics.TOP;
      if(alignH == 0) align = Graphics.HCENTER | Graphics.TOP;
      if(alignH == -1) align = Graphics.RIGHT | Graphics.TOP;
      
      textKinds[textCount]  = kind;
      // Positions and clip are stored in screen coordinates, and the clip and colour are taken
      // from the back buffer at call time, not at paint time.
      textX[textCount]      = x+offsetX;
      textY[textCount]      = y+offsetY;
      textLines[textCount]  = text;
      textFlags[textCount]  = align;
      textColors[textCount] = backBuffer.getColor();
      
      clipLeftX[textCount]   = backBuffer.getClipX()+offsetX;
      clipTopY[textCount]    = backBuffer.getClipY()+offsetY;
      clipWidths[textCount]  = backBuffer.getClipWidth();
      clipHeights[textCount] = backBuffer.getClipHeight();

      textCount++;
      // The queue holds 20 entries; once full, every further call overwrites the last entry.
      if(textCount > 19) textCount = 19;
    }
  } 


    //------------------------------
  // Load a bitmap image
  //------------------------------
  public void loadImage(int index, String filename)
  {
    try 
    {
      images[index] = Image.createImage(filename.toLowerCase());
      System.out.println(filename.toLowerCase()+"...OK");

    } 
    catch (java.io.IOException e) 
    {    
	    try 
	    { 
        
	      images[index] = Image.createImage(filename.toLowerCase()+".gif");
	      System.out.println(filename.toLowerCase()+".gif...OK");
	    } 
      catch (java.io.IOException e1) 
      { 
	      try 
	      {
	        images[index] = Image.createImage(filename.toLowerCase()+".png");
	        System.out.println(filename.toLowerCase()+".png...OK");
	      } catch (java.io.IOException e2) 
        { 
          try 
          {
            images[index] = Image.createImage(filename.toLowerCase()+".jpg");
            System.out.println(filename.toLowerCase()+".jpg...OK");
          } catch (java.io.IOException e3) 
          {
            System.out.println("LoadBob Failed: "+filename.toLowerCase());
          } 
        }
      }
    }
  }
  
  //------------------------------
  // Display bob
  //------------------------------
  public void drawImageTopLeft(int index, int x, int y)
  {
    if (!ready) return;
    try
    {
      backBuffer.drawImage(images[index], x, y, Graphics.LEFT | Graphics.TOP);
    } 
    catch(java.lang.Exception e) 
    {
      System.out.println(""+index+"Bob Null");
    } 
  }

  public void drawImageCentered(int index, int x, int y)
  {
    if (!ready) return;
    try
    {
      backBuffer.drawImage(images[index], x, y, Graphics.HCENTER | Graphics.VCENTER);
    } 
    catch(java.lang.Exception e) 
    {
      System.out.println(""+index+"Bob Null");
    }
    
  }


  //------------------------------
  // Draw the game graphics 
  //------------------------------
protected void paint(Graphics g) 
  {

    if(needsClear&needsRepaint) 
    {
      // The first repaint blacks out the whole screen, including the border outside the centred
      // area, and asks for one more repaint to draw the content.
      g.setClip(0, 0, getWidth(), getHeight());
      g.setColor(0x000000);
      g.fillRect(0, 0, getWidth(), getHeight());
      repaint();
      needsClear = false;
    }
    
    if((ready) && (needsRepaint))
    { 
      needsRepaint = false;
      // Queued text is drawn onto the screen Graphics after the back image, so it never lands in
      // the back buffer and has to be queued again every frame.
      g.drawImage(backImage, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
     
      //  Draw the text
      drawQueuedText(g);
     
      textCount = 0;
      
    } 
  }
  
public void drawQueuedText(Graphics g) 
{
  // Draw the text
  g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
  for(int i=0; i<textCount; i++)
  {
    g.setClip(clipLeftX[i],clipTopY[i],clipWidths[i],clipHeights[i]);
    // Kind 1 gets a black shadow one pixel down and right, and is suppressed entirely while hidden
    // is set.
    if(textKinds[i] == 1) { g.setColor(0x000000); g.drawString(textLines[i], textX[i]+1,textY[i]+1,textFlags[i]);}
    g.setColor(textColors[i]);
    g.drawString(textLines[i], textX[i],textY[i],textFlags[i]);
  }
  g.setClip(0,0,screenWidth,screenHeight);
}
  //------------------------------
  // Math extra
  //------------------------------
  public long mod( long x, long y)
  { 
    // Modulo that is never negative
    long z = x - ((int) (x/y))*y;
    if(z < 0) z += y;
    return(z);
  }
  
  public int sign(int value)
  {
    if(value > 0) return 1;
    if(value < 0) return -1;
    return 0;
  }
  public int abs(int value)
  {
    return Math.abs(value);
  }
  

  //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
  // Event capture mode
  //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++  
  
  //------------------------------
  // Reset the keys 
  //------------------------------
  public void resetKeys()
  {
    for (int i = 0; i < keyDownMain.length; i++)
    {
      keyDownMain[i] = false; 
    }
    
    for (int i = 0; i < keyDownAlt.length; i++)
    {
      keyDownAlt[i] = false; 
    }
    
    // Don't forget to change these in the keyRelease and keyPressed event handlers
  }
  
  
  //------------------------------
  // Return true if the key is down.
  //------------------------------
  public boolean isKeyDown(int key)										
  {
    // Negative key codes are stored by magnitude in keyDownAlt. Only -99..99 fit; outside that
    // range this method and releaseKey throw ArrayIndexOutOfBoundsException.
    if (key >= 0)
      return keyDownMain[key];
    else
      return keyDownAlt[-key];
		
  } 
  
  //------------------------------
  // Key Released
  //------------------------------
  protected void keyReleased(int key)
  {
    // Codes out of range are ignored here, so they never read as pressed.
    if (key >= keyDownMain.length || -key >= keyDownAlt.length) return;
    if (key >= 0)  keyDownMain[key] = false;
    else keyDownAlt[-key] = false;
  }
  
  //------------------------------
  // Key Pressed
  //------------------------------
  protected void keyPressed(int key)
  {  
    if (key >= keyDownMain.length || -key >= keyDownAlt.length) return;
    if (key >= 0) keyDownMain[key] = true;    
    else keyDownAlt[-key] = true; 
  }
  
  //------------------------------
  // Key Released for a particular key
  //------------------------------
  public void releaseKey(int key)
  {
    if (key >= 0)  keyDownMain[key] = false;
    else keyDownAlt[-key] = false; 
  }
  
  // consumes all key events that are pending
  public void clearKeys(){
    for(int i=0;i<keyDownMain.length;i++)	keyDownMain[i]=false;
    for(int i=0;i<keyDownAlt.length;i++)	keyDownAlt[i]=false;
   }

  // consumes a specific key event
  public void waitKeyRelease(int key){
    // while dpad button is pushed
    while (isKeyDown(key)) {}
  }

  // consumes all pressed keys
  public void waitAllKeysReleased(){
    // Covers every storable code, -99 through 99.
    for (int i=-keyDownAlt.length+1;i<keyDownMain.length;i++)  waitKeyRelease(i);
  }

  // start the frame timing and enable drawing
  public void startFrame()
  {
    frameStartTime=System.currentTimeMillis();
    ready=true;
  }

  // delay is in milliseconds - used externally to pace main thread by the desired
  // fps.  If we are "ahead" of our intended timing, enter a delay.
  // frame debt keeps track of unused delay, and will skip the next several delay periods, if needed
  public void waitFrame(int desiredDelay)
  {
      long timeNow = System.currentTimeMillis();
      long actualDelay = (timeNow - frameStartTime);
      // Debt is positive while frames run faster than desiredDelay. Example: with 50 ms, a 30 ms
      // frame adds 20 and busy-waits about 20 ms; an 80 ms frame adds -30 and clears ready, so the
      // drawing calls skip the next frame.
      frameDebt += desiredDelay - actualDelay;

      if (frameDebt>0)
      {
        if (ready)
        {
          // as we are "ahead" of our desired fps, enter a holding pattern
          long totalDelay = 0;

          // This spins on the clock rather than sleeping, so the thread stays busy for the whole
          // wait.
          while (frameDebt-totalDelay > 0)
            totalDelay = System.currentTimeMillis() - timeNow;

          frameDebt-=totalDelay;
        }
        ready = true;
      }
      else
      {
        ready = false; // set state so graphics won't be updated, but game will continue
        // Once more than eight frames behind, e.g. below -400 with a 50 ms delay, the debt is
        // forgiven so drawing resumes instead of being skipped indefinitely.
        if (frameDebt < -(8*desiredDelay))
        {
          // reset whenever we are far behind
          ready = true;
          frameDebt = 0;
        }
      }
      frameStartTime= System.currentTimeMillis();
  }

  // Copy the back buffer to the screen
  public void flushScreen()
  {
    if (!ready) return;
    needsRepaint = true;
    repaint(offsetX, offsetY, areaWidth,  areaHeight);
    // serviceRepaints blocks until paint has run, so the queued text is drawn and textCount reset
    // before this returns.
    serviceRepaints();
  }
	
  //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
  // 3D method
  //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++        
  public int[] project( int x, int y, int z, int flag)
  {
  int   dx, dy, dz;
  
  //  Set the projection depth variables
  projWidth = areaWidth;          projHeight = areaHeight;
  // These overwrite the camera values set in init on every call, so the init values only apply
  // until the first projection.
  projScaleX = 3000;        projScaleY = 5000;
  perspectiveDepth = 60;    perspectiveBase = 9500;
  cameraX      = 0;           cameraY      = 13500;                    
  cameraZ      = -24000;        
    
  //  Project the point onto the screen
  dx    = x-cameraX;
  dy    = y-cameraY;
  dz    = z-cameraZ;
        
  // (dz*60)/10 is exactly 6*dz, so the divisor 6*dz+9500 is never zero for whole numbers but turns
  // negative once dz <= -1584, i.e. z <= -25584, which mirrors the point.
  projectedPoint[0] = ((dx*projScaleX)   / (((dz*perspectiveDepth)/10 + perspectiveBase))) + (projWidth>>1)-1; 
  projectedPoint[1] = (-(dy*projScaleY/ (((dz*perspectiveDepth)         /10 + perspectiveBase)))) + (projHeight>>1)
					  -450;
    
  // The same array is returned every time; copy both values before projecting another point.
  return projectedPoint; 
  }

  
  //------------------------------
  // Fill a rectangle 
  //------------------------------
  public void fillBox(int x, int y, int boxWidth, int boxHeight)
  {
    if (!ready) return;
    backBuffer.fillRect(x, y, boxWidth, boxHeight);
  }
  
  //------------------------------
  // Draw a rectangle outline
  //------------------------------
  public void drawBox(int x, int y, int boxWidth, int boxHeight)
  {
    if (!ready) return;
    backBuffer.drawRect(x, y, boxWidth, boxHeight);
  }

  public ChessCanvas() {}

// return if the user hits the ok key or the center key
private boolean isConfirmPressed()
{
  // detect enter key hits
  if (isKeyDown(-5)) {releaseKey(-5); return true;}
  if (isKeyDown(5)) {releaseKey(5); return true;}
  if (isKeyDown(32)) {releaseKey(32); return true;}   // space
  if (isKeyDown(13)) {releaseKey(13); return true;}   // enter
  // Unlike the other keys, star blocks until it is physically released.
  if (isKeyDown(KEY_STAR)) {waitKeyRelease(KEY_STAR); return true;}
  return false;
}

  //------------------------------
  // Set the AppCode
  //------------------------------  
public void initProtection( String pID)
{

    Object DummyCatcher = null;
    
    // Set product ID
    productId = pID;
    
    System.out.println("Your product id is "+productId);
    // Create protection RMS if it doesn't exist
    RecordStore prRMS;
    try{
        // The "PR" store holding any record is what isUnlocked reads as registered; here it is
        // only created, empty.
        prRMS = RecordStore.openRecordStore("PR"+productId, true);      // Open protection RMS (create it if doesn't exist)
      }
    catch (Exception ex) { System.out.println("Protection Error: Creating Program Registration RMS Data"); return; }
    
    // Close protection RMS (careful to synchronise reading and writing !)
    try{
      prRMS.closeRecordStore();
    }
    catch (Exception ex) { System.out.println("Protection Error: Cannot close RMS data"); }

    // Create AppCode RMS
    RecordStore acRMS;
    try{
        acRMS = RecordStore.openRecordStore("PAC"+productId, true); // Open AppCode RMS (create it if doesn't exist)
      }
    catch (Exception ex) { System.out.println("Protection Error: Creating AppCode RMS Data"); return; }
    
    // Initialize AppCode RMS
    if (countRecords(acRMS) == 0)
    {
      String AppCode = generateAppCode(productId);              // Get new AppCode
      System.out.println("AppCode created ("+AppCode+")");
      try
      {
        writeRecord(AppCode, acRMS);           // Write AppCode
      }
      catch (Exception ex) { System.out.println("Protection Error: Cannot write AppCode"); return; }
    }
    
    // Close RMS (careful to synchronise reading and writing !)
    try{
      acRMS.closeRecordStore();
      }
    catch (Exception ex) { System.out.println("Protection Error: Cannot close RMS data"); }   
}


//------------------------------
// Return record count of an RMS
//------------------------------
private int countRecords( RecordStore rmsData)
{
      int count = -1;
        try
  {
    count = rmsData.getNumRecords(); // Get number of records in RMS
  }
    catch (Exception ex)
  {
    System.out.println("RMS error: Cannot check number of records");
  }
      return count;
}

//------------------------------
// Write string of bytes (AppCode)
//------------------------------
private void writeRecord( String stringOfBytes, RecordStore rmsData) throws Exception
 {
       byte[] byteArray = new byte[stringOfBytes.length()];
       // Uses the platform default encoding; the AppCode is plain digits, so that makes no
       // difference here.
       byte[] bytes = stringOfBytes.getBytes();
       rmsData.addRecord( bytes, 0 , bytes.length);
}

//------------------------------
// Read the last record as a string
//------------------------------
private String readLastRecord(RecordStore rmsData) throws Exception
{
       String input="";        
         byte[] output= new byte[150];
       // Reads the record whose ID is one below the next ID, which is the most recent record
       // added; each byte is cast to char as a signed value.
       output = rmsData.getRecord(rmsData.getNextRecordID()-1);   

         for(int i=0; i<output.length; i++)
         input=input+(char)output[i];

         return(input);
}

//------------------------------
// Random generator
//------------------------------
private long randomBelow( long max)
{
      long index=0;
      long theSeed=2147483647;   
      long tirage = random.nextInt();
   
      if(tirage<0) tirage=-tirage;
      // Scales |nextInt| into 0..max inclusive; max itself comes back only when nextInt returns
      // one of the two extreme int values.
      return (max*tirage/theSeed);
}

//------------------------------
//Test and convert one byte to char
//------------------------------
private char digitToChar(byte value) 
{
     // NOTE: AppCode BYTECODE must be lower than Ascii conversion (48)
     if(value<=9) return((char)(48+value));
     else  
     {
         System.out.println("Conversion error: wrong bytecode");
         return('?');
     }
}

//------------------------------
// Convert char to bytecode
//------------------------------
private byte charToDigit(char value) 
{
     byte theByte = (byte)value;
     // Any char outside '0'..'9' gives -1.
     if(theByte>=48 & theByte<=57) return((byte)(theByte-48));
     else 
     {
         System.out.println("Conversion error: '"+value+"' is a wrong char");
         return(-1);
     }
}

//------------------------------
//Generate AppCode
//------------------------------
private String generateAppCode( String appID)
{
       int control=0;  
       String AppCode="";
       byte appValue;

       // SECURITY TEST
       if(appID.length()!=3)      System.out.println("GenerateAppCode Error: invalid application id!!!");
       
       // The code is 7 chars: the 3-char id, three random digits, then a check digit. Example: id
       // "123" with digits 4, 5, 6 gives (15 + 6) % 10 = 1, so "1234561".
       AppCode=appID;   // Begin with 3 char application id

       // Generate 3 random numbers with bytecode and last control value
       for(int i=0; i<3; i++)
       {
         appValue=(byte)randomBelow(10);           // Generate a random digit byte less than 10
         control+=appValue;             // Calculate control digit
         AppCode+=digitToChar(appValue);          // Write the new char
       }

       char[] tab=new char[appID.length()];
       tab=appID.toCharArray();
       for(int i=0; i<tab.length; i++)
            control+=charToDigit(tab[i]);         // Add appid value to the control digit
       byte control_byte=(byte)(control%10);  // Mod 10 of the control sum
       AppCode+=digitToChar(control_byte);           // Put the last char

       return(AppCode);
}
  //------------------------------
  // Retrieve application code
  //------------------------------ 
  public String getAppCode() throws Exception
  {
    Object DummyCatcher=null;
    // With false, a store that initProtection has not created makes this throw, and getAppCode
    // passes that to the caller.
    RecordStore acRMS = RecordStore.openRecordStore("PAC"+productId, false); // Reading AppCode RMS
    int recNum = acRMS.getNextRecordID();
    String theCode = readLastRecord(acRMS); // Get AppCode
    acRMS.closeRecordStore();
    return theCode;
  }

  //------------------------------
  // Compute the registration code
  //------------------------------
private  String computeRegCode(String cleCle, String aCode)
{
    byte[] theBaseKey = new byte[cleCle.length()];
    byte[] theCrKey   = new byte[aCode.length()];
    byte[] boxCode    = new byte[16];
    String fixedKey   = "0000000000000000";
    byte[] fixedCode = new byte[16];
    // Too-short input yields "NULL", which the digit-only dialog input can never equal, so
    // registration fails.
    if (cleCle.length()<12) return "NULL";
    if (aCode.length()<7)   return "NULL";
    
    theBaseKey = cleCle.toUpperCase().getBytes();
    theCrKey   = aCode.getBytes();
    fixedCode  = fixedKey.getBytes();
    
    // Location 16 x4 bytes from cleCle
    //   4 x4 bytes from   aCode
    for(int i=0; i< 4; i++)
    {
      // Digits 0..11 of the box code fill three of every four slots; the fourth comes from app
      // code chars 3..6, the random digits and the check digit.
      boxCode[i*4]    = charToDigit((char)theBaseKey[i*3]);
      boxCode[i*4+1]  = charToDigit((char)theBaseKey[i*3+1]);
      boxCode[i*4+2]  = charToDigit((char)theBaseKey[i*3+2]);
      boxCode[i*4+3]  = charToDigit((char)theCrKey[i+3]);
    }
    // Modify with fixedCode
    for(int i=0; i<16; i++)  boxCode[i]= (byte)((boxCode[i]+charToDigit((char)fixedCode[i]))%10);

    // Reduce to an 8 digits code
    String encodedCrCode="";
    // Adjacent slots are summed mod 10. Example: slot values 7 and 5 give the output digit 2, so
    // 16 slots give 8 digits.
    for (int i=0; i<8;i++)    encodedCrCode=encodedCrCode+digitToChar((byte)((boxCode[i*2]+boxCode[i*2+1])%10));

     return encodedCrCode;
}

public boolean isUnlocked() 
{
    boolean unlocked;
    Object DummyCatcher = null;
    
    // Open protection RMS
    RecordStore prRMS;
    try
    {
      prRMS = RecordStore.openRecordStore("PR"+productId, false);
    }
    catch (Exception ex) 
    {
      System.out.println("Protection Error: Unable to access protection RMS Data");
      return false;
    }
    // Any record count other than zero counts as unlocked.
    if (countRecords(prRMS) == 0) unlocked = false; else unlocked = true;
      
    System.out.println("Protection unlocked: "+unlocked);
    
    // Close protection RMS (careful to synchronise reading/writing)
    try
    {
      prRMS.closeRecordStore();
    }
    catch (Exception ex) { System.out.println("Protection Error: Cannot close RMS data"); }
    
    return unlocked;
}

//------------------------------
// Unlock application
//------------------------------
  private void unlock()
  {
    Object DummyCatcher = null;
    // Open protection RMS
    RecordStore prRMS;
    try
    {
      prRMS = RecordStore.openRecordStore("PR"+productId, false);
    }
    catch (Exception ex) 
    {
      System.out.println("Protection Error: Unable to access protection RMS Data");  
      return;
    }
    
    // Write protection data - Can be anything; here we write "Rosalind"
    if (countRecords(prRMS) == 0)
    {
      try{
          writeRecord("Rosalind", prRMS);
         }   
      catch (Exception ex) { System.out.println("Protection Error: Cannot write ProtectionUnlock"); return;   }
    }
    else System.out.println("Application has already been registered");
   
    // Close protection RMS (careful to synchronise reading/writing)
    try{
        prRMS.closeRecordStore();
        }
    catch (Exception ex) { System.out.println("Protection Error: Cannot close RMS data");  }    
  }


private String showDialog(String line1, String line2, boolean askInput)
{
  int cursorWidth = 5;    
  int cursorHeight = 2;
  String userInput = "" ;
  
  // The dialog forces drawing on, since it never calls waitFrame to pace itself.
  ready = true;
  
  int blinkCount = 0;
  
  // This only returns on a confirm key or star; each digit is appended once per press because
  // releaseKey clears it, and pound removes the last digit. In message mode typed digits are
  // gathered but discarded.
  while(true)
  {
    backBuffer.setClip(0,0,areaWidth,areaHeight);
    
    // Rectangle
    backBuffer.setColor(0,0,0);
    backBuffer.fillRect(0,0,areaWidth-1,areaHeight-1);
    backBuffer.setColor(0xFFCC33);
    backBuffer.fillRoundRect(0,0,areaWidth-1,areaHeight-1,10,10);
    
    // Entering a code
    if(askInput)
    {
      backBuffer.setColor(200,200,200);
      backBuffer.fillRoundRect(0,0,areaWidth-1,20,10,10);
      backBuffer.setColor(0xFFFFFF);
      backBuffer.drawLine(0,20,areaWidth,20);
      backBuffer.drawLine(0,21,areaWidth,21);
      
      //Blink text
      if((blinkCount > 100) | (((System.currentTimeMillis()/400 % 2) > 0)))
      { 
        blinkCount++;
        backBuffer.setColor(0xFFFFFF);
        drawText(1, areaWidth>>1, 6, line1, 0);
      }
      
      backBuffer.drawLine(0,20,areaWidth,20);
      backBuffer.drawLine(0,22,areaWidth,22);
      backBuffer.setColor(0xFFFFFF);
      // All dialog text is kind 1, so none of it appears while hidden is set.
      drawText(1, areaWidth>>1, (areaHeight>>1)-(areaHeight>>2)+7, "#  TO DELETE", 0);
      drawText(1, areaWidth>>1, (areaHeight>>1)+4, "*  TO CONFIRM", 0);
      drawText(1, areaWidth>>1, (areaHeight>>1)+(areaHeight>>2), userInput+"-", 0);
    }
    else
    {
      backBuffer.setColor(0xffffff);
      drawText(1, areaWidth>>1, (areaHeight>>1)-(areaHeight>>2), line1, 0);
      drawText(1, areaWidth>>1, (areaHeight>>1)+(areaHeight>>2), line2, 0);
    }
    
    // Rectangle
    backBuffer.setColor(0xFFFFFF);
    backBuffer.drawRoundRect(0,0,areaWidth-1,areaHeight-1,10,10);
    
    // Show painting
    flushScreen();
    
    //Key capture  
    
    if(isKeyDown(KEY_NUM0))
    {
      releaseKey(KEY_NUM0);
      userInput += "0";
    }
    if(isKeyDown(KEY_NUM1))
    {
      releaseKey(KEY_NUM1);
      userInput += "1";
    }
    if(isKeyDown(KEY_NUM2))
    {
      releaseKey(KEY_NUM2);
      userInput += "2";
    }
    if(isKeyDown(KEY_NUM3))
    {
      releaseKey(KEY_NUM3);
      userInput += "3";
    }
    if(isKeyDown(KEY_NUM4))
    {
      releaseKey(KEY_NUM4);
      userInput += "4";
    }
    if(isKeyDown(KEY_NUM5))
    {
      releaseKey(KEY_NUM5);
      userInput += "5";
    }
    if(isKeyDown(KEY_NUM6))
    {
      releaseKey(KEY_NUM6);
      userInput += "6";
    }
    if(isKeyDown(KEY_NUM7))
    {
      releaseKey(KEY_NUM7);
      userInput += "7";
    }
    if(isKeyDown(KEY_NUM8))
    {
      releaseKey(KEY_NUM8);
      userInput += "8";
    }
    if(isKeyDown(KEY_NUM9))
    {
      releaseKey(KEY_NUM9);
      userInput += "9";
    } 
    if (isConfirmPressed()||isKeyDown(KEY_STAR))
    {
      releaseKey(KEY_STAR);
      return userInput;
    }
    if (isKeyDown(KEY_POUND))
    {
      releaseKey(KEY_POUND);
      if (userInput.length()>0)   userInput=userInput.substring(0, userInput.length()-1);
    }
  }//while(true)
}

private String askInput(String question)
{
  // show the dialog in input mode
  return showDialog(question, "", true);
}

private void showMessage( String richt, String link )
{
  // show the dialog in message mode
  showDialog(richt, link, false);
}
  
//------------------------------
// Display the application code
//------------------------------ 
  public void showAppCode()
  {
    String appCodeString="" ;
    try{
       appCodeString = getAppCode();
      }
    catch (Exception ex) { System.out.println("Cannot retrieve the AppCode"); return; }
    showMessage("APP.CODE "+appCodeString, "PRESS *");
  }

//------------------------------
// Unlock application
//------------------------------   
 public void register()
 {
    String appCode          = "????";
    String encodedAppCode   = "????";
    String boxCodeEntered   = "????";
    String registerCodeEntered = "????";

    // Get AppCode
    try
    {
        appCode = getAppCode();
    }
    catch (Exception ex) { System.out.println("Cannot retrieve the AppCode"); return; }
    
    // Enter the box code
    showMessage("YOUR APP.CODE IS", appCode);
    boxCodeEntered = askInput("ENTER BOX.CODE");
    System.out.println("BoxCode is "+boxCodeEntered);
    registerCodeEntered = askInput("ENTER REG.CODE");
    System.out.println("RegCode is "+registerCodeEntered);
    encodedAppCode = computeRegCode(boxCodeEntered, appCode);
    // The entered registration code must equal computeRegCode exactly, all 8 digits.
    if (encodedAppCode.equals(registerCodeEntered.toUpperCase()))
    {
      unlock();
      showMessage("APPLICATION","REGISTERED");
      System.out.println("Application unlocked!");
    }
    else
    {
      showMessage("INVALID","REGISTRATION");
      System.out.println("Wrong registration code!"); 
    }
    
 }

}
