/*
 * Loads a two-layer tile map with per-cell collision values from a level resource and draws it
 * through a wrapping off-screen buffer. The constructor parses the map, loads two sprite sheets
 * and sizes the buffer. A forceDraw call to updateCache fills the buffer; later calls redraw only
 * the tile columns and rows that scroll into view. paint copies the visible 176x208 window out of
 * the buffer and may overlay collision cells. The buffer, its Graphics and the cache bounds are
 * static, so every TileMap shares them.
 */
package veldator.template;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import veldator.j2me.graphics.SpriteSheet;
import z.veldator.j2me.util.ResourceLoader;

public final class TileMap{
	static boolean drawEnabled = true;
	public int mapCols, mapRows;
	public int[ ] tileSetIds;

	public int pixelWidth;
	public int pixelHeight;
	public int tileWidth, tileHeight;
	public short[ ][ ] tileIds;
	public byte[ ][ ] tileFlags;
	public byte[ ] collision;
	SpriteSheet[ ] tileSets;


	static int cacheLeft, cacheRight, cacheTop, cacheBottom;
	static int viewWidth, viewHeight;
	static Image buffer;
	static Graphics bufferGraphics;


	/**
	 * If an exception occurs, it is printed and the buffer is still created.
	 */
	public TileMap( int levelNumber){

		DataInputStream is;
		try{
			is = new DataInputStream( new ByteArrayInputStream(
					ResourceLoader.getInstance().loadBytes( "level" + levelNumber + ".map")));
			{
				mapCols = is.readShort();
				mapRows = is.readShort();
				tileWidth = is.readByte();
				tileHeight = is.readByte();
				pixelWidth = mapCols * tileWidth;
				pixelHeight = mapRows * tileHeight;

				tileSetIds = new int[ 2];
				for( byte i = 0; i < 2; ++i){
					tileSetIds[ i] = is.readByte();
				}
				final int tileCount = mapCols * mapRows;
				tileIds = new short[ 2][ tileCount];
				tileFlags = new byte[ 2][ tileCount];


				for( byte layer = 0; layer < 2; ++layer){
					for( int tile = 0; tile < tileCount; ++tile){
						int info = is.readShort();
						// The low 12 bits hold the tile id plus one, so a stored 0 becomes the
						// empty marker -1. The top four bits are transform flags.
						tileIds[ layer][ tile] = (short)( ( info & 0xFFF) - 1);
						tileFlags[ layer][ tile] = (byte)( ( info >> 12) & 0xF);
					}
				}


				int packed = 0;

				collision = new byte[ mapCols * mapRows];
				for( int ii = 0; ii < collision.length; ii++){
					// Two 4-bit values are packed per byte, with the low nibble going to the even
					// cell: byte 0x52 gives 2, then 5. Masking after the shift drops the sign
					// extension that readByte adds.
					if( ii % 2 == 0){
						packed = is.readByte();
						collision[ ii] = (byte)( packed & 0x0F);
					} else{
						collision[ ii] = (byte)( ( packed >>> 4) & 0x0F);
					}
				}
			}

			is.close();

			System.gc();

			int tilesetNo = 0;
			if( levelNumber == 9 || levelNumber == 12){
				tilesetNo = 1;

			}
			loadTileSets( tilesetNo);


		} catch( Exception e){
			e.printStackTrace();
		}

		initBuffer();

		try{
			Thread.sleep( 30);
		} catch( Exception e){
		}

	}


	/**
	 * Sizes the buffer to match the inclusive tile range kept by updateCache. With 16-pixel tiles
	 * that is 12 columns (192 wide) and 15 rows (240 high); with 24-pixel tiles it is 216 by 240.
	 * The tiles wrap correctly only while both formulas agree.
	 */
	private void initBuffer(){

		if( 176 % tileWidth == 0){
			viewWidth = 176 + tileWidth;
		} else{
			viewWidth = ( 176 / tileWidth + 2) * tileWidth;
		}
		if( 208 % tileHeight == 0){
			viewHeight = 208 + 2 * tileHeight;
		} else{
			viewHeight = ( 208 / tileHeight + 2) * tileHeight;
		}

		buffer = Image.createImage( viewWidth, viewHeight);
		bufferGraphics = buffer.getGraphics();

	}




	private void loadTileSets( int fileNo){
		tileSets = new SpriteSheet[ 2];
		for( int layer = 0; layer < 2; ++layer){
			tileSets[ layer] = new SpriteSheet( ResourceLoader.getInstance().loadBytes( "tileSet0" + tileSetIds[ layer] + "_" + tileWidth + "X" + tileHeight + ".zif"), fileNo, false);
		}
	}



