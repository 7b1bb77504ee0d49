/*
 * Draws the game's menu screens on a MIDP canvas: numbered tables with labels, flags, icons and
 * values, two-line option lists, a splash or message screen, framed panels, page dots and a
 * ten-slot name picker. All drawing shares the layout fields (margin, lineSpacing, boldHeight,
 * topY, barHeight) and the scroll state cursorIndex2 and maxScroll, which the table and option
 * renderers recompute on every paint from how many rows fit. fitColumns shortens itemLabels or
 * cellLabels in place, so later drawing from those arrays sees the cut text. Localized labels and
 * buy links are read from application properties keyed by LOCALE_CODES[langIndex].
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends GameBase
{
	public final static byte SCR_SPLASH=8;

	public byte lineSpacing;
	public byte boldHeight;

	public int langIndex;
	
	/**
	 * Indexed by langIndex to build property keys such as C2M-Label-en-GB and C2M-URL-en-GB.
	 */
	protected static String LOCALE_CODES[]={
		"en-GB","fr-FR","de-DE","es-ES","pt-PT","it-IT","pl-PL"
		};
	
	private static final byte CH_SPACE=3;

	public SpriteFrames flagStore;

	private Image logoImage;
	private Image[] animationFrames;
	private Image dotImage;
	private Image backgroundTile;

	private int cursorIndex2;
	private int maxScroll;
	private int colPage;
	private boolean flipY;

	private String itemLabels[];
	private int rowIds[];
	private String cellLabels[];
	
	/**
	 * Ten editable slots shown by drawCharPicker; caretPos picks the highlighted slot.
	 */
	private char nameChars[]=new char[10];
	private int caretPos;

	public int cellX;
	public int barHeight;
	private int topY;
	public int margin;

	private String[] wrappedLines;
	private int buyState;
	private int logoY;

	public int[] palette=new int[26];

	MIDlet midlet;

	public boolean audioOn;
	private int pendingIndex;

	// shortens item or cell labels so that the widest row fits on screen
	private void fitColumns(String[] labels,int[] numbers,int colCount,boolean showIcons,boolean clampName)
	{
		// rightEdge keeps half a margin free on the right; icon width comes from the first
		// animation frame.
		int v,w,pad=CH_SPACE,iconW=animationFrames[0].getWidth(),rightEdge=screenWidth-(margin>>1);
		int[] colMinW=new int[colCount];
		int[] w2=new int[colCount];
		int[] colLeft=new int[colCount+1];
		int w3;

		// Each column's minimum width is its widest cell plus padding, e.g. with pad 3 and a row
		// number measuring 10 px the cell needs 3+10+6=19.
		for(int i=0;i<labels.length;i++)
		{
			w3=pad<<1;
			w2[0]=pad+measureText(""+(1+i),0,false)+w3;
			if(showIcons) w2[1]=w3+measureText(labels[i],0,false)+flagStore.getScaledWidth(0);
			else w2[1]=w3+measureText(labels[i],0,false);
			w2[2]=iconW+w3;
			if(colCount>3) w2[3]=pad+measureText(""+(int)(numbers[i]),0,false)+w3;
			for(int j=0;j<colCount;j++) if(colMinW[j]<w2[j]) colMinW[j]=w2[j];
		}
		colLeft[0]=margin>>2;
		for(int i=1;i<=colCount;i++) colLeft[i]=colLeft[i-1]+colMinW[i-1];

		// v is the space left after the last column; a negative value means the table is wider
		// than the screen.
		v=rightEdge-(colLeft[colCount-1]+colMinW[colCount-1])+(margin>>2);

		if(v<0)
		{
			w=0;w2[0]=0;
			for(int i=0;i<labels.length;i++)
			{
				w=0;
				// Room for one label is what remains after the number and icon columns, the value
				// column, the label's own padding, any flag and a fixed 12 px.
				v=rightEdge-(colMinW[0]+colMinW[2]);
				if(colCount>3) v-=w2[3];
				w3=measureText(labels[i],0,false)+(pad<<1)+pad;
				v=v-w3;if(showIcons) v-=flagStore.getScaledWidth(0);
				v-=12;
				if(v<0)
				{
					// w counts the start positions j whose prefix before j is wider than the
					// overflow |v|; the label is then cut to its first w characters, in cellLabels
					// or itemLabels depending on clampName.
					for(int j=0;j<labels[i].length();j++)
					{
						w2[0]=pad+measureText(labels[i].substring(j),0,false)+(pad<<1);
						if(w3-w2[0]>abs(v)) w++;
					}
					if(clampName) cellLabels[i]=cellLabels[i].substring(0,w);
					else itemLabels[i]=itemLabels[i].substring(0,w);
				}
			}
		}
	}

	private void drawTable(Graphics g,String labels[],int colA[],int colB[],int colCount,int reserveRows,int rowKeys[],boolean showIcons)
	{
		g.setClip(0,0,screenWidth,screenHeight);

		int i,j,col;
		int visibleCols=colCount;
		int size=0,rowOfs=0;int colorSel=12;int geomLine=lineSpacing;
		boolean dbi=false;
		int w,h,h2;
		h2=boldHeight;

		int pad=CH_SPACE,iconW=animationFrames[0].getWidth(),
		ch,rightEdge=screenWidth-(margin>>1),visRows=screenHeight-topY-(lineSpacing<<1)-barHeight;
		int colMinW[]=new int[colCount];
		int w2[]=new int[colCount];
		int colLeft[]=new int[colCount+1];
		int colRight[][]=new int[labels.length][colCount];

		for(i=0;i<labels.length;i++)
		{
			w2[0]=pad+measureText(""+(1+i),size,dbi)+(pad<<1);
			if(showIcons) w2[1]=measureText(labels[i],size,dbi)+(pad<<1)+flagStore.getScaledWidth(0);
			else w2[1]=measureText(labels[i],size,dbi)+(pad<<1);
			w2[2]=iconW+(pad<<1);
			if(colCount>3) w2[3]=pad+measureText(""+(int)(colA[i]),size,dbi)+(pad<<1);
			for(j=0;j<colCount;j++) if(colMinW[j]<w2[j]) colMinW[j]=w2[j];
		}
		colLeft[0]=margin>>2;
		for(i=1;i<=colCount;i++) colLeft[i]=colLeft[i-1]+colMinW[i-1];

		w=rightEdge-(colLeft[colCount-1]+colMinW[colCount-1])+(margin>>2);
		if(w<0) w=0;
		// Spare width w shifts columns 2 onward to the right, so the label column takes the slack;
		// w is clamped to 0 when the table is too wide.
		for(i=2;i<=colCount;i++) colLeft[i]+=w;
		if(w<0) rightEdge=colLeft[visibleCols+colPage]-colLeft[colPage];

		for(i=0;i<labels.length;i++)
		{
			// Row numbers are centered inside the number column.
			colRight[i][0]=colLeft[0]+((colMinW[0]-measureText(""+(1+i),size,dbi))>>1)-(pad>>1);
			colRight[i][1]=colLeft[1];
			colRight[i][2]=colLeft[2]+pad;
			if(colCount>3) colRight[i][3]=colLeft[3]+((colMinW[3]-measureText(""+(int)(colA[i]),size,dbi))>>1)+pad;
			if(showIcons) colRight[i][1]+=pad+flagStore.getScaledWidth(0);
		}

		// Each row is 2*boldHeight tall; e.g. visRows 200 and boldHeight 10 give h=10, so 14
		// labels yield maxScroll 4.
		h=visRows/(h2<<1);
		if(labels.length>h) maxScroll=labels.length-h;
		else maxScroll=0;
		// When all rows fit, the scroll position is reset to the top.
		if(h>=labels.length) cursorIndex2=0;

		// ch starts the visible block so that it sits vertically centered on the whole screen.
		if(h<=labels.length) ch=(screenHeight-(h*(h2<<1)))>>1;
		else ch=(screenHeight-(labels.length*(h2<<1)))>>1;

		int colorUnr=8;
		int keepY=ch;

		// col counts the table columns: 1 number, 2 label, 3 icon, 4 value
		for(i=cursorIndex2;i<h+cursorIndex2 && i<labels.length;i++)
		{
			col=0;
			String pfx=labels[i];
			// The row whose key equals reserveRows uses colour 12; all others use colour 8.
			int c=rowKeys[i]==reserveRows?colorSel:colorUnr;

			col++;
			// A column is drawn only inside the page window colPage<col<=colPage+visibleCols; as
			// visibleCols equals colCount, page 0 shows every column.
			if(colPage<col && col<=colPage+visibleCols) drawText(g,""+(int)(1+i),colRight[i][0],ch+(((h2<<1)-geomLine)>>1)+rowOfs,size,c,0,0);
			col++;
			if(showIcons) flagStore.drawFrame(g,colLeft[1],ch+(((h2<<1)-flagStore.getScaledHeight(rowIds[i]))>>1),rowIds[i]);
			if(colPage<col && col<=colPage+visibleCols) drawText(g,pfx,colRight[i][1],ch+(((h2<<1)-geomLine)>>1)+rowOfs,size,c,0,0);
			col++;
			col++;

			if(colCount>=col && colPage<col && col<=colPage+visibleCols) drawText(g,""+(int)(colA[i]),colRight[i][3],ch+(((h2<<1)-lineSpacing)>>1)+rowOfs,size,c,0,0);

			ch+=h2<<1;
		}
		// Second pass draws a separator above each visible row and the icon
		// animationFrames[colB[i]]; the line after the loop closes the last row.
		ch=keepY;g.setColor(palette[4]);
		g.setClip(0,0,screenWidth,screenHeight);
		for(i=cursorIndex2;i<h+cursorIndex2 && i<labels.length;i++)
		{
			col=0;

			g.setColor(palette[4]);col++;
			if(flipY) g.fillRect(margin>>2,ch-1,rightEdge,2);
			else g.fillRect(margin>>2,ch-1,rightEdge,2);
			col++;col++;
			if(colPage<col && col<=colPage+visibleCols) g.drawImage(animationFrames[colB[i]],colRight[i][2],ch+(((h2<<1)-animationFrames[colB[i]].getHeight())>>1)+1,Graphics.TOP|Graphics.LEFT);
			col++;

			ch+=h2<<1;
		}
		g.setColor(palette[4]);
		g.fillRect(margin>>2,ch-1,rightEdge,2);

		// Scroll markers at screen center appear only while rows remain below or above the visible
		// window.
		if(h<labels.length && cursorIndex2<maxScroll) drawText(g,"}",screenWidth>>1,ch,size,colorUnr,1,0);
		if(h<labels.length && cursorIndex2>0) drawText(g,"{",screenWidth>>1,keepY-lineSpacing,size,colorUnr,1,0);

		// Column-page arrows are drawn only when flipY is set.
		if(!flipY) return;

		if(colPage+visibleCols<colCount) drawText(g,">",screenWidth-measureText(">",0,false)-(margin>>1),(ch>>1)+topY,size,colorUnr,1,0);
		if(colPage>0) drawText(g,"<",(margin>>1)+(margin>>2),(ch>>1)+topY,size,colorUnr,1,0);
	}
	public void drawPageDots(Graphics g,int sel,int items)
	{
		int dpp=10;
		int pages=1;
		// pages is items/10 rounded up and at least 1; e.g. 25 items give 3 pages, then 9 dots
		// with the selected dot at sel/3.
		for(int n=items-dpp;n>0;n-=dpp) pages++;
		int count=items;
		int a=sel;
		if(pages!=1)
		{
			count=(items-1)/pages+1;
			a=sel/pages;
		}
		if(dotImage==null) return;
		// the dot image holds the selected and unselected dot side by side
		int gap=dotImage.getWidth()>>2;int w=dotImage.getWidth()>>1;
		// Subtraction binds before the shift, so the dot row is centered: (screenWidth-total
		// width)>>1.
		int xx=screenWidth-(count*w+(count-1)*gap)>>1;int yy=screenHeight-barHeight+((barHeight-dotImage.getHeight())>>1);
		for(int i=0;i<count;i++,xx+=w+gap)
		{
			g.setClip(xx,0,w,screenHeight);
			if(i==a) g.drawImage(dotImage,xx-w,yy,Graphics.TOP|Graphics.LEFT);
			else g.drawImage(dotImage,xx,yy,Graphics.TOP|Graphics.LEFT);
		}
	}
	public String replaceSegment(String s,String a,String b,boolean b2)
	{
		// With b2, returns the text between the first a and the first b when b follows a, else s
		// unchanged; without b2, replaces only the first a with b, e.g. ("hello","l","L") gives
		// "heLlo".
		int p1=s.indexOf(a);
		if(p1!=-1)
		{
			if(b2)
			{
				int p2=s.indexOf(b);
				if(p2!=-1 && p2>p1) return s.substring(p1+a.length(),p2);
				return s;
			} else
			{
				String r=s.substring(0,p1);
				r+=b;
				if(p1+a.length()<s.length()) r+=s.substring(p1+a.length());
				return r;
			}
		}
		return s;
	}

