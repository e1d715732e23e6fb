/*
 * Value object for one cached tile: level, column, row, a cached flag and a base-tile flag.
 * Equality uses all five fields, and the hash is kept until a setter changes a field.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

/**
 * This class is very similar with TSTile but uses for caching -> less information
 */
public class TSTileCache
{
	/**
	 * Set only through setBaseTile; the constructor leaves it false.
	 */
	private boolean isBaseTile = false;

	private boolean cached;

	private int level;

	private int col;

	private int row;

	/**
	 * A value of 0 means the hash has not been computed; every setter resets it to 0.
	 */
	private int _hashCode;

	public TSTileCache(boolean cached, int level, int col, int row)
	{
		super();
		this.cached = cached;
		this.level = level;
		this.col = col;
		this.row = row;

	}

	public boolean isCached()
	{
		return cached;
	}

	public void setCached(boolean cached)
	{
		this.cached = cached;
		_hashCode = 0;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
		_hashCode = 0;
	}

	public int getCol()
	{
		return col;
	}

	public void setCol(int col)
	{
		this.col = col;
		_hashCode = 0;
	}

	public int getRow()
	{
		return row;
	}

	public void setRow(int row)
	{
		this.row = row;
		_hashCode = 0;
	}

	@Override
	public boolean equals(Object o)
	{
		boolean result = false;

		if (o != null && o instanceof TSTileCache)
		{
			TSTileCache t = (TSTileCache) o;

			// Two tiles at the same position but with different cached or base flags are unequal.
			result = (this.col == t.col && this.row == t.row && this.level == t.level && this.cached == t.cached && this.isBaseTile == t.isBaseTile);
		}

		return result;
	}

	@Override
	public int hashCode()
	{

		if (_hashCode == 0)
		{
			// Hashes a text key such as "l3-c5-r7-ib0-ic1" for level 3, column 5, row 7, not base,
			// cached. A computed hash of 0 is rebuilt on every call.
			int h = String.format("l%d-c%d-r%d-ib%d-ic%d", this.level, this.col, this.row, this.isBaseTile ? 1 : 0, this.cached ? 1 : 0)
					.hashCode();

			_hashCode = h;
		}

		return _hashCode;
	}

	public boolean isBaseTile()
	{
		return isBaseTile;
	}

	public void setBaseTile(boolean isBaseTile)
	{
		this.isBaseTile = isBaseTile;
		_hashCode = 0;
	}
}
