/*
 * Turns each StoryInfo element into a row with title, relative date, channel and category, a queue
 * marker and a thumbnail, casting elements to StoryInfo wherever they are read. getView binds rows
 * by position in the visible array. The queue marker's click instead reports an index into the
 * full array along with that element's itemId. The filter builds a new visible array on a
 * background thread and publishes it on the UI thread. A thumbnail cache miss stores a placeholder
 * under the URL, shows it and starts a download; a decoded bitmap later replaces the entry and
 * redraws the list.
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

import com.valritra.webservice.StoryInfo;
import com.valritra.webservice.StoryInfoArray;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Adapter over a StoryInfoArray that can be narrowed by a text filter. The context passed in must be a
 * VideosActivity, because thumbnails are read from and stored in its bitmapCache.
 */
public class VideoListAdapter extends BaseAdapter implements Filterable {
	/**
	 * Caches the row's child views, each found by id the first time its getter is called, so
	 * recycled rows are rebound without new lookups.
	 */
	public class VideoViewHolder {
		private View row;
		private TextView titleView;
		private TextView dateView;
		private TextView sourceView;
		private ImageView thumbnailView;
		private ImageView queueView;
		
		public VideoViewHolder(View row) {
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
	VideoItemClickListener listener;
	/**
	 * videos is never replaced and is what the filter scans; visibleVideos is the array getCount,
	 * getItem and getView read.
	 */
	StoryInfoArray videos, visibleVideos;
	Filter filter;

	public VideoListAdapter(Context context, VideoItemClickListener listener, StoryInfoArray videos) {
		super();
		this.context = context;
		this.listener = listener;
		this.videos = videos;
		// Both fields share one array until the first filter result is published.
		this.visibleVideos = videos;
	}

	public int getCount() {
		return visibleVideos.size();
	}

	public Object getItem(int position) {
		return visibleVideos.get(position);
	}

	public long getItemId(int position) {
		// The id belongs to the element, so it does not change when filtering moves the element to
		// another position.
		return ((StoryInfo)visibleVideos.get(position)).itemId;
	}
	
	public View getView(int position, View oldView, ViewGroup parent) {
		VideoViewHolder vh;
		// With no recycled row, a fresh one is inflated and a holder is attached through its tag;
		// otherwise that holder is read back.
		if (oldView == null) {
			LayoutInflater inflater = (LayoutInflater)context.
			getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			oldView = inflater.inflate(R.layout.row_story, parent, false);
			
			vh = new VideoViewHolder(oldView);
			oldView.setTag(vh);
		}
		else {
			vh = (VideoViewHolder)oldView.getTag();
		}
		
		StoryInfo video = (StoryInfo)visibleVideos.get(position);
		vh.getTitleView().setText(video.title);
		// Shows how long ago the item was published relative to now, not an absolute date.
		vh.getDateView().setText(DateUtils.getRelativeTimeSpanString(video.pubDate.getTime()));
		
		vh.getSourceView().setTypeface(AppState.getTypeface(context, AppState.Font.ROBOTO_CONDENSED));
		vh.getSourceView().setText(video.channelTitle + " - " + video.category);
		
		if (video.queued) {
			vh.getQueueView().setImageResource(R.drawable.image_queued);
		}
		else {
			vh.getQueueView().setImageResource(R.drawable.image_unqueued);
		}
		
		// The tag is the index in videos, not the visible position: if only videos[3] passes the
		// filter, its row is at position 0 but the click reports 3 and the itemId of videos[3].
		vh.getQueueView().setTag(videos.indexOf(video));
		vh.getQueueView().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onItemClick((Integer)v.getTag(), 
						((StoryInfo)videos.get((Integer)v.getTag())).itemId);
			}
		});
		
