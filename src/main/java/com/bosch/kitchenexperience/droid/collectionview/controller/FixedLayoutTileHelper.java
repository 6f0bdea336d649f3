package com.bosch.kitchenexperience.droid.collectionview.controller;

import com.bosch.kitchenexperience.droid.model.Tile;

/**
 * Helper class that holds additional information for a Tile, relevant for fixed layouts.
 */
public class FixedLayoutTileHelper {


	public static enum TileLoadState { 
		NONE,
		TILE_ASSETS_AND_OVERLAYS
	}


	/**
	 * Records the last load state that finished, not one still in progress, and starts at NONE.
	 */
	private TileLoadState _loadState = TileLoadState.NONE; /* This represents the previously completed load state */

	public TileLoadState getLoadState() {
		return _loadState;
	}

	public void setLoadState(TileLoadState loadState) {
		this._loadState = loadState;
	}

	/**
	 * The tile element that this helper represents.
	 */
	public final Tile tile;

	public FixedLayoutTileHelper(Tile tile) {
		this.tile = tile;
	}
	
}
