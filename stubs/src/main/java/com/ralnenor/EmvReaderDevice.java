package com.ralnenor;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Bluetooth EMV reader itself (B500, B550): the device side a test or the example
 * drives. One reader is switched on at a time, under a BluetoothDevice's address. Its battery
 * level, clock offset, versions, PED configuration and display text are plain fields; a card is
 * inserted, swiped, tapped or removed through the methods below. Everything the reader does runs
 * on the main looper, in order with the driver's commands (DeviceManager, BluetoothManager,
 * SessionCommands), which answer from this state.
 */
public class EmvReaderDevice {

    private static EmvReaderDevice switchedOn;

    public int batteryLevel = 100;
    /** Milliseconds the reader's clock runs ahead of the phone's. */
    public long clockOffset;
    public String firmwareVersion = "1.0.0";
    public String serialNumber;
    /** The PED configuration; null makes the query fail. */
    public HashMap<String, String> pedConfig = new HashMap<>();
    /** The text on the reader's display. */
    public String display;

    private final String address;
    private ReaderEventListener session;
    ResponseHandler sessionHandler;
    boolean checkingCardStatus;
    private String slotPan;
    private String slotExpiry;
    private boolean slotEmvReady;
    private TransactionCallback tapCallback;
    private TransactionType tapType;
    private int tapAmount;
    private int tapCurrencyCode;
    private String transactionPan;
    private boolean transactionTapped;
    private int counter;

    private EmvReaderDevice(String address) {
        this.address = address;
        this.serialNumber = address.replace(":", "");
        pedConfig.put("ped_version", "1");
    }

    /** Switches a reader on under the device's address, in place of any reader switched on before. */
    public static EmvReaderDevice switchOn(BluetoothDevice device) {
        switchedOn = new EmvReaderDevice(device.getAddress());
        return switchedOn;
    }

    /** A chip card goes into the slot; a chip that is not EMV-ready cannot run a transaction. */
    public void insert(final String pan, final String expiry, final boolean emvReady) {
        post(() -> {
            slotPan = pan;
            slotExpiry = expiry;
            slotEmvReady = emvReady;
            report(new CardData(true, false, emvReady, null, null, null));
        });
    }

    /** The card in the slot comes out, ending the contact transaction it was in. */
    public void remove() {
        post(() -> {
            slotPan = null;
            if (!transactionTapped) transactionPan = null;
            report(new CardData(false, false, false, null, null, null));
        });
    }

    /** A card is swiped (expiry YYMM): its track 2, encrypted under the reader's next key serial number. */
    public void swipe(final String pan, final String expiry) {
        post(() -> {
            Track2Data track = new Track2Data();
            track.setPan(pan);
            track.setExpirationDate(expiry);
            track.setServiceCode(new ServiceCode("101"));
            byte[] data = (";" + pan + "=" + expiry + "101?").getBytes();
            String ksn = String.format("%014X%06X", serialNumber.hashCode() & 0xffffffffL, ++counter);
            byte[] key = digest(ksn);
            for (int i = 0; i < data.length; i++) {
                data[i] ^= key[i % key.length];
            }
            report(new CardData(false, true, false, track, HexUtil.toHex(data).toUpperCase(Locale.US), ksn));
        });
    }

    /** A card is tapped: it answers the contactless transaction waiting on the reader, if there is one. */
    public void tap(final String pan, final String expiry) {
        post(() -> {
            if (tapCallback != null) {
                TransactionCallback callback = tapCallback;
                tapCallback = null;
                transactionTapped = true;
                callback.onSuccess(authorisationRequest(pan, expiry, tapType, tapAmount, tapCurrencyCode, true));
            }
        });
    }

