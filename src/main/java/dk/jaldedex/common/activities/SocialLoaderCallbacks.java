/*
 * Loads one service feed per loader id and merges each result into the activity's combined
 * socialStream, newest first, then refreshes the pager. Loader ids are service indexes, and
 * findServiceGroup maps each one back to its group. For feed version 4, posts already present are
 * reused by key. If any post is new, a PhotosetInfoTask starts for every post in the feed, and
 * those tasks dismiss the progress dialog.
 */
package dk.jaldedex.common.activities;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;

import app.feed.Item;
import app.feed.Post;
import app.feed.PostList;
import app.feed.Section;
import app.feed.SocialFeedLoader;

/*
 * SOCIAL STREAM LOADER CALLBACKS
 */
public final class SocialLoaderCallbacks implements LoaderManager.LoaderCallbacks<Object> 
{
	public final SocialActivity activity;
	
	public SocialLoaderCallbacks(SocialActivity context)
	{
		this.activity = context;
	}
	
	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args)
	{
		// Show progress bar
		if(activity.socialStream == null || activity.socialStream.items.size() == 0)
			activity.showProgress(activity.getString(R.string.progress_message));

		SocialFeedLoader newLoader = null;
		
		Section serviceSession = activity.findServiceGroup(id);
		
		if (serviceSession != null) 
		{
			int feedType = 2;

			newLoader = new SocialFeedLoader(activity, feedType);
			newLoader.source = activity;
			newLoader.extra = serviceSession;
		}
		
		// Returns null when no group matches the id.
		return newLoader;
	}
	
	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) 
	{
		PostList singleFeed = (PostList) data;

		// 6 is the mixed stream
		boolean isSingle = activity.streamType == 6 || loader.getId() == activity.streamType;

		boolean needsUpdate = false;
		
		// Merge the loaded feed into the combined stream
		if(singleFeed != null && singleFeed != activity.socialStream && singleFeed.items.size() > 0)
		{
			ArrayList<Post> next = singleFeed.items;
			
			// Reuse already loaded Flickr photosets (4 is the Flickr stream)
			if(singleFeed.version == 4)
			{
				Post streamItem;
				Post existingItem;

				for(int i = 0; i < next.size(); i++)
				{
					streamItem = next.get(i);

					boolean isLoaded = false;
					
					for(Post aPost : activity.socialStream.items)
					{
						if(aPost.getKey().equals(streamItem.getKey()))
						{
							existingItem = aPost;

							// Swaps the fresh post at i for the already loaded post with the same
							// key, keeping its fetched metadata and its position.
							if(i < next.size())
								next.remove(i);

							next.add(i, existingItem);

							isLoaded = true;
							
							break;
						}
					}

					if(!isLoaded)
						needsUpdate = true;
				}
			}

			// Rebuilds the stream: posts of other sources are kept, and every post whose
			// sourceType equals this feed's version is dropped and replaced by next.
			PostList newStream = new PostList(6);
			
			for(Post aPost : activity.socialStream.items)
			{
				if(aPost.sourceType != singleFeed.version)
					newStream.addItem(aPost);
			}

			for(Post newPost: next)
			{
				boolean isAppended = false;
				
				// Inserts each new post before the first older post, else at the end; e.g. a 12:00
				// post into [14:00, 10:00] lands at index 1, and equal dates go after.
				for(int i = 0; i < newStream.items.size(); i++)
				{
					Post existingPost = newStream.items.get(i);
					
					if(newPost.date.after(existingPost.date))
					{
						newStream.items.add(i, newPost);
						isAppended = true;
						break;
					}
				}
				
				if(!isAppended)
					newStream.addItem(newPost);
			}
			
			activity.socialStream = newStream;
		}
    	
	 	if(needsUpdate)
	 	{
	 		// Load photoset metadata
	 		Section photosetSession = activity.findServiceGroup(4);
	 		
	 		int authIndex = 1;

	 		// Row 1 of the "flickr" group's session supplies the URL template and encoding for
	 		// metadata requests.
	 		Item flickrPlayList = photosetSession.getRow(authIndex);
			
			// Resetting the count restarts the batched refresh in PhotosetInfoTask.onPostExecute.
			activity.loadedCount = 0;

	 		// Runs on the thread pool so the requests run in parallel, and covers every post,
	 		// reused ones too.
	 		for(Post aPost : singleFeed.items)
	 			activity.new PhotosetInfoTask(aPost, flickrPlayList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	 		isSingle = false;	// Progress is dismissed once the metadata is loaded
	 	}
	 	else
	 	{
	 		activity.pagerAdapter.notifyDataSetChanged();
	 	}

		if(isSingle)
			activity.dismissProgressDelayed(250);
	}
	
	@Override
	public void onLoaderReset(Loader<Object> loader) 
	{
		activity.pagerAdapter.notifyDataSetChanged();
	}
}
