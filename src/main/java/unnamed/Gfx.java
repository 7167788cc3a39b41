/*
 * Loads a binary graphics config into static tables, loads requested images from resources on
 * demand, and draws sprites, frames and text from those tables. loadConfig must run first. It
 * fills the palette, the fonts with their measured offsets, the frame rectangles, the per-image
 * info rows, the color tables and the sequences, stopping at the end marker or at the first read
 * error. Callers then mark images with requestImage or requestImagesByMask and call loadImages,
 * which frees unflagged images, reads flagged ones, and builds recolored PNG variants from their
 * master's raw bytes. The draw methods read the same static arrays, plus viewWidth and viewHeight
 * set by the caller, to place and clip output.
 */
package unnamed;

import game.HG;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//--------------------------------------------------------------------------------------------------------------------------------------------
//--- GFX
//--------------------------------------------------------------------------------------------------------------------------------------------
public final class Gfx
{
//--- img format
	//--- 0xFXxx - flags
	
	public final static int F_JOINED		= 0x0200;   //--- joined image (ID of master image)
	/**
	 * Both flags sit in the high byte of the flags field (sprite[7]). loadConfig builds that byte
	 * by shifting the first byte of an image entry left by 8, so an entry byte of 0x01 gives
	 * F_ANIMATED and 0x02 gives F_JOINED.
	 */
	public final static int F_ANIMATED		= 0x0100;   //--- animated image (ID of implicit animation)
	
//--- tools
	
	//--- image constants
	public final static int TYPE_PNG		= 0;
	/**
	 * The low nibble of the flags field picks the file extension in loadImages: 0 gives .png, 1
	 * gives .jpg, and any other value leaves the name without an extension.
	 */
	public final static int TYPE_JPG		= 1;
	
	//--- iDevice <-> Gfx
	public static int 		viewWidth		= 0;
	/**
	 * Read by fillView, setViewClip and the off-screen test in drawFrameAligned; until the caller
	 * sets them, fillView and setViewClip cover an empty area.
	 */
	public static int 		viewHeight		= 0;

	//--- data
	private static int[] 	palette			= null;
	private static Font[]	fonts			= null;
	/**
	 * Parallel to fonts, with four ints per font: the x and y offsets added by drawText, an extra
	 * line spacing, and the line height returned by getFontHeight. A height byte of -1 in the
	 * config asks calibrateFonts to measure it.
	 */
	private static int[][]	fontOffsets		= null;
	private static Image[]	images			= null;
	/**
	 * Read only as [imageId][variant]; a variant of 0, or a null row, draws from images instead.
	 */
	private static Image[][]imageVariants	=null;
	/**
	 * One 12-short info row per image id, or null for an empty slot; the field order is listed
	 * where loadConfig builds it.
	 */
	private static short[][]sprites			= null;
	/**
	 * Flat table of seven shorts per frame: width, height, source x, source y, draw offset x, draw
	 * offset y and transform, so frame n starts at n * 7.
	 */
	private static short[]	frames			= null;
	/**
	 * Each row holds the count read from the config plus two more shorts.
	 */
	private static short[][]sequences		= null;
	/**
	 * Each table starts with a mode word (1 for color pairs, 2 for replacement by palette
	 * position) followed by its colors; loadImages reads them when recoloring.
	 */
	private static int[][]	colorTables		= null;
	
//--------------------------------------------------------------------------------------------------------------------------------------------	
//--- basic functions
//--------------------------------------------------------------------------------------------------------------------------------------------
	
	//--- fill view area with the specified color
	public static void	fillView( Graphics g, int color )
	{
		g.setColor( color );
		g.fillRect( 0, 0, Gfx.viewWidth, Gfx.viewHeight );
	}
	
	//--- set clipping region
	public static void	setViewClip( Graphics g )
	{
		// Later drawing is limited to the view, whatever clip was set before.
		g.setClip( 0, 0, Gfx.viewWidth, Gfx.viewHeight );
	}
	
	//--- draw hatch over a w x h rect at the origin
	public final static void drawHatch( Graphics g, int x, int y, int w, int h )
	{
		// Lines are drawn 2 pixels apart at 45 degrees, each clamped to the bottom edge h. For w =
		// 4 and h = 4, the first loop draws (2,0)-(0,2) and a dot at (0,0), and the second draws
		// (4,2)-(2,4) and (4,0)-(0,4).
		int bound	= h;
		int cpWidth	= w + (w & 1);	//--- round width to an even value
		// With w = 5 and h = 4, cpWidth is 6 and cpHeight is 5, so the loops start at i = 4 and i
		// = 2.
		int cpHeight= h + ((w + h) & 1);	//--- round height to an even value
		int x1, x2, y1, y2;

		//--- diagonals starting on the top edge
		for( int i = ((cpWidth >> 1) << 1) - 2; i >= 0; i -= 2 )
		{
			x1	= i;
			y1	= 0;
			x2	= 0;
			y2	= i;

			// A line running past the bottom edge is cut where it meets y = h, which moves its end
			// right by the overshoot.
			if( y2 > bound )
			{
				x2 = y2 - bound;
				y2 = bound;
			}

			g.drawLine( x1, y1, x2, y2 );
		}
		
		//--- diagonals starting on the right edge
		for( int i = ((cpHeight >> 1) << 1) - 2; i >= 0; i -= 2 )
		{	
			x1	= w;
			y1	= i;
			x2	= 0;
			// Starting at (w, i) and going down-left, the line would reach x = 0 at y = i + w.
			y2	= i + w;
			
			if( y2 > bound )
			{
				x2	= y2 - bound;
				y2	= bound;
			}

			g.drawLine( x1, y1, x2, y2 );
		}
	}

//--------------------------------------------------------------------------------------------------------------------------------------------
//--- static helpers (various data access/normalization)
//--------------------------------------------------------------------------------------------------------------------------------------------

