import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map of 12-pixel square tiles with background, foreground and cell-type layers. The scroll buffer
 * and its offsets are static, so all maps share one buffer and setViewport must run before
 * updateViewport or render.
 */
public final class TileMap {

	private byte tilesetId;		// which tileset image to use
	public short rows = -1;			// total rows in the map
	private short columns = -1;			// total columns
	public short widthPx;				// columns * 12 (px)
	public short heightPx;			// rows * 12 (px)
	private byte tilesBack[][] = null;	// background tile indices
	private byte tilesFront[][] = null;	// foreground tile indices
	private byte cellTypes[][] = null; // collision/type for each cell
	public short viewX, viewY;			// current pixel position
	public short viewW, viewH;
	private Image tileImage;
	private short tilesPerRow;		// how many tiles wide in the tileset image
	/**
	 * Set by updateViewport; drawTiles then leaves cells past the map edge untouched instead of
	 * indexing past the arrays.
	 */
	private boolean wrapsVertically;	// true when the view extends below the last map row
	private static Graphics bufferGraphics;
	private static Image buffer;
	private static int bufferWidth;
	private static int bufferHeight;
	private static byte viewTilesWide;	// how many tiles the buffer covers horizontally
	private static byte viewTilesHigh;	// same, vertically
	private static short viewTileX;	// first visible tile column
	private static short viewTileY;	// first visible tile row
	private static int scrollOffsetX;	// pixel offset for smooth scrolling (horizontal)
	private static int scrollOffsetY;	// pixel offset for smooth scrolling (vertical)
	private static int screenWidth;		// current viewport width
	private static int screenHeight;	// current viewport height

	public TileMap(short width, short height) {
		rows = 0;
		columns = 0;
		this.viewW = width;
		this.viewH = height;
		this.widthPx = -1;
		this.heightPx = -1;
	}

	public final void releaseImages() {
		tileImage = null;
		buffer = null;
		bufferGraphics = null;
	}

	// search sideways from (col,row) for a matching cell one, three or four rows above;
	// returns the packed column, row, offset and distance
	public final int findPatternOffset(int col, int row, byte range,
			boolean goLeft, boolean solid) {
		byte b = 0;
		int dx = 0;
		int targetCol = 0;
		int targetRow = 0;
		for (int i = 0; i < range; i++) {
			if (col - i >= 0 && (goLeft || col + i < columns)) {
				if (goLeft) {
					if (row - 1 >= 0 && solid && cellTypes[row - 1][col - i] == 1) {
						b = (byte) -i;
						dx = -2;
						targetCol = col - i;
						targetRow = row - 1;
						break;
					}
					// This needs row >= 4, so row - 3 is at least 1. dx is always one less than
					// minus the row distance: 3 rows up gives -4.
					if (row - 1 >= 3
							&& (solid && cellTypes[row - 3][col - i] == 1 || !solid
									&& cellTypes[row - 3][col - i] == 0)) {
						b = (byte) -i;
						dx = -4;
						targetCol = col - i;
						targetRow = row - 3;
						break;
					}
					if (row - 1 >= 4
							&& (solid && cellTypes[row - 4][col - i] == 1 || !solid
									&& cellTypes[row - 4][col - i] == 0)) {
						b = (byte) -i;
						dx = -5;
						targetCol = col - i;
						targetRow = row - 4;
						break;
					}
				} else {
					if (row - 1 >= 0 && solid && cellTypes[row - 1][col + i] == 1) {
						b = (byte) i;
						dx = -2;
						targetCol = col + i;
						targetRow = row - 1;
						break;
					}
					if (row - 1 >= 3
							&& (solid && cellTypes[row - 3][col + i] == 1 || !solid
									&& cellTypes[row - 3][col + i] == 0)) {
						b = (byte) i;
						dx = -4;
						targetCol = col + i;
						targetRow = row - 3;
						break;
					}
					if (row - 1 >= 4
							&& (solid && cellTypes[row - 4][col + i] == 1 || !solid
									&& cellTypes[row - 4][col + i] == 0)) {
						b = (byte) i;
						dx = -5;
						targetCol = col + i;
						targetRow = row - 4;
						break;
					}
				}
			}
		}
		// Packs four 8-bit fields from high to low: column, row, dx, signed offset. Columns or
		// rows over 255 wrap. A negative offset is stored as two's complement, for example -3
		// becomes 0xFD. When nothing matches, the result is 0, and dx is never 0 for a match.
		return ((targetCol & 255) << 24) + ((targetRow & 255) << 16)
				+ ((dx & 255) << 8) + (b & 255);
	}

