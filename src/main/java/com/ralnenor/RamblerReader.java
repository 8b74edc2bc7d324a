/*
 * Drives a CardReader and turns its callbacks into calls on the CardFlightReaderManager.
 * startReader creates the reader on the main thread; requestKsn then calls start after 100 ms, and
 * again each time an empty KSN arrives, up to 12 attempts, until onKsnReceived gets a usable KSN
 * and reports the reader as connected. resumeOrWaitForSwipe restarts an idle reader with a swipe
 * countdown; a decoded swipe becomes a Card through buildCard, while decode errors, timeouts and
 * unplugging go to the matching manager calls. readerLock guards stopping, restarting and closing
 * the reader, and the swipe timer keeps remainingSeconds across restarts.
 */
package com.ralnenor;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.ralnenor.models.Card;
import com.ralnenor.models.ReaderType;
import com.ralnenor.util.CardType;
import com.ralnenor.util.Logging;

import java.util.HashMap;

public final class RamblerReader implements CardReader.ReaderListener
{
    private final CardFlightReaderManager controller;
    private final Context context;

    /**
     * Held by stopReader, startReaderAndTimer and stopReaderIfActive; startReader only posts the
     * creation while holding it, and the reader callbacks and requestKsn read reader without it.
     */
    private final Object readerLock = new Object();
    private CardReader reader;

    private int swipeTimeoutSeconds = 30;
    /**
     * Seconds left on the swipe countdown, decremented on each tick; -1 until a cold start sets it
     * from swipeTimeoutSeconds.
     */
    private int remainingSeconds = -1;
    private CountDownTimer swipeTimer;

    /**
     * When false, no swipe timer is started and onReaderReady restarts the reader instead of
     * reporting a timeout.
     */
    private boolean swipeTimeoutEnabled = true;

    /**
     * Attempts made since startReader last reset it; requestKsn gives up with deviceTimeout once
     * it reaches maxKsnAttempts.
     */
    private int ksnAttempts;

    private final int maxKsnAttempts = 12;

    /**
     * True from requestKsn until a usable KSN arrives or the attempts run out; while set, unknown
     * decode errors are ignored.
     */
    private boolean awaitingKsn = false;

    public RamblerReader(Context containingActivity, CardFlightReaderManager controller) {
        this.context = containingActivity;
        this.controller = controller;
    }

    public void resumeOrWaitForSwipe() {
        // A missing or inactive reader is reported as a disconnect; otherwise an idle reader
        // restarts with a full countdown.
        if (!isReaderActive()) {
            controller.readerDisconnected();
        }
        else {
            startReaderAndTimer(true);
        }
    }

    public boolean isReaderActive()
    {
        return (reader != null) && reader.isActive();
    }

    public void setSwipeTimeoutOverride(boolean timeoutOn)
    {
        Logging.verbose("RamblerReader: override swipe timeout: " + timeoutOn);
        swipeTimeoutEnabled = timeoutOn;
    }