	//--- get color by index
	public static final int		getColor( int index )
	{
		// Without a loaded palette every index maps to white; with one, the index must lie inside
		// it.
		if( palette != null )
		{
			return palette[ index ];
		}
		else
		{
			return 0xFFFFFF;
		}
	}
	
	//--- get font by index
	public static Font	getFont( int index )
	{
		// Out-of-range ids and a missing font table fall back to the platform default font.
		if( fonts == null || index >= fonts.length || index < 0 )
		{
			return Font.getDefaultFont();
		}
		
		return fonts[ index ];
	}

	/**
	 * Sums per-character widths from the last character to the first; an empty string gives 0.
	 */
	public static int	stringWidth( String s, Font f )
	{
		int width = 0;
		
		for( int i = s.length(); --i >= 0; )
		{
			width += f.charWidth( s.charAt( i ) );
		}
		
		return width;
	}

	//--- get font height by font index
	public static int	getFontHeight( int index )
	{
		if( fonts == null || index >= fonts.length || index < 0 )
		{
			return Font.getDefaultFont().getHeight();
		}
		
		// The stored height is the configured or measured line height plus the extra spacing, as
		// left by calibrateFonts.
		return fontOffsets[ index ][3];
	}
	
	//--- measure the rendered glyph bounds to derive font offsets and heights
	private static void	calibrateFonts()
	{
		// Runs after the fonts chunk is read. Each font whose height entry is -1 is drawn and
		// measured, and every font then has its extra spacing added to its height.
		int length = Gfx.fonts.length;
		int bW, bH;
		
		Image tmpImg	= null;
		int[] tmpData	= null;
		// Margin in pixels around the sample text, so that ink reaching left of or above the draw
		// point still lands inside the scratch image.
		final int ofs	= 7;
		Graphics tmpG	= null;
		
		for( int i = 0; i < length; i++ )
		{
			int offX, offY, inkHeight;
			offX = offY = inkHeight = -1;
			
			if( Gfx.fontOffsets[i][3] == -1 )
			{
				// The scratch image is sized from the font measured and made again when that size
				// differs from the last one.
				bH = Gfx.fonts[i].getHeight() + (ofs << 1);
				bW = Gfx.fonts[i].stringWidth( "Äg)" ) + (ofs << 1);
				
				if( tmpImg == null || tmpImg.getWidth() != bW || tmpImg.getHeight() != bH )
				{
					tmpData	= new int	[ bH * bW ];
					tmpImg	= Image.createImage( bW, bH );
					tmpG	= tmpImg.getGraphics();
				}
				
				// Drawing black on white makes every inked pixel differ from the background color
				// taken from the first pixel.
				tmpG.setColor( 0xFFFFFF );
				tmpG.fillRect( 0, 0, bW, bH );
				
				tmpG.setFont( Gfx.fonts[i] );
				tmpG.setColor( 0 );
				tmpG.drawString( "Äg)", ofs, ofs, Graphics.LEFT | Graphics.TOP );

				tmpImg.getRGB( tmpData, 0, bW, 0, 0, bW, bH );	
				// Pixel 0 is the reference background. The scan starts at 1 and keeps the leftmost
				// column, the top row and the bottom row of any pixel that differs from it.
				int c = tmpData[0] & 0xFFFFFF;
				
				for( int j = 1; j < tmpData.length; j++ )
				{
					int row = j / bW;
					int col = j % bW;
					
					if( (tmpData[j] & 0xFFFFFF) != c )
					{
						if( col < offX || offX == -1 )
						{
							offX = col;
						}
						
						if( row < offY || offY == -1 )
						{
							offY = row;
						}
						
						if( row > inkHeight || inkHeight == -1 )
						{
							inkHeight = row;
						}											
					}
					
				}
				
				// Turns the bottom row into a height measured from the top ink row; for example,
				// ink in rows 9 to 17 gives 8.
				inkHeight -= offY;
				
				int ext = 0;
				// Shorter ink is padded evenly up to the font height: a height of 12 and ink of 8
				// give ext = 2 and an ink height of 12.
				if( inkHeight < Gfx.fonts[i].getHeight() )
				{
					ext = (Gfx.fonts[i].getHeight() - inkHeight) / 2;
					inkHeight += ext << 1;
				}
				
				// These shifts move the first ink pixel onto the draw point. With ink starting at
				// column 8 and row 9 and ext = 2, offX = -1 and offY = 0; both are added to the
				// configured offsets.
				offX = ofs - offX;
				offY = ofs - offY + ext;
				
				Gfx.fontOffsets[i][0] += offX;
				Gfx.fontOffsets[i][1] += offY;
				
				Gfx.fontOffsets[i][3] = inkHeight;
			}
			
			// Runs for every font, measured or not, so a configured height also gains the spacing.
			Gfx.fontOffsets[i][3] += Gfx.fontOffsets[i][2];
		}
		
		System.gc();
	}
	
