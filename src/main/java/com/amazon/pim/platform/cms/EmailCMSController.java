/*
 * Connects the email app to the CMS API in two ways: it answers CMS verb callbacks by opening the
 * inbox or compose screen, and it publishes one image tile per account as item similarities.
 * Similarity requests go through CMSSimilarityHandler, which runs on its own looper thread and
 * allows one run per 15-second window, keeping only the newest waiting request. Each
 * CMSSimilaritiesUpdater renders account views to PNG files under a shared image directory, reuses
 * those files when allowed, and falls back to raw resources for the static tiles. App-item updates
 * run separately on a single-thread executor. Each updater connects, writes one update, closes it
 * and then disconnects.
 */
package com.amazon.pim.platform.cms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.amazon.kindle.cms.api.AppItem;
import com.amazon.kindle.cms.api.CMSApi;
import com.amazon.kindle.cms.api.CMSServer;
import com.amazon.kindle.cms.api.CommunicationException;
import com.amazon.kindle.cms.api.Item;
import com.amazon.kindle.cms.api.ItemSimilarities;
import com.amazon.kindle.cms.api.Update;
import com.amazon.pim.platform.api.CMSControllerInterface;
import com.amazon.pim.platform.api.CMSInterface;
import com.amazon.pim.platform.api.CMSInterface.Email.CMSItem;
import com.amazon.pim.platform.api.CMSInterface.Email.CMSItemView;
import com.google.common.annotations.VisibleForTesting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * This class facilitates the enabling of Carousel functionality.
 */