    /**
     * Request KSN
     *
     */
    public synchronized void requestKsn()
    {
        Logging.verbose("getKsn attempt: " + ksnAttempts);

        if (controller == null) return;

        awaitingKsn = true;

        // Each call schedules one attempt 100 ms later on the main thread; further attempts come
        // only from onKsnReceived calling back here. With 12 allowed, the 13th scheduled attempt,
        // or any attempt while reader is null, clears awaitingKsn and reports deviceTimeout.
        final Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (reader != null && ksnAttempts < maxKsnAttempts)
                {
                    ksnAttempts++;
                    reader.start();
                    Logging.verbose("getKsn ReaderState = " + reader.getState().toString());
                }
                else {
                    awaitingKsn = false;
                    controller.deviceTimeout();
                }
            }
        }, 100);
    }

    public void startReader()
    {
        synchronized (readerLock) {
            ksnAttempts = 0;
            // The reader is created asynchronously, so reader can still be null right after this
            // returns, and a RuntimeException during creation is swallowed with no callback.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        reader = new CardReader(context, RamblerReader.this);
                        reader.setPowerSave(false);
                        // startReaderAndTimer restarts only an idle reader, so a new reader that
                        // is not idle is stopped here.
                        if (reader.getState() != CardReader.ReaderState.STATE_IDLE)
                            reader.stop();
                    }
                    catch(RuntimeException e)
                    {
                    }
                }
            });

        }
    }

    public void stopReader()
    {
        synchronized (readerLock) {
            Logging.verbose("readerController=" + ((reader == null) ? "null" : "?" ) + " readerState=" + ((reader == null) ? "null" : reader.getState()));
            if (reader == null) return;

            // A running reader is stopped before closing; a failing stop is printed and closing
            // still goes ahead, and clearing the field makes isReaderActive false.
            if (reader.getState() != CardReader.ReaderState.STATE_IDLE) {
                try {
                    reader.stop();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            cancelSwipeTimer();
            reader.close();

            reader = null;
        }
    }

    // generates a Card object from the hash map we get back
    private Card buildCard(HashMap<String, String> data)
    {
        // Reads maskedPAN, expiryDate, encTracks, ksn and the cardholder name under either key
        // spelling; a missing PAN or expiry throws, and onDecodeCompleted turns that into
        // swipeFailed.
        String maskedPan = data.get("maskedPAN");
        String expiryDate = data.get("expiryDate");
        String trackData = data.get("encTracks");
        String cardholderName = data.get("cardHolderName");

        if (cardholderName == null)
            cardholderName = data.get("cardholderName");

        if (cardholderName != null) {
            cardholderName = cardholderName.trim();
        }

        String ksn = data.get("ksn");

        // For a 16-character masked PAN, first6 is characters 0 to 5 and last4 characters 12 to
        // 15; a PAN shorter than 6 characters throws StringIndexOutOfBoundsException.
        String first6 = maskedPan.substring(0, 6);
        String last4 = maskedPan.substring(maskedPan.length() - 4, maskedPan.length());
        String obfuscatedCardNumber = "**** **** ****" + last4;

        // Expiry is read year first: "2612" gives expYear 26 and expMonth 12.
        Integer expMonth = Integer.valueOf(expiryDate.substring(2, 4));
        Integer expYear = Integer.valueOf(expiryDate.substring(0, 2));

        Card ret = new Card(obfuscatedCardNumber, expMonth, expYear, "", cardholderName, first6, last4, CardType.fromFirstTwo(first6), false);

        ret.setEncryptedData(ReaderType.A100_READER, encodeKsnAndTracks(ksn, trackData));

        return ret;
    }

    // prefixes the KSN with its hex length and joins it with the track data into one string
    private String encodeKsnAndTracks(String ksn, String tracks)
    {
        StringBuilder b = new StringBuilder();

        // The length is written as at least two lowercase hex digits, e.g. a 20-character KSN
        // gives "14" and a 10-character one gives "a", padded to "0a"; lengths over 255 give three
        // digits.
        String word = Integer.toHexString(ksn.length());

        if (word.length() == 1)
            word = "0" + word;

        b.append(word);
        b.append(ksn);
        b.append(tracks);

        return b.toString();
    }

    // callbacks from the reader interface

    @Override
    public void onKsnReceived(String ksn)
    {
        Logging.verbose("getKsn: " + ksn);

        // Keep asking until a usable KSN arrives
        if (ksn == null || ksn.isEmpty() || controller == null)
        {
            requestKsn();
        }
        else
        {
            // Clearing this ends the skipping of unknown decode errors in onDecodeError.
            awaitingKsn = false;
            controller.readerConnected(ReaderType.A100_READER);
        }
    }

    @Override
    public void onSwipeDetected() {
        Logging.verbose("swipe detected");
    }

    @Override
    public void onDecodeCompleted( HashMap<String, String> decodeData)
    {
        Logging.verbose("decode completed");

        if (controller == null)
        {
            Logging.verbose("mReader is null");
            return;
        }

        try
        {
            // Any exception from building the card, such as a short PAN or a missing field, is
            // caught below and reported as swipeFailed.
            Card decodedCard = buildCard(decodeData);

            if(decodedCard == null)
            {
                controller.swipeFailed();
                return;
            }

            controller.swipeCompleted(decodedCard);

            // The swipe timer is cancelled only after a successful decode; after a failure it
            // keeps counting.
            cancelSwipeTimer();
        }
        catch (Exception e)
        {
            Logging.verbose("Exception caught: " + e.getLocalizedMessage());

            controller.swipeFailed();

            return;
        }
    }

    @Override
    public void onDecodeError(CardReader.ReaderError error)
    {
        // An unknown decode error while waiting for the KSN is skipped
        if (awaitingKsn && error != null && error == CardReader.ReaderError.DECODE_UNKNOWN_ERROR) {
            Logging.verbose("decode error (skipped - getting KSN): " + error.toString());
            return;
        }

        if (error != null) Logging.verbose("decode error: " + error.toString());

        if (controller == null)
        {
            Logging.verbose("mReader is null");
            return;
        }

        // Reached for any error outside the KSN wait, and during it for a null error or any error
        // other than DECODE_UNKNOWN_ERROR.
        controller.swipeFailed();

        if (reader != null)
            reader.restart();		/* start the thing listening again */
    }

    @Override
    public void onReaderError(String error)
    {
        Logging.verbose("error: " + error);

        if (controller == null)
        {
            Logging.verbose("mReader is null");
            return;
        }

        // Only a "record failed" message, in any letter case, escalates to deviceTimeout; other
        // errors are only logged.
        if (error.equalsIgnoreCase("record failed")) controller.deviceTimeout();
    }

    @Override
    public void onInterrupted()
    {
        Logging.verbose("interrupted");

        // The catch covers reader being null, so an interruption before the reader exists or after
        // it is closed only logs.
        try {Logging.verbose("onInterrupted ReaderState = " + reader.getState().toString()); } catch (NullPointerException e) {}
    }

    @Override
    public void onNoDeviceDetected()
    {
        Logging.verbose("no device detected");

        if (controller == null)
        {
            Logging.verbose("mReader is null");
            return;
        }

        controller.swipeTimeout();
    }

    @Override
    public void onReaderReady()
    {
        // With the timeout off, the reader is restarted with no new countdown so it keeps
        // listening; with it on, the ready event is reported as a swipe timeout.
        if (!swipeTimeoutEnabled)
        {
            Logging.verbose("RamblerReader: powering back on");

            startReaderAndTimer(false);
        }
        else
        {
            if (controller == null)
            {
                Logging.verbose("mReader is null");
                return;
            }

            controller.swipeTimeout();
        }
    }

    @Override
    public void onWaitingForSwipe()
    {
        Logging.verbose("waiting for swiped card");

        if (controller == null)
        {
            Logging.verbose("mReader is null");
            return;
        }

        controller.readyToSwipe();
    }

    /* These serve no purpose other than logging */

    @Override
    public void onWaitingForDevice() { Logging.verbose("waiting for device"); }

    @Override
    public void onDevicePluggedIn() { Logging.verbose("device plugged in"); }

    @Override
    public void onDeviceUnplugged()
    {
        Logging.verbose("device unplugged");

        if (controller == null)
        {
            Logging.verbose("mReader is null");
            return;
        }

        // The disconnect is reported before the reader is stopped, and the timer is cancelled only
        // if the reader was running.
        controller.readerDisconnected();

        if (reader.getState() != CardReader.ReaderState.STATE_IDLE) {
            reader.stop();
            cancelSwipeTimer();
        }
    }

    private void startReaderAndTimer(boolean cold)
    {
        synchronized (readerLock) {
            // Restarts only an existing idle reader; cold true starts a full countdown, false
            // resumes from remainingSeconds.
            if (reader != null && reader.getState() == CardReader.ReaderState.STATE_IDLE)
            {
                Logging.verbose("device plugged in: starting reader");

                reader.restart();

                if (swipeTimeoutEnabled)
                {
                    startSwipeTimer(cold);
                }
            }
        }
    }

    public void stopReaderIfActive()
    {
        synchronized (readerLock) {
            if (reader != null && reader.getState() != CardReader.ReaderState.STATE_IDLE) {
                reader.stop();
                cancelSwipeTimer();
            }
        }
    }

    private void startSwipeTimer(boolean cold)
    {
        cancelSwipeTimer();

        // A cold start runs 30 000 ms; if cancelled after 10 ticks, remainingSeconds is 20 and a
        // warm start runs 20 000 ms.
        if (cold) remainingSeconds = swipeTimeoutSeconds;

        swipeTimer = new CountDownTimer(remainingSeconds * 1000, 1000)
        {

            public void onTick(long millisUntilFinished) { remainingSeconds--; }

            public void onFinish()
            {
                // Rechecked at the end because the timeout can be turned off while counting; the
                // reader is stopped before the manager hears of the timeout.
                if (swipeTimeoutEnabled)
                {
                    Logging.verbose("custom timeout");

                    stopReaderIfActive();

                    if (controller == null)
                    {
                        Logging.verbose("mReader is null");
                        return;
                    }

                    synchronized (readerLock) { controller.swipeTimeout(); }
                }
            }
        }.start();
    }

    private void cancelSwipeTimer()
    {
        if (swipeTimer != null) swipeTimer.cancel();
    }
}