		try {
			// Requests the medium-size image by turning each ".jpg" into "_med.jpg"; the resulting
			// string doubles as the bitmapCache key.
			URL thumbnailURL = new URL(video.thumbnail.replace(".jpg", "_med.jpg"));
			
			Bitmap bitmap = ((VideosActivity)context).bitmapCache.get(
					thumbnailURL.toString());
			
			// A cached bitmap, real or placeholder, is shown directly; without one, a download
			// begins only when the thumbnail view is not tagged with this URL already.
			if (bitmap != null) {
				vh.getThumbnailView().setImageBitmap(bitmap);
			}
			else if (vh.getThumbnailView().getTag() == null ||
					!vh.getThumbnailView().getTag().equals(thumbnailURL.toString())){
				((VideosActivity)context).bitmapCache.put(
						thumbnailURL.toString(),
						BitmapFactory.decodeResource(
								context.getResources(), R.drawable.image_placeholder));
				// The placeholder entry stored just above means a rebind during the download finds
				// a cache hit and does not start another task.
				vh.getThumbnailView().setImageResource(R.drawable.image_placeholder);
				new VideoThumbnailTask().execute(thumbnailURL);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// For an unparsable address only the placeholder is shown; the cache is left untouched
			// and nothing is downloaded.
			vh.getThumbnailView().setImageResource(R.drawable.image_placeholder);
		}
		
		return oldView;
	}

	public Filter getFilter() {
		// The filter is built once on first request and the same object is returned afterwards.
		if (filter == null) {
			filter = new VideoFilter();
		}
		return filter;
	}

	private class VideoFilter extends Filter {
		/**
		 * Executes off the UI thread and only reads videos; visibleVideos is assigned in
		 * publishResults.
		 */
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			if ((constraint != null) && (constraint.length() != 0)) {
				StoryInfoArray newVisibleVideos = new StoryInfoArray();

				// Splitting on word boundaries gives words and the gaps between them. Gaps made
				// only of whitespace are dropped. Every remaining piece must appear somewhere,
				// as plain text after a word boundary, in any order, ignoring case and across line
				// breaks. For "red car" the pattern is "(?is)(?=.*\b\Qred\E)(?=.*\b\Qcar\E).*".
				String[] words = constraint.toString().split("\\b");
				String matchRegEx = "(?is)";
				for (String word : words) {
					// Non-whitespace punctuation survives, so "pop-rock" adds lookaheads for
					// "pop", "-" and "rock", and "-" needs a word character directly before it.
					if (word.trim().length() > 0) {
						matchRegEx += "(?=.*\\b" + Pattern.quote(word) + ")";
					}
				}
				Pattern match = Pattern.compile(matchRegEx + ".*");
				// Each link is dropped along with the preceding text back to the last period;
				// "Nice. See http-link now" becomes "Nice.  now", so link text cannot satisfy the
				// search.
				Pattern urlRemove = Pattern.compile("(?is)[^\\.]*?http\\S+");

				// The scan always walks the full array, never the current visible subset, so
				// narrowing or widening a query both start from every element.
				for (StoryInfo video : (Iterable<StoryInfo>) videos) {
					String title = video.title;

					String description = video.description;
					description = urlRemove.matcher(description).replaceAll(" ");

					String source = video.channelTitle;
					String category = video.category;

					// Joining fields with single spaces keeps a word boundary between them; the
					// lookaheads all test from the start, and the final .* lets matches() consume
					// the whole text.
					if (match.matcher(title + " " + description + " " +
							source + " " + category).matches()) {
						newVisibleVideos.addElement(video);
					}
				}

				results.values = newVisibleVideos;
				results.count = newVisibleVideos.size();
			}
			else {
				// A null or empty query publishes the full array object itself, so both fields
				// share it again.
				results.values = videos;
				results.count = videos.size();
			}
			return results;
		}

		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Called on the UI thread after filtering, so the list is told to redraw there with
			// the new count.
			visibleVideos = (StoryInfoArray)results.values;
			notifyDataSetChanged();
		}
	}

	private class VideoThumbnailTask extends AsyncTask<URL, Integer, Bitmap> {
		/**
		 * Records which URL was fetched so onPostExecute, which runs on the UI thread after
		 * doInBackground, can store the bitmap under the matching key.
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
				// When openStream failed, is is still null and close throws a
				// NullPointerException, which the handler below ignores.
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
			// Only a decoded bitmap replaces the cached placeholder; the redraw then shows it in
			// every row bound to this URL.
			if (b != null) {
				((VideosActivity)context).bitmapCache.put(
					url.toString(),
					b);
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * position is the index into videos read from the queue marker's tag, and videoId is that
	 * element's itemId.
	 */
	public interface VideoItemClickListener {
		public void onItemClick(int position, long videoId);
	}
}