	//--- load config
	public static void	loadConfig( final String filename )
	{
		InputStream	s = null;
		
		// A missing resource leaves all tables as they were.
		if( (s = MathUtil.openResource( filename )) == null )
		{
			return;
		}
		
		try
		{	
			DataInputStream d = new DataInputStream( s );
			
			short magic		= d.readShort();
			short version	= d.readShort();
			
			//--- check header 4754 0501
			if( magic != 0x4754 && version != 0x0501 )
			{
				s.close();
				return;
			}
			
			short chunk, len, i, j;
			
			//--- load chunks
			while( (chunk = d.readShort()) != (short)0xFFFF )
			{	
				// Every chunk carries a length, but the known chunks read their own item count
				// into len and use that; the length only matters for skipping unknown chunks.
				len	= d.readShort();
				
				switch( chunk )
				{
					case 0x434F	://--- palette
					{
						// A count followed by one int per palette entry.
						Gfx.palette = new int[ len = d.readShort() ];
						for( i = 0; i < len; i++ )
						{
							Gfx.palette[i] = d.readInt();
						}
					}
					break;
					
					case 0x464E	://--- fonts
					{
						Gfx.fonts		= new Font[ len = d.readShort() ];
						Gfx.fontOffsets	= new int[len][4];
						
						for( i = 0; i < len; i++ )
						{
							//--- build font from a packed byte (face, style, size)
							byte dump;
							if( (dump = d.readByte()) == -1 ){
								Gfx.fonts[i] = Font.getDefaultFont();
							}else{
								
								// The masks select the face (0x60), style (0x07) and size (0x18)
								// bits, matching the bit values of Font's FACE_, STYLE_ and SIZE_
								// constants.
								Gfx.fonts[i] = Font.getFont( dump & 0x60, dump & 0x07, dump & 0x18 );
							}
							
							//--- read local offsets
							Gfx.fontOffsets[i][0] = d.readByte();
							Gfx.fontOffsets[i][1] = d.readByte();
							Gfx.fontOffsets[i][2] = d.readByte();
							// A -1 here asks calibrateFonts to measure the height.
							Gfx.fontOffsets[i][3] = d.readByte();
						}
						
						// Calibration runs once every font is read, and measures each in turn.
						Gfx.calibrateFonts();
					}
					break;
					
					case 0x4654	://--- frames
					{
						Gfx.frames = new short[ (len = d.readShort()) * 7 ];
						for( i = 0; i < len; i++ )
						{
							int ofs = i * 7;
							// The file holds x and y, then w and h, as unsigned bytes, followed by
							// signed dx, dy and transform; they are stored in the order w, h, x,
							// y, dx, dy, transform.
							Gfx.frames[ofs+2]	= (short)d.readUnsignedByte();
							Gfx.frames[ofs+3]	= (short)d.readUnsignedByte();
							Gfx.frames[ofs+0]	= (short)d.readUnsignedByte();
							Gfx.frames[ofs+1]	= (short)d.readUnsignedByte();
							Gfx.frames[ofs+4]	= d.readByte();
							Gfx.frames[ofs+5]	= d.readByte();
							Gfx.frames[ofs+6]	= d.readByte();
						}
					}
					break;
					
					case 0x4954	://--- images
					{
						Gfx.sprites	= new short	[ len = d.readShort() ][];
						Gfx.images	= new Image	[len];
						
						for( i = 0; i < len; i++ )
						{
							byte dump;
							// An entry byte of -1 leaves that id's info row null; any other value
							// becomes the high byte of the flags.
							if( (dump = d.readByte()) == -1 )
							{
								continue;
							}
							
							//--- create info-structure for image [ frameW frameH cols rows anchor offX offY flags groupMask loadState masterId colorMode ]
							Gfx.sprites[i] = new short[12];
							short[] si = Gfx.sprites[i];
							
							short flags = (short)(dump << 8);
							si[7] = flags;
							
							//--- check if image is joined
							if( (flags & Gfx.F_JOINED) != 0 )
							{
								// The parent index must be an earlier entry of this chunk, since
								// its already built row is copied.
								j = d.readShort();
								
								//--- clone parent
								System.arraycopy( Gfx.sprites[j], 0, si, 0, si.length );
								
								si[7] |= flags;
								// masterId points a joined image at the parent whose bitmap it
								// will share.
								si[10] = j;
							}
							else
							{
								//--- low byte of the flags
								si[7] |= d.readByte();
								
								dump = d.readByte();
									// One byte packs the column count in the high nibble and the
									// row count in the low one; 0x42 gives 4 columns and 2 rows.
									si[2] = (short)((dump >> 4) & 0xF);
									si[3] = (short)(dump & 0xF);
								si[4] = d.readByte();
								si[5] = d.readShort();
								si[6] = d.readShort();
								// Group mask matched by requestImagesByMask.
								si[8] = d.readShort();
								
								//--- check animated flag
								if( (flags & Gfx.F_ANIMATED) != 0 )
								{
									//--- master image id
									si[10] = d.readShort();
									
									//--- color mode and table index
									si[11] = d.readByte();
								}
							}
						}
					}
					break;
					
					case 0x504C	://--- color tables
					{
						Gfx.colorTables = new	int[	len = d.readShort() ][];
						
						for( i = 0; i < len; i++ )
						{
							// Each table has its own int count; entry 0 of a table serves as its
							// mode word in loadImages.
							int[] ct = Gfx.colorTables[i] = new int[ d.readShort() ];
							for( int j2 = 0; j2 < ct.length; j2++ )
							{
								ct[j2] = d.readInt();
							}
						}
					}
					break;
					
					case 0x414E		://--- sequences
					{
						Gfx.sequences = new short[ len = d.readShort() ][];
						for( i = 0; i < len; i++ )
						{
							short[] seq;
							short count;
							
							// Two more shorts than the stored count are read into each sequence.
							seq = Gfx.sequences[i] = new short[ (count = d.readShort()) + 2];
							
							for( j = 0; j < count + 2; j++ )
							{	
								seq[j] = d.readShort();
							}
						}
					}
					break;
					
					default ://--- skip chunk
					{
						// Skips len bytes of an unknown chunk so that the next chunk id lines up.
						d.skip( len );
					}
					break;
				}
			}
		}
		catch( Throwable t )
		{
			// A read error or a short stream ends loading; tables filled by earlier chunks are
			// kept.
			try
			{
				s.close();
			}
			catch(Throwable t2){}
			
			return;
		}
		
		try
		{
			s.close();
		}
		catch(Throwable t){}
	}

//--------------------------------------------------------------------------------------------------------------------------------------------
//--- animation images
//--------------------------------------------------------------------------------------------------------------------------------------------