private String readLabel()
{
	// A non-empty language label is decoded, cut to 16 characters and upper-cased; otherwise
	// string 34 is split at '*', taking the part after it when audioOn and the part before it
	// otherwise.
	String r=midlet.getAppProperty("C2M-Label-"+LOCALE_CODES[langIndex]);
	if(r!=null&&r.length()!=0)
	{
		// replace \\uXXXX escapes, mapping the characters through the CH table
		if(r.indexOf("\\u")!=-1)
		{
			// Each table entry packs a character to match in its low 16 bits and its replacement
			// in its high 16 bits.
			DataReader reader=openReader("CH");
			int cl[]=new int[reader.readCount()];
			for(int i=0;i<cl.length;i++) cl[i]=reader.readValue();
			int o=0;
			StringBuffer sb=new StringBuffer(r);
			char p4[]=new char[4];
			do
			{
				// o first steps past a backslash; when a 'u' follows, the next four hex digits are
				// parsed, upper-cased and mapped, written over the backslash, and the 'u' plus
				// digits (five chars) removed. The loop stops before the last character so
				// charAt(o) stays in range.
				if(sb.charAt(o++)=='\\' && sb.charAt(o)=='u')
				{
					sb.getChars(o+1,o+5,p4,0);
					char c=(char)Integer.parseInt(new String(p4),16);
					c=Character.toUpperCase(c);
					for(int i=0;i<cl.length;i++) if(c==(cl[i]&0xFFFF)){ c=(char)(cl[i]>>>16); break; }
					sb.setCharAt(o-1,c);sb.delete(o,o+5);
				}
			} while(o<sb.length()-1);
			r=sb.toString();
		}
		if(r.length()>16) r=r.substring(0,16);
		r=r.toUpperCase();return r;
	}
	String c=getString(34);
	int p=c.indexOf('*');
	return c.substring(audioOn?p+1:0,audioOn?c.length():p);
}
private boolean hasBuyUrl()
{
	String p=midlet.getAppProperty("C2M-BuySetup");
	// The setup value must contain "exit" on screen 59 or on screen 90 unless buyState is 8, and
	// "menu" elsewhere; a link also needs a non-empty URL for the current language.
	if(p!=null && p.indexOf((screenId==90&&buyState!=8)||screenId==59?"exit":"menu")!=-1)
	{
		String u=midlet.getAppProperty("C2M-URL-"+LOCALE_CODES[langIndex]);
		return u!=null&&u.length()!=0;
	}
	return false;
}

	private void drawHatch(Graphics g,int px,int py,int bw,int bh) { g.setColor(11250603);g.setClip(0,0,screenWidth,screenHeight);
		int longSide=bw;int shortSide=bh;
		if(bh>longSide){longSide=bh;shortSide=bw;}
		// Diagonals every 2 px run from the top edge to the left edge, clipped to the box; d
		// reaches long+short side so they cover the whole box, then a double outline is drawn.
		g.setClip(px,py,bw,bh);for(int d=0;d<longSide+shortSide;d+=2) g.drawLine(px+d,py,px,py+d);
		g.setColor(11250603);g.setClip(0,0,screenWidth,screenHeight);g.drawRect(px,py,bw,bh);g.drawRect(px+1,py+1,bw-2,bh-2);}

	public void drawMessage(Graphics g,String scroll,boolean horizontalCentered)
	{
		int w,col,topOfs;
		g.setClip(0,0,screenWidth,screenHeight);g.setColor(palette[1]);
		g.fillRect(0,0,screenWidth,screenHeight);
		SpriteFrames.fillGradientBar(g,0,0,screenWidth,screenHeight,10987940,5855572,true);
		topOfs=topY>>2;

		// The logo shows on the splash screen and on screen 30 and pushes later text down by its
		// height.
		if(logoImage!=null && (screenId==SCR_SPLASH||screenId==30))
		{
			g.drawImage(logoImage,(screenWidth-logoImage.getWidth())>>1,logoY>>2,Graphics.TOP|Graphics.LEFT);
			topOfs+=logoImage.getHeight();
		}
		if(screenId==SCR_SPLASH)
		{
			if(audioOn) drawText(g,getString(33),(screenWidth-measureText(getString(33),0,true))>>1,topOfs,0,4,0,0);
		}
		if(scroll=="") return;

		col=margin+measureText(scroll,0,true);
		if(col<(screenWidth>>1)) col=screenWidth>>1;

		g.setColor(0);

		// Text wraps to screenWidth-margin; several lines are centered as a two-line block within
		// topY, each line raised one extra pixel per index, while a single line is centered alone.
		String[] lines=wrapText(scroll,screenWidth-margin,0,0,1,' ');
		if(backgroundTile!=null) for(w=0;w<screenWidth;w+=backgroundTile.getWidth()) g.drawImage(backgroundTile,w,0,Graphics.TOP|Graphics.LEFT);

		if(lines.length>1)
			for(w=0;w<lines.length;w++)
			{
				topOfs=(topY-(boldHeight<<1))>>1;
				drawText(g,lines[w],margin>>1,topOfs+(w*boldHeight)-(w+1),0,0,0,0);
			}
		else
		{
			topOfs=(topY-boldHeight)>>1;
			drawText(g,scroll,margin>>1,topOfs,0,0,0,0);
		}
	}

	public void drawPanel(Graphics g,int px,int py,int bw,int bh)
	{
		g.setClip(0,0,screenWidth,screenHeight);
		g.setColor(palette[5]);
		g.fillRect(px,py,bw,bh);
		g.setColor(palette[22]);
		g.fillRect(px,py,bw,lineSpacing);
		// After the top strip, bh shrinks by two strips so the bottom strip drawn at py+bh ends
		// exactly at the box bottom; the two gradient quarters fill only its upper half.
		py+=lineSpacing;bh-=lineSpacing<<1;
		int quarter=bh>>2;
		SpriteFrames.fillGradientBar(g,px,py,bw,quarter,palette[3],palette[4],true);
		SpriteFrames.fillGradientBar(g,px,py+quarter,bw,quarter,palette[4],palette[5],true);
		g.setColor(palette[21]);
		g.fillRect(px,py+bh,bw,lineSpacing);
	}

	private void drawOptionRows(Graphics g,String[] labels,String[] values,int selected)
	{
		g.setClip(0,0,screenWidth,screenHeight);
		int i;
		int right=8,left=12;int size=0;
		int h=boldHeight;

		int f=1,
		rightEdge=screenWidth-margin,
		top=topY,visRows=screenHeight-topY-(lineSpacing<<1)-barHeight;

		// Each option row is 3*lineSpacing less a quarter, e.g. 33 px for lineSpacing 12; h2 rows
		// fit and the block is centered on screen.
		int h2=visRows/(lineSpacing*3-(lineSpacing>>2));

		if(h2>=labels.length) top=(screenHeight-(labels.length*(lineSpacing*3-(lineSpacing>>2))))>>1;
		else top=(screenHeight-(h2*(lineSpacing*3-(lineSpacing>>2))))>>1;

		int nCols=3;
		int colW[]=new int[nCols];
		int colL[]=new int[nCols];
		int[][] pos=new int[labels.length][nCols];
		int pos2[]=new int[labels.length<<1];
		// The number column fits "99" plus a margin, the flag column one flag plus a margin, and
		// the text column takes the rest.
		colW[0]=margin+measureText("99",size,true);colW[2]=flagStore.getScaledWidth(0)+margin;
		colW[1]=rightEdge-colW[0]-colW[2];
		for(i=0;i<nCols;i++) if(i==0) colL[i]=margin>>1;
			else colL[i]=colL[i-1]+colW[i-1];
		for(i=0;i<labels.length;i++)
		{
			pos[i][0]=colL[0]+((colW[0]-measureText(""+(1+i),size,true))>>1);
			pos[i][1]=colL[1]+(margin>>1);pos[i][2]=colL[2]+(margin>>1);
		}

		int rowH=lineSpacing*3-(lineSpacing>>2);
		if(labels.length>h2) maxScroll=labels.length-h2;else maxScroll=0;
		int sy2=top;
		for(i=cursorIndex2;i<h2+cursorIndex2 && i<labels.length;i++)
		{
			if(i==selected)
			{
				// the selected row blinks
				if((cellX&7)>2)
				{
					drawText(g,""+((1+i)),pos[i][0],top+((rowH-h)>>1),0,4,0,0);
					drawText(g,values[i],pos[i][1],top+(lineSpacing>>2),0,12,0,0);
					drawText(g,labels[i],pos[i][1],top+lineSpacing+(lineSpacing>>1),0,12,0,0);
				} else
				{
					drawText(g,""+((1+i)),pos[i][0],top+((rowH-h)>>1),0,0,0,0);
					drawText(g,values[i],pos[i][1],top+(lineSpacing>>2),0,8,0,0);
					drawText(g,labels[i],pos[i][1],top+lineSpacing+(lineSpacing>>1),0,8,0,0);
				}
			} else
			{
				drawText(g,""+((1+i)),pos[i][0],top+((rowH-h)>>1),0,0,0,0);
				drawText(g,values[i],pos[i][1],top+(lineSpacing>>2),0,8,0,0);
				drawText(g,labels[i],pos[i][1],top+lineSpacing+(lineSpacing>>1),0,8,0,0);
			}
			top+=rowH;
		}
		top=sy2;
		g.setClip(0,0,screenWidth,screenHeight);
		g.setColor(palette[4]);
		g.fillRect(margin>>2,top-f,screenWidth-(margin>>1),f<<1);

		int flagH;
		for(i=cursorIndex2;i<h2+cursorIndex2 && i<labels.length;i++)
		{
			// Flags here are indexed by row position i, while drawTable uses rowIds[i].
			flagH=flagStore.getScaledHeight(i);
			flagStore.drawFrame(g,pos[i][2],top+((rowH-flagH)>>1),i);
			top+=rowH;
			g.setClip(0,top-f,screenWidth,f<<1);
			g.fillRect(margin>>2,top-f,screenWidth-(margin>>1),1<<1);
		}

		if(h2<labels.length && cursorIndex2>0) drawText(g,"{",screenWidth>>1,sy2-lineSpacing,size,8,1,0);
		if(h2<labels.length && cursorIndex2<maxScroll) drawText(g,"}",screenWidth>>1,top+(lineSpacing>>2),size,8,1,0);

	}

	public void drawCharPicker(Graphics g,String title)
	{
		int w,sat=0,col=0,y;boolean b=true;int h=boldHeight;byte size=0;
		w=measureText("W",size,b);
		// cx is the vertical center of the screen; the panel grows upward by the wrapped title
		// height.
		int cx=screenHeight>>1;
		wrappedLines=wrapText(title,screenWidth-(margin<<1),size,sat,1,' ');
		y=wrappedLines.length*h;
		drawPanel(g,col,cx-h-y,screenWidth-(col<<1),(h<<2)+y+(lineSpacing>>2));
		for(int i=0;i<wrappedLines.length;i++)
			drawText(g,wrappedLines[i],(screenWidth-measureText(wrappedLines[i],size,b))>>1,cx-y+(i*h),size,0,0,0);
		if((cellX&7)>3)
		{
			drawText(g,"<",col+measureText("<",size,b),cx+(h>>1),size,0,0,0);
			drawText(g,">",screenWidth-col-(measureText(">",size,b)<<1),cx+(h>>1),size,0,0,0);
		}
		String s,yx="";
		// Each of the ten slots is as wide as "W", and the row is centered; the caret slot uses
		// colour 4.
		col=(screenWidth-(10*w))>>1;
		for(int i=0;i<10;i++)
		{
			s=yx;
			if(' '==nameChars[i])s+=" ";else s+=nameChars[i];
			sat=0;
			if(i==caretPos)sat=4;
			drawText(g,s,col+(i*w)+((w-measureText(s,size,b))>>1),cx+(h>>1),size,sat,0,0);
		}
		sat=0;
		// The side arrows and the caret marker below the slot show for four of every eight values
		// of cellX.
		if((cellX&7)>3) drawText(g,"{",col+(caretPos*w)+((w-measureText("{",size,b))>>1),cx+h+(h>>1),size,sat,0,0);
	}

}
