package com.mivorio.dev663676.app715551;

/**
 * Passes metadata fetcher callbacks for one AudioItem to the owning Audio233022.
 */
final class Audio233022ResultListener implements MetadataFetcher.ResultListener
{

	final Audio233022 owner;
	final AudioItem item;
	
	Audio233022ResultListener(Audio233022 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(final ShoutcastMetadata metadata)
	{
		// item tells the owner which track this metadata belongs to.
		owner.setNewMetadata(item, metadata);
	}
	
	@Override
	public final void onStatusChanged(final String state, final int whatChanged)
	{
		// only codes -3 and -1 update the shown status text
		if (whatChanged == -3 || whatChanged == -1)
			owner.metadataStatus = state;
	}
	
}