	//--- set load flag on specified image, also set load flag on its master if required
	public static void requestImage( int index, boolean allowLoad )
	{
		if( index < 0 )
		{
			return;
		}
		
		short[] sprite;
		sprite = Gfx.sprites[ index ];
		
		if( sprite != null )
		{
			//--- if there is no image and it is joined or animated, flag its master for raw loading
			if( allowLoad && Gfx.images[index] == null && (sprite[7] & (Gfx.F_JOINED | Gfx.F_ANIMATED)) != 0 )
			{
				// A master requesting itself skips this step. Otherwise the master gets flag 0x02,
				// so loadImages reads its raw bytes, and its image is dropped so that it is read
				// again in that mode.
				if( sprite[10] != index )
				{
					Gfx.sprites[sprite[10]][9] |= 0x02;
					
					//--- clear previous image
					Gfx.images[sprite[10]] = null;
				}
			}
			
			if( allowLoad )
			{
				// Bit 0x01 marks the image for loading. Passing false clears every load bit, so
				// the next loadImages frees the image.
				sprite[9] |= 0x01;
			}
			else
			{
				sprite[9] = 0x00;
			}
		}
	}
	
	public static void requestImagesByMask( int bitMask, boolean allowLoad )
	{
		// Walks ids from last to first and requests each one whose group mask shares a bit with
		// bitMask.
		int index = sprites.length;
		short[] sprite;
		
		while( --index >= 0 ){
			sprite = Gfx.sprites[ index ];
			
			if( sprite != null && (sprite[8] & bitMask) != 0  ){
				Gfx.requestImage( index, allowLoad );
			}
		}
	}

