/*
 * Bridges a swipe card reader driver to a listener: connect() opens the profile database, creates
 * and registers the driver, then loads either a stored profile or an XML config copied from a raw
 * resource. Driver callbacks come back through the ReaderCallback methods, which update the
 * connected flag and forward events to the listener. Swipes start only after the driver reports a
 * connection. Swiped bytes are parsed into a Card, or reported as a failed swipe. close() drops
 * the listener before releasing the driver and database.
 */
package com.ralnenor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.ralnenor.models.Card;
import com.ralnenor.models.ReaderType;
import com.ralnenor.util.CardType;
import com.ralnenor.util.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

public final class ShuttleReader implements ReaderCallback {

    /**
     * Set only by onConnected and onDisconnected. It gates requestSwipe and chooses the path in
     * stopReading.
     */
    private boolean connected = false;

    private CardFlightReaderManager listener;
    private ShuttleDriver driver = null;
    private Context context;
    private boolean profileLoaded = false;

    /**
     * Static, so every instance shares it. onCommandResult overwrites it with the latest unframed
     * result of command 7.
     */
    public static String lastCommandResult = "";

    public ShuttleReader(Context theContext, CardFlightReaderManager theListener) {
        context = theContext;
        listener = theListener;
    }

    public void stopReading() {
        // When no reader is connected, the listener is told it is disconnected instead of calling
        // the driver, which may still be null before connect().
        if (!connected) {

            if (listener != null) {
                listener.readerDisconnected();
            }

        } else {
            driver.stopSwipe();
        }
    }


    public void overrideSwipeTimeout(boolean value) {
        Logging.info("ShuttleReader: override swipe timeout: " + value);
        // As for the other readers, false turns the swipe timeout off and true restores it.
        driver.setSwipeTimeout(value ? 20 : 0);
    }

    private ReaderProfile profile = null;
    private ProfileDatabase profileDatabase = null;

    /**
     * The profile is fetched from the database only once and then reused. Loading runs on a
     * background task. profileLoaded turns true only if the driver's loadProfile returns without
     * throwing. Exceptions are swallowed, so a failed load just leaves the flag false.
     */
    public void loadProfile() {
        Logging.debug("Loading profile from database");

        if (profile == null && profileDatabase != null) {
            profile = profileDatabase.getProfile();
        }

        Logging.debug("Auto config profile is loading. Profile: " + profile);

        new AsyncTask<ShuttleDriver, Integer, Long>() {

            @Override
            protected Long doInBackground(ShuttleDriver... shuttleDrivers) {

                if (shuttleDrivers[0] == null) {
                    return null;
                }

                try {
                    Logging.debug("Loading profile in background");
                    shuttleDrivers[0].loadProfile(profile);
                    profileLoaded = true;
                } catch (Exception ignored) {

                }

                return null;
            }
        }.execute(driver);
    }

    public void connect() {

        // The database must be opened before the profile check below, because hasProfile decides
        // between loadProfile and loadConfig. Each call creates and opens a new database.
        setUpProfileDatabase();

        driver = new ShuttleDriver(this, context);


        driver.setEnabled(true);
        driver.setSwipeTimeout(20);

        // Registration and swipe settings happen before any profile or config load, so the driver
        // is set up when those tasks start.
        driver.registerListener();

        ProfileHandler ph = new ProfileHandler(context);
        if (ph.isSupported()) {
            if (ph.isProfileEnabled()) {

                if (profileDatabase != null && profileDatabase.hasProfile()) {
                    loadProfile();
                } else {
                    loadConfig();
                }

            } else {
                loadConfig();
            }
        } else {
            if (listener != null) {
                listener.onDeviceNotSupported(ReaderType.SHUTTLE_READER);
            }
        }
    }

    public void close() {

        // The listener is cleared first, so callbacks that arrive while the driver is released are
        // not forwarded. The database is closed only when a driver exists.
        listener = null;

        if (driver != null) {
            driver.unregisterListener();
            driver.release();

            if (profileDatabase != null) {
                profileDatabase.close();
            }
        }

    }


