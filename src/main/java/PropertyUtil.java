/*
 * Loads a promotional screen's resources from a packed archive in numbered stages, reads settings
 * from semicolon-separated key=value strings, handles key input and paints the screen, keeping its
 * state in static PromoScreen fields. While PromoScreen.selectionIndex is 0, each handleKey call
 * runs one initStage step and paint shows progress. Once the counter passes displayDelay the
 * screen becomes interactive (state 1): keys move the list selection or the current slot, and
 * paint draws the result. loadArchive reads the archive's offset table and readEntry returns one
 * entry's bytes from memory or the stream; those bytes are parsed through the shared
 * PromoScreen.readPos cursor. Stages depend on each other: 0 allocates the arrays, 1 loads the
 * archive, 4 loads button images that later stages reuse, and 12 calls releaseBuffers.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class PropertyUtil {
	/**
	 * Paints one horizontal line per row, mirrored around screen row 160. Rows above it blend from
	 * rgbTop toward rgbBottom by row / 160, and rows below blend back at the same rate. For a red
	 * channel going from 0 to 200, row 80 gets 100, row 160 gets 200, and row 240 gets 200 + 200 *
	 * -80 / 160 = 100.
	 */
	private static void fillGradient( Graphics g, int x0, int y0, int w, int h, int rgbTop, int rgbBottom )
	{
		int r0 = ( rgbTop >> 16 );
		int g0 = ( rgbTop >>  8 ) & 0xff;
		int b0 = ( rgbTop ) & 0xff;
		int r1 = ( rgbBottom >> 16 );
		int g1 = ( rgbBottom >>  8 ) & 0xff;
		int b1 = ( rgbBottom  ) & 0xff;

		// Clamps the area to the 240 by 320 screen so no rows or columns past its edge are drawn.
		if ( y0 + h > 320 )
		{
			h = 320 - y0;
		}
		if ( x0 + w > 240 )
		{
			w = 240 - x0;
		}
		int dr = r1 - r0;
		int dg = g1 - g0;
		int db = b1 - b0;
		int r = r0;
		int gg = g0;
		int b = b0;
		int rr = 0;
		int i;

		// rr uses the absolute row i rather than the offset from y0, so the blend is tied to
		// screen position.
		for ( i = y0 ; i < y0 + h ; i++ )
		{
			if ( i < 160 )
			{
				rr = i;
			}
			else if ( i == 160 )
			{
				// From row 160 the base becomes the bottom colour and rr turns negative, so the
				// lower half fades back toward the top colour.
				r = r1;
				gg = g1;
				b = b1;
				rr = 0;
			}
			else
			{
				rr = 160 - i;
			}
			g.setColor( r + dr * rr / 160, gg + dg * rr / 160, b + db * rr / 160 );
			g.drawLine( x0, i, x0 + w , i );
		}
	}

	/**
	 * Stores the path in PromoScreen.text for later uncached reads, then reads the header: a
	 * 16-bit little-endian entry count and that many 32-bit little-endian offsets into the data
	 * after the header. With copyData set it also reads the entries into PromoScreen.dataChunks.
	 * Returns false if any step throws.
	 */
	private static boolean loadArchive( String data, boolean copyData )
	{
		PromoScreen.releaseBuffers(); // if there is something in memory delete it firstly
		PromoScreen.text = data;
		
		try
		{
			System.gc();
			// "a".getClass() is String.class. A missing resource gives a null stream, whose first
			// read throws and leads to the false result.
			InputStream in_ = "a".getClass().getResourceAsStream( data );
			System.gc();
	
			PromoScreen.bufferCount  = in_.read() & 0xff;
			PromoScreen.bufferCount += ( in_.read() & 0xff ) << 8;
			PromoScreen.lineOffsets = new int[PromoScreen.bufferCount];
			int i = 0;
	
			for ( i = 0 ; i < PromoScreen.bufferCount ; i++ )
			{
				PromoScreen.lineOffsets[ i ] = ( in_.read() & 0xff );
				PromoScreen.lineOffsets[ i ] += ( in_.read() & 0xff ) << 8;
				PromoScreen.lineOffsets[ i ] += ( in_.read() & 0xff ) << 16;
				PromoScreen.lineOffsets[ i ] += ( in_.read() & 0xff ) << 24;
			}
			if ( copyData )
			{
				PromoScreen.dataChunks = new byte[ PromoScreen.bufferCount ][];
				// The last offset only marks the end, so count offsets give count - 1 entries;
				// offsets 0, 10, 25 give entries of 10 and 15 bytes. Entries are read back to
				// back, which matches the offsets only when they start at 0 with no gaps.
				for ( i = 0 ; i < PromoScreen.bufferCount - 1 ; i++ )
				{
					int size = PromoScreen.lineOffsets[ i + 1 ] - PromoScreen.lineOffsets[ i ];
						
					if ( size > 0 )
					{
						PromoScreen.dataChunks[ i ] = new byte[ size ];
						int got = 0;
						// read may return fewer bytes than asked, so this loops until the entry is
						// full. At end of stream it stops and leaves the rest zero.
						while ( got < size )
						{
							int n = in_.read( PromoScreen.dataChunks[ i ], got, size - got );
							if ( n < 0 ) break;
							got += n;
						}
					}
				}
			}
	
			in_.close();
			System.gc();
	
			return true;
		}
		catch ( Exception e )
		{
			return false;
		}
	}
	
	/**
	 * Returns entry aID's bytes, or null for an out-of-range id or an empty entry. With cached
	 * data it returns the cached array itself unless makeCopy is set, so a caller's changes
	 * otherwise reach the cache. Without a cache it reopens the resource and reads the entry at
	 * its offset.
	 */
	private static byte[] readEntry( int aID, boolean makeCopy )
	{
		byte buf[] = null;
		
		// Valid ids run from 0 to bufferCount - 2, since the last offset is only an end marker.
		if ( aID >= 0 && aID < PromoScreen.bufferCount - 1 )
		{
			int size = PromoScreen.lineOffsets[ aID + 1 ] - PromoScreen.lineOffsets[ aID ];
			if ( size == 0 )
			{
				return null;
			}
			//данные уже в кэше
			if ( PromoScreen.dataChunks != null )
			{
				if ( makeCopy )
				{
					buf = new byte[ size ];
					System.arraycopy( PromoScreen.dataChunks[ aID ], 0, buf, 0, size );
					return buf;
				}
				return PromoScreen.dataChunks[ aID ];
			}
			//иначе читаем без кэша
			else
			{

				InputStream in = null;
	
				try
				{
					in = "a".getClass().getResourceAsStream( PromoScreen.text );
					// Skips the 2-byte count and the 4-byte-per-entry offset table, then the
					// entry's offset within the data.
					in.skip( 2 + PromoScreen.bufferCount * 4 + PromoScreen.lineOffsets[ aID ] );
	
					buf = new byte[ size ];
					in.read(buf);
					in.close();
				}
				catch ( Exception e ) {}
	
				// Exceptions are swallowed: buf stays null if one occurred before allocation.
				System.gc();
				return buf;
			}
		}

		return null;
	}
	
	/**
	 * Reads a little-endian 16-bit value at PromoScreen.readPos and advances it by 2. The left
	 * operand is evaluated first, so bytes 0x34, 0x12 give 0x1234.
	 */
	public static int readUnsignedShort( byte[] buf )
	{
		return ( buf[ PromoScreen.readPos++ ] & 0xff ) + ( ( buf[ PromoScreen.readPos++ ] & 0xff ) << 8 );
	}
	
	/**
	 * Returns false when any set flag rejects the trimmed text, compared ignoring case. Bit 1
	 * rejects null or blank text, bit 2 rejects DEL, and bit 4 rejects NO or 0. With flags 6, " no
	 * " gives false and null gives true.
	 */
	public static boolean isValidProperty( String text, int flags )
	{
		if ( text == null )
		{
			if ( ( flags & 1 ) == 0 )
			{
				return true;
			}
			
			return false;
		}
	
		text = text.trim();
		if ( ( ( flags & 1 ) != 0 && text.length() == 0 ) || ( ( flags & 2 ) != 0 && text.toUpperCase().compareTo( "DEL" ) == 0 ) || ( ( flags & 4 ) != 0 && ( text.toUpperCase().compareTo( "NO" ) == 0 || text.toUpperCase().compareTo( "0" ) == 0 ) ) )
		{
			return false;
		}
	
		return true;
	}
	
	/**
	 * Finds aVariable's value up to the next ';' or the end, trims it and puts it in place of
	 * aFormat's XXXX placeholder. For example, source "ID=7;NAME=foo", variable "NAME" and format
	 * "[XXXX]" give "[foo]". An empty value, 0 or NO gives an empty string, and DEL is returned as
	 * written without the format.
	 */
	public static String getPropertyOrDefault( String aSource, String aVariable,  String aFormat )
	{
		String res = "";
		
		//пытаемся извлечь данные
		try
		{
			//Если не задан параметр или шаблон выходим!
			if ( aFormat == null || aSource == null || aVariable == null ) return res;
			
			int pos = aSource.indexOf ( aVariable + "=" );
			while ( pos > 0 && aSource.charAt ( pos - 1 ) != ';' && aSource.charAt ( pos - 1 ) > ' ' ) pos = aSource.indexOf ( aVariable + "=", pos + 1 );
			String s = aFormat.trim ();
			
			if ( pos < 0 || s.length () <= 0 ) return "";
			
			pos += aVariable.length () + 1;
			int e = aSource.indexOf ( ";", pos );
			
			if ( e < 0 ) e = aSource.length ();
			
			res = aSource.substring ( pos, e );
			res = res.trim ();
	
			if ( res.length () == 0 || res.compareTo ( "0" ) == 0 || res.toUpperCase().compareTo ( "NO" ) == 0 )
			{
				return "";
			}
			else
			{
				if ( res.toUpperCase().compareTo ( "DEL" ) != 0 )
					res = s.substring ( 0, pos = s.indexOf ( "XXXX" ) ) + res + s.substring ( pos + 4 );
			}
		}
		catch ( Exception ex ) { res = ""; }
		
		return res;
	}
	
	/**
	 * Linear search over the first promoCount entries of PromoScreen.activeSlots.
	 */
	private static boolean containsId( int aId )
	{
		boolean res = false;
		
		for ( int i = 0; i < PromoScreen.promoCount; i++ )
		{
			if ( PromoScreen.activeSlots [ i ] == aId )
			{
				res = true;
				break;
			}
		}
		return res;
	}
	
	/**
	 * Runs one loading step, resetting PromoScreen.readPos so each step parses its entry from the
	 * start. Steps 5 to 7 load icons from entries 3 to 5, step 8 loads the background from entry
	 * 6, and steps 9 to 11 fill image sets 0 to 2 from entries 7 to 9.
	 */
	private static void initStage( int aStep )
	{
		PromoScreen.readPos = 0;
		byte buf[] = null;
		int size = 0;
		// Steps 6 to 11 run only if id aStep - 5 is in activeSlots, and that icon first gets
		// buttonImages[6]. Steps 6 and 7 then replace it with a loaded image; for steps 8 to 11 it
		// stays.
		if ( aStep - 5 > 0 && aStep < 12 ) { if ( containsId ( aStep - 5 ) ) PromoScreen.iconImages[ aStep - 5 ] = PromoScreen.buttonImages[6]; else return; }
		
		switch ( aStep )
		{
			case 0 :
				// These sizes fix how many images later steps read: 8 buttons, 7 icons, and image
				// sets of 5, 6 and 3.
				PromoScreen.buttonImages = new Image[8];
				PromoScreen.iconImages = new Image[7];
				PromoScreen.imageSets = new Image[3][];
				PromoScreen.imageSets[0] = new Image[5];
				PromoScreen.imageSets[1] = new Image[6];
				PromoScreen.imageSets[2] = new Image[3];
			break;
			
			case 1 :
				loadArchive( "/dataIGP", true );
			break;
			
			case 2 :
				// Entry 0 holds a 16-bit text length and the text bytes, an ignored 16-bit value,
				// a 16-bit table length, and that length minus one 16-bit offsets.
				buf = readEntry( 0, false );
				
				size = readUnsignedShort ( buf );
				
				PromoScreen.textBytes = new byte [size];
				
				System.arraycopy( buf, PromoScreen.readPos, PromoScreen.textBytes, 0, size );
				PromoScreen.readPos += size;
				
				readUnsignedShort( buf );
				PromoScreen.textOffsets = new short[( buf[ PromoScreen.readPos++ ] & 0xff ) | ( ( buf[ PromoScreen.readPos++ ] & 0xff ) << 8 )];
				
				for ( int i = 0; i < PromoScreen.textOffsets.length - 1; i++ )
				{
					PromoScreen.textOffsets[ i ] = (short)( ( buf[ PromoScreen.readPos++ ] & 0xff ) + ( ( buf[ PromoScreen.readPos++ ] & 0xff ) << 8 ) );
				}
				// The final slot is not read but set to the text length, marking where the last
				// text ends.
				PromoScreen.textOffsets[ PromoScreen.textOffsets.length - 1 ] = (short)( size );
				
			break;
			
			case 3 :
				PromoScreen.fontImages = new Image[2];
				PromoScreen.glyphData = new byte[0x100][4];
				
				buf = readEntry ( 1, false );
				
				// The leading 16-bit value is kept as the image length, then the cursor is rewound
				// so readImage starts at the entry's beginning.
				size = readUnsignedShort( buf );
				
				PromoScreen.readPos = 0;
				
				PromoScreen.fontImages [0] = PromoScreen.readImage ( buf );
				PromoScreen.fontImages [1] = PromoScreen.loadPngImage( buf, 2, size, 1, 0xFF0000 );
				// Glyph records are 5 bytes (an index and four values), so the byte count / 5
				// gives the record count. This relies on readImage having moved readPos past the
				// image.
				size = readUnsignedShort( buf ) / 5;
				
				for ( int i = 0; i < size; i++ )
				{
					final int index = PromoScreen.readByte( buf ) & 0xFF;
					PromoScreen.glyphData[index][0] = PromoScreen.readByte( buf );
					PromoScreen.glyphData[index][1] = PromoScreen.readByte( buf );
					PromoScreen.glyphData[index][2] = PromoScreen.readByte( buf );
					PromoScreen.glyphData[index][3] = PromoScreen.readByte( buf );
					
					// The space character's fourth value sets the line spacing.
					if ( index == 0x20 )
					{
						PromoScreen.lineSpacing = PromoScreen.glyphData[index][3];
					}
				}
				
			break;
			
			case 4 :
				buf = readEntry ( 2, false );
				
				for ( int i = 0; i < PromoScreen.buttonImages.length; i++ )
				{
					PromoScreen.buttonImages[ i ] = PromoScreen.readImage( buf );
				}
			break;
			
			case 8 :
				buf = readEntry ( 6, false );
				PromoScreen.backgroundImage = PromoScreen.readImage ( buf );
			break;
			
			// Steps 9 to 11 fall through, and size becomes the set index: 9 gives 0, 10 gives 1,
			// 11 gives 2. The aStep checks keep a later case from replacing an earlier step's
			// entry.
			case 9 :
				size = 0;
				buf = readEntry ( 7, false );
				
			case 10 :
				if ( aStep == 10 ) { size = 1; buf = readEntry ( 8, false ); }
				
			case 11 :
				if ( aStep == 11 ) { size = 2; buf = readEntry ( 9, false ); }
				
				// Sets 0 and 1 read one image fewer than their length and put buttonImages[7]
				// last. For step 10, set 1 reads 5 images and slot 5 takes buttonImages[7].
				for ( int i = 0; i < PromoScreen.imageSets [ size ].length - ( aStep == 11 ? 0 : 1 ); i++ )
				{
					PromoScreen.imageSets[ size ][ i ] = PromoScreen.readImage( buf );
				}
				if ( aStep != 11 ) PromoScreen.imageSets[ size ][ PromoScreen.imageSets[ size ].length - 1 ] = PromoScreen.buttonImages[ 7 ];
			break;
			
			case 12 :
				PromoScreen.releaseBuffers();
			break;
			
			default : 
				// Steps 5 to 7 load icon aStep - 5 from entry aStep - 2.
				PromoScreen.iconImages [ aStep - 5 ] = PromoScreen.readImage( readEntry ( 3 + aStep - 5, false ) );
			break;
		}
	}

	/**
	 * Returns true when the screen is finished: immediately with no promos, or on any call in
	 * state 3 after unloading resources. Otherwise returns false. In state 0 aCode is ignored and
	 * each call advances loading by one stage.
	 */
	public static boolean handleKey( int aCode )
	{
		if( !PromoScreen.hasPromos ){ return true; }

		switch ( PromoScreen.selectionIndex )
		{
		case 0/*STATE_QUEUE*/ :
			
			// The comparison uses the counter before the increment, while initStage gets the value
			// after it. Once the old value reaches displayDelay, a slot is chosen and the screen
			// turns interactive.
			if ( PromoScreen.lastSlot++ >= PromoScreen.displayDelay )
			{
				PromoScreen.selectSlot();
				PromoScreen.selectionIndex = 1;
			}
			else
			{
				initStage( PromoScreen.lastSlot );
			}
		break;
		
		case 1 :

			switch ( aCode )
			{
				case 3 : case 21 :
					
					if ( PromoScreen.isSpecial && PromoScreen.animFrame > 0 )
					{
						// Moving above the first visible row scrolls the window up by one.
						if ( --PromoScreen.animFrame - PromoScreen.frameTick < 0 )
						{
							--PromoScreen.frameTick;
						}
					}
				break;
				
				case 9 : case 32 :
					
					if ( PromoScreen.isSpecial && PromoScreen.animFrame < PromoScreen.categoryCount - 1 )
					{
						// pendingCount is the visible row count set by paint. With pendingCount 4
						// and frameTick 0, moving from row 3 to 4 gives 4 - 0 >= 4, so the window
						// scrolls to rows 1 to 4.
						if ( ++PromoScreen.animFrame - PromoScreen.frameTick >= PromoScreen.pendingCount )
						{
							++PromoScreen.frameTick;
						}
					}
				break;
				
				case 7 : case 24 :
					
					if ( PromoScreen.promoCount > 1 )
					{
						// Steps to the next slot, wrapping from the last to 0, and resets the
						// list. menuOpen makes paint show the alternate right-hand button for a
						// few frames.
						if ( PromoScreen.slotIndex++ == PromoScreen.promoCount - 1 )
						{
							PromoScreen.slotIndex = 0;
						}
						PromoScreen.menuOpen = true;
						PromoScreen.frameTick = PromoScreen.animFrame = 0;
						PromoScreen.selectSlot( );
					}
				break;

				case 5 : case 23 :
				{
					if ( PromoScreen.promoCount > 1 )
					{
						// Steps to the previous slot, wrapping from 0 to the last; menuClosing
						// does the same for the left-hand button.
						if ( PromoScreen.slotIndex-- == 0 ) PromoScreen.slotIndex = PromoScreen.promoCount - 1;
						PromoScreen.menuClosing = true;
						PromoScreen.frameTick = PromoScreen.animFrame = 0;
						PromoScreen.selectSlot( );
					}		
				}
				break;
				
				case 6 : case 25 :
					
					// Takes the slot's string, or the selected row's string in special mode. Only
					// a non-empty one is stored in categoryName.
					String aSource = PromoScreen.slotUrls[ PromoScreen.currentSlot ];
					
					if ( PromoScreen.isSpecial )
					{
						aSource = PromoScreen.promoUrls[ PromoScreen.categoryIndex][ PromoScreen.animFrame ];
					}
					if ( aSource != null && aSource.length() > 0 )
					{
						PromoScreen.categoryName = aSource;
					}
				break;
				
				case 26 :

					PromoScreen.selectionIndex = 3;
				break;
				
				default :
				break;
			}
		break;
		
		case 3 :
			PromoScreen.unloadResources ( true );
			return true;
			
		default :
		break;
		}
		
		return false;
	}

	/**
	 * Sets a full-screen clip, then draws a progress panel while loading, or the interactive
	 * screen in state 1.
	 */
	public static void paint( Graphics g )
	{
		g.setClip( 0, 0, 240, 320 );
		
		if( !PromoScreen.hasPromos ){ return; }
		
		switch ( PromoScreen.selectionIndex )
		{
		case 0 /*STATE_QUEUE*/ :
			GameCanvas.drawResultPanel( PromoScreen.lastSlot, PromoScreen.displayDelay );
		break;
		
		case 1 :
		{
			g.setClip( 0, 0, 240, 320 );
				
			int c1 = 0x3141C;
			int c2 = 0x88D7;
			
			if ( PromoScreen.currentSlot == 3 ){ c1 = 0xFFB006; c2 = 0xF4F201; }
			int y = 39;
			// Anchors are Graphics constants: 17 is TOP | HCENTER, 3 is HCENTER | VCENTER, 6 is
			// VCENTER | LEFT, and 10 is VCENTER | RIGHT.
			int anchor = 17;
			int iconY = 10;
			
			final int selectedColor = 0xFFFFFF;
			PropertyUtil.fillGradient( g, 0, 0, 240, 320, c1, c2 );
			
			PromoScreen.drawButtons( g );
			
			final boolean hasIcon = PromoScreen.iconImages[ PromoScreen.currentSlot ] != null;
			
			// The top-row layout centres the title at 160 + (15 + icon height) / 2, and a
			// non-special slot centres it on row 160. Over a list it stays at the default top
			// position.
			if ( PromoScreen.isTopRow )
			{
				iconY = 15;
				y = 160 + ( iconY + PromoScreen.iconImages[ PromoScreen.currentSlot ].getHeight () ) / 2;
				anchor = 3;
			}
			else if ( !PromoScreen.isSpecial )
			{
				anchor = 3;
				y = 160;
			}
			
			// Slot 3 draws its background image; when promoText is set, the text goes at y 220 and
			// the image moves up to 120.
			if ( PromoScreen.currentSlot == 3 )
			{
				if ( PromoScreen.promoText != null && PromoScreen.promoText.length() > 0 )
				{
					y = 120;
					PromoScreen.drawString( PromoScreen.promoText, g, 120, 220, 3 );
				}
				g.drawImage( PromoScreen.backgroundImage, 120, y, 3 );
			}
			
			if ( PromoScreen.isSpecial )
			{
				final int ITEMOFFSET_X = 27;
				int text_x = ITEMOFFSET_X + 2;
				// Each row is as tall as two text lines or the category's first listed image,
				// whichever is larger, plus padding added below.
				int itemHeight = Math.max( PromoScreen.lineSpacing * 2, PromoScreen.imageSets[ PromoScreen.categoryIndex ][ PromoScreen.promoIndices[ PromoScreen.categoryIndex][ 0 ] ].getHeight () );
				int textOffsetY = 0;
				
				PromoScreen.layoutPending = true;
				PromoScreen.drawText( PromoScreen.activeSlot, null, 0, 0, 0 );
				
				// the list starts below the title text; y keeps the title position
				int listY = y + PromoScreen.textHeight;
				
				// h is the space from the list top to 10 pixels above the screen bottom, or above
				// the panel for category 2.
				int h = 320;
				h -= listY + 10;
				
				if ( PromoScreen.categoryIndex == 2 )
				{
					itemHeight += 4;
					h = PromoScreen.panelY - listY - 10;
				}
				else
				{
					itemHeight += 8;
				}
				
				PromoScreen.pendingCount = PromoScreen.categoryCount;
				
				// When not all rows fit, 14 pixels above and below are kept for arrows. With h
				// 200, item height 40 and 6 rows, 200 / 40 = 5 < 6, so (200 - 28) / 40 = 4 rows
				// show and the list moves down by (200 - 160) / 2 + 5 = 25.
				if ( h / itemHeight < PromoScreen.categoryCount )
				{
					PromoScreen.pendingCount = ( h - 14 * 2 ) / itemHeight;
				}
				
				listY += ( h - ( itemHeight * PromoScreen.pendingCount ) ) / 2 + 5;
				
				// Arrows appear only while the list scrolls, each only if the selection can still
				// move that way.
				if ( PromoScreen.pendingCount < PromoScreen.categoryCount )
				{
					if ( PromoScreen.animFrame > 0 )
						drawArrow( g, 120, listY - 14, 16, 0xFFFF, true, false );
					
					if ( PromoScreen.animFrame < PromoScreen.categoryCount - 1 )
						drawArrow( g, 120, listY + itemHeight * PromoScreen.pendingCount + 14, 16, 0xFFFF, true, true );
				}
				int itemY = listY + ( itemHeight >> 1 );
				
				// Draws the visible window from frameTick, mapping each row through promoIndices
				// to its image and text id.
				for ( int i = PromoScreen.frameTick; i < PromoScreen.frameTick + PromoScreen.pendingCount; i++ )
				{
					int index = PromoScreen.promoIndices[ PromoScreen.categoryIndex][ i ];
					
					g.drawImage( PromoScreen.imageSets[ PromoScreen.categoryIndex][ index ],  ITEMOFFSET_X, itemY, 6 );
					PromoScreen.drawText( PromoScreen.promoIds[ PromoScreen.categoryIndex][ index ], g, text_x + PromoScreen.imageSets[ PromoScreen.categoryIndex][ index ].getWidth(), itemY + textOffsetY, 6 );
					itemY += itemHeight;
				}
				
				// Frames the selected row within the window, inset 24 pixels from each side.
				int selectedIndex = PromoScreen.animFrame - PromoScreen.frameTick;
				
				int delta = itemHeight;
				listY = listY + selectedIndex * delta;

				g.setColor( selectedColor );
				g.drawRect( ITEMOFFSET_X - 3, listY, 240 - ( ( ITEMOFFSET_X - 3 ) * 2 ), delta );
			}
			
			if ( hasIcon )
			{
				g.drawImage( PromoScreen.iconImages[ PromoScreen.currentSlot ], 120, iconY, 17 );
			}
			PromoScreen.drawText( PromoScreen.activeSlot, g, 120, y, anchor );

			// The panel blinks, drawn only in the second half of each second.
			if ( System.currentTimeMillis() % 1000 > 500 )
			{
				drawHighlight( g );
			}
			
			if ( PromoScreen.promoCount <= 1 ) return;
			
			// Triangle wave: |t| / 50 % 14 - 7, then its absolute value, runs 7 down to 0 and back
			// to 6 over 700 ms. After subtracting 3, the side buttons swing between -3 and 4
			// pixels.
			int shift = Math.abs( Math.abs( ( int ) System.currentTimeMillis() ) / 50 % 14 - 7 );
			
			shift -= 3;
			int i = 1;
			int b = 3;
			
			// During a slot change the pressed image replaces a side button, and cursor counts
			// painted frames. Once it exceeds 4, both flags clear.
			if ( PromoScreen.menuClosing )
			{
				i = 0;
				PromoScreen.cursor++;
			}
			g.drawImage( PromoScreen.buttonImages[i], 2 + shift, 160, 6 );
			
			if ( PromoScreen.menuOpen )
			{
				b = 2;
				PromoScreen.cursor++;
			}
			g.drawImage( PromoScreen.buttonImages[b], 238 - shift, 160, 10 );
			
			if ( PromoScreen.cursor > 4 )
			{
				PromoScreen.menuClosing = PromoScreen.menuOpen = false;
				PromoScreen.cursor = 0;
			}
		}
		break;
		
		default :
		break;
		}
	}
	
	/**
	 * Draws a triangle with its tip at (x, y) and its base size / 2 away. Vertically it points up,
	 * or down when reversed; horizontally it points right, or left when reversed. A smaller
	 * foreColor triangle inside leaves a border.
	 */
	private static void drawArrow( Graphics g, int x, int y, int size, int foreColor, boolean vertical, boolean reversed )
	{
		int mul = ( reversed ? -1 : 1 );
		
		// An even size is reduced by one, so 16 becomes 15 and size >> 1 is 7.
		if ( size % 2 == 0 ) size--;
		g.setColor( 0xFFFFFF );
		
		if ( vertical )
			g.fillTriangle( x, y, x - ( size >> 1 ), y + mul * ( size >> 1 ), x + ( size >> 1 ), y + mul * ( size >> 1 ) );
		else
			g.fillTriangle( x, y, x - mul * ( size >> 1 ), y - ( size >> 1 ), x - mul * ( size >> 1 ), y + ( size >> 1 ) );
		
		g.setColor( foreColor );
		
		// The inner triangle is inset one pixel at the tip and base and two at the base ends.
		if ( vertical )
			g.fillTriangle( x, y + mul, x - ( size >> 1 ) + 2, y + mul * ( size >> 1 ) - mul, x + ( size >> 1 ) - 2, y + mul * ( size >> 1 ) - mul );
		else
			g.fillTriangle( x - mul, y, x - mul * ( size >> 1 ) + mul, y - ( size >> 1 ) + 2, x - mul * ( size >> 1 ) + mul, y + ( size >> 1 ) - 2 );
	}
	
	/**
	 * Only when hasContent is set, fills the panel with highlightColor and centres the layoutType
	 * text in it.
	 */
	private static void drawHighlight( Graphics g )
	{
		if( PromoScreen.hasContent )
		{
			g.setColor( PromoScreen.highlightColor );
			g.fillRect( PromoScreen.panelX, PromoScreen.panelY, PromoScreen.panelWidth, PromoScreen.panelHeight );
			PromoScreen.drawText( PromoScreen.layoutType, g, 120, PromoScreen.panelY + ( PromoScreen.panelHeight >> 1 ) - 1, 3 );
		}
	}
}