	//--- load all images flagged for loading
	public static void	loadImages( boolean notify )
	{
		// Frees images whose load state is 0, then walks ids in ascending order and reads each
		// flagged one that is not loaded yet. Plain images and masters come from resources named
		// by their zero-padded id, joined images share their parent's bitmap, and animated images
		// with a color mode are built from the master's raw bytes with a recolored palette.
		int		i;								
		InputStream		is			= null;
		Image	img					= null;
		short[] sprite;
		
		byte[] d					= null;
		byte[] raw					= null;		//--- master's raw bytes, kept for its recolored variants
		int size					= 0;
		
		// CRC-32 lookup table, built for the first recolored image and reused for the rest of the
		// call.
		int[]	crc					= null;
		
		//--- release all already loaded images which aren't flagged for loading
		for( i = 0; i < Gfx.images.length; i++ ){
			sprite = Gfx.sprites[i];
			
			if( sprite != null ){
				// A load state of 0 means the image is neither requested nor needed as a raw
				// master.
				if( sprite[9] == 0 ){
					Gfx.images[i] = null;
					
					if( Gfx.imageVariants != null ){
						Gfx.imageVariants[i] = null;
					}
				}
			}
		}

		System.gc();
		
		//--- any unexpected error aborts loading
		try
		{
			for( i = 0; i < Gfx.sprites.length; i++ ){
				sprite = Gfx.sprites[i];
				
				if( sprite == null )
				{
					continue;
				}
				
				//--- check load flag
				if( sprite[9] != 0 && Gfx.isImageLoaded( i ) == false )
				{
					try
					{
						img		= null;

						String filename = null;	
							
						// Only plain images and masters (masterId equal to their own id) are read
						// from a resource.
						if( (sprite[7] & (Gfx.F_JOINED | Gfx.F_ANIMATED)) == 0 || sprite[10] == i ){
							if( i < 10 ){
								// Ids are padded to three digits: 7 gives /007, 42 gives /042 and
								// 123 gives /123.
								filename = new StringBuffer( "/00" ).append( i ).toString();
							}else if( i < 100 ){
								filename = new StringBuffer( "/0" ).append( i ).toString();
							}else{
								filename = new StringBuffer( "/" ).append( i ).toString();
							}
							
							//--- update filename
							switch( Gfx.sprites[i][7] & 0x000F ){
								case TYPE_PNG:
									filename = new StringBuffer( filename ).append( ".png" ).toString();
								break;
								
								case TYPE_JPG:
									filename = new StringBuffer( filename ).append( ".jpg" ).toString();
								break;
							}													
							
							//--- create image
							if( (sprite[9] & 0x02) != 0 )
							{
								//--- keep the raw bytes so the palette can be patched
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								is = MathUtil.openResource( filename );
								int readData;
								
								// Reads one byte at a time until the end of the stream; raw keeps
								// the bytes for the variants that follow in this call.
								while( true ){
									if( (readData = is.read()) == -1 ){
										raw = d = baos.toByteArray();
										size = baos.size();
										break;
									}
									
									baos.write( readData );
								}

								baos.close();
								is.close();
								
								img = Image.createImage( d, 0, size );
							}
							else
							{
								img = Image.createImage( filename );
							}
						}
						
						
						// A joined image takes whatever bitmap its parent holds at this point, so
						// the parent needs a lower id, or an earlier call, to have loaded it.
						if( (sprite[7] & Gfx.F_JOINED) != 0 )
						{
							//--- get image from parent
							img = Gfx.images[ sprite[10] ];
						}
						else if( (sprite[7] & Gfx.F_ANIMATED) != 0 && sprite[11] != -1 )
						{
							// Variants copy raw, the bytes of the last master read with flag 0x02
							// in this call, so their master must come before them in id order.
							int j, ofs1 = 0;
							int p = -1;
							
							//--- recolor a copy, so every variant starts from the master's own bytes
							System.arraycopy( raw, 0, d = new byte[ size ], 0, size );
							
							//--- find PLTE
							for( j = 1; j < size - 3; j++ ){
								// Finds the PLTE chunk type by scanning for its four letters.
								if( d[j] == 'P' && d[j+1] == 'L' && d[j+2] == 'T' && d[j+3] == 'E' ){
									p = j;
									break;
								}
							}
							
							//--- recolor palette entries
							if( p != -1 ){
								//--- upper bits select the mode, lower bits the color table or tint
								int mode = sprite[11] & 0x7000;
								// Mode 0x0000 uses colorTables[modeArg]; modes 0x1000, 0x2000 and
								// 0x3000 transform each entry directly.
								int modeArg = sprite[11] & 0xFFF;
								
								//--- index of the last palette byte
								ofs1 = p + 3 + (((d[ p - 4 ] & 0xFF) << 24) | ((d[ p - 3 ] & 0xFF) << 16 ) | ((d[ p - 2 ] & 0xFF) << 8) | (d[ p - 1 ] & 0xFF ));

								// The four bytes before PLTE are the big-endian chunk length, so
								// ofs1 = p + 3 + length is the last palette byte. k starts on the
								// last type letter, and each pre-increment lands on r, g and b of
								// the next entry.
								for( int k = p + 3, entry = 0; k < ofs1; entry++ )
								{
									// 0xFFFFFFFF marks no replacement, so a table color equal to
									// it leaves the entry unchanged.
									int col = 0xFFFFFFFF;
									
									int r, g, b;
									r = d[++k] & 0xFF;
									g = d[++k] & 0xFF;
									b = d[++k] & 0xFF;
									
									//--- realize new color
									switch( mode )
									{
										case 0x1000 ://--- desaturate
										{
											// For example, r 200, g 100 and b 0 all become 100.
											r = (r + g + b) / 3;
											
											//--- change rgb
											d[k - 2] = (byte)r;
											d[k - 1] = (byte)r;
											d[k]	 = (byte)r;
										}
										break;
										
										case 0x2000 ://--- invert
										{
											// Each channel is mirrored, so 0x30 becomes 0xCF.
											r = 0xFF - r;
											g = 0xFF - g;
											b = 0xFF - b;
											
											d[k - 2] = (byte)r;
											d[k - 1] = (byte)g;
											d[k]	 = (byte)b;
										}
										break;
										
										case 0x3000 ://--- blend with static rgb value
										{
											r /= 2;
											g /= 2;
											b /= 2;
											
											// Mode 0x3000 averages the pixel with a
											// 4-bit-per-channel tint taken from modeArg; 17 * n scales a
											// nibble to 0..255 (0xF gives 255), so full tint on
											// white gives 127 + 127 = 254.
											d[k - 2] = (byte)( r + (17 * ((modeArg >> 8) & 0xF)) / 2);
											d[k - 1] = (byte)( g + (17 * ((modeArg >> 4) & 0xF)) / 2);
											d[k]	 = (byte)( b + (17 * (modeArg & 0xF)) / 2);
										}
										break;
										
										case 0x0000 ://--- colorTable
										{					
										
											//--- replace with any new color
											switch( Gfx.colorTables[modeArg][0] )
											{
												case 1	:
												{
													for( int m = 1; m < Gfx.colorTables[modeArg].length; m += 2 )
													{
														// Pairs after the mode word are a source color and
														// its replacement, both as 0xRRGGBB, and the first
														// match wins; for example, a pair 0xFF0000, 0x00FF00
														// turns pure red entries green.
														if( ((r << 16)|(g << 8)|b) == Gfx.colorTables[modeArg][m] )
														{
															col	= Gfx.colorTables[modeArg][m+1];
															break;
														}
													}
												}
												break;
												
												case 2	:
												{
													// Mode 2 replaces palette entries by position: entry
													// 0 reads colorTables[modeArg][1], so the table must hold
													// at least one more value than the palette has
													// entries.
													col = Gfx.colorTables[modeArg][ entry + 1 ];
												}
												break;
											}
										}
										break;
									}
									
									//--- update color?
									if( col != 0xFFFFFFFF )
									{
										// Only the low 24 bits of the replacement are written.
										d[k - 2] = (byte)(col >> 16);
										d[k - 1] = (byte)(col >> 8);
										d[k]	 = (byte)col;
									}
								}
							}
							
							//--- recalc crc
							if( p != -1 )
							{
								//--- create crc table if required
								if( crc == null )
								{
									long c;
				
									crc = new int[256];
									// Reflected CRC-32 table with polynomial 0xEDB88320, the
									// checksum PNG chunks use.
									for( int k = 0; k < 256; k++ )
									{
										c = k;
										for( int m = 0; m < 8; m++)
										{
											if( (c & 1) == 1 )
											{
												c = 0xEDB88320L ^ (c >> 1);
											}
											else
											{
												c >>= 1;
											}
										}
										
										crc[k] = (int)c;
									}
								}
								
								int tempCrc = 0xFFFFFFFF;
								
								// The checksum covers the chunk type and data, from p to ofs1, and
								// is written big-endian into the four bytes after the data, as PNG
								// requires; a stale value there can make the decoder reject the
								// edited image.
								for( j = p; j <= ofs1; j++ )
								{
									tempCrc = crc[ (tempCrc ^ d[j]) & 0xFF ] ^ (tempCrc >>> 8);
								}
								
								tempCrc ^= 0xFFFFFFFF;
								
								d[ofs1 + 1] = (byte)(tempCrc >>> 24);
								d[ofs1 + 2] = (byte)(tempCrc >> 16);
								d[ofs1 + 3] = (byte)(tempCrc >> 8);
								d[ofs1 + 4] = (byte)(tempCrc);
							}
						
						
							img = Image.createImage( d,  0, size );
							// Drops the reference to the copy; raw stays for later variants.
							d = null;
							
							System.gc();
						}

					}
					catch( Throwable t )
					{
					}
					
					// A failed read leaves img null and the id unloaded. A good one sets the frame
					// size from columns and rows; for example, a 64x32 image with 4 columns and 2
					// rows gives 16x16 frames.
					if( img != null )
					{
						sprite[0] = (short)(img.getWidth() / Gfx.sprites[i][2]);
						sprite[1] = (short)(img.getHeight() / Gfx.sprites[i][3]);
					}
					
					Gfx.images[i] = img;
				}
				
				
				// Reported progress runs from 33 for id 0 to just under 66 for the last id.
				if( notify )
					//--- progress bar purpose
					HG.setLoadProgress( (i * 33) / Gfx.images.length + 33 );
			}
		}
		catch( Throwable t )
		{
		}
	}

//--------------------------------------------------------------------------------------------------------------------------------------------	
//--- gets
//--------------------------------------------------------------------------------------------------------------------------------------------
	
