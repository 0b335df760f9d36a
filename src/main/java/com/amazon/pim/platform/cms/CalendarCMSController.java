/*
 * Keeps the calendar's entry in the CMS library current, with a thumbnail and a carousel image for
 * today's date, and answers CMS verbs by opening the calendar activity. An update starts from sync
 * or the public updateCMSAppItem, sets an AlarmManager wake-up for the next midnight, and queues a
 * CMSConnectionRunnable. That runnable finds today's images, connects to CMS and passes the item
 * write to a second executor. Every failure point calls updateAlarmTrigger(…, true), which moves
 * the alarm up to at most one hour ahead. The last-update time is shared through the callback's
 * SharedPreferences under PREF_KEY_CMS_UPDATE_TIME.
 */
package com.amazon.pim.platform.cms;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.amazon.kindle.cms.api.AppItem;
import com.amazon.kindle.cms.api.CMSApi;
import com.amazon.kindle.cms.api.CMSServer;
import com.amazon.kindle.cms.api.Callback;
import com.amazon.kindle.cms.api.CommunicationException;
import com.amazon.kindle.cms.api.ItemLocation;
import com.amazon.kindle.cms.api.Progress;
import com.amazon.kindle.cms.api.SortableName;
import com.amazon.kindle.cms.api.Thumbnail;
import com.amazon.kindle.cms.api.Update;
import com.amazon.pim.platform.AccountManagerHelper;
import com.amazon.pim.platform.api.CMSControllerInterface;
import com.amazon.pim.platform.api.CMSInterface;

