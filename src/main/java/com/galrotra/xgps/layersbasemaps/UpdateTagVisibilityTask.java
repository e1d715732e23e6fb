/*
 * Background task that selects or deselects the user layer of every layer info whose tag names
 * contain a given tag's name, then reports those infos to a listener. doInBackground chooses
 * between showLayersForTag and hideLayersForTag from the visible flag. Both methods scan
 * allLayerInfos with isTagEnabled(String, ONXLayer), collect the matches, then call setSelected on
 * each match. onPostExecute hands the list to the listener on the UI thread if it is still
 * reachable.
 */
package com.galrotra.xgps.layersbasemaps;

import android.content.Context;
import android.os.AsyncTask;

import com.briritia.neotreksgrid.UserDefaults;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.layer.ONXTagsDto;
import com.galrotra.coredata.tag.ONXTag;
import com.galrotra.coredata.tag.ONXUserTag;
import com.galrotra.coredata.user.ONXUserHelper;
import com.galrotra.xgps.utils.AppFlavor;
import com.galrotra.xgps.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UpdateTagVisibilityTask extends AsyncTask<Void, Void, List<ONXLayerInfo>> {

	private Context context;
	private boolean visible;
	private ONXTag tag;
	private Collection<ONXLayerInfo> allLayerInfos;
	/**
	 * Held weakly so a pending task does not keep the listener alive; if it has been collected,
	 * the result is dropped.
	 */
	private WeakReference<ITagUpdateListener> listener;

	public UpdateTagVisibilityTask(Context context, boolean visible, ONXTag tag, Collection<ONXLayerInfo> allLayerInfos, ITagUpdateListener listener) {
		this.context = context;
		this.visible = visible;
		this.tag = tag;
		this.allLayerInfos = allLayerInfos;
		this.listener = new WeakReference<>(listener);
	}

	@Override
	protected List<ONXLayerInfo> doInBackground(Void... voids) {
		// Runs off the UI thread; its returned list becomes the argument to onPostExecute.
		return visible ? showLayersForTag() : hideLayersForTag();
	}

	@Override
	protected void onPostExecute(List<ONXLayerInfo> onxLayerInfos) {
		ITagUpdateListener tagUpdateListener = listener.get();
		if (tagUpdateListener != null) {
			// The visible flag is passed back so the listener knows whether the layers were shown
			// or hidden.
			tagUpdateListener.onTagUpdateComplete(onxLayerInfos, visible);
		}
	}

	private List<ONXLayerInfo> showLayersForTag() {
		List<ONXLayerInfo> retList = new ArrayList<>();
		// Matching finishes over the whole collection before any user layer is changed.
		for (ONXLayerInfo info : allLayerInfos) {
			boolean containsTag = isTagEnabled(tag.getName(), info.getLayer());
			if (containsTag) {
				retList.add(info);
			}
		}
		for (ONXLayerInfo info : retList) {
			// Each matched info must carry a non-null user layer here.
			info.getUserLayer().setSelected(true, true);
		}
		return retList;
	}

	private List<ONXLayerInfo> hideLayersForTag() {
		List<ONXLayerInfo> retList = new ArrayList<>();
		for (ONXLayerInfo info : allLayerInfos) {
			boolean containsTag = isTagEnabled(tag.getName(), info.getLayer());
			if (containsTag) {
				retList.add(info);
			}
		}
		for (ONXLayerInfo info : retList) {
			// Same pass as in showLayersForTag, deselecting instead.
			info.getUserLayer().setSelected(false, true);
		}
		return retList;
	}

	private boolean isTagEnabled(String tag, ONXLayer layer) {
		boolean enabled = false;
		// Outside the Roam flavor, this returns false for every layer, so both show and hide
		// return an empty list.
		if (Utils.getCurrentApp() == AppFlavor.Roam) {
			List<ONXTagsDto> tagsDtos = layer.getTagDtos();
			if (tagsDtos != null && tagsDtos.size() > 0) {
				List<String> names = new ArrayList<>();
				for (ONXTagsDto dto : tagsDtos) {
					// Names from all of the layer's tag DTOs are merged before searching.
					names.addAll(dto.getNames());
				}
				for (String name : names) {
					// Substring match: a tag named "Trail" also matches a layer tag named
					// "Trails".
					if (name.contains(tag)) {
						enabled = true;
						break;
					}
				}
			}
		}
		return enabled;
	}

	/**
	 * This overload ignores tag names. It is true when any of the layer's tag IDs equals the tag
	 * ID of any tag the current user holds, and false outside the Roam flavor or when the layer
	 * has no tag DTOs.
	 */
	private boolean isTagEnabled(ONXLayer layer) {
		boolean enabled = false;
		if (Utils.getCurrentApp() == AppFlavor.Roam) {
			// Get User
			int userID = getUserId();
			// Get user tags
			List<ONXUserTag> userTags = ONXUserHelper.getInstance().getUserTags(userID);
			List<ONXTagsDto> tagsDtos = layer.getTagDtos();
			if (tagsDtos != null && tagsDtos.size() > 0) {
				List<Integer> tagIDs = new ArrayList<>();
				for (ONXTagsDto tagsDto : tagsDtos) {
					tagIDs.addAll(tagsDto.getTagIDs());
				}
				for (ONXUserTag userTag : userTags) {
					if (tagIDs.contains(userTag.getTagID())) {
						enabled = true;
						break;
					}
				}
			}
		}
		return enabled;
	}

	private int getUserId() {
		// Reads the stored user ID under "UserIDKey".
		return UserDefaults.getInstance(context).getInt("UserIDKey");
	}

}