	public static int getSpriteCount()
	{
		return Gfx.sprites.length;
	}
	
	public static boolean isImageLoaded( int id )
	{
		if( Gfx.images[id] != null )
		{
			return true;
		}
		
		return false;
	}
	
	public static int getSpriteWidth( int imageId )
	{
		return Gfx.sprites[imageId][0];
	}
	
	public static int getSpriteHeight( int imageId )
	{
		return Gfx.sprites[imageId][1];
	}
	
	/**
	 * Returns one raw info-row field by its position in the layout built by loadConfig.
	 */
	public static int getSpriteField( int index, int field )
	{
		return Gfx.sprites[index][field];
	}

//--------------------------------------------------------------------------------------------------------------------------------------------
//--- packed frames
//--------------------------------------------------------------------------------------------------------------------------------------------

	public static int getLowNibble( int value )
	{
		return value & 0xF;
	}
	
	public static int getHighNibble( int value )
	{
		return (value >> 4) & 0xF;
	}
	
	private static int getFrameIndex( int frame )
	{
		// Bit 0x4000 marks a frame-table index in the low 14 bits; without it, the value is a
		// packed column, row and transform.
		return (frame & 0x4000) == 0 ? -1 : frame & 0x3FFF;
	}
	
	public static short packFrame( int col, int row )
	{
		// The column goes in bits 0-3 and the row in bits 4-7, so each must be under 16;
		// packFrame(3, 2) is 0x23.
		return (short)(col | (row << 4));
	}
	
	public static int getFrameWidth( int imageId, int frame )
	{
		int index;
		short w = 0;
		
		// Falls back to the sprite's frame width when the frame is packed or its table width is 0.
		if( (index = getFrameIndex( frame )) == -1 || (w = Gfx.frames[ index * 7 ]) == 0 )
		{
			w = Gfx.sprites[imageId][0];
		}
		
		return w;
	}
	
	public static int getFrameHeight( int imageId, int frame )
	{
		int index;
		short h = 0;
		
		if( (index = getFrameIndex( frame )) == -1 || (h = Gfx.frames[ index * 7 + 1 ]) == 0 )
		{
			h = Gfx.sprites[imageId][1];
		}
		
		return h;
	}

//--------------------------------------------------------------------------------------------------------------------------------------------
//--- draw graphics
//--------------------------------------------------------------------------------------------------------------------------------------------
	
	//--- straight draw image
	public static void	drawImage( Graphics g, int x, int y, int imageId )
	{
		Image image;
		
		// Unloaded images draw nothing; the info row's offset and anchor place the bitmap.
		if( (image = Gfx.images[imageId]) != null )
		{
			short[] sprite = Gfx.sprites[imageId];
			g.drawImage( image, x + sprite[5], y + sprite[6], sprite[4] );
		}
	}
	
	//--- draw frame
	public static void	drawFrame( Graphics g, int x, int y, int imageId, int frame )
	{
		Gfx.drawFrameAligned( g, x, y, imageId, frame, 0 );
	}
	