public class EmailCMSController
implements
        com.amazon.kindle.cms.api.Callback,
        CMSControllerInterface.Email {

    private static final String TAG = "CMSController";
    private static final String CMS_VERB_OPEN = "open";
    private static final String CMS_VERB_CAROUSAL_ADD = "notify:carousel_add";
    private static final String CMS_VERB_CAROUSAL_REMOVE = "notify:carousel_remove";

    private final static String EMAIL_APP_NAME = "Email";
    private static final String IMAGE_FILE_EXTENSION = ".png";
    private static final String STATIC_IMAGES_DIRECTORY = "staticImages";

    private static final String NEW_ACCOUNT_SIM_IMAGE_NAME = "new_account";
    private static final String COMPOSE_SIM_IMAGE_NAME = "compose";
    /**
     * Similarity ids share one id space with account ids, which are turned into strings with
     * String.valueOf. execute() tells these fixed negative ids apart from real accounts by
     * comparing them with this value.
     */
    private static final long ADD_ACCOUNT_SIM_ID = -2;
    private static final long COMPOSE_SIM_ID = -3;

    public final static String EMAIL_APP_ID = "com.android.email";

    /**
     * Root folder for every image this class writes. Per-account folders and the staticImages
     * folder are created inside it.
     */
    private static final File IMAGE_FILES_DIRECTORY = new File(CMSApi.getSharedImageDirectory(),
                                                       EMAIL_APP_ID);
    /**
     * Gives the absolute path of a static tile; for example, "compose" becomes
     * <root>/staticImages/compose.png. getUriFromResource writes its output to this path.
     */
    private static final String STATIC_IMAGE_PATH_FORMATTER = IMAGE_FILES_DIRECTORY.getPath() + File.separator +
                                                              STATIC_IMAGES_DIRECTORY + File.separator +
                                                              "%1$s" + IMAGE_FILE_EXTENSION;

    private Context mContext;
    /**
     * The runnable posted at the start of the current throttle window; it is null when no window
     * is open. It is read and written only under CMSSimilarityHandler's lock.
     */
    private Runnable mActiveRunnable;
    /**
     * Holds the latest request that arrived during an open window. A newer request overwrites it,
     * so requests in between are dropped.
     */
    private Runnable mPendingRunnable;

    private final CMSThread mCMSThread;
    private final CMSSimilarityHandler mHandler;
    private CMSInterface.Email.Callback mCallback;
    private final ExecutorService mExecutorService;

    /**
     * A Throttle time for CMS, that is used for a repeated call to
     * CMSSimilarities update
     */
    private static final int THROTTLE_TIME = 15 * 1000; // milliseconds.

    /**
     * Constructs the controller.
     *
     * @param context Caller's context
     * @param callback Callback to enable Activity reachability
     */
    @VisibleForTesting
    public EmailCMSController(Context context, CMSInterface.Email.Callback callback) {
        mContext = context;
        mCallback = callback;
        // Runs app-item updates one after another, apart from the similarity thread.
        mExecutorService = Executors.newSingleThreadExecutor();

        // The CMSThread constructor blocks until its looper exists, so the handler built on the
        // next line never gets a null looper.
        mCMSThread = new CMSThread();
        mHandler = new CMSSimilarityHandler(mCMSThread.getLooper());
    }

    /**
     * implementation of Callback
     */
    @Override
    public com.amazon.kindle.cms.api.Callback.Result execute(CMSServer cmsServer,
            Uri sourceUri,
            Uri libraryUri,
            String itemAsin,
            String verb) {
        // Failure is the default result; it is returned when the account id cannot be resolved.
        com.amazon.kindle.cms.api.Callback.Result result = com.amazon.kindle.cms.api.Callback.Result.Failure;

        // An "open" verb resolves the tapped item to an account id and then launches a screen. The
        // second argument is true for every item except the app item itself.
        if (TextUtils.equals(verb, CMS_VERB_OPEN)) {
            long accountId;
            try {
                accountId = mCallback.getAccountId(itemAsin, !TextUtils.equals(itemAsin,
                        EMAIL_APP_ID));
            } catch (NumberFormatException e) {
                Log.e(TAG, e.getMessage(), e);
                // An unparsable item id ends the call before anything is added to the carousel or
                // launched.
                return com.amazon.kindle.cms.api.Callback.Result.Failure;
            }

            // If the app cannot be added to the carousel, the error is only logged and the screen
            // still opens.
            try {
                cmsServer.addToCarousel(AppItem.getLibraryUri(), EMAIL_APP_ID, false);
            } catch (CommunicationException e) {
                Log.e(TAG, e.getMessage());
            }

            // Ids of -2 or higher, which covers real accounts and the add-account tile, open the
            // Inbox. Lower ids, such as the compose tile's -3, open Compose.
            if (accountId >= ADD_ACCOUNT_SIM_ID) {
                mCallback.startActivity(CMSInterface.Email.LaunchType.Inbox, accountId);
            } else {
                mCallback.startActivity(CMSInterface.Email.LaunchType.Compose, accountId);
            }
            result = com.amazon.kindle.cms.api.Callback.Result.Success;
        } else if (TextUtils.equals(verb, CMS_VERB_CAROUSAL_ADD)) {
            result = com.amazon.kindle.cms.api.Callback.Result.Success;
        } else if (TextUtils.equals(verb, CMS_VERB_CAROUSAL_REMOVE)) {
            result = com.amazon.kindle.cms.api.Callback.Result.Success;
        } else {
            result = com.amazon.kindle.cms.api.Callback.Result.NotImplemented;
        }
        return result;
    }

    /**
     * Library sync requests are accepted and ignored.
     */
    @Override
    public void sync(CMSServer cmsServer, Uri libraryUri) {
    }

    /**
     * This method is called when a request to update CMSSimilarities database
     * is made. The request is throttled and run on the CMS handler thread.
     *
     * @param cmsItemList List of {@link CMSItem}s to be updated.
     */
    @Override
    public void updateCMSSimilarities(List<CMSItem> cmsItemList) {
        // The request is not run here. It is handed to the throttling handler, which runs it on
        // the CMS looper thread either now or at the end of the current window.
        mHandler.executeRunnable(new CMSSimilaritiesUpdater(cmsItemList));
    }

    /**
     * Sends an update of the app item to CMS.
     *
     * @param itemUpdatedTimestamp
     */
    public void updateCMSAppItem(long itemUpdatedTimestamp) {
        // Queued on the single-thread executor, so overlapping calls run one after another in the
        // order they were made.
        mExecutorService.execute(new CMSAppItemUpdater(itemUpdatedTimestamp));
    }

    /**
     * Factory that wraps the account fields so the callback side can build the items it passes to
     * updateCMSSimilarities.
     */
    @Override
    public CMSItem getCMSItem(long accountId, String accountName, int chipColor, int newMessageCount,
            boolean shouldBeUpdated) {
        return new CMSItem(accountId, accountName, chipColor, newMessageCount, shouldBeUpdated);
    }

    /**
     * Turns a list of account items into an ItemSimilarities set, rendering or reusing one PNG per
     * account. It then sends the whole set to CMS in one bulk update.
     */
    public class CMSSimilaritiesUpdater implements Runnable {

        private List<CMSItem> mCmsItems;
        /**
         * For example, account 5 with 3 new messages gives "image_5_3". Because the count is part
         * of the name, a new count finds no cached file and causes a new render.
         */
        private static final String ACCOUNT_SIM_IMAGE_PREFIX = "image_%1$d_%2$d"; // ex: "image_ACCOUNTID_COUNT"
        /**
         * Formats to <root>/<accountId>, the folder where saveImage keeps an account's single
         * current image.
         */
        private final String DIRECTORY_PREFIX = IMAGE_FILES_DIRECTORY + "/%1$s";

        public CMSSimilaritiesUpdater (List<CMSItem> accountDetails) {
            mCmsItems = accountDetails;
            // The root image folder is created up front so that the folders made later by
            // getFileUri have a parent.
            if (!IMAGE_FILES_DIRECTORY.exists()) {
                IMAGE_FILES_DIRECTORY.mkdirs();
            }
        }

        @Override
        public void run() {
            // The set is filled completely before connecting, and the connection callback captures
            // it and sends it as it is.
            final ItemSimilarities cmsSims = new ItemSimilarities();

            // Marshal a list of CMSItems into CMSSimilarities if its initialized
            if (mCmsItems == null || mCmsItems.size() == 0) {
                // A null or empty list publishes only the add-account tile;
                // addNewAccountSimilarity relies on this.
                updateAddAccountSimItem(cmsSims);
            } else {
                processCMSItems(cmsSims);
            }
            final CMSApi cmsApi = CMSApi.instance(mContext);
            try {
                // The connect call returns through the callback. The bulk update and the
                // disconnect happen inside onConnect.
                cmsApi.connect(new CMSApi.ConnectionCallback() {
                    @Override
                    public void onConnect(CMSServer cmsServer) {
                        Update update = null;
                        try {
                            final Uri AppId = Uri.parse(EMAIL_APP_ID);
                            // The app id string is parsed into a Uri to open the bulk update,
                            // while setSimilarities takes the plain id string. Closing the update
                            // is what commits it.
                            update = cmsServer.beginBulkUpdate(AppId);
                            update.setSimilarities(AppItem.getLibraryUri(),
                                    EMAIL_APP_ID,
                                    cmsSims);
                        } catch (CommunicationException exception) {
                            // TODO: Handle callback if provided or connection error.
                            Log.e(TAG, "Not able to get a connection to CMS");
                        } finally {
                            // The update is closed, and so committed, before the connection goes.
                            if (update != null) {
                                try {
                                    update.close();
                                } catch (CommunicationException e) {
                                    Log.e(TAG, "Not able to get a connection to CMS");
                                }
                            }
                            cmsServer.disconnect();
                        }
                    }

                    @Override
                    public void onConnectException(Throwable exception)
                            throws RuntimeException {
                        // A failed connection is only logged, so that batch of similarities is
                        // lost until the next request.
                        Log.e(TAG, "Not able to get a connection to CMS");
                    }

                    @Override
                    public void onDisconnect() {
                    }
                });

            } catch (CommunicationException e) {
                Log.e(TAG, "Not able to get a connection to CMS");
            }

        }

        /**
         * Process the CMSItems in the List of CMSItems and capture the CMS
         * Similarity in the form of Icons
         *
         * @param cmsSims
         */
        private void processCMSItems(ItemSimilarities cmsSims) {
            // Each account uses its cached image when the file exists and mShouldBeUpdated is
            // false. Otherwise it renders a new image, and an account whose render fails is left
            // out.
            for (CMSItem cmsItem: mCmsItems) {
                long id = cmsItem.mAccountId;
                String dirName = String.valueOf(id);
                // This name must match the one generateNewSimItem saves under, or cached files
                // will never be found.
                String fileName = String.format(ACCOUNT_SIM_IMAGE_PREFIX, id, cmsItem.mNewMessageCount);
                Uri imageUri = getFileUri(dirName,fileName);
                if (imageUri != null && !cmsItem.mShouldBeUpdated) {
                    cmsSims.addSimilarity(String.valueOf(id), EMAIL_APP_NAME, imageUri);
                } else {
                    Uri cmsItemUri = generateNewSimItem(cmsItem);
                    if (cmsItemUri != null) {
                        cmsSims.addSimilarity(String.valueOf(id), EMAIL_APP_NAME, cmsItemUri);
                    }
                }
            }
            // The 'Compose Message' icon is only displayed when exactly one account is configured.
            if (mCmsItems.size() == 1) {
                // The compose tile is added only when exactly one account is configured.
                updateComposeMessageSimItem(cmsSims);
            }
        }

        /**
         * Add the 'Compose Message' CMS Similarity
         *
         * @param cmsSims
         */
        private void updateComposeMessageSimItem(ItemSimilarities cmsSims) {
            // A cached static PNG is used first. The getFileUri call also creates staticImages,
            // which getUriFromResource needs before it can write there.
            Uri imageUri = getFileUri(STATIC_IMAGES_DIRECTORY, COMPOSE_SIM_IMAGE_NAME);
            if (imageUri != null) {
                cmsSims.addSimilarity(String.valueOf(COMPOSE_SIM_ID), EMAIL_APP_NAME, imageUri);
            } else {
                // When there is no cached file, the raw resource is copied to disk and its file
                // Uri is used. A failed copy adds no tile.
                imageUri = getUriFromResource(mCallback.getResourceId(CMSInterface.Email.ResourceType.Compose),
                                              COMPOSE_SIM_IMAGE_NAME);
                if (imageUri != null) {
                    cmsSims.addSimilarity(String.valueOf(COMPOSE_SIM_ID), EMAIL_APP_NAME, imageUri);
                }
            }
        }

        /**
         * Update the CMS Similarity, when no accounts are configured to illustrate 'New Account Configuration'
         *
         * @param cmsSims
         */
        private void updateAddAccountSimItem(ItemSimilarities cmsSims) {
            // Follows the same cache-then-resource order as the compose tile, under the fixed id
            // -2.
            Uri imageUri = getFileUri(STATIC_IMAGES_DIRECTORY, NEW_ACCOUNT_SIM_IMAGE_NAME);
            if (imageUri != null) {
                cmsSims.addSimilarity(String.valueOf(ADD_ACCOUNT_SIM_ID), EMAIL_APP_NAME, imageUri);
            } else {
                imageUri = getUriFromResource(mCallback.getResourceId(CMSInterface.Email.ResourceType.NewAccount),
                                              NEW_ACCOUNT_SIM_IMAGE_NAME);
                if (imageUri != null) {
                    cmsSims.addSimilarity(String.valueOf(ADD_ACCOUNT_SIM_ID), EMAIL_APP_NAME, imageUri);
                }
            }
        }

        /**
         * Generate a new image for the existing {@link CMSItem}.
         *
         * @param cmsItem
         */
        private Uri generateNewSimItem (CMSItem cmsItem) {
            // The caller reads a null return as a failed render and leaves the account out.
            Uri imageUri = null;


            // The callback supplies the view to render and its target size in pixels.
            final CMSItemView cmsItemView = mCallback.generateCMSItemView(cmsItem);
            final Bitmap imageBitmap = getBitmapFromView(cmsItemView.view, cmsItemView.width, cmsItemView.height);
            imageUri = saveImage(imageBitmap, String.valueOf(cmsItem.mAccountId), String.format(ACCOUNT_SIM_IMAGE_PREFIX, cmsItem.mAccountId, cmsItem.mNewMessageCount));

            // The pixels now live in the PNG, so the bitmap's memory is freed at once instead of
            // waiting for garbage collection.
            if (imageBitmap != null) {
                imageBitmap.recycle();
            }

            return imageUri;
        }

        /**
         * Create an Image from Bitmap and save it in an internal directory
         *
         * @param bitmapImage
         * @param dirName - Account ID
         * @param imageName - Image file name without extension
         */
        private Uri saveImage(Bitmap bitmapImage, String dirName, String imageName) {
            // The account folder is emptied before writing, so it never holds more than the newest
            // image. An older message count's file is deleted even if this write fails.
            String tempDirectory = String.format(DIRECTORY_PREFIX, dirName);
            deleteFilesInDirectory(new File(tempDirectory));
            File imageFile = new File(tempDirectory, imageName + IMAGE_FILE_EXTENSION);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(imageFile);
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                return null;
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    // A failed close also returns null, so no Uri is handed out for a file that
                    // may be incomplete.
                    return null;
                }
            }
            // This file Uri is what the account's similarity points to.
            return Uri.fromFile(imageFile);
        }

        /**
         * Deletes only the files directly inside the folder; the folder itself stays. A missing
         * path or a plain file is ignored.
         */
        private void deleteFilesInDirectory(File directory) {
            if (directory != null && directory.exists() && directory.isDirectory()) {
                String[] filesList = directory.list();
                if (filesList != null) {
                    for (int i = 0; i < filesList.length; i++) {
                        File f = new File(directory, filesList[i]);
                        f.delete();
                    }
                }
            }
        }

        /**
         * Draws a view that was never attached to a window into a new bitmap of exactly the
         * requested size.
         */
        public Bitmap getBitmapFromView(View view,
                float width, float height) {
            // The float sizes are cut down to whole pixels, so 200.7 becomes 200, and EXACTLY
            // forces the view to that size.
            int widthSpec = View.MeasureSpec.makeMeasureSpec((int) width,
                    View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec((int) height,
                    View.MeasureSpec.EXACTLY);
            view.measure(widthSpec, heightSpec);

            // A view only gets a width and height after layout, and createBitmap on the next line
            // reads them.
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            Bitmap retBitmap = Bitmap.createBitmap(view.getWidth(),
                    view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(retBitmap);
            // The canvas is shifted by the scroll offset so that the visible area is drawn
            // starting at the bitmap's top-left corner.
            bitmapCanvas.translate(-view.getScrollX(), -view.getScrollY());
            view.draw(bitmapCanvas);
            return retBitmap;
        }
    }

    /**
     * Runs on the executor and pushes the app's own item to CMS in a single non-bulk update.
     */
    public class CMSAppItemUpdater implements Runnable {

        private long mTimeStamp;
        private static final String EMAIL_TALL_IMAGE_NAME = "email_tall";
        private static final String EMAIL_LARGE_IMAGE_NAME = "email_large";
        private static final String EMAIL_SMALL_IMAGE_NAME = "email_small";

        public CMSAppItemUpdater(long timeStamp) {
            mTimeStamp = timeStamp;
        }

        @Override
        public void run() {
            final CMSApi cmsApi = CMSApi.instance(mContext);
            try {
                cmsApi.connect(new CMSApi.ConnectionCallback() {
                    @Override
                    public void onConnect(CMSServer cmsServer) {

                        // Each path comes from a cached static PNG or, when that is missing, from
                        // a copy of the given raw resource. Resolving the paths therefore also
                        // writes these images to disk.
                        final String largeImagePath = getImagePath(EMAIL_LARGE_IMAGE_NAME,
                                                                   mCallback.getResourceId(CMSInterface.Email.ResourceType.LargeImage));
                        final String smallImagePath = getImagePath(EMAIL_SMALL_IMAGE_NAME,
                                                                   mCallback.getResourceId(CMSInterface.Email.ResourceType.SmallImage));
                        final String tallImagePath = getImagePath(EMAIL_TALL_IMAGE_NAME,
                                                                  mCallback.getResourceId(CMSInterface.Email.ResourceType.TallImage));

                        final Item email = null;
                        final Uri AppId = Uri.parse(EMAIL_APP_ID);
                        Update update = null;
                        try {
                            // This is a single-item update, opened with beginUpdate instead of
                            // beginBulkUpdate. It is closed in the finally block before
                            // disconnecting.
                            update = cmsServer.beginUpdate(AppId);
                            update.updateItem(email);
                        } catch (CommunicationException exception) {
                            // TODO: Handle callback if provided or connection error.
                            Log.e(TAG, "Not able to get a connection to CMS");
                        } finally {
                            // The update is closed, and so committed, before the connection goes.
                            if (update != null) {
                                try {
                                    update.close();
                                } catch (CommunicationException e) {
                                    Log.e(TAG, "Not able to get a connection to CMS");
                                }
                            }
                            cmsServer.disconnect();
                        }
                    }

                    // Tries the staticImages cache first and, on a miss, copies the resource to
                    // the same path. Later calls then find the cached file.
                    private String getImagePath(String imageName, int defaultResourceId) {
                        Uri imageUri = getFileUri(STATIC_IMAGES_DIRECTORY, imageName);
                        return imageUri != null ? imageUri.getPath()
                                : getUriFromResource(defaultResourceId, imageName).getPath();
                    }

                    @Override
                    public void onConnectException(Throwable exception)
                            throws RuntimeException {
                        Log.e(TAG, "Not able to get a connection to CMS");
                    }

                    @Override
                    public void onDisconnect() {
                    }
                });

            } catch (CommunicationException e) {
                Log.e(TAG, "Not able to get a connection to CMS");
            }

        }
    }

    /**
     * Starts a thread that runs a Looper and hands that looper back to the creating thread.
     */
    private static class CMSThread implements Runnable {
        private final Object mLock = new Object();
        private Looper mLooper;

        CMSThread() {
            // The thread is started before waiting, and it sets mLooper under the same lock that
            // the constructor waits on.
            new Thread(null, this, "CMSNotification").start();

            synchronized (mLock) {
                // The loop checks the condition again after every wakeup, so the constructor
                // returns only once mLooper is set.
                while (mLooper == null) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

        @Override
        public void run() {
            synchronized (mLock) {
                // The looper is prepared and published while the lock is held, so the waiting
                // constructor sees a non-null value.
                Looper.prepare();
                mLooper = Looper.myLooper();
                mLock.notifyAll();
            }
            Looper.loop();
        }

        /**
         * The value is non-null once the constructor has returned.
         */
        Looper getLooper() {
            return mLooper;
        }

    }

    /**
     * This handler will try to execute the CMS Runnable.
     */
    class CMSSimilarityHandler extends Handler {

        /**
         * Guards the outer class's active and pending runnables, which are changed both by callers
         * on any thread and by this handler's looper thread.
         */
        private final Object mLock = new Object();

        public CMSSimilarityHandler(Looper looper) {
            super(looper);
        }

        /**
         * Each empty message marks the end of a throttle window. A waiting request is posted and
         * opens a new window; with nothing waiting, the window closes.
         */
        @Override
        public void handleMessage(Message msg) {
            synchronized (mLock) {
                if (mPendingRunnable != null) {
                    // This drops the window's first runnable if it has not started yet, so that
                    // the pending one replaces it. Posts run in order on the looper, so that
                    // runnable has usually already run.
                    removeCallbacks(mActiveRunnable);
                    post(mPendingRunnable);
                    // For example, A runs at 0s, B arrives at 2s and C at 5s. C replaces B, is
                    // posted at 15s, and the next window ends at 30s.
                    sendEmptyMessageDelayed(0, THROTTLE_TIME);
                    mPendingRunnable = null;
                } else {
                    // Clearing this lets the next request run at once instead of waiting.
                    mActiveRunnable = null;
                }
            }
        }

        /**
         * Runs the request at once when no window is open and opens a 15-second window. During a
         * window it only records the request as pending.
         */
        public void executeRunnable(Runnable runnable) {
            synchronized (mLock) {
                if (mActiveRunnable == null) {
                    // Process immediately if no runnable is active within THROTTLE_TIME
                    mActiveRunnable = runnable;
                    post(mActiveRunnable);
                    // schedule the end of the throttle period for the above runnable
                    sendEmptyMessageDelayed(0, THROTTLE_TIME);

                } else {
                    // Only the newest request survives; a pending one that has not been posted is
                    // overwritten.
                    mPendingRunnable = runnable;
                }
            }
        }

    }

    /**
     * Passing null makes the updater publish only the add-account tile. The request goes through
     * the same throttle as other updates.
     */
    @Override
    public void addNewAccountSimilarity() {
        updateCMSSimilarities(null);
    }

    /**
     * Looks up <root>/<dirName>/<fileName>.png and returns its file Uri only if the file exists. A
     * missing folder is created and null is returned, which prepares the folder for a later write.
     */
    private static Uri getFileUri(String dirName, String fileName) {
        Uri fileUri = null;
        File imageDirectory = new File(IMAGE_FILES_DIRECTORY, dirName);
        if (!imageDirectory.exists()) {
            imageDirectory.mkdirs();
        } else {
            final File imageFile = new File(imageDirectory, fileName + IMAGE_FILE_EXTENSION);
            if (imageFile.exists()) {
                fileUri = Uri.fromFile(imageFile);
            }
        }
        return fileUri;
    }

    private Uri getUriFromResource(int resourceId, String saveImageName) {
        Uri fileUri = null;
        InputStream is = mContext.getResources().openRawResource(resourceId);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FileOutputStream fos = null;
        // The target path does not depend on resourceId, so a second resource with the same name
        // overwrites the first.
        String savedImagePath = String.format(STATIC_IMAGE_PATH_FORMATTER, saveImageName);
        try {
            byte[] buffer = new byte[1024];
            int len = 0;
            // The loop stops only when read returns -1 at end of stream; a read of zero bytes just
            // continues.
            while ((len = is.read(buffer, 0, buffer.length)) >= 0) {
                baos.write(buffer, 0, len);
            }
            // The whole resource is held in memory and written in one call.
            buffer = baos.toByteArray();
            fos = new FileOutputStream(savedImagePath);
            fos.write(buffer);
        } catch (IOException e) {
            Log.e(TAG, "Cannot open file reource in getUriFromResource");
            return fileUri;
        } finally {
            try {
                is.close();
                baos.close();

                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Cannot open file reource in getUriFromResource");
                return fileUri;
            }
        }
        fileUri = Uri.parse("file://"+savedImagePath);
        return fileUri;
    }
}