    /** The reader announces an MPI restart and drops the link; it stays switched on. */
    public void restartMpi() {
        post(() -> {
            DeviceManager.getInstance().listener.onDeviceStatus(DeviceStatus.MPIRestarting, "restarting");
            closeSession();
        });
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static EmvReaderDevice switchedOn(String address) {
        return switchedOn != null && switchedOn.address.equals(address) ? switchedOn : null;
    }

    /** The reader of the open session, or null. */
    static EmvReaderDevice connected() {
        return switchedOn != null && switchedOn.session != null ? switchedOn : null;
    }

    void openSession(ReaderEventListener listener, ResponseHandler handler) {
        session = listener;
        sessionHandler = handler;
    }

    void closeSession() {
        ReaderEventListener listener = session;
        session = null;
        checkingCardStatus = false;
        abort();
        listener.onDisconnected();
    }

    Date now() {
        return new Date(System.currentTimeMillis() + clockOffset);
    }

    void abort() {
        tapCallback = null;
        transactionPan = null;
    }

    /** The authorisation request for the chip in the slot, or null without an EMV-ready chip. */
    byte[] startContact(TransactionType type, int amount, int currencyCode) {
        if (slotPan == null || !slotEmvReady) return null;
        transactionTapped = false;
        return authorisationRequest(slotPan, slotExpiry, type, amount, currencyCode, false);
    }

    void startContactless(TransactionType type, int amount, int currencyCode, TransactionCallback callback) {
        tapCallback = callback;
        tapType = type;
        tapAmount = amount;
        tapCurrencyCode = currencyCode;
    }

    /**
     * Completes the waiting transaction with the host's answer: approved (TC) when it carries
     * authorisation response code "00", else declined (AAC). Null when no transaction waits.
     */
    byte[] complete(List<TlvElement> hostTlvs) {
        if (transactionPan == null) return null;
        TlvElement code = TlvUtils.findTag(hostTlvs, TagKind.Authorisation_Response_Code);
        byte[] responseCode = code != null ? code.getValue() : new byte[] {'Z', '3'};
        boolean approved = Arrays.equals(responseCode, new byte[] {'0', '0'});
        List<TlvElement> data = new ArrayList<>();
        data.add(new TlvElement(TagKind.Authorisation_Response_Code, responseCode));
        data.add(new TlvElement(TagKind.Cryptogram_Information_Data, new byte[] {(byte) (approved ? 0x40 : 0x00)}));
        data.add(new TlvElement(TagKind.Application_Cryptogram, Arrays.copyOf(digest(transactionPan + HexUtil.toHex(responseCode) + counter), 8)));
        transactionPan = null;
        return TlvCodec.encode(new TlvElement(approved ? TagKind.Transaction_Approved : TagKind.Transaction_Declined, data));
    }

    /** The card's masked PAN (or, tapped, masked track 2) and the transaction's EMV data, for the host. */
    private byte[] authorisationRequest(String pan, String expiry, TransactionType type, int amount, int currencyCode, boolean tapped) {
        transactionPan = pan;
        counter++;
        Date now = now();
        String masked = pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "f") + pan.substring(pan.length() - 4);
        byte[] unpredictable = new byte[4];
        new SecureRandom().nextBytes(unpredictable);
        List<TlvElement> data = new ArrayList<>();
        data.add(tapped ? new TlvElement(TagKind.ICC_Masked_Track_2, HexUtil.decode(masked + "d" + expiry + "201"))
                : new TlvElement(TagKind.Masked_PAN, HexUtil.decode(masked)));
        data.add(new TlvElement(TagKind.Amount_Authorised, HexUtil.packBcd(String.format(Locale.US, "%012d", amount))));
        data.add(new TlvElement(TagKind.Transaction_Currency_Code, HexUtil.packBcd(String.format(Locale.US, "%04d", currencyCode))));
        data.add(new TlvElement(TagKind.Date, HexUtil.packBcd(new SimpleDateFormat("yyMMdd", Locale.US).format(now))));
        data.add(new TlvElement(TagKind.Time, HexUtil.packBcd(new SimpleDateFormat("HHmmss", Locale.US).format(now))));
        data.add(new TlvElement(TagKind.Transaction_Type, new byte[] {type.code}));
        data.add(new TlvElement(TagKind.Unpredictable_Number, unpredictable));
        data.add(new TlvElement(TagKind.Application_Transaction_Counter, new byte[] {(byte) (counter >> 8), (byte) counter}));
        data.add(new TlvElement(TagKind.Cryptogram_Information_Data, new byte[] {(byte) 0x80}));
        data.add(new TlvElement(TagKind.Application_Cryptogram, Arrays.copyOf(digest(pan + amount + HexUtil.toHex(unpredictable) + counter), 8)));
        return TlvCodec.encode(new TlvElement(TagKind.Online_Authorization_Required, data));
    }

    private void report(CardData cardData) {
        if (session != null && checkingCardStatus) {
            DeviceManager.getInstance().listener.onCardDataReceived(cardData);
        }
    }

    private static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
