/*
 * Loads a tile sheet description from a resource and draws its tiles by working out each tile's
 * source rectangle in a grid of equal cells. loadSheet checks a header, reads the grid size and a
 * list of per-tile records, and pairs them with an image id from Draw. order maps a requested
 * frame index to a tile. It starts as the identity mapping, so frame n draws tile n.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileSheet {
	public int sheetImageId;
	private int tileWidth;
	private int tileHeight;
	private int columns;
	private Tile[] frames;
	int[] order;

	private TileSheet(int tileCount, int tileWidth, int tileHeight, int columns, int pad, Tile[] frames) {
		this.sheetImageId = tileCount;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.columns = columns;
		this.frames = frames;

		this.order = new int[frames.length];
		resetOrder();
	}

	/**
	 * Returns null when the resource or image id is missing, when the header int or version byte
	 * does not match, or when reading fails. Once the stream is opened, it is closed in every
	 * case.
	 */
	public static TileSheet loadSheet(String path) {
		InputStream in;
		if ((in = "".getClass().getResourceAsStream(path)) == null)
			return null;
		try {
			short id;
			if ((id = Draw.loadSheetId(path)) == -1) {
				System.out.println(new StringBuffer().append("\u83b7\u53d6\u56fe\u7247\u9519\u8bef     ").append(path).toString());
				return null;
			}
			if (GameUtil.readInt(in, 0) != 1112753492) {
				return null;
			}
			if (GameUtil.readByte(in) != 1) {
				return null;
			}
			int width = GameUtil.readShortValue(in, 1);
			int height = GameUtil.readShortValue(in, 1);
			int columns = GameUtil.readShortValue(in, 1);
			int pad = GameUtil.readShortValue(in, 1);
			int count = GameUtil.readInt(in, 1);
			// Each record holds five bytes, then a point count byte, then that many ints.
			Tile[] frames = new Tile[count];
			for (int i = 0; i < count; i++) {
				int yOffset = GameUtil.readByte(in);
				int x = GameUtil.readByte(in);
				int y = GameUtil.readByte(in);
				int boxWidth = GameUtil.readByte(in);
				int boxHeight = GameUtil.readByte(in);
				int pointCount;
				int[] points;
				if ((pointCount = GameUtil.readByte(in)) != 0) {
					points = new int[pointCount];
					for (int j = 0; j < pointCount; j++)
						points[j] = GameUtil.readInt(in, 1);
				} else {
					points = null;
				}
				frames[i] = new Tile(yOffset, x, y, boxWidth, boxHeight, points);
			}
			// The sheet id is stored in sheetImageId and is what gets passed to the drawing calls.
			return new TileSheet(id, width, height, columns, pad, frames);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private void resetOrder() {
		for (int i = 0; i < this.order.length; i++)
			this.order[i] = i;
	}

	public final Tile getFrame(int i) {
		if (this.frames == null)
			return null;
		if (i >= 0 && i < this.frames.length)
			return this.frames[i];
		return null;
	}

	public final void draw(Graphics g, int x, int y, int frameIndex, int transform) {
		if (frameIndex <= order.length - 1 && frameIndex >= 0) {
			int frame;
			// Tiles are numbered row by row. With 4 columns and 16x16 tiles, tile 6 sits at column
			// 2, row 1, so srcX is 32 and srcY is 16.
			int srcX = (frame = order[frameIndex]) % columns * tileWidth;
			int srcY = frame / columns * tileHeight;
			if (g != null) {
				Draw.drawRegion(g, sheetImageId, x, y, srcX, srcY, tileWidth, tileHeight, 0, transform);
				return;
			}
			// Without a Graphics, the frame's yOffset is scaled by tile height and added to y to give
			// the drawing layer.
			int layer = y + frames[frame].yOffset * tileHeight;
			Draw.drawSprite(sheetImageId, x, y, srcX, srcY, tileWidth, tileHeight, 0, transform, layer);
		}
	}
}