	//--- draw frame with anchor placement
	public static void	drawFrameAligned( Graphics g, int x, int y, int imageId, int frame, int pivot )
	{
		if( imageId == -1 )
		{
			return;
		}
		
		// Bits 16-23 of imageId select a variant and the low 16 bits the image; for example,
		// 0x020005 is variant 2 of image 5.
		int variant = ((imageId >> 16) & 0x00FF);
		
		imageId = imageId & 0x0000FFFF;
		
		int fw, fh, ofs, index;
		fw = fh = ofs = index = -1;
		
		int transform = 0;
		// Without variants for this image, the base bitmap is used whatever variant was asked for.
		if( Gfx.imageVariants == null || Gfx.imageVariants[imageId] == null )
		{
			variant = 0;
		}
		
		// A frame of -1 or an unloaded image draws nothing.
		if( Gfx.isImageLoaded( imageId ) && frame != -1 ){
			
			short[] sprite	= Gfx.sprites[imageId];
			
			//--- default to the sprite's own anchor
			if( pivot == 0 )
			{
				pivot = sprite[4];
			}
			
			if( (index = Gfx.getFrameIndex( frame )) != -1 ){
				ofs	= index * 7;
					
					int xx = Gfx.frames[ofs + 2];
					int yy = Gfx.frames[ofs + 3];
					
					fw = Gfx.frames[ofs + 0];
					fh = Gfx.frames[ofs + 1];

						transform = Gfx.frames[ofs + 6];
				x += Gfx.frames[ofs + 4];
				y += Gfx.frames[ofs + 5];
				
				// A non-zero table width means xx and yy are pixel coordinates in the bitmap; a
				// width of 0 means they are a column and row in the sprite's grid.
				if( fw != 0 )
				{
					ofs = xx;
					index = yy;
				}
				else
				{
					fw = sprite[0];
					fh = sprite[1];
					
					ofs = fw * xx;
					index = fh * yy;
				}
			}
			else
			{
				int xx = 0, yy = 0;	
				
					// Bits 8-11 carry the transform passed to drawRegion.
					xx = (frame & 0xF);
					yy = ((frame >> 4) & 0xF);
					transform = (frame >> 8) & 0xF;		
				
				// A variant's frame size comes from the variant bitmap divided by the grid, since
				// that bitmap may differ in size from the base one.
				fw	= (variant == 0? sprite[0]: (Gfx.imageVariants == null? 0: Gfx.imageVariants[imageId][variant].getWidth() / Gfx.sprites[imageId][2]) );
				fh	= (variant == 0? sprite[1]: (Gfx.imageVariants == null? 0: Gfx.imageVariants[imageId][variant].getHeight() / Gfx.sprites[imageId][3]));
				
				ofs = fw * xx;
				index = fh * yy;
			}
			
			//--- switch pivot
			if( pivot != 0 )
			{
				//--- horizontal
				if( (pivot & Graphics.HCENTER) != 0 )
				{
					// HCENTER shifts left by half the frame and RIGHT by a full frame; with fw 16,
					// x moves by 8 or by 16.
					x -= (fw >> 1);
				}
				else if( (pivot & Graphics.RIGHT) != 0 )
				{
					x -= fw;
				}
				
				//--- vertical
				if( (pivot & Graphics.VCENTER) != 0 )
				{
					y -= (fh >> 1);
				}
				else if( (pivot & Graphics.BOTTOM) != 0 )
				{
					y -= fh;
				}
			}
			
			// The info row's offset is added after anchoring, so it applies the same way for every
			// pivot.
			x += sprite[5];
			y += sprite[6];
			
			//--- clip test ranges - visible coords are 0 to viewWidth/viewHeight
			if( x > Gfx.viewWidth - g.getTranslateX() ||
			y > Gfx.viewHeight - g.getTranslateY() || x + fw - g.getTranslateX() < 0 ||
			y + fh - g.getTranslateY() < 0 )
			{
				// Frames lying wholly outside the view, once the translation is taken into
				// account, are skipped.
				return;
			}
			
			//--- paint image
			g.drawRegion( variant == 0? Gfx.images[imageId]: Gfx.imageVariants[imageId][variant], ofs, index, fw, fh, transform, x, y, Graphics.LEFT | Graphics.TOP );
		}
	}
	
	/**
	 * Draws a string top-left at the font's offsets, shifted for the horizontal and vertical
	 * pivot, with an optional effect in color_2. A fontId of -1 uses the default font with no
	 * offsets.
	 */
	public static void	drawText
	(
		Graphics	g,
		final int	x,
		final int	y,
		final String text,
		final int	fontId,
		final int	pivotH,
		final int	effect,
		final int	color_1,
		final int	color_2
	)
	{
		if( text == null )
		{
			return;
		}
		
		//--- vars declaration
		int 	ofsX	= x;
		int 	ofsY	= y;
		Font	f		= null;
		
		//--- select font
		if( fontId == -1 )
		{
			f			= Font.getDefaultFont();
		}
		else
		{
			f			= Gfx.getFont( fontId );
			ofsX		+= Gfx.fontOffsets[fontId][0];
			ofsY		+= Gfx.fontOffsets[fontId][1];
		}

		if( (pivotH & Graphics.HCENTER) != 0 )
		{
			// The width comes from summing character widths; subtracting half of it centers the
			// text on x.
			ofsX -= Gfx.stringWidth( text, f ) >> 1;
		}
		else if( (pivotH & Graphics.RIGHT) != 0 )
		{
			ofsX -= Gfx.stringWidth( text, f );
		}
		
		//--- pivot vertical
		if( (pivotH & Graphics.VCENTER) != 0 )
		{
			// For fontId -1, the default font's height is used.
			ofsY -= Gfx.getFontHeight( fontId ) >> 1;
		}
		else if( (pivotH & Graphics.BOTTOM) != 0 )
		{
			ofsY -= Gfx.getFontHeight( fontId );
		}
		
		{
			if( Gfx.fonts != null && fontId < Gfx.fonts.length && fontId >= 0 )
			{
				g.setFont( Gfx.fonts[fontId] );
			}
			else
			{
				g.setFont( Font.getDefaultFont() );
			}
		}
		
		//--- realize effect
		switch( effect )
		{
			case 1: //--- draw outline
				{
				// Shifting right by one keeps the outline's left copies from extending left of the
				// original x.
				ofsX++;
				
				g.setColor( color_2 );
				// The eight neighbors in color_2 form the outline; the main text is drawn over
				// them after the switch.
				g.drawString( text, ofsX - 1, ofsY - 1, Graphics.LEFT | Graphics.TOP );
				g.drawString( text, ofsX + 1, ofsY - 1, Graphics.LEFT | Graphics.TOP );
				g.drawString( text, ofsX + 1, ofsY + 1, Graphics.LEFT | Graphics.TOP );
				g.drawString( text, ofsX - 1, ofsY + 1, Graphics.LEFT | Graphics.TOP );
				g.drawString( text, ofsX, ofsY - 1, Graphics.LEFT | Graphics.TOP );
				g.drawString( text, ofsX, ofsY + 1, Graphics.LEFT | Graphics.TOP );
				g.drawString( text, ofsX - 1, ofsY, Graphics.LEFT | Graphics.TOP );
				g.drawString( text, ofsX + 1, ofsY, Graphics.LEFT | Graphics.TOP );
				}
			break;
			
			case 2: //--- draw shadow
				{
					g.setColor( color_2 );
					// Draws the shadow one pixel down and right; the main text goes on top after
					// the switch.
					g.drawString( text, ofsX + 1, ofsY + 1, Graphics.LEFT | Graphics.TOP );
				}
				break;

			case 3: //--- draw text in color_1 shifted, then in color_2 on top
			{
				g.setColor( color_1 );
				g.drawString( text, ofsX + 1, ofsY + 1, Graphics.LEFT | Graphics.TOP );
				
				g.setColor( color_2 );
				g.drawString( text, ofsX, ofsY, Graphics.LEFT | Graphics.TOP );

				// Returns early so the final draw in color_1 is skipped; effects other than 1, 2
				// and 3 draw plain text.
				return;
			}
		}
			
			
		//--- draw text into offsets
		g.setColor( color_1 );
		g.drawString( text, ofsX, ofsY, Graphics.LEFT | Graphics.TOP );
	}

//--------------------------------------------------------------------------------------------------------------------------------------------
//--- scroller
//--------------------------------------------------------------------------------------------------------------------------------------------