    @Override
    public void onConnected() {
        Logging.debug("onReceiveMsgConnected");

        connected = true;

        if (listener != null) {
            listener.readerConnected(ReaderType.SHUTTLE_READER);
        }


        // Records compatibility 2 when a profile finished loading before the connection, and 1
        // otherwise.
        SharedPreferences.Editor editor = context.getSharedPreferences("com.cardflight.sdk", 0).edit();

        if (profileLoaded) {
            editor.putInt("shuttle_compatibility", 2);
        } else {
            editor.putInt("shuttle_compatibility", 1);
        }

        editor.apply();
    }


    @Override
    public void onDisconnected() {
        Logging.debug("onReceiveMsgDisconnected");

        connected = false;

        if (listener != null) {
            listener.readerDisconnected();
        }
    }


    @Override
    public void onTimeout(String message) {
        Logging.info("onReceiveMsgTimeout : " + message);

        if (listener != null) {
            listener.deviceTimeout();
        }
    }


    @Override
    public void onConnectRequest() {
        Logging.debug("onReceiveMsgToConnect");
    }


    public void requestSwipe() {
        if (connected) {
            driver.startSwipe();
        }
    }


    @Override
    public void onSwipeRequest() {
        Logging.debug("onReceiveMsgToSwipeCard");

        if (listener != null) {
            listener.readyToSwipe();
        }
    }

    @Override
    public void onReset() {

    }

    @Override
    public boolean onStatusMessage(final int type, final String message) {

        boolean retVal = false;

        if (listener == null) {
            return retVal;
        }

        Logging.debug(String.format(Locale.US, "type=%s message=%s", type, message));

        switch (type) {
            case 0:
                retVal = true;
                break;
            case 1:
                retVal = false;
                if (listener != null) {
                    listener.onDeviceNotSupported(ReaderType.SHUTTLE_READER);
                }

                break;
            case 2:
                retVal = true;
                break;

            case 3:
                retVal = false;
                if (listener != null) {
                    listener.onDeviceNotSupported(ReaderType.SHUTTLE_READER);
                }

                break;
            case 4:
                retVal = true;
                break;

            default:
                break;
        }

        return retVal;
    }

    @Override
    public void onFailure(int failCode, String msg) {

        Logging.debug("onReceiveMsgFailureInfo: " + msg);

        // On a driver failure a stored profile is tried as a fallback. Only when none exists is
        // the device reported as unsupported.
        if (profileDatabase != null && profileDatabase.hasProfile()) {
            loadProfile();
        } else if (listener != null) {
            listener.onDeviceNotSupported(ReaderType.SHUTTLE_READER);
        }
    }


    @Override
    public void onCalibrateRequest() {
        Logging.debug("onReceiveMsgToCalibrateReader called!");

        if (listener != null) {
            listener.onDeviceNotSupported(ReaderType.SHUTTLE_READER);
        }
    }


    @Override
    public void onCommandResult(int commandID, byte[] cmdData) {
        Logging.debug("onReceiveMsgCommandResult called. commandId: " + commandID);

        // strip the two leading and two trailing framing bytes
        if (commandID == 7 && 6 == cmdData[0] && 2 == cmdData[1] && 3 == cmdData[cmdData.length - 2]) {
            byte[] result = new byte[cmdData.length - 4];
            System.arraycopy(cmdData, 2, result, 0, cmdData.length - 4);
            lastCommandResult = new String(result);
        }


    }


    @Override
    public void onCardData(byte flagOfCardData, byte[] cardData) {

        Card card = null;


        // Any parsing exception, such as a short field or a non-numeric expiry, leaves card null
        // and is reported as swipeFailed.
        try {
            card = parseCard(flagOfCardData, cardData);
        } catch (Exception ex) {
            Logging.debug("onReceiveMsgCardData crash, cardData: " + cardData.toString() + ", flagOfCardData: " + flagOfCardData);
            ex.printStackTrace();
        }

        if (listener != null) {
            if (card == null) {
                listener.swipeFailed();
            } else {
                listener.swipeCompleted(card);
            }

        }
    }