	/**
	 * Buffer coordinates are camera coordinates modulo the buffer size, so the window can wrap and
	 * is copied in up to four pieces. With viewWidth 192 and camX 180, left is 180 and right is
	 * 164. The first 12 columns come from buffer x 180, and the remaining 164 come from buffer x 0
	 * and land at screen x 12.
	 */
	public final void paint( Graphics g, int camX, int camY){

		if( !drawEnabled){
			g.setColor( 0x000000);
			g.setClip( 0, 0, 176, 208);
			g.fillRect( 0, 0, 176, 208);
			return;
		}

		int left = camX % viewWidth;
		int top = camY % viewHeight;
		int right = ( camX + 176) % viewWidth;
		int bottom = ( camY + 208) % viewHeight;

		if( right > left){
			if( bottom > top){
				drawBuffer( g, left, top, 176, 208, 0, 0);

			} else{

				drawBuffer( g, left, top, 176, 208 - bottom, 0, 0);
				drawBuffer( g, left, 0, 176, bottom, 0, 208 - bottom);
			}

		} else{
			if( bottom > top){

				drawBuffer( g, left, top, 176 - right, 208, 0, 0);
				drawBuffer( g, 0, top, right, 208, 176 - right, 0);

			} else{
				drawBuffer( g, left, top, 176 - right, 208 - bottom, 0, 0);
				drawBuffer( g, left, 0, 176 - right, bottom, 0, 208 - bottom);
				drawBuffer( g, 0, top, right, 208 - bottom, 176 - right, 0);
				drawBuffer( g, 0, 0, right, bottom, 176 - right, 208 - bottom);
			}
		}

		g.setClip( 0, 0, 176, 208);

		// The overlay visits every map cell and skips the ones that are off screen.
		if( MainCanvas.started){
			for( int col = 0; col < mapCols; col++){
				for( int row = 0; row < mapRows; row++){
					int x = col * tileWidth - camX;
					int y = row * tileHeight - camY;

					if( ( x + tileWidth < 0) | ( x > 176) |
							( y + tileHeight < 0) | ( y > 208)){
						continue;
					}
					drawCollision( g, col, row, x, y);
				}
			}
		}

	}


	/**
	 * The visible range is inclusive and one tile wider than the screen, so partly shown tiles are
	 * covered. Moving from left 5 and right 16 to left 6 and right 17 redraws only column 17,
	 * which reuses column 5's buffer slot.
	 */
	final void updateCache( int camX, int camY, boolean forceDraw){

		int left = camX / tileWidth;
		int right = left + 176 / tileWidth
				+ ( ( 176 % tileWidth != 0) ? 1 : 0);
		int top = camY / tileHeight;
		int bottom = top + 208 / tileHeight + 1;

		// Drawing the full range also seeds the cache bounds that the incremental checks below
		// compare against.
		if( forceDraw){
			drawTiles( left, top, right, bottom);
			cacheLeft = left;
			cacheTop = top;
			cacheRight = right;
			cacheBottom = bottom;
		}

		if( cacheLeft != left){
			if( cacheLeft < left){
				drawTiles( cacheRight + 1, top, right, bottom);
			} else{
				drawTiles( left, top, cacheLeft - 1, bottom);
			}

			cacheLeft = left;
			cacheRight = right;
		}

		if( cacheTop != top || cacheBottom != bottom){
			if( cacheTop < top){
				drawTiles( left, cacheBottom + 1, right, bottom);
			} else{
				drawTiles( left, top, right, cacheTop - 1);
			}

			cacheTop = top;
			cacheBottom = bottom;
		}

	}


	/**
	 * Bounds are inclusive and clamped to the map. Each slot position wraps at the buffer size,
	 * and the per-tile clip keeps a tile inside its own slot.
	 */
	private void drawTiles( int startX, int startY, int endX, int endY){

		if( startX < 0){
			startX = 0;
		}
		if( startY < 0){
			startY = 0;
		}
		if( endX >= mapCols){
			endX = mapCols - 1;
		}
		if( endY >= mapRows){
			endY = mapRows - 1;
		}

		int pY = ( startY * tileHeight) % viewHeight;
		for( int y = startY; y <= endY; ++y){

			int pX = ( startX * tileWidth) % viewWidth;
			for( int x = startX; x <= endX; ++x){
				bufferGraphics.setClip( pX, pY, tileWidth, tileHeight);
				for( int layer = 0; layer < 2; ++layer){
					final int tile = x + y * mapCols;
					// The 8-bit mask turns the empty marker -1 into 255, which is skipped. Layer 1
					// is drawn over layer 0.
					int tileIndex = ( tileIds[ layer][ tile]) & 0xFF;
					if( tileIndex != 255){
						final byte tileTransform = tileFlags[ layer][ tile];
						tileSets[ layer].paint( bufferGraphics, tileIndex, pX, pY, SpriteSheet.decodeTransform(
								tileTransform));

					}
				}
				pX += tileWidth;
				if( pX >= viewWidth){
					pX -= viewWidth;
				}
			}
			pY += tileHeight;
			if( pY >= viewHeight){
				pY -= viewHeight;
			}
		}

	}


	/**
	 * Offsets the whole buffer so that buffer point (sx, sy) lands at screen (dx, dy), and clips
	 * the result to the w by h destination rectangle.
	 */
	private static void drawBuffer( Graphics g, int sx, int sy, int w, int h, int dx, int dy){
		g.setClip( dx, dy, w, h);

		g.drawImage( buffer, dx - sx, dy - sy, Graphics.LEFT | Graphics.TOP);
	}




	/**
	 * Fills a rectangle coloured by the cell's collision value; values without a case draw
	 * nothing.
	 */
	private void drawCollision( Graphics g, int x, int y, int screenX, int screenY){
		if( ( collision[ x + y * mapCols] & 1 << 6) != 0){
			g.setColor( 0x00ffff);
			g.fillRect( screenX - 1, screenY - 1, tileWidth - 2, tileHeight - 2);
			return;
		}
		switch( collision[ x + y * mapCols]){
		case 0x01:
			g.setColor( 0xff0000);
			g.fillRect( screenX - 1, screenY - 1, tileWidth - 2, tileHeight - 2);
			break;
		case 0x04:
			g.setColor( 0x00ff00);
			g.fillRect( screenX - 1, screenY - 1, tileWidth - 2, tileHeight - 2);
			break;
		case 0x06:
			g.setColor( 0x0000ff);
			g.fillRect( screenX - 1, screenY - 1, tileWidth - 2, tileHeight - 2);
			break;
		}
	}

}
