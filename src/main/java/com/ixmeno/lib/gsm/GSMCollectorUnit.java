package com.ixmeno.lib.gsm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.ixmeno.lib.exchange.common.Log;

import java.util.List;

/**
 * Юнит для получения GSM LAC и CID стационарных сетей
 */
public class GSMCollectorUnit {

    /**
     * Shared instance. destroy stops listening and quits the worker looper before clearing it.
     */
    private static GSMCollectorUnit oSelf = null;

    private static final int ACC_LOC = 10;			//точность определения местоположения, метры
    private static final int TTL_LEVEL = 30*1000;	//время жизни уровня сигнала, мсек
    private static final int TTL_LOC = 3000;		//время жизни определеленной геолокации, мсек

    private LocalPhoneStateListener oPhoneStateListener;
    private Context oContext;
    private TelephonyManager oTelMan;
    /**
     * 99 marks an unknown level, and saveLevels writes nothing while it holds. 99 is also the GSM
     * "unknown" value from getGsmSignalStrength.
     */
    private int nLevel = 99;
    private Location oLoc = null;
    private CellLocation oCell = null;
    private long nLevelTs = 0; 	//время получения уровня сигнала
    private long nLocTs   = 0; 	//время получения геолокации
    /**
     * How long, in ms, the last location stays usable. setLocation shortens it with speed.
     */
    private int nLocDuration = TTL_LOC;
    private Looper oLooper;
    private boolean permissionGranted = true;
    int mcc, mnc;

    public static GSMCollectorUnit getInstance(Context oContext) {
        if (oSelf == null) {
            oSelf = new GSMCollectorUnit(oContext);
        }

        return oSelf;
    }

    public static void destroy() {
        if (oSelf != null) {
            oSelf.stop();
            oSelf = null;
        }
    }

    private GSMCollectorUnit(Context oContext) {
        // The runtime check runs only on API 23 and above. On older versions the flag stays true.
        if (Build.VERSION.SDK_INT >= 23) {
            permissionGranted = ContextCompat.checkSelfPermission(oContext, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        }
        this.oContext = oContext;
        Log.d("GSMCollectorUnit created");
        oPhoneStateListener = new LocalPhoneStateListener();
        // The listener is registered on this thread's Looper, so phone callbacks and the
        // saveLevels calls they make run here. setLocation runs on the caller's thread, so access
        // to these fields is guarded by the listener's lock.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Looper.prepare();
                    oLooper = Looper.myLooper();
                    if (permissionGranted) {
                        oTelMan = (TelephonyManager) GSMCollectorUnit.this.oContext.getSystemService(Context.TELEPHONY_SERVICE);
                        // Without permission, oTelMan stays null and no listener is registered.
                        oTelMan.listen(oPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS|PhoneStateListener.LISTEN_CELL_LOCATION);
                    }
                    Looper.loop();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Both fields may still be null if the worker thread has not set them yet or permission was
     * denied.
     */
    private void stop() {
        if (oTelMan != null)
            oTelMan.listen(oPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (oLooper != null)
            oLooper.quit();
        Log.d("GSMCollectorUnit destroyed");
    }

    public void setLocation(Location oLocation) {
        Log.d("GSMCollectorUnit got location: " + oLocation);
        synchronized (oPhoneStateListener) {
            oLoc = oLocation;
            // The location window is measured from the fix time the Location reports, not from when it
            // arrived.
            nLocTs = oLocation.getTime();
            // Faster movement shortens the window: at 5 m/s, 10000/5 = 2000 ms; at 2 m/s, 5000 is
            // capped to 3000. Speed 0 gives a float Infinity, so the cap of 3000 applies.
            nLocDuration = (int) (oLocation.hasSpeed() ? Math.min(TTL_LOC, 10000/oLocation.getSpeed()) : TTL_LOC);
            saveLevels();
        }
    }

    /**
     * если данные соответствуют условиям, записывает данные уровня и геолокации в БД
     */
    private void saveLevels() {
        if (oLoc != null) {
            // All four checks must pass before saving: accuracy within 10 m, a known level, a
            // location younger than nLocDuration, and a level younger than 30 s.
            if (oLoc.getAccuracy() > ACC_LOC)	//точность геолокации недостаточна
                return;
            if (nLevel == 99)					//уровень сигнала неизвестен
                return;
            if (System.currentTimeMillis() > nLocTs+nLocDuration)		//время ожидания ситуации подошло к концу
                return;
            if (System.currentTimeMillis() > nLevelTs+TTL_LEVEL)		//ситуация известна уже очень давно
                return;

            ItemCell oItem = ItemCellFactory.createItem(oTelMan, oCell, nLevel, oLoc);
            if (oItem != null && oItem.isCorrect()) {
                Log.d("GSMCollectorUnit Saving " + oItem);
                GSMCollectorDB.getInstance(oContext).insert(oItem);
            }
        }
    }

    /**
     * ловит изменения состояния
     */
    private class LocalPhoneStateListener extends PhoneStateListener  {
        @Override
        public synchronized void onCellLocationChanged(CellLocation location) {
            // Reset first so that another phone type or a failed cast leaves no stale cell.
            oCell = null;
            if (oTelMan.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM ) {
                try {
                    oCell = (GsmCellLocation) location;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
            if (oTelMan.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA ) {
                try {
                    oCell = (CdmaCellLocation) location;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d("GSMCollectorUnit got cell: " + oCell);
        }

        @SuppressLint("NewApi")
        @Override
        public synchronized void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // On API 17 and above the level is the 0..4 bucket from getLevel. Below that it is a
            // raw value: GSM in ASU, CDMA in dBm. Stored levels therefore use different scales
            // depending on the platform version.
            if (Build.VERSION.SDK_INT > 16) {
                // When cell info is null or empty, the level and its timestamp keep their old
                // values.
                if (oTelMan != null && oTelMan.getAllCellInfo()!=null && !oTelMan.getAllCellInfo().isEmpty())    {
                    try {
                        List<CellInfo> oList = oTelMan.getAllCellInfo();
                        for (CellInfo ci: oList) {
                            // Every registered cell overwrites nLevel and tries a save, so with
                            // several registered cells there are several attempts and the last one
                            // wins.
                            if (ci != null && ci.isRegistered()) {
                                try
                                {
                                    if (ci instanceof CellInfoGsm) {
                                        nLevel = ((CellInfoGsm)ci).getCellSignalStrength().getLevel();
                                    } else if (ci instanceof CellInfoLte ) {
                                        nLevel = ((CellInfoLte)ci).getCellSignalStrength().getLevel();
                                    } else if (ci instanceof CellInfoCdma ) {
                                        nLevel = ((CellInfoCdma)ci).getCellSignalStrength().getLevel();
                                    }
                                    nLevelTs = System.currentTimeMillis();
                                    saveLevels();
                                }
                                catch (Exception e) {
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Set again after the loop so the level time is updated even when no
                    // registered cell was found.
                    nLevelTs = System.currentTimeMillis();
                }
            }
            else {
                if (oTelMan.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM ) {
                    nLevel = signalStrength.getGsmSignalStrength();
                }
                else
                if (oTelMan.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                    nLevel = signalStrength.getCdmaDbm();
                }
                nLevelTs = System.currentTimeMillis();
                saveLevels();
            }
        }
    }
}
