/*
 * Bound to one owner and item, it passes metadata to the owner's showTrackInfo for that item; an
 * error only updates the owner's lastBadHtml.
 */
package com.mivorio.dev663676.app715551;

final class Audio233022ResultListener implements ItemCallback
{

	final Audio233022 owner;
	final AudioItem item;
	
	Audio233022ResultListener(Audio233022 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final ShoutcastMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(final String uri, final int code)
	{
		// only codes -3 and -1 record the stream as bad in lastBadHtml
		if (code == -3 || code == -1)
			owner.lastBadHtml = uri;
	}
	
}