	// check if a rectangle area is blocked (type 1, type 0 unless solid, type 3 if type3)
	public final boolean isBlocked(int x, int y, int w, int h,
			boolean solid, boolean type3) {
		// Integer division truncates toward zero, so x from -11 to 11 all give column 0. The
		// bounds check below keeps negative positions out. For example, x=10 with w=5 spans
		// columns 0 and 1.
		int l = x / 12;
		int r = (x + w - 1) / 12;
		int t = y / 12;
		int b = (y + h - 1) / 12;
		// A rectangle reaching outside the map counts as blocked only when solid is false.
		if (x >= 0 && y >= 0 && x + w <= widthPx && y + h <= heightPx) {
			for (int ry = t; ry <= b; ry++) {
				if (ry >= 0 && ry < rows) {
					for (int rx = l; rx <= r; rx++) {
						if (rx >= 0 && rx < columns) {
							if (!solid && cellTypes[ry][rx] == 0) {
								return true;
							}
							if (type3 && cellTypes[ry][rx] == 3) {
								return true;
							}
							if (cellTypes[ry][rx] == 1) {
								return true;
							}
						}
					}
				}
			}
			return false;
		} else if (!solid) {
			return true;
		} else {
			return false;
		}
	}

	// check if a rectangle overlaps any type-2 cells
	public final boolean overlapsSolidTwo(int x, int y, int w, int h) {
		int l = x / 12;
		int r = (x + w - 1) / 12;
		int t = y / 12;
		int b = (y + h - 1) / 12;
		// Only the top-left corner must lie inside the map here; cells past the right or bottom
		// edge are skipped.
		if (x >= 0 && y >= 0 && x <= widthPx && y <= heightPx) {
			for (int ry = t; ry <= b; ry++) {
				if (ry >= 0 && ry < rows) {
					for (int rx = l; rx <= r; rx++) {
						if (rx >= 0 && rx < columns && cellTypes[ry][rx] == 2) {
							return true;
						}
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}

	// if the cell is type 2, return the pixel x of the edge shared with a neighbouring type-2 cell
	public final int getLedgeX(int x, int y) {
		int col = x / 12;
		int row = y / 12;
		// The neighbours are read without bounds checks, so col must stay within 1..columns-2.
		if (cellTypes[row][col] == 2) {
			if (cellTypes[row][col + 1] == 2) {
				return (col + 1) * 12;
			}
			if (cellTypes[row][col - 1] == 2) {
				return col * 12;
			}
		}
		return -1;
	}

	// find the floor y position below the given x,y (scans down for the first cell of type 0, 1 or 2)
	public final int findGroundY(int x, int y, int spriteHeight) {
		int col = x / 12;
		int startRow = y / 12;
		// Scans the column of x and the column holding x+6. For example, x=10 checks columns 0 and
		// 1.
		int endCol = (x + 6) / 12;
		// 1000 works as "not found" because rows never exceeds 255.
		int floorRow = 1000;
		for (int c = col; c <= endCol; c++) {
			if (c >= 0 && c < columns) {
				for (int row = startRow; row < rows; row++) {
					if (row >= 0 && row < rows
							&& (cellTypes[row][c] == 0 || cellTypes[row][c] == 1 || cellTypes[row][c] == 2)
							&& row < floorRow) {
						floorRow = row;
						break;
					}
				}
			}
		}
		if (floorRow == 1000) {
			return -1;
		}
		return floorRow * 12;
	}

	// find the wall x edge in the given direction from (x,y)
	public final int findWallX(int x, int y, boolean left) {
		int col = x / 12;
		int row = y / 12;
		int step = left ? -1 : 1;
		if (col < 0) {
			return 0;
		}
		if (col >= columns) {
			return widthPx;
		}
		// Row is not range-checked; y must lie inside the map.
		while (cellTypes[row][col] != 0 && cellTypes[row][col] != 1) {
			col += step;
			if (col < 0 || col >= columns) {
				if (col < 0) {
					return 0;
				}
				if (col >= columns) {
					return widthPx;
				}
				return -1;
			}
		}
		// Moving left, the edge is the right side of the wall cell; moving right, it is the left
		// side.
		if (left) {
			return (col + 1) * 12;
		}
		return col * 12;
	}

	// returns true if the view rectangle overlaps the sprite's collision box
	public final boolean collidesWith(Sprite sprite) {
		int frame = sprite.getCurrentData();
		// Frame data holds, high to low, the signed x offset, the y offset, the width and the
		// height of the box.
		int sx = sprite.posX + (frame >> 24);
		int sy = sprite.posY + (byte) (frame >> 16);
		int relX = viewX - sx;
		if ((relX > 0 || relX + viewW > 0) && (relX <= 0 || relX - (frame >> 8 & 255) < 0)) {
			int relY = viewY - sy;
			if ((relY > 0 || relY + viewH > 0) && (relY <= 0 || relY - (frame & 255) < 0)) {
				return true;
			}
		}
		return false;
	}

	// returns true if the sprite's hitbox is fully contained inside the view rectangle
	public final boolean containsEntity(Sprite sprite) {
		int frame = sprite.getCurrentData();
		// The box is narrowed by 2 pixels on each side before the containment test.
		int sx = sprite.posX + (byte) ((frame >> 24) + 2);
		int sy = sprite.posY + (byte) (frame >> 16);
		return viewX < sx && viewY < sy && viewX + viewW > sx + ((frame >> 8 & 255) - 4)
				&& viewY + viewH > sy + (frame & 255);
	}

	/**
	 * Record layout: an ignored short, a header length counting the tileset byte, the tileset id,
	 * the rest of the header, columns and rows (0-255 each), three level bytes, then three
	 * row-major layers. Any exception is only printed, which can leave the layers partly filled.
	 */
	public final void load(DataInputStream dis) {
		try {
			dis.readShort();
			byte skipBytes = dis.readByte();
			tilesetId = dis.readByte();
			for (int i = 1; i < skipBytes; i++) {
				dis.readByte();
			}
			tileImage = Image.createImage(new StringBuffer().append("/ts_")
					.append(tilesetId).append(".png").toString());
			// Tiles are numbered row by row across the tileset image.
			tilesPerRow = (short) (tileImage.getWidth() / 12);
			columns = (short) (dis.readByte() & 255);
			rows = (short) (dis.readByte() & 255);
			GameEngine.instance.playerState = dis.readByte();
			GameEngine.instance.mapLevel = dis.readByte();
			GameEngine.instance.canScroll = dis.readByte() == 1;
			tilesBack = new byte[rows][columns];
			tilesFront = new byte[rows][columns];
			cellTypes = new byte[rows][columns];
			widthPx = (short) (columns * 12);
			heightPx = (short) (rows * 12);
			for (int i = 0; i < rows; i++) {
				for (int c = 0; c < columns; c++) {
					byte tile = dis.readByte();
					tilesBack[i][c] = tile;
				}
			}
			for (int i = 0; i < rows; i++) {
				for (int c = 0; c < columns; c++) {
					byte tile = dis.readByte();
					tilesFront[i][c] = tile;
				}
			}
			for (int i = 0; i < rows; i++) {
				for (int c = 0; c < columns; c++) {
					byte type = dis.readByte();
					cellTypes[i][c] = type;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The buffer is one tile wider and taller than the screen, rounded up to whole tiles. For
	 * example, 176 px gives (14+1+1)*12 = 192, and 240 px gives 21*12 = 252.
	 */
	public static void setViewport(int width, int height) {
		if (buffer != null) {
			buffer = null;
			bufferGraphics = null;
		}
		screenWidth = width;
		screenHeight = height;
		int bw = (width / 12 + 1 + (width % 12 != 0 ? 1 : 0)) * 12;
		int bh = (height / 12 + 1 + (height % 12 != 0 ? 1 : 0)) * 12;
		// The buffer was cleared above, so this always rebuilds.
		if (buffer == null || bw != bufferWidth || bh != bufferHeight) {
			bufferWidth = bw;
			bufferHeight = bh;
			viewTilesWide = (byte) (bufferWidth / 12);
			viewTilesHigh = (byte) (bufferHeight / 12);
			buffer = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = buffer.getGraphics();
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, bw, bh);
		}
	}

	// draw tiles into the internal buffer (used by scrolling)
	private void drawTiles(int startX, int startY, int tilesW, int tilesH) {
		// Tiles are written into the buffer as a ring, starting at the scroll offsets and wrapping
		// to 0 at the buffer edges.
		int originX = scrollOffsetX;
		int cy = scrollOffsetY;
		int cx = originX;
		for (int ty = startY; ty < startY + tilesH; ty++) {
			for (int tx = startX; tx < startX + tilesW; tx++) {
				// Every cell moves the buffer's x position on, also one that is outside the map
				// and leaves its slot empty, so the next cells stay in their columns.
				if (tx >= 0 && ty >= 0) {
					if (!wrapsVertically
							|| ty < tilesBack.length && tx < tilesBack[0].length) {
						int tile;
						// Stored indices are 1-based; 0 and 255 mean an empty cell. Index n is
						// drawn from the tileset cell at ((n-1) % tilesPerRow, (n-1) /
						// tilesPerRow).
						if (tilesBack[ty][tx] != 0 && tilesBack[ty][tx] != -1) {
							tile = (tilesBack[ty][tx] & 255) - 1;
							bufferGraphics.drawRegion(tileImage,
									tile % tilesPerRow * 12, tile / tilesPerRow * 12,
									12, 12, 0, cx, cy, 0);
						}
						if ((tilesFront[ty][tx] & 255) > 0 && tilesFront[ty][tx] != -1) {
							tile = (tilesFront[ty][tx] & 255) - 1;
							bufferGraphics.drawRegion(tileImage,
									tile % tilesPerRow * 12, tile / tilesPerRow * 12,
									12, 12, 0, cx, cy, 0);
						}
					}
				}
				cx += 12;
				if (cx >= bufferWidth) {
					cx = 0;
				}
			}
			cy += 12;
			if (cy >= bufferHeight) {
				cy = 0;
			}
			cx = originX;
		}
	}

	public final void updateViewport() {
		viewTileX = (short) (viewX / 12);
		viewTileY = (short) (viewY / 12);
		if (viewTileX < 0) {
			viewTileX = 0;
		}
		if (viewTileY < 0) {
			viewTileY = 0;
		}
		// If the map is narrower than the view, this goes negative.
		if (viewTileX + viewTilesWide > columns) {
			viewTileX = (short) (columns - viewTilesWide);
		}
		int bottomRow = viewTileY + viewTilesHigh;
		if (bottomRow > rows) {
			wrapsVertically = true;
			int excessRows = bottomRow - rows;
			// When the view is taller than the map, half of the excess is split around it. For
			// example, rows=10 with 16 tiles high gives 10-16+3 = -3.
			viewTileY = (short) (rows - viewTilesHigh + (excessRows >> 1));
		} else {
			wrapsVertically = false;
		}
		// This puts the ring origin at the middle of the buffer, rounded down to a tile: 192 gives
		// 96.
		scrollOffsetX = (bufferWidth >> 1) / 12 * 12;
		scrollOffsetY = (bufferHeight >> 1) / 12 * 12;
		drawTiles(viewTileX, viewTileY, viewTilesWide, viewTilesHigh);
	}

	// draw the tilemap region onto the graphics context
	public final void render(Graphics graphics) {
		int px = viewX;
		int py = viewY;
		// The camera is clamped so the screen stays inside the map.
		if (px < 0) {
			px = 0;
		}
		if (py < 0) {
			py = 0;
		}
		if (px + screenWidth > widthPx) {
			px = widthPx - screenWidth;
		}
		if (py + screenHeight > heightPx) {
			py = heightPx - screenHeight;
		}
		int dtx = viewTileX - px / 12;
		int dty = viewTileY - py / 12;
		// Steps of one tile redraw only the new row or column. Any larger jump redraws the whole
		// buffer.
		if (Math.abs(dtx) <= 1 && Math.abs(dty) <= 1) {
			if (dtx != 0 || dty != 0) {
				// The new column is drawn at the current offset, which is the slot of the column
				// scrolling out, and only then is the offset advanced. Reversing this order would
				// overwrite a visible column.
				if (dtx == -1 && viewTileX + viewTilesWide < columns) {
					viewTileX++;
					drawTiles(viewTileX + viewTilesWide - 1, viewTileY, 1, viewTilesHigh);
					scrollOffsetX += 12;
					if (scrollOffsetX > bufferWidth - 12) {
						scrollOffsetX = 0;
					}
				} else if (dtx == 1) {
					viewTileX--;
					// Moving left, the offset steps back first, and the entering column fills that
					// slot.
					scrollOffsetX -= 12;
					if (scrollOffsetX < 0) {
						scrollOffsetX += bufferWidth;
					}
					drawTiles(viewTileX, viewTileY, 1, viewTilesHigh);
				}
				if (dty == -1 && viewTileY + viewTilesHigh < rows) {
					viewTileY++;
					drawTiles(viewTileX, viewTileY + viewTilesHigh - 1, viewTilesWide, 1);
					scrollOffsetY += 12;
					if (scrollOffsetY > bufferHeight - 12) {
						scrollOffsetY = 0;
					}
				} else if (dty == 1) {
					viewTileY--;
					scrollOffsetY -= 12;
					if (scrollOffsetY < 0) {
						scrollOffsetY += bufferHeight;
					}
					drawTiles(viewTileX, viewTileY, viewTilesWide, 1);
				}
			}
		} else {
			updateViewport();
		}
		int vx = viewTileX * 12;
		int vy = viewTileY * 12;
		// The ring slot at the scroll offset holds tile viewTileX/viewTileY. Four copies, shifted
		// by the buffer size, cover the wrapped quadrants.
		graphics.drawImage(buffer, vx - scrollOffsetX, vy - scrollOffsetY, 0);
		graphics.drawImage(buffer, vx + bufferWidth - scrollOffsetX, vy
				- scrollOffsetY, 0);
		graphics.drawImage(buffer, vx - scrollOffsetX, vy + bufferHeight
				- scrollOffsetY, 0);
		graphics.drawImage(buffer, vx + bufferWidth - scrollOffsetX, vy
				+ bufferHeight - scrollOffsetY, 0);
	}
}