import java.io.File;
import java.util.Date;
import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CalendarCMSController implements Callback, CMSControllerInterface.Calendar
{
	private Context mContext;
	private CMSInterface.Calendar.Callback mCallback;

	private static final long DEFAULT_NEXT_UPDATE_DURATION = 60 * 60 * 1000; // Retry interval after a failed update

	public static final String CALENDAR_APP_ID = "com.android.calendar";
	private static final String NO_EVENT_SIM_ID = "no_event";
	private static final String CALENDAR_APP_NAME = "Calendar";
	private static final String CALENDAR_APP_SORT_NAME = "CALENDAR";
	/**
	 * Each of the two executors has one thread, so connection attempts run in order on one thread.
	 * Item writes run in order on the other, outside the onConnect callback.
	 */
	private final ExecutorService mCMSConnectionExecutorService;
	private final ExecutorService mCMSItemUpdater;

	private static final String CMS_VERB_OPEN = "open";
	private static final String CMS_VERB_CAROUSAL_ADD = "notify:carousel_add";
	private static final String CMS_VERB_CAROUSAL_REMOVE = "notify:carousel_remove";

	/**
	 * Root for cached day images; getFilePath looks for files in subdirectories of this folder.
	 */
	private static final File IMAGE_FILES_DIRECTORY = new File(CMSApi.getSharedImageDirectory() + "/" + CALENDAR_APP_ID);

	private static final String LOG_TAG = "CMSController";

	protected static final String TAG = "CMSController";

	public CalendarCMSController(Context context, CMSInterface.Calendar.Callback callback)
	{
		mContext = context;
		mCallback = callback;
		mCMSConnectionExecutorService = Executors.newSingleThreadExecutor();
		mCMSItemUpdater = Executors.newSingleThreadExecutor();
	}

	private void updateCMSAppItem(boolean updateTimeStamp)
	{
		long timeStamp = System.currentTimeMillis();
		// The midnight alarm is set before the runnable is queued; any failure inside it calls
		// updateAlarmTrigger again and replaces this alarm with an earlier retry.
		updateAlarmTrigger(timeStamp, false);
		mCMSConnectionExecutorService.execute(new CMSConnectionRunnable(timeStamp, updateTimeStamp));

	}


	/**
	 * Schedules the update intent supplied by the callback for the next trigger time.
	 * Will automatically clear any scheduled intents.
	 *
	 * @param timeStamp : timestamp corresponding to the current time
	 * @param hasException : flag denoting if an exception occured.
	 */
	private void updateAlarmTrigger(long timeStamp, boolean hasException) {
		// With hasException the alarm fires at whichever comes first, one hour from now or
		// midnight. For example, a failure at 23:30 retries at 00:00 rather than 00:30.
		long updateWhen = 0;
		if (hasException) {
			updateWhen = Math.min(timeStamp + DEFAULT_NEXT_UPDATE_DURATION, getNextMidnightTimeMillis(Time.getCurrentTimezone()));
		} else {
			updateWhen = getNextMidnightTimeMillis(Time.getCurrentTimezone());
		}

		// Validate the updateWhen time to ensure the RTC alarm is not set in the past.
		if (updateWhen < timeStamp) {
			Log.w(TAG, "Encountered bad trigger time " + formatDebugTime(updateWhen, timeStamp));
			// Set the time to retry in next DEFAULT_NEXT_UPDATE_DURATION milliseconds
			updateWhen = timeStamp + DEFAULT_NEXT_UPDATE_DURATION;
		}


		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

		// Remove any scheduled intents and register for a new one.
		PendingIntent pendingUpdate = mCallback.getUpdateIntent();
		alarmManager.cancel(pendingUpdate);
		alarmManager.set(AlarmManager.RTC, updateWhen, pendingUpdate);
	}


	@Override
	public Callback.Result execute(CMSServer server, Uri sourceUri, Uri libraryUri, String actor, String action)
	{
		// Only the open verb with a non-null actor, and the two carousel notifications, report
		// Success; any other action or a null actor gives NotImplemented.
		Callback.Result result = Callback.Result.NotImplemented;
		if (TextUtils.equals(action, CMS_VERB_OPEN) && actor!=null )
		{
			// Other actors still get Success but start nothing.
			if(CALENDAR_APP_ID.equals(actor) || NO_EVENT_SIM_ID.equals(actor))
			{
				mCallback.startActivity();
			}
			result = Callback.Result.Success;
		}
		else if(TextUtils.equals(action, CMS_VERB_CAROUSAL_ADD))
		{
			result = Callback.Result.Success;
		}
		else if(TextUtils.equals(action,CMS_VERB_CAROUSAL_REMOVE))
		{
			result = Callback.Result.Success;
		}
		return result;
	}


	private String getAmazonAccountId()
	{
		// Falls back to "-" when the helper or the Amazon account is missing, so AppItem and
		// addToCarousel never receive null from here.
		String amazonIdentifier = "-";
		AccountManagerHelper ami = (AccountManagerHelper) AccountManagerHelper.getInstance();
		if (ami != null)
		{
			Account account = ami.getAmazonAccount(mContext);
			if (account != null)
			{
				amazonIdentifier = ami.getAmazonAccountIdentifier(mContext, account);
			}
		}

		return amazonIdentifier;
	}

	@Override
	public void sync(CMSServer server, Uri sourceUri)
	{
		// A CMS-driven sync rebuilds the item but keeps the stored timestamp and does not add to
		// the carousel.
		boolean updateTimestamp = false;
		updateCMSAppItem(updateTimestamp);
	}

	private static String getFilePath(String dirPath, String fileName)
	{
		String path = null;
		final File dir = new File(IMAGE_FILES_DIRECTORY + "/" + dirPath);
		// A folder created here cannot yet hold the image, so this branch returns null and the
		// caller asks the callback for an image URI instead.
		if(!dir.exists())
		{
			dir.mkdirs();
		}
		else
		{
			// Looks for "<fileName>.png"; a found path is returned as a plain file path, not a
			// URI.
			File thumbNailImage = new File(dir, fileName + ".png");
			if (thumbNailImage.exists())
			{
				path = thumbNailImage.getPath();
			}
		}
		return path;
	}
	private static long getNextMidnightTimeMillis(String timezone) {
		// new Time() uses the default zone. monthDay++ may go past the month's end; normalize
		// rolls it over, e.g. Jan 32 becomes Feb 1 00:00. Passing true makes normalize ignore the
		// DST flag.
		Time time = new Time();
		time.setToNow();
		time.monthDay++;
		time.hour = 0;
		time.minute = 0;
		time.second = 0;
		long midnightDevice = time.normalize(true);

		// setToNow is called again after the timezone is set, so this midnight is computed in the
		// given zone; the earlier of the two midnights is returned.
		time.timezone = timezone;
		time.setToNow();
		time.monthDay++;
		time.hour = 0;
		time.minute = 0;
		time.second = 0;
		long midnightHome = time.normalize(true);

		return Math.min(midnightDevice, midnightHome);
	}

	static String formatDebugTime(long time, long now) {
		Time timeObj = new Time();
		timeObj.set(time);

		long delta = time - now;
		String timeHackString;
		// Gaps of more than one minute are shown in whole minutes, e.g. +150000 ms gives "+2
		// mins". Anything smaller, including every negative gap, is shown in seconds, e.g. -90000
		// ms gives "-90 secs".
		if (delta > DateUtils.MINUTE_IN_MILLIS) {
			timeHackString = String.format("[%d] %s (%+d mins)", time,
					timeObj.format("%H:%M:%S"), delta/DateUtils.MINUTE_IN_MILLIS);
		} else {
			timeHackString = String.format("[%d] %s (%+d secs)", time,
					timeObj.format("%H:%M:%S"), delta/DateUtils.SECOND_IN_MILLIS);
		}
		return timeHackString;
	}



	/**
	 * Each instance handles one update and is built fresh, so both image paths start out null.
	 */
	public class CMSConnectionRunnable implements Runnable {
		private long mTimeStamp;
		private String mCarousalImagePath;
		private String mThumbNailImagePath;
		private boolean mUpdateTimeStamp;

		public CMSConnectionRunnable(long timeStamp, boolean updateTime) {
			mTimeStamp = timeStamp;
			mUpdateTimeStamp = updateTime;
		}

		@Override
		public void run() {
			final CMSApi api = CMSApi.instance(mContext);
			Time time = new Time(Time.getCurrentTimezone());
			time.set(mTimeStamp);

			String dayOfTheMonth = "" + time.monthDay;
			int dayOfWeek = time.weekDay;
			// Time.weekDay counts Sunday as 0, while DateUtils counts Sunday as 1, hence the +1;
			// the uppercased name forms part of the image file name.
			String dayOfWeekText = DateUtils.getDayOfWeekString(dayOfWeek + 1,
					DateUtils.LENGTH_MEDIUM).toUpperCase();

			updateImagePaths(dayOfTheMonth, dayOfWeekText);

			// Without both images no item is sent; the alarm is moved to the one-hour retry
			// instead.
			if (mCarousalImagePath == null || mThumbNailImagePath == null) {
				// Cant update CMS without the correct images
				updateAlarmTrigger(mTimeStamp, true);
				return;
			}

			try {
				api.connect(new CMSApi.ConnectionCallback() {
					@Override
					public void onConnect(final CMSServer server) {
						mCMSItemUpdater.execute(new Runnable() {
							@Override
							public void run() {
								long lastUpdatedTimestamp = mTimeStamp;
								SharedPreferences sharedPreferences = mCallback.getSharedPreferences();
								// In sync mode the stored time is reused. A stored time later than
								// this run's timestamp is treated as unset, so lastUpdate becomes
								// CMSApi.NEVER_ACCESSED. An absent key gives the same result.
								if (!mUpdateTimeStamp) {
									lastUpdatedTimestamp = sharedPreferences
											.getLong(CMSInterface.Calendar.PREF_KEY_CMS_UPDATE_TIME, -1);
									if (lastUpdatedTimestamp > mTimeStamp) {
										lastUpdatedTimestamp = -1;
									}
								} else {
									// In timestamp mode this run's time is written to preferences
									// and used as lastUpdate; apply() writes it in the background.
									sharedPreferences.edit().putLong(CMSInterface.Calendar.PREF_KEY_CMS_UPDATE_TIME, mTimeStamp).apply();
								}

								Date lastUpdate = lastUpdatedTimestamp != -1 ? new Date(
										lastUpdatedTimestamp) : CMSApi.NEVER_ACCESSED;

								Update update = null;
								AppItem item = new AppItem(CALENDAR_APP_ID,
										ItemLocation.LOCAL_ONLY, AppItem.Kind.Regular,
										Progress.fromPercentage(100), new SortableName(
										CALENDAR_APP_NAME, CALENDAR_APP_SORT_NAME),
										CALENDAR_APP_ID, EnumSet.of(AppItem.Flag.Preloaded),
										new Thumbnail(mCarousalImagePath, mThumbNailImagePath, null),
										getAmazonAccountId(), lastUpdate);
								Uri sourceUri = Uri.parse(CALENDAR_APP_ID);
								try {
									// Only timestamp-mode runs, those started by
									// updateCMSAppItem(long) with a non-zero value, put the app on
									// the carousel.
									if (mUpdateTimeStamp) {
										server.addToCarousel(getAmazonAccountId(), AppItem.getLibraryUri(), CALENDAR_APP_ID,
												true);
									}

									update = server.beginUpdate(sourceUri);
									update.updateItem(item);

								} catch (CommunicationException e) {
									// Any CMS failure while adding or writing schedules the
									// one-hour retry, and the finally block still closes and
									// disconnects.
									updateAlarmTrigger(mTimeStamp, true);
									Log.e(LOG_TAG, "Not able to get a connection to CMS");
								} finally {
									// The update is closed, and so committed, before the
									// connection goes.
									if (update != null) {
										try {
											update.close();
										} catch (CommunicationException e) {
											Log.e(LOG_TAG, "Not able to get a connection to CMS");
										}
									}
									// Disconnect runs on every path, including after a close
									// failure, so each onConnect releases its server.
									server.disconnect();
								}
							}
						});
					}

					@Override
					public void onConnectException(Throwable t) throws RuntimeException {
						Log.e(LOG_TAG, "Not able to get a connection to CMS");
						updateAlarmTrigger(mTimeStamp, true);
					}

					@Override
					public void onDisconnect() {

					}
				});
			} catch (CommunicationException e) {
				// connect itself can throw before any callback; this path gets the same retry as
				// onConnectException.
				updateAlarmTrigger(mTimeStamp, true);
				Log.e(LOG_TAG, "Not able to get a connection to CMS");
			}
		}

		private void updateImagePaths(String dayOfTheMonth, String dayOfWeekText) {
			String fileName;
			String carousalImagePath;
			// The carousel image is resolved first. A cached PNG in the carousel folder takes
			// priority; otherwise the callback supplies a LargeImage URI.
			fileName = String.format(CMSInterface.Calendar.APP_ITEM_NAME_FORMATTER, dayOfWeekText, dayOfTheMonth,
					CMSInterface.Calendar.CAROUSAL_IMAGE_SUFFIX);
			carousalImagePath = getFilePath(CMSInterface.Calendar.APP_IMAGES_CAROUSAL_DIRECTORY, fileName);
			if (carousalImagePath == null) {
				// No pre-existing image.
				carousalImagePath = mCallback.getImageUri(CMSInterface.Calendar.ResourceType.LargeImage, dayOfWeekText, dayOfTheMonth);
			}
			mCarousalImagePath = carousalImagePath;

			// The thumbnail is only looked up when a carousel image exists. Otherwise
			// mThumbNailImagePath stays null and run() stops at its null check.
			if (mCarousalImagePath != null) {
				fileName = String.format(CMSInterface.Calendar.APP_ITEM_NAME_FORMATTER, dayOfWeekText, dayOfTheMonth,
						CMSInterface.Calendar.THUMB_IMAGE_SUFFIX);
				String thumbNailUriPath = null;
				thumbNailUriPath = getFilePath(CMSInterface.Calendar.APP_IMAGES_THUMBNAIL_DIRECTORY, fileName);

				if (thumbNailUriPath == null) {
					// No pre-existing image.
					thumbNailUriPath = mCallback.getImageUri(CMSInterface.Calendar.ResourceType.SmallImage, dayOfWeekText, dayOfTheMonth);
				}
				mThumbNailImagePath = thumbNailUriPath;
			}
		}
	}

	@Override
	public void updateCMSAppItem(long timestamp) {
		// Only whether the value is zero matters. The run stamps itself with
		// System.currentTimeMillis(), not with this argument.
		updateCMSAppItem(timestamp != 0);
	}

	@Override
	public File getSharedImageDirectory() {
		return IMAGE_FILES_DIRECTORY;
	}
}
