/*
 * Finds image URLs inside a category JSON tree and either downloads them into local files or
 * deletes their local copies. startJsonDataCache walks the tree on a background thread through
 * extractImageUrlsFromJson, which groups URL-to-path maps by category id in mImageUrlHashMap.
 * Then, on the UI thread, startImageDownload merges those maps into one deduplicated map and
 * queues one DownloadResourceAsyncTask per URL on a fixed pool. Each finished task reports to
 * updateProgress, which counts successes against the total and fires the completion or failure
 * notifications, handler messages and cache flags. Timeouts and refused connections go through
 * displayBadNetworkAlert, which either retries silently or asks the user whether to continue or
 * cancel.
 */
package com.garlalix.defaultapp.cache;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.json.dto.JsonDownloadParams;
import com.garlalix.localization.LocalizationFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonDataCacher {
	private static final String TAG = JsonDataCacher.class.getSimpleName();
	/**
	 * Fixed pool sized to the processor count that runs every DownloadResourceAsyncTask; it is
	 * created only in the constructor, so once clearExecutor or clear shuts it down it is not
	 * replaced.
	 */
	private ExecutorService mExecutor;
	private List<Future<String>> mFutureList = new ArrayList<Future<String>>();
	private WeakReference<Activity> mActivity;
	private AsyncTask mJsonImagesCacheTask;
	private Handler mNotifyHandler;
	/**
	 * Set by clearExecutor. Tasks still queued then skip their download, and updateProgress stops
	 * counting, so late results after a stop or failure cannot trigger completion.
	 */
	private boolean isStoppedExecutor;
	private boolean mSaveSkeleton = false;
	private JSONArray mArray;
	/**
	 * Category id (cid) mapped to that category's URL-to-local-path map, filled by
	 * extractImageUrlsFromJson; a repeated cid replaces the earlier map.
	 */
	private HashMap<Integer, HashMap<String, String>> mImageUrlHashMap = new HashMap<Integer, HashMap<String, String>>();
	/**
	 * Flattened map of network URLs to local paths. A URL listed under several categories appears
	 * once here, so it is downloaded once and counted once.
	 */
	private Map<String, String> mUrlsHashMap;
	/**
	 * Successful downloads so far; completion fires when this equals mResourceToBeDownloaded, the
	 * size of mUrlsHashMap.
	 */
	private int mResourcesDownload = 0;
	private int mResourceToBeDownloaded = 0;
	/**
	 * Time the bad-network dialog was last answered; together with mIsAlertOpen it limits the
	 * dialog to one every 30 seconds.
	 */
	private long mLastAlertDisplayTime = 0;
	private boolean mIsAlertOpen;
	private JsonDownloadParams mJsonparams;
	public static final String LIST = "list";
	public static final String RICH_TEXT = "richText";

	private static final String FILE = "file://";
	private static final String PHOTO_VIEWER = "photoviewer";
	private static final String IMG_DET = "img_det";
	private static final String IMG_DET_LINK = "link";
	public static final String IMG_DET_DESC = "desc";
	private static final String ITEM_DESCRIPTION = "item_description";
	private static final String CATTR = "cattr";
	private static final String IMAGE_URL = "image_url";
	private static final String CAT_IMAGE = "category_image_url";
	
	private static final int JSON_TIMER_TIMEOUT = 2009;
	/**
	 * Matches an http or https URL with a host, an optional port and an optional path, where the
	 * query part may run on to the next whitespace; stray quotes caught in it are stripped by
	 * startItemDesc.
	 */
	private static final String HTTP_URL_REGEX = "https?://([-\\w\\.]+)+(:\\d+)?(/([\\w/_\\.-]*(\\?\\S+)?)?)?";

	/**
	 * The activity is held only weakly, so a pending download cannot keep a finished activity
	 * alive; most later steps check get() before using it.
	 */
	public JsonDataCacher(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
		mExecutor = Executors.newFixedThreadPool(Runtime.getRuntime()
				.availableProcessors());
		mUrlsHashMap = new HashMap<String, String>();
	}

	/**
	 * Stores the parameters in fields that the later steps read, then extracts URLs off the UI
	 * thread. Because notifyDownloadStart and startImageDownload run in onPostExecute, they see
	 * the fully built mImageUrlHashMap and can touch views. Nothing starts if the activity is gone
	 * or finishing.
	 */
	public synchronized void startJsonDataCache(final JSONArray array, Handler notifyHandler,JsonDownloadParams jsonparams ,boolean saveSkeleton) {
		mNotifyHandler = notifyHandler;
		mArray = array;
		mSaveSkeleton = saveSkeleton;
		mJsonparams = jsonparams;

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				try {
					if (mActivity.get() != null && !mActivity.get().isFinishing()) {
						extractImageUrlsFromJson(array,false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if (mActivity.get() != null && !mActivity.get().isFinishing()) {
						notifyDownloadStart();
						startImageDownload();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}

	/**
	 * Runs on the UI thread after extraction. Example: if categories 3 and 7 both list the same
	 * http URL, the flattened map holds it once, so mResourceToBeDownloaded counts it once. With
	 * nothing to fetch, completion is reported at once and the loop below queues no tasks.
	 */
	public void startImageDownload() {

		Set<Map.Entry<Integer, HashMap<String, String>>> cacheEntrySet = mImageUrlHashMap.entrySet();
		Iterator<Map.Entry<Integer, HashMap<String, String>>> iterator = cacheEntrySet
				.iterator();
		while (iterator.hasNext()) {

			Map.Entry<Integer, HashMap<String, String>> cacheEntry = iterator
					.next();
			HashMap<String, String> map = cacheEntry.getValue();

			Set<Map.Entry<String, String>> urlEntries = map.entrySet();
			Iterator<Map.Entry<String, String>> urlIterator = urlEntries.iterator();
			while (urlIterator.hasNext()) {
				Map.Entry<String, String> urlEntry = urlIterator
						.next();
				String url = urlEntry.getKey();
				String filePath = urlEntry.getValue();

				// Downloading only from network
				if (url.startsWith("http") || url.startsWith("https")) {
					 mUrlsHashMap.put(url, filePath);
				}
			}

		}

		mResourceToBeDownloaded = mUrlsHashMap.size();

		if (mResourceToBeDownloaded == 0) {
			notifyDownloadComplete();
		}

		// Reset before queueing so that the tasks created now do their work instead of skipping
		// it.
		isStoppedExecutor = false;

		Set<Map.Entry<String, String>> urlsEntrySet = mUrlsHashMap.entrySet();
		Iterator<Map.Entry<String, String>> urlsIterator = urlsEntrySet.iterator();

		while (urlsIterator.hasNext()) {

			Map.Entry<String, String> entry = urlsIterator
					.next();

			downloadUrl(entry.getKey(), entry.getValue());

		}
	}

	/**
	 * Drops the parsed tree and the per-category maps; mUrlsHashMap is emptied only by clear().
	 */
	public void clearResources() {
		mArray = null;
		mImageUrlHashMap.clear();
	}

	/**
	 * Called from a download worker thread after a timeout or refused connection. Example: if the
	 * dialog was answered at time T and another URL times out 12 seconds later, 12000 is not above
	 * 30000, so the URL is requeued silently. Background caching always retries silently, and
	 * failures that occur while a dialog is open are retried without a second dialog.
	 */
	private void displayBadNetworkAlert(final String url, final String filePath) {
		if ((System.currentTimeMillis() - mLastAlertDisplayTime) > 30 * 1000
				&& !mIsAlertOpen
				&& !mJsonparams.isBackgroundImageCaching()) {

			mIsAlertOpen = true;
			// The dialog has to be built on the UI thread, while this method runs on a worker
			// thread.
			mActivity.get().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showBadNetworkAlert(url, filePath);
				}
			});

		} else {
			Log.d("JSON Data Cacher", "Retrying silently for " + url);
			downloadUrl(url, filePath);
		}

	}

	/**
	 * Continue requeues only this URL; cancel abandons the whole queue and reports failure. Both
	 * choices record the answer time that starts the 30-second quiet period.
	 */
	private void showBadNetworkAlert(final String url, final String filePath) {
		Utility.displayAlert(
				mActivity.get(),
				mActivity.get().getString(R.string.unreliable_connection_title),
				mActivity.get().getString(
						R.string.unreliable_connection_download_msg),
				R.string.continue_action, R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						Utility.dismissAnyOpenAlert();
						mLastAlertDisplayTime = System.currentTimeMillis();
						mIsAlertOpen = false;
						downloadUrl(url, filePath);
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						Utility.dismissAnyOpenAlert();
						mLastAlertDisplayTime = System.currentTimeMillis();
						mIsAlertOpen = false;
						clearDownloadQueue();
					}
				});

	}

	/**
	 * Each attempt, retries included, uses a new task, because an AsyncTask instance can be
	 * executed only once.
	 */
	private void downloadUrl(String url, String filePath) {
		DownloadResourceAsyncTask downloadResourceAsyncTask = new DownloadResourceAsyncTask(
				url, filePath);
		downloadResourceAsyncTask.executeOnExecutor(mExecutor);
	}

	/**
	 * Runs on the UI thread from each task's onPostExecute or onCancelled. A false result means a
	 * retry or the dialog has taken over the URL, so it is not counted here; the retry reports on
	 * its own. Example: with 8 URLs the sixth success shows 75%, and the eighth triggers shutdown,
	 * cleanup and notifyDownloadComplete. Losing the network or the activity partway through
	 * aborts everything as a failure.
	 */
	private void updateProgress(Boolean result) {
		if (!isStoppedExecutor && result) {

			mResourcesDownload++;

			if (mActivity.get() != null
					&& Utility.isNetworkAvailable(mActivity.get())
					&& !mActivity.get().isFinishing()) {
				notifyDownloadProgress();

				if (mResourceToBeDownloaded == mResourcesDownload) {
					
					Log.d("LOCALPATH", " done : Completed All " + mResourcesDownload + " downloads");
					
					try {
						clearExecutor();
						clearResources();
						notifyDownloadComplete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				if (GarlalixCruzActivity.mInvokeCatDownloadCallback) {
					GarlalixCruzActivity.sConsumeEvent = false;
				}
				clearDownloadQueue();
			}
		}
	}

	/**
	 * Failure is reported first, while the handler and activity are still usable; then the URL
	 * maps and the pool are torn down.
	 */
	private void clearDownloadQueue() {

		Log.d("PRELOAD", "IMAGES_DOWNLOADED : Network Interrupted");

		notifyDownloadFailure();
		clear();
		clearExecutor();
	}

	/**
	 * Two-phase shutdown: queued tasks get up to one second to finish, then running ones are
	 * interrupted and given one more second. This runs on the UI thread, so it can block it for up
	 * to two seconds.
	 */
	private void clearExecutor() {

		if (mExecutor != null) {

			Log.d(TAG, "FileManager CleanUp");

			mExecutor.shutdown();
			try {
				if (!mExecutor.awaitTermination(1L, TimeUnit.SECONDS)) {
					// Cancel currently executing tasks
					mExecutor.shutdownNow();

					// Wait a while for block read task to respond to being
					// canceled
					if (!mExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
						Log.d(TAG, "mExecutor did not terminate");
					}
				}
			} catch (InterruptedException ie) {
				// (Re-)Cancel if current thread also interrupted
				mExecutor.shutdownNow();
				// Preserve interrupt status
				Thread.currentThread().interrupt();
				ie.printStackTrace();
				Log.d(TAG, "mExecutor.awaitTermination caught exception:"
						+ ie.getMessage());
			}
		}
		isStoppedExecutor = true;
		// Reached on both the success path and the failure path, so foreground caching always
		// releases the activity's consume-event flag.
		if(!mJsonparams.isBackgroundImageCaching()){
			GarlalixCruzActivity.sConsumeEvent = false;
		}
	}

	/**
	 * Downloads one URL to its local path on mExecutor. It returns true when the URL is settled
	 * (fetched, already local, skipped or failed without retry) and false when a retry or the
	 * dialog has taken it over.
	 */
	private class DownloadResourceAsyncTask extends AsyncTask<Void, Integer, Boolean> {
		private final String url;
		private String filePath;

		public DownloadResourceAsyncTask(String url, String filePath) {
			this.url = url;
			this.filePath = filePath;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			super.onProgressUpdate(values);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// When the cacher is stopped, the network is down or the activity is gone, the
				// work is skipped but true is still returned; updateProgress then decides whether
				// to abort.
				if (!isStoppedExecutor && Utility.isNetworkAvailable(mActivity.get())
						&& (mActivity != null && mActivity.get() != null && !mActivity
								.get().isFinishing())
						&& Utility.isNetworkAvailable(mActivity.get())) {

					final String localFilePath = FileManager.getFilePath(
							mActivity.get(), filePath);
					// Only a null result from FileManager.getFilePath leads to a network fetch;
					// any other result is used as the path as it is.
					if (localFilePath == null) {

						URL downloadUrl = new URL(url);
						HttpURLConnection urlConnection = null;
						InputStream in = null;
						FileOutputStream fos = null;
						File file = new File(filePath);
						try {

							urlConnection = (HttpURLConnection) downloadUrl
									.openConnection();
							urlConnection.setAllowUserInteraction(false);
							urlConnection.setDoOutput(false);
							urlConnection.setConnectTimeout(mJsonparams.getConnectTimeout());
							urlConnection.setReadTimeout(mJsonparams.getReadTimeOut());
							urlConnection.connect();
							in = new BufferedInputStream(
									urlConnection.getInputStream());
							// Opened without append, so any earlier file at this path is
							// overwritten.
							fos = new FileOutputStream(file, false);

							byte[] buffer = new byte[8096];
							int length;
							int totalLength = 0;

							// read returns -1 at the end of the stream; each chunk is written as
							// soon as it is read, and totalLength is used only for the log line.
							while ((length = in.read(buffer, 0,
									buffer.length)) >= 0) {

								fos.write(buffer, 0, length);
								totalLength += length;
							}

							Log.d("SD", "Saved : " + url
									+ " to: " + filePath + " size (bytes): "
									+ totalLength);

						} catch (IOException e) {

							e.printStackTrace();

							// The partial file is deleted so that no run takes a truncated copy for
							// a cached one. Only timeouts and connect failures are retried.
							file.delete();
							// Any other IOException falls through to return true, so that URL
							// counts as done even though no file remains.
							if(e instanceof SocketTimeoutException || e instanceof ConnectException){

								displayBadNetworkAlert(url, filePath);
								return false;
							}
						} finally {
							// Streams and the connection are released whatever the outcome,
							// including the early return for retries.
							if (fos != null) {
								try {
									fos.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if (in != null) {
								try {
									in.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if (urlConnection != null) {
								urlConnection.disconnect();
							}
						}
					} else {
						filePath = localFilePath;
					}
					filePath = FILE + filePath;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			updateProgress(result);
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled(Boolean result) {

			Log.d("Data Caching", "Download cancelled for " + url
					);

			updateProgress(result);
			super.onCancelled(result);
		}
	}

	// Maps every image url found in the json to its local path, then either
	// queues the urls for download or deletes the local files
	public void extractImageUrlsFromJson(JSONArray jsonArray,boolean deleteFile) {

		// Each element must be a category object with an integer cid. A JSONException skips that
		// category and its subcats but not the categories after it.
		for (int i = 0; i < jsonArray.length(); i++) {

			try {
				HashMap<String, String> hashMap = new HashMap<String, String>();
				JSONArray itemsJsonArray = null;

				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				int id = jsonObject.getInt("cid");

				// category_image_url
				String catImageUrl = jsonObject.optString(CAT_IMAGE);
				if (!TextUtils.isEmpty(catImageUrl)) {
					Log.d("CAT_IMG", "(Extract URL)" + catImageUrl);
					hashMap.put(catImageUrl, FileManager.getLocalPathInSplashData(mActivity.get(), catImageUrl));
				}
				
				JSONArray cattrRootJsonArray = jsonObject.optJSONArray(CATTR);
				if(cattrRootJsonArray!=null  && cattrRootJsonArray.length()>0){
					
					for (int p = 0; p < cattrRootJsonArray.length(); p++) {
						String attrRootURL = jsonObject.optString(cattrRootJsonArray.optString(p));
						if(!TextUtils.isEmpty(attrRootURL)){
							Log.d("CATTR", "(Extract URL) CATTR   - "+ cattrRootJsonArray.optString(p) +" Link :"  + attrRootURL);
							hashMap.put(attrRootURL, FileManager.getLocalPathInSplashData(mActivity.get(), attrRootURL));
						}
					}
				}
				
				// category_image_url END
				
				try {
					// Items sit under the key equal to the cid as text, e.g. cid 12 gives key
					// "12"; if that key is missing, only the category-level images are collected.
					itemsJsonArray = jsonObject.getJSONArray(id + "");
				} catch (JSONException e) {
					itemsJsonArray = new JSONArray();
				}

				for (int j = 0; j < itemsJsonArray.length(); j++) {

					JSONObject itemJsonObject = (JSONObject) itemsJsonArray
							.get(j);
					// item_image_url
					String url = itemJsonObject.optString(IMAGE_URL);
					if (!TextUtils.isEmpty(url)) {
						hashMap.put(url, FileManager.getLocalPathInSplashData(mActivity.get(), url));
					}
					// item_image_url
					
					// item_details
					JSONArray imgDetJsonArray = itemJsonObject.optJSONArray(IMG_DET);

					getImageLinkFromImageDetLink(imgDetJsonArray, hashMap);

					// item_details End
					
					
					// item cattr start
					JSONArray cattrJsonArray = itemJsonObject.optJSONArray(CATTR);
					if(cattrJsonArray!=null && cattrJsonArray.length()>0){
						for (int x = 0; x < cattrJsonArray.length(); x++) {
							String attrURL = itemJsonObject.optString(cattrJsonArray.optString(x));
							if(!TextUtils.isEmpty(attrURL)){
								Log.d("CATTR", "(Extract URL) CATTR   - "+ cattrJsonArray.optString(x) +" Link :"  + attrURL);
								hashMap.put(attrURL, FileManager.getLocalPathInSplashData(mActivity.get(), attrURL));
							}
						}
					}
					// item cattr end

					
					// configurator       
					getImageUrlsBasedOnAppSetting(itemJsonObject, hashMap);
					// configurator       

					// item_details
					startItemDesc(itemJsonObject, ITEM_DESCRIPTION, hashMap);
					// item_details End
				}
				
				// Delete or download the images from json based on whether it is a new category or deleted category.
				if(!deleteFile){
					// Download mode stores the map for startImageDownload; delete mode removes the
					// files now and stores nothing.
					mImageUrlHashMap.put(id, hashMap);
				} else {
					deleteImages(hashMap);
				}
				
				JSONArray subcatsJsonArray = jsonObject.optJSONArray("subcats");
				if(subcatsJsonArray!=null && subcatsJsonArray.length()>0){
					// Subcategories recurse in the same mode, so nested trees of any depth are
					// handled, each level stored under its own cid.
					extractImageUrlsFromJson( subcatsJsonArray,deleteFile );
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Only the local path values are used. Each file is deleted on its own, and an entry that
	 * throws does not stop the rest.
	 */
	public void deleteImages(HashMap<String, String> imageUrlHashMap) {
		Set<Map.Entry<String, String>> keyset = imageUrlHashMap.entrySet();
		Iterator<Map.Entry<String, String>> iterator = keyset.iterator();
		
		while (iterator.hasNext()) {

			Map.Entry<String, String> entry = iterator
					.next();
			
			String filePath = entry.getValue();
			
			try{
				File file = new File(filePath);
				if(file.exists()){
					file.delete();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Extra per-item properties come from the user settings' imageDownload list. richText entries
	 * are scanned for image URLs in free text, and list entries are read as arrays shaped like
	 * img_det; other types are ignored. Any exception silently ends the scan for this item.
	 */
	private void getImageUrlsBasedOnAppSetting(JSONObject itemJsonObject,
			HashMap<String, String> hashMap) throws JSONException {
		
		UserSettings userSettings = UserSettingManager.getInstance( mActivity.get() ).getUserSettings();
		
		try{
			if(userSettings.imageDownload!=null && userSettings.imageDownload.size()>0){
				for (int x = 0; x < userSettings.imageDownload.size(); x++) {
					String key = userSettings.imageDownload.get(x).property;
					String type = userSettings.imageDownload.get(x).type;
					
					if(type.equals(RICH_TEXT)){
						startItemDesc(itemJsonObject, key, hashMap);
					}else if(type.equals(LIST)){
						try{
							if(itemJsonObject.has(key)){
								JSONArray jArr = itemJsonObject.getJSONArray(key);
								getImageLinkFromImageDetLink(jArr, hashMap);
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Each element must be a JSON object. Its link is taken as an image URL exactly as written,
	 * while its desc text is scanned for embedded image URLs.
	 */
	private void getImageLinkFromImageDetLink(JSONArray imgDetJsonArray,
			HashMap<String, String> hashMap)
			throws JSONException {
		
		if(imgDetJsonArray!=null && imgDetJsonArray.length()>0){
			
			for (int k = 0; k < imgDetJsonArray.length(); k++) {
				
				JSONObject imgDetJsonObject = (JSONObject) imgDetJsonArray.get(k);
				
				String imgDetLink = imgDetJsonObject.optString(IMG_DET_LINK);
				if(!TextUtils.isEmpty(imgDetLink)){
					
					Log.d("IMG_DET", "(Extract URL) imgDetLink :" + imgDetLink);
					hashMap.put(imgDetLink,FileManager.getLocalPathInSplashData(mActivity.get(), imgDetLink));
				}
				
				String imgDesc = imgDetJsonObject.optString(IMG_DET_DESC);
				
				if(!TextUtils.isEmpty(imgDesc)){
					startItemDesc(imgDetJsonObject, IMG_DET_DESC, hashMap);
				}
			}
		}
	}

	/**
	 * Full stop: drops all maps, interrupts running downloads through shutdownNow and empties
	 * mUrlsHashMap. Unlike clearExecutor it does not wait for the pool and does not set
	 * isStoppedExecutor.
	 */
	public void clear() {
		clearResources();
		
		try {
			if (mJsonImagesCacheTask != null) {
				mJsonImagesCacheTask.cancel(true);
			}
			if (mExecutor != null && !mExecutor.isShutdown()) {
				mExecutor.shutdownNow();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mUrlsHashMap != null) {
			mUrlsHashMap.clear();
		}
	}
	
	public void startItemDesc(JSONObject jsonObject, String imageKey, HashMap<String, String> hashmap)
	{

		try {
			String itemDesc = jsonObject.optString(imageKey);
			Matcher matcher = Utility.performPatternMatch(itemDesc,HTTP_URL_REGEX);

			while (matcher.find()) {

				String urlWithParams = matcher.group();
				Log.d(TAG, "itemDescurl : " + urlWithParams);
				urlWithParams = urlWithParams.replace("\"", "");
				String url = urlWithParams.split("\\?")[0].toLowerCase();

				// filter all urls to loads only the images.
				if (url.startsWith("http")
						&& (url.endsWith("jpg") || url.endsWith("jpeg")
								|| url.endsWith("png") || url.endsWith("gif"))) {

					hashmap.put(urlWithParams, FileManager.getLocalPathInSplashData(mActivity.get(), urlWithParams));
				}
			}

		} catch (Exception e) {

		}
	}

	//Notification showing downloading progress
	private void notifyDownloadStart() {
		
		// Background caching with the sync-icon setting shows the app-level progress button and a
		// notification; otherwise, if display is requested, the in-activity progress overlay is
		// made visible and raised. Failures are swallowed so that a missing view does not stop the
		// downloads.
		try {
			UserSettings userSettings = UserSettingManager.getInstance( mActivity.get() ).getUserSettings();
			
			if (mJsonparams!= null && mJsonparams.isBackgroundImageCaching() && null!= userSettings &&  userSettings.preloadImagesSyncIcon) {
				
				((BaseApplication) mActivity.get()
						.getApplication()).showProgressButton();
				((BaseApplication) mActivity.get()
						.getApplication()).showNotification(LocalizationFactory.getInstance(mActivity.get()).getString(R.string.image_caching_title),
								LocalizationFactory.getInstance(mActivity.get()).getString(R.string.download_in_progress_msg),
								R.drawable.launcher);
			} else if (mJsonparams!= null && mJsonparams.isDisplayProgressBar()) {
				ProgressBar progressbar = mActivity.get().findViewById(R.id.cat_download_progress);
				progressbar.setActivated(true);
				
				progressbar.invalidate();

				mActivity.get().findViewById(R.id.parent_download_progress)
						.setVisibility(View.VISIBLE);
				mActivity.get().findViewById(R.id.parent_download_progress)
						.bringToFront();
			}
			
		} catch (Exception e) {
		}
	
	}

	// Notification showing progress while downloading and reset the progress button value
	private void notifyDownloadProgress(){
		try{
			UserSettings userSettings = UserSettingManager.getInstance( mActivity.get() ).getUserSettings();

			Log.d("LOCALPATHCOUNT", mResourcesDownload +":"+ mResourceToBeDownloaded);
			// Float division keeps partial progress: 3 of 8 gives 0.375 × 100 = 37.5, which is
			// cast to 37.
			int progress = (int)(((float)mResourcesDownload / (float)mResourceToBeDownloaded) * 100F);
			
			if(mJsonparams!= null && mJsonparams.isBackgroundImageCaching() && null != userSettings && userSettings.preloadImagesSyncIcon){

				((BaseApplication) mActivity.get()
						.getApplication()).setProgress(progress);
				((BaseApplication) mActivity.get()
						.getApplication()).setNotificationProgress(progress);
			}else if(mJsonparams!= null && mJsonparams.isDisplayProgressBar()){
				Log.d("Download Progress", "Setting progress bar to " + progress + "%");
				ProgressBar progressbar = mActivity.get().findViewById(R.id.cat_download_progress);
				progressbar.setActivated(true);
				progressbar.setProgress( progress );

				progressbar.invalidate();

				mActivity.get().findViewById(R.id.parent_download_progress)
				.setVisibility(View.VISIBLE);
				mActivity.get().findViewById(R.id.parent_download_progress)
				.bringToFront();
			}
		}
		catch (Exception e) {
		}

	}
	
	//Notification after downloading and update the cache status
	private void notifyDownloadComplete(){
		try {
			
			@SuppressWarnings("deprecation")
			UserSettings userSettings = UserSettingManager.getInstance( mActivity.get() ).getUserSettings();
			
			if(mJsonparams!= null && mJsonparams.isBackgroundImageCaching() && null != userSettings && userSettings.preloadImagesSyncIcon){
				
				((BaseApplication) mActivity.get().getApplication()).removeAllNotification();
				((BaseApplication) mActivity.get().getApplication()).removeProgressButton();
				
			}
			
			// Foreground downloads merge FileSystemJsonManager.mAllDownloadCatIds into the stored
			// OFFLINE_DOWNLOADED_CATS set, so categories downloaded earlier stay listed.
			if(mJsonparams!= null && !mJsonparams.isBackgroundImageCaching()){
				
				//Data download cat id handling
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity.get());
	    		Set<String> catIds = pref.getStringSet( "OFFLINE_DOWNLOADED_CATS" , new HashSet<String>());
	    		
	    		pref.edit().remove( "OFFLINE_DOWNLOADED_CATS" ).apply();
	    		catIds.addAll(FileSystemJsonManager.mAllDownloadCatIds);
	    		
	    		pref.edit().putStringSet( "OFFLINE_DOWNLOADED_CATS" , catIds).apply();
			}
			
			// 214 tells the handler's owner that caching finished; notifyDownloadFailure sends 218
			// instead.
			if(mNotifyHandler != null)
				mNotifyHandler.sendEmptyMessage(214);
		} catch (Exception e) {
			
		}
		
		// Placed outside the try so that the cached flag and the in-progress flag are updated even
		// if a notification step throws.
		PreferencesManager.instance(mActivity.get()).setJsonImagesCached(true);
		FileSystemJsonManager.getInstance(mActivity.get()).setCachingInProgress(false);
	}
	
	//Notification if any failure occurs and update the cache status
	private void notifyDownloadFailure(){
		try {
			@SuppressWarnings("deprecation")
			UserSettings userSettings = UserSettingManager.getInstance( mActivity.get() ).getUserSettings();
			if(mJsonparams!= null && mJsonparams.isBackgroundImageCaching() && null != userSettings && userSettings.preloadImagesSyncIcon){
				
				((BaseApplication) mActivity.get().getApplication()).removeAllNotification();
				((BaseApplication) mActivity.get().getApplication()).removeProgressButton();
				
			}
			if(mNotifyHandler != null)
				mNotifyHandler.sendEmptyMessage(218);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Marks the cache as incomplete and ends the in-progress state whether or not the try
		// above succeeded.
		PreferencesManager.instance(mActivity.get()).setJsonImagesCached(false);
		FileSystemJsonManager.getInstance(mActivity.get()).setCachingInProgress(false);
	}
	
	
	/**
	 * Delete-mode counterpart of startJsonDataCache: removes the local files for every image URL
	 * in the tree off the UI thread, then calls the callback on the UI thread only if the activity
	 * is still alive. It neither downloads anything nor fills mImageUrlHashMap.
	 */
	public void extractAllImages(final JSONArray array,final FileSystemJsonManager.IImageDeletion imageDeletionCallBack ){
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				try {
					if (mActivity.get() != null && !mActivity.get().isFinishing()) {
						extractImageUrlsFromJson(array,true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if (mActivity.get() != null && !mActivity.get().isFinishing()) {
						imageDeletionCallBack.onImageDeletionComplete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
