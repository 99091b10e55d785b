/*
 * Binds a StoryArray to list rows showing title, relative publish time, channel and category, a
 * queued or unqueued marker, and a thumbnail. The adapter keeps two references: the full array and
 * a visible one. The visible array starts as the same object and is swapped by the filter, so
 * counts and row positions go through it, while the queue marker's click reports indices into the
 * full array. Thumbnails come from the bitmapCache of the context, cast to VideosActivity. On a
 * miss, a placeholder is cached and shown, and a background download later replaces the entry and
 * triggers a redraw.
 */
package com.valritra.valritra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.content.res.ResourcesCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.valritra.webservice.Story;
import com.valritra.webservice.StoryArray;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

public class StoryListAdapter extends BaseAdapter implements Filterable {
	/**
	 * Wraps one inflated row and looks up each child view only on first request, so recycled rows
	 * skip repeated findViewById calls.
	 */
	public class StoryViewHolder {
		private View row;
		private TextView titleView;
		private TextView dateView;
		private TextView sourceView;
		private ImageView thumbnailView;
		private ImageView queueView;
		
		public StoryViewHolder(View row) {
			this.row = row;
		};
		
		public TextView getTitleView() {
			if (titleView == null) {
				titleView = (TextView) row.findViewById(R.id.title);
			}
			return titleView;
		}
		
		public TextView getDateView() {
			if (dateView == null) {
				dateView = (TextView) row.findViewById(R.id.date);
			}
			return dateView;
		}
		
		public TextView getSourceView() {
			if (sourceView == null) {
				sourceView = (TextView) row.findViewById(R.id.sourcecategory);
			}
			return sourceView;
		}
		
		public ImageView getThumbnailView() {
			if (thumbnailView == null) {
				thumbnailView = (ImageView) row.findViewById(R.id.thumbnail);
			}
			return thumbnailView;
		}
		
		public ImageView getQueueView() {
			if (queueView == null) {
				queueView = (ImageView) row.findViewById(R.id.queueimage);
			}
			return queueView;
		}
	}
	
	Context context;
	StoryItemClickListener listener;
	/**
	 * visibleStories is what the list displays; stories stays the unfiltered source that the
	 * filter scans and the click handler indexes.
	 */
	StoryArray stories, visibleStories;
	Filter filter;

	public StoryListAdapter(Context context, StoryItemClickListener listener, StoryArray stories) {
		super();
		this.context = context;
		this.listener = listener;
		this.stories = stories;
		// Until a filter publishes results, both references point to the same array object.
		this.visibleStories = stories;
	}

	public int getCount() {
		return visibleStories.size();
	}

	public Object getItem(int position) {
		return visibleStories.get(position);
	}

	public long getItemId(int position) {
		// The id comes from the story itself, so it stays attached to the story when filtering
		// shifts positions.
		return visibleStories.get(position).itemId;
	}
	