	public static int[]	initTextLayout
	(
		final int[]	layout,
		final String text,
		final int fontId,
		final int	x,
		final int	y,
		final int	w,
		final int	h,
		final int	pivotH,
		final int	effect,
		final int	color_1,
		final int	color_2
	)
	{
		// Fills a reusable 13-int layout, allocating one when layout is null: field x, y, w and h,
		// text width, font height, scroll position, velocity, pivot, effect, two colors and a
		// start delay.
		final int[] b = layout == null? new int[13]: layout;
		//--- localize text layout
		b[0] = x;
		b[1] = y;
		b[2] = w;
		b[3] = h > 0? h: Gfx.getFontHeight( fontId ) + 2;	//--- use font height plus some offset if h is not positive
		b[4] = Gfx.stringWidth( text, Gfx.getFont( fontId ) );
		b[5] = Gfx.getFontHeight( fontId );
		b[6] = 0;					//--- start pos.
		// Text wider than the field scrolls 2 pixels per draw; text that fits stays still.
		b[7] = b[4] > w ? 2 : 0;	//--- velocity
		// Scrolling text always starts left-aligned, so the center and right bits are cleared.
		b[8] = b[4] > w ? (pivotH & ~Graphics.HCENTER & ~Graphics.RIGHT) : pivotH;	//--- pivot of text field' base point
		b[9] = effect;
		b[10] = color_1;
		b[11] = color_2;
		b[12] = 1000;				//--- delay before scrolling starts
		//--- update start pos
		if (b[4] <= b[2])
		{
			// Bit 1 is Graphics.HCENTER and bit 8 Graphics.RIGHT. Drawing at x - b[6] then puts
			// the pivot point at the field's center or right edge, with RIGHT winning if both are
			// set; for example, w = 100 gives b[6] = -50 and text centered at x + 50.
			if ((b[8] & 1) != 0)
			{
				b[6] = -(b[2] / 2);
			}
			if ((b[8] & 8) != 0)
			{
				b[6] = -b[2];
			}
		}
		return b;
	}



	/**
	 * Draws one step of a layout built by initTextLayout and advances it; text and fontId are
	 * passed again on each call.
	 */
	public static void drawScrollingText( Graphics g, int[] layout, String text, int fontId )
	{
		final int[] b = layout;

		final int x = b[0];
		int y	= b[1];
		
		final int w	= b[2];
		int h	= b[3];
		
		final int pivotH = b[8];
		
		int startPos = b[6];
		
		//--- text base line from the unclipped field
		int textY = y;
		// textY is fixed before the field is narrowed to the clip, so clipping does not move the
		// text.
		if( (pivotH & Graphics.VCENTER) != 0 )
		{
			textY += h / 2;
		}
		else if( (pivotH & Graphics.BOTTOM) != 0 )
		{
			textY += h;
		}
		
		int clipBottom, clipTop;
		clipTop = g.getClipY();
		clipBottom = clipTop + g.getClipHeight();
		
		//--- view range crossing
		if( clipTop > y )
		{
			h -= clipTop - y;
			y += clipTop - y;
		}
		if( clipBottom < y + h )
		{
			h -= y + h - clipBottom;
		}
		
		// A field wholly outside the clip draws nothing, and its scroll state does not advance.
		if( h > 0 )
		{
			g.setClip( x, y, w, h );
			
			Gfx.drawText(g, x - startPos, textY, text, fontId, pivotH, b[9], b[10], b[11]);

			
			//--- update variables
			if (b[12] > 0)
				b[12] -= 30;
			else if ((startPos += b[7]) > b[4]) // crossed?
			{
				// Once the text has scrolled past its own width, it restarts at -w, entering from
				// the field's right edge.
				startPos = -b[2]; // reset
			}
			// Only the position is stored back. The delay drops by 30 per draw, from 1000 to -20
			// on the 34th draw, so scrolling starts on the 35th, and the delay is never restored.
			b[6] = startPos;
		}
	}
}