    /**
     * The data is split on '^' into at least three parts. The bin is characters 12 to 17 of the
     * first part, and lastFour is its last four characters, giving "**** **** ****" followed by
     * those four. The third part starts with the expiry as YYMM, so "2512" gives y=25 and m=12.
     * The second part is passed through as the name field. A copy of the raw bytes is attached to
     * the card.
     */
    private Card parseCard(byte flagOfCardData, byte[] cardData) {

        String cardRawData = null;

        if ((flagOfCardData & 4) == 0) {
            cardRawData = new String(cardData);
        }

        if ((flagOfCardData & 4) == 4) {
            cardRawData = new String(cardData);
        }


        byte[] raw = new byte[cardData.length];
        System.arraycopy(cardData, 0, raw, 0, cardData.length);


        final String[] tracks = cardRawData.split("\\^");

        // Fewer than three '^'-separated parts means the swipe is treated as unreadable.
        if (tracks.length < 3) {
            return null;
        }

        final String bin = tracks[0].substring(12, 18);
        final String lastFour = tracks[0].substring(tracks[0].length() - 4, tracks[0].length());
        final String obfuscatedCardNumber = "**** **** ****" + lastFour;

        final String expiryStr = tracks[2].substring(0, 4);
        final Integer m = Integer.valueOf(expiryStr.substring(2, 4));
        final Integer y = Integer.valueOf(expiryStr.substring(0, 2));

        final CardType cardType = CardType.fromFirstTwo(bin);

        Card card = new Card(obfuscatedCardNumber, m, y, "", tracks[1], bin, lastFour, cardType, false);
        card.setRawData(ReaderType.SHUTTLE_READER, raw);


        return card;
    }


    /**
     * configPath stays null when copying the resource failed. On API levels above 11, loading runs
     * in the background and applyConfig follows on the main thread in onPostExecute. On older
     * levels, loading runs synchronously and applyConfig is not called here.
     */
    private void loadConfig() {

        String configPath;

        // Each getXmlFileFromRaw call copies the resource again. Here the result is both checked
        // and used.
        if (!fileExists(getXmlFileFromRaw())) {
            configPath = null;
        } else {
            configPath = getXmlFileFromRaw();
        }


        Logging.debug("Config exists: " + fileExists(getXmlFileFromRaw()));


        if (android.os.Build.VERSION.SDK_INT > 11) {


            new AsyncTask<ShuttleDriver, Integer, Long>() {

                @Override
                protected Long doInBackground(ShuttleDriver... shuttleDrivers) {

                    Logging.debug("Loading config in background");


                    ShuttleDriver driver = shuttleDrivers[0];

                    driver.setConfigPath(configPath);


                    driver.loadConfig(true);


                    return null;

                }


                @Override
                protected void onPostExecute(Long result) {
                    driver.applyConfig();
                    super.onPostExecute(result);
                }
            }.execute(driver);


        } else {

            Logging.debug("Loading config in foreground");

            driver.setConfigPath(configPath);
            driver.loadConfig(true);

        }


    }


    // copies the raw config resource into app storage and returns its path
    private String getXmlFileFromRaw() {

        Logging.debug("getXMLFileFromRaw() called");

        String configName = "umcfg_5_0_7.xml";


        try {

            String configPath = null;

            Resources res = context.getResources();

            InputStream xmlFile = res.openRawResource(
                    res.getIdentifier("raw/cardflight", "raw", context.getPackageName()));

            // The buffer is sized from available() and filled with a single read, so the whole
            // resource is expected in one read.
            int size = xmlFile.available();
            byte[] buffer = new byte[size];
            xmlFile.read(buffer);
            xmlFile.close();

            // Any earlier copy is deleted first, so the file written below holds only this
            // resource's bytes.
            context.deleteFile(configName);

            FileOutputStream out = context.openFileOutput(configName, Context.MODE_PRIVATE);
            out.write(buffer);
            out.close();


            String filesDir = context.getFilesDir().getAbsolutePath();
            // Builds the absolute path as the files directory plus the config name, which is the
            // same location openFileOutput wrote to.
            configPath = String.format(Locale.US, "%s/%s", filesDir, configName);


            return configPath;


        } catch (Exception e) {
            Logging.debug("GetXML Error :" + e.getLocalizedMessage());
        }

        return null;
    }


    /**
     * A null path counts as missing, so a failed copy never reaches the File constructor.
     */
    private boolean fileExists(String filePath) {
        if (filePath == null) {
            return false;
        } else {
            File myFile = new File(filePath);
            if (false == myFile.exists()) {
                return false;
            } else {
                return true;
            }
        }
    }

    private void setUpProfileDatabase() {
        Logging.debug("Setting up ProfileDatabase...");

        profileDatabase = new ProfileDatabase(context);
        profileDatabase.open();
    }
}
