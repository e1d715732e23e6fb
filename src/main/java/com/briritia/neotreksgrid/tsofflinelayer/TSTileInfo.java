/*
 * Tile scheme of a layer that also works out, for each level, the range of tile columns and rows
 * that cover an envelope. computeTileBounds builds one LOD per level, with list index equal to
 * level. envelopeForTileAtLevel reverses this to get a tile's map extent from its row and column.
 * Columns count right from the origin, and rows count down from it.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

import com.esri.android.map.TiledServiceLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.briritia.neotreksgrid.tsdummylayer.TSDefaultTileInfo;

import java.util.ArrayList;
import java.util.List;

public class TSTileInfo extends TiledServiceLayer.TileInfo
{

	protected List<AGSLOD> lods;

	protected Envelope envelope;

	public TSTileInfo(final TiledServiceLayer.TileInfo info, final Envelope envelope) {
		super(info.getOrigin(), info.getScales(), info.getResolutions(), info.getLevels(),
				info.getDPI(), info.getTileWidth(), info.getTileHeight());

		//Either set layer envelope or used default envelope
		this.computeTileBounds( envelope == null ? TSDefaultTileInfo.getDefaultTileInfo().envelope : envelope);
	}


	public TSTileInfo(Point origin, double[] scales, double[] resolutions, int leveIDs, int dpi, int tileWidth,
					  int tileHeight, Envelope envelope)
	{
		super(origin, scales, resolutions, leveIDs, dpi, tileWidth, tileHeight);

		this.computeTileBounds(envelope);
	}

	public Envelope getEnvelope()
	{
		return envelope;
	}

	public List<AGSLOD> getLods()
	{
		return lods;
	}

	public void computeTileBounds(Envelope extent)
	{
		this.envelope = extent;

		this.lods = new ArrayList<AGSLOD>();

		// The LOD list is rebuilt from scratch on each call, so calling it again with a new extent
		// replaces all ranges.
		for (int i = 0; i < this.getLevels(); i++)
		{
			this.lods.add(createLOD(i, extent));
		}
	}

	protected AGSLOD createLOD(int level, Envelope envelope)
	{
		AGSLOD lod = new AGSLOD();
		lod.level = level;
		lod.scale = this.getScales()[level];
		lod.resolution = this.getResolutions()[level];

		double colSize = this.getTileWidth() * lod.resolution;
		double rowSize = this.getTileHeight() * lod.resolution;

		// With origin x 0, tile width 256 and resolution 1, tiles are 256 wide, so xMin 300 gives
		// floor(1.17) = 1.
		lod.startTileColumn = (int) Math.floor((envelope.getXMin() - this.getOrigin().getX()) / colSize);
		// xMax 1000 gives ceil(3.91) - 1 = 3, so columns 1 to 3 cover x 300 to 1000. The end is
		// inclusive.
		lod.endTileColumn = ((int) Math.ceil((envelope.getXMax() - this.getOrigin().getX()) / colSize)) - 1;
		// Rows are measured downward from origin y, so the top edge (yMax) gives the first row.
		lod.startTileRow = (int) Math.floor((this.getOrigin().getY() - envelope.getYMax()) / rowSize);
		lod.endTileRow = ((int) Math.ceil((this.getOrigin().getY() - envelope.getYMin()) / rowSize)) - 1;

		return lod;
	}

	public Envelope envelopeForTileAtLevel(int level, int row, int column)
	{
		// The level indexes the LOD list, so the level must be below getLevels.
		AGSLOD lod = this.lods.get(level);

		double colSize = this.getTileWidth() * lod.resolution;
		double rowSize = this.getTileHeight() * lod.resolution;

		// Row r spans from origin y - (r+1)*rowSize up to origin y - r*rowSize; for example row 0
		// lies just below the origin.
		Envelope env = new Envelope(this.getOrigin().getX() + column * colSize, this.getOrigin().getY() - (row + 1)
				* rowSize, this.getOrigin().getX() + (column + 1) * colSize, this.getOrigin().getY() - row * rowSize);

		return env;
	}

	public Envelope envelopeForTileAtLOD(AGSLOD lod, int row, int column)
	{
		return this.envelopeForTileAtLevel(lod.level, row, column);
	}
}