	public View getView(int position, View oldView, ViewGroup parent) {
		StoryViewHolder vh;
		// A null oldView means there is no row to recycle, so one is inflated and gets a holder in
		// its tag; a recycled row already carries that holder.
		if (oldView == null) {
			LayoutInflater inflater = (LayoutInflater)context.
			getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			oldView = inflater.inflate(R.layout.row_story, parent, false);
			
			vh = new StoryViewHolder(oldView);
			oldView.setTag(vh);
		}
		else {
			vh = (StoryViewHolder)oldView.getTag();
		}
		
		Story story = visibleStories.get(position);
		vh.getTitleView().setText(story.title);
		// Formats the publish time relative to now, for example as a span of minutes or days.
		vh.getDateView().setText(DateUtils.getRelativeTimeSpanString(story.pubDate.getTime()));
		
		vh.getSourceView().setTypeface(AppState.getTypeface(context, AppState.Font.ROBOTO_CONDENSED));
		vh.getSourceView().setText(story.channelTitle + " - " + story.category);
		
		if (story.queued) {
			vh.getQueueView().setImageResource(R.drawable.image_queued);
		}
		else {
			vh.getQueueView().setImageResource(R.drawable.image_unqueued);
		}
		
		// Stores the story's index in the full array, not its visible position: if the filter
		// shows only stories[5], that row is at position 0 but its tag is 5, and a click passes 5
		// plus that story's itemId.
		vh.getQueueView().setTag(stories.indexOf(story));
		vh.getQueueView().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onItemClick((Integer)v.getTag(), 
						stories.get((Integer)v.getTag()).itemId);
			}
		});
		
		try {
			// Every ".jpg" in the address becomes "_med.jpg", so ".../clip.jpg" turns into
			// ".../clip_med.jpg"; this string is also the cache key.
			URL thumbnailURL = new URL(story.thumbnail.replace(".jpg", "_med.jpg"));
			
			Bitmap bitmap = ((VideosActivity)context).bitmapCache.get(
					thumbnailURL.toString());
			
			// A hit shows the cached bitmap, which may still be the placeholder; on a miss a
			// download starts only when the thumbnail view's tag is not already this URL.
			if (bitmap != null) {
				vh.getThumbnailView().setImageBitmap(bitmap);
			}
			else if (vh.getThumbnailView().getTag() == null ||
					!vh.getThumbnailView().getTag().equals(thumbnailURL.toString())){
				((VideosActivity)context).bitmapCache.put(
						thumbnailURL.toString(),
						BitmapFactory.decodeResource(
								context.getResources(), R.drawable.image_placeholder));
				// Because the placeholder was cached just above, rebinding this row before the
				// download finishes hits the cache and starts no second task.
				vh.getThumbnailView().setImageResource(R.drawable.image_placeholder);
				new StoryThumbnailTask().execute(thumbnailURL);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// An address that cannot be parsed shows the placeholder, with nothing cached and no
			// download.
			vh.getThumbnailView().setImageResource(R.drawable.image_placeholder);
		}
		
		return oldView;
	}

	public Filter getFilter() {
		// One filter instance is created on first request and reused afterwards.
		if (filter == null) {
			filter = new StoryFilter();
		}
		return filter;
	}

	private class StoryFilter extends Filter {
		/**
		 * Runs on the filter's background thread and only reads stories; the visible array is
		 * replaced later in publishResults.
		 */
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			if ((constraint != null) && (constraint.length() != 0)) {
				StoryArray newVisibleStories = new StoryArray();

				// Splitting on word boundaries gives words and the gaps between them. Gaps made
				// only of whitespace are dropped. Every remaining piece must appear somewhere,
				// as plain text after a word boundary, in any order, ignoring case and across line
				// breaks. For "red car" the pattern is "(?is)(?=.*\b\Qred\E)(?=.*\b\Qcar\E).*".
				String[] words = constraint.toString().split("\\b");
				String matchRegEx = "(?is)";
				for (String word : words) {
					// Punctuation pieces are kept, so "red-car" yields "red", "-" and "car", and
					// "-" must then directly follow a word character somewhere.
					if (word.trim().length() > 0) {
						matchRegEx += "(?=.*\\b" + Pattern.quote(word) + ")";
					}
				}
				Pattern match = Pattern.compile(matchRegEx + ".*");
				// Removes each link together with the text before it back to the previous period:
				// in "Nice. See http-link now", the part " See http-link" becomes one space, so
				// link text cannot produce a match.
				Pattern urlRemove = Pattern.compile("(?is)[^\\.]*?http\\S+");

				for (Story story : stories) {
					String title = story.title;

					String description = story.description;
					description = urlRemove.matcher(description).replaceAll(" ");

					String source = story.channelTitle;
					String category = story.category;

					// Spaces between fields guarantee a word boundary, so words from adjacent
					// fields cannot fuse; matches() needs the whole text, which the trailing .*
					// covers once every lookahead holds at the start.
					if (match.matcher(title + " " + description + " " +
							source + " " + category).matches()) {
						newVisibleStories.addElement(story);
					}
				}

				results.values = newVisibleStories;
				results.count = newVisibleStories.size();
			}
			else {
				// An empty or null constraint restores the full array object itself, not a copy.
				results.values = stories;
				results.count = stories.size();
			}
			return results;
		}

		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread, so the swap and the redraw with the new count happen there.
			visibleStories = (StoryArray)results.values;
			notifyDataSetChanged();
		}
	}

	private class StoryThumbnailTask extends AsyncTask<URL, Integer, Bitmap> {
		/**
		 * Set from the downloaded URL so that onPostExecute, which runs on the UI thread after
		 * doInBackground, knows which cache key to overwrite.
		 */
		URL url;
		
		/**
		 * Scales the download to the placeholder's intrinsic size, so the row layout does not
		 * change when the real image replaces it. On an IOException, or data that is not an image,
		 * null is returned and the placeholder stays cached.
		 */
		protected Bitmap doInBackground(URL...params) {
			InputStream is = null;
			Bitmap b = null;
			
			try {
				is = params[0].openStream();
				b = BitmapFactory.decodeStream(is);
				if (b != null) b = Bitmap.createScaledBitmap(b, 
						ResourcesCompat.getDrawable(
								context.getResources(),
								R.drawable.image_placeholder, null).getIntrinsicWidth(),
					ResourcesCompat.getDrawable(
							context.getResources(),
							R.drawable.image_placeholder, null).getIntrinsicHeight(), false);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// If openStream threw, is is still null; close then raises a NullPointerException,
				// which is ignored.
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					// do nothing
				}
			}
			
			url = params[0];
			return b;
		}
		
		protected void onPostExecute(Bitmap b) {
			// A null result leaves the placeholder cached; a real bitmap overwrites it, and the
			// redraw makes rows with this URL show it.
			if (b != null) {
				((VideosActivity)context).bitmapCache.put(
					url.toString(),
					b);
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * position is the index into the full story array taken from the queue marker's tag; videoId
	 * is that story's itemId.
	 */
	public interface StoryItemClickListener {
		public void onItemClick(int position, long videoId);
	}
}
