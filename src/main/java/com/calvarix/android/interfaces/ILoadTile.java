/*
 * CustomTileProvider calls onStarted before each tile fetch and onFinished after it.
 */
package com.calvarix.android.interfaces;

/**
 * Called around each tile load of a tile provider.
 */
public interface ILoadTile {
	public void onStarted();
	public void onFinished();
}
