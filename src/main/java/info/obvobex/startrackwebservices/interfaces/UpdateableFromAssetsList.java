package info.obvobex.startrackwebservices.interfaces;

import info.obvobex.startrackwebservices.models.AssetModel;

import java.util.ArrayList;

/**
 * Receives the latest fast-update list of assets.
 */
public interface UpdateableFromAssetsList {
	public void updateAssetsList(ArrayList<AssetModel> assets);
}
