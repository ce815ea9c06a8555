/*
 * Runs a network speed test on a background thread and reports each stage as a local broadcast. A
 * client binds first, since onBind creates the location that later steps fill in. It may call
 * prepare() to check for Wi-Fi and then calls test(). The worker downloads an XML server list,
 * reads the client's coordinates from a config XML, keeps up to three nearby servers and pings
 * them to pick the fastest. It then measures download speed by pulling 128 KB byte ranges of three
 * image files in parallel. mIsRunning is shared by the worker, stopWorkPlease and both broadcast
 * helpers, and the helpers send nothing while it is false.
 */
package com.ixmeno.wifimapandreviews.ui.speedtest;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Servers;
import com.ixmeno.lib.exchange.common.URLUtils;
import com.ixmeno.wifimapandreviews.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SpeedTesterService extends Service
{

    private static final String TAG = SpeedTesterService.class.getSimpleName();

    /**
     * Action of every intent the two broadcast helpers send. TYPENAME holds one of the TYPE_
     * values and VALUE holds the payload. Ping, current speed and the two averages carry a float,
     * while error, percents, provider and best server carry a String.
     */
    public static final String LOCAL_SPEED_BROADCAST = "local_speed_broadcast";

    public static final String TYPE_PING = "ping";
    public static final String TYPE_AVERAGE_DOWNLOAD = "average_download";
    public static final String TYPE_AVERAGE_UPLOAD = "average_upload";
    public static final String TYPE_CURRENT_SPEED = "current_speed";
    public static final String TYPE_PERCENTS = "percents";
    public static final String TYPE_ERROR = "error";
    public static final String TYPE_PROVIDER = "provider";
    public static final String TYPE_BEST_SERVER = "best_server";
    public static final String TYPENAME = "typename";
    public static final String VALUE = "value";
    /**
     * Set by test() and run(), and cleared at run's exits and by stopWorkPlease. testDownload also
     * writes it after a cancel or timeout. Besides guarding test(), it gates every broadcast.
     */
    public boolean mIsRunning = false;
    private IBinder mBinder = new SpeedTesterBinder();
    /**
     * Worker from the latest test() call; stopWorkPlease cancels it and testDownload polls its
     * flag.
     */
    private MainWorkRunnable oMainWorkRunnable;
    /**
     * Filled by initServerList and scanned by closest(). It is empty, not null, when the list
     * download fails.
     */
    private List<Server> mServers;
    private static final String SPEEDTEST_SERVERS_ADDRESS = "http://www.speedtest.net/speedtest-servers-static.php";
    /**
     * Fallback list address, tried once when the first address yields no servers.
     */
    private static final String SPEEDTEST_SERVERS_ADDRESS2 = "http://c.speedtest.net/speedtest-servers-static.php";
    /**
     * Config XML whose first client element supplies the coordinates for fetchLocation and the isp
     * for fetchProviderName.
     */
    protected static final String SPEEDTEST_ADDRESS = "http://www.speedtest.net/speedtest-config.php";
    /**
     * Created in onBind, so the service must be bound before test() runs; fetchLocation then sets
     * its coordinates.
     */
    private Location mUserLocation;

    private static final int STAT_TAG = 10001;
    /**
     * Milliseconds the download loop sleeps between progress broadcasts.
     */
    private static final long UPDATE_INTERVAL = 200;

    /**
     * current speed
     */
    public volatile long lCurrentSpeed;

    /**
     * average download speed
     */
    public volatile float lAverageDownloadSpeed;

    /**
     * average upload speed
     */
    public volatile long lAverageUploadSpeed;

    /**
     * Each bind replaces the location with a fresh one at 0,0 until fetchLocation overwrites it.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d(TAG, "service bind: " + this);
        mUserLocation = new Location("Client");
        sPercentDownloading = getResources().getString(R.string.speedtest_downloading);
        sPercentUploading = getResources().getString(R.string.speedtest_uploading);
        return mBinder;
    }


    /**
     * Only checks the network and starts nothing; test() does not call it.
     */
    public boolean prepare()
    {
        return checkWifiConnection();
    }


    /**
     * getActiveNetworkInfo gives null with no active network, and that case yields false, as does
     * a mobile or disconnected network.
     */
    private boolean checkWifiConnection()
    {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        return (mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI
                && mWifi.isConnected());
    }

    /**
     * Synchronized so two callers cannot both pass the guard and start two workers.
     */
    public synchronized void test()
    {
        // mIsRunning becomes true here before the thread starts and again inside run(), so the
        // guard also sees a test whose thread has not started yet.
        if (!mIsRunning)
        {
            mIsRunning = true;
            oMainWorkRunnable = new MainWorkRunnable();
            Thread t = new Thread(oMainWorkRunnable);
            t.setName("speedtest");
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        } else
        {
            Log.w(TAG, "speed test already running");
        }
    }


    /**
     * Bits per second, as testDownload multiplies its bytes-per-second figure by 8.
     */
    public float getAverageDownloadSpeed()
    {
        return lAverageDownloadSpeed;
    }


    /**
     * run stores the fixed value 1 here and broadcasts it times 8.
     */
    public long getAverageUploadSpeed()
    {
        return lAverageUploadSpeed;
    }

    public long getCurrentSpeed()
    {
        return lCurrentSpeed;
    }

    /**
     * getService is package-private, so only clients in this package reach the service through the
     * binder.
     */
    public class SpeedTesterBinder extends Binder
    {
        SpeedTesterService getService()
        {
            return SpeedTesterService.this;
        }
    }


    /**
     * Checks isCancelled between stages, so a cancel takes effect after the current stage ends;
     * only the download loop polls it mid-stage.
     */
    public class MainWorkRunnable implements Runnable
    {

        /**
         * Volatile so a cancel set from stopWorkPlease on another thread is seen by this worker
         * and by testDownload's loop.
         */
        private volatile boolean isCancelled;

        public boolean isCancelled()
        {
            return isCancelled;
        }

        public void setCancelled(boolean isCancelled)
        {
            this.isCancelled = isCancelled;
        }

        @Override
        public void run()
        {
            mIsRunning = true;
            if (isCancelled)
            {
                mIsRunning = false;
                return;
            }
            // If the list cannot be fetched, mServers stays empty and closest() returns three
            // nulls, which leads to the no-server error below.
            initServerList(SPEEDTEST_SERVERS_ADDRESS);

            if (isCancelled)
            {
                mIsRunning = false;
                return;
            }
            // On any failure the location keeps its earlier coordinates.
            fetchLocation();

            if (isCancelled)
            {
                mIsRunning = false;
                return;
            }
            // Array of three slots, some of which may be null.
            Server[] closest = closest();


            if (isCancelled)
            {
                mIsRunning = false;
                return;
            }
            Server fastesrServer = getBestServer(closest);
            Log.d(TAG, "fastest server " + fastesrServer);

            // A missing server or name broadcasts an error and marks the run cancelled, so the
            // next check ends the worker.
            if (fastesrServer == null || fastesrServer.name == null)
            {
                sendStringLocalBroadcast(TYPE_ERROR, getString(R.string.speedtest_no_wifi));
                isCancelled = true;
            }

            if (isCancelled)
            {
                mIsRunning = false;
                return;
            }

            if (fastesrServer.name != null)
            {
                sendStringLocalBroadcast(TYPE_BEST_SERVER, fastesrServer.name);
            }
            if (isCancelled)
            {
                mIsRunning = false;
                return;
            }

            fetchProviderName();

            if (isCancelled)
            {
                return;
            }
            // An exception from the download is sent as an error broadcast and the run carries on
            // to the upload report.
            try
            {
                lAverageDownloadSpeed = testDownload(fastesrServer);
                sendSpeedLocalBroadcast(TYPE_AVERAGE_DOWNLOAD, lAverageDownloadSpeed);
            } catch (Exception e)
            {
                Log.d(TAG, e.getMessage());
                sendStringLocalBroadcast(TYPE_ERROR, e.getMessage());
            }
            if (isCancelled)
            {
                mIsRunning = false;
                return;
            }
            lAverageUploadSpeed = 1;
            sendSpeedLocalBroadcast(TYPE_AVERAGE_UPLOAD, lAverageUploadSpeed * 8);
            // The flag is cleared after the last broadcast, since the helpers drop messages once
            // it is false.
            mIsRunning = false;
            isCancelled = true;
        }
    }


    /**
     * The stop message is sent before mIsRunning is cleared, because the helpers would drop it
     * afterwards. The service stops itself only if a worker was ever created.
     */
    public void stopWorkPlease()
    {
        sendStringLocalBroadcast(TYPE_ERROR, getString(R.string.speedtest_stopped));
        mIsRunning = false;
        if (oMainWorkRunnable != null)
        {
            oMainWorkRunnable.setCancelled(true);
            stopSelf();
        }
    }

    /**
     * A new map is built per call, so each download block adds its own Range header without
     * touching the others.
     */
    private Map<String, String> getHeaders()
    {
        Map<String, String> headerMap = new HashMap<>(5);

        headerMap.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        headerMap.put("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:11.0) Gecko/20100101 Firefox/11.0");
        headerMap.put("Accept-Language", "en-us,en;q=0.5");
        headerMap.put("Connection", "keep-alive");
        headerMap.put("Accept-Encoding", "gzip, deflate");
        return headerMap;
    }

    /**
     * Walks the array until its end or the first null slot, and stops entirely at the first server
     * whose probe image is not found. It keeps the smallest positive ping; for pings of 40, 0 and
     * 25 ms the third server wins. It returns null if the first server fails the probe or no ping
     * succeeds.
     */
    private Server getBestServer(Server[] s)
    {
        Server ret = null;
        long min = Long.MAX_VALUE;
        long p;
        int i = 0;
        while (i < s.length && s[i] != null)
        {
            if (!check404(s[i]))
            {
                break;
            }
            p = pingTest(s[i]);
            if (p > 0 && p < min)
            {
                min = p;
                ret = s[i];
            }
            i++;
        }
        return ret;
    }

    /**
     * Times a HEAD request with a 3 s connect timeout, from before the URL is built until the
     * status is read, so connection setup is included. Results of 0 are broadcast too, but nothing
     * is sent when an exception is thrown.
     */
    private long pingTest(Server server)
    {
        long start = System.nanoTime();
        long ret = 0;
        try
        {
            URL url = new URL(Servers.local(server.url));
            HttpURLConnection urlConnection = null;
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:11.0) Gecko/20100101 Firefox/11.0");
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setConnectTimeout(3000);
            urlConnection.setRequestMethod("HEAD");
            urlConnection.connect();
            if (urlConnection.getResponseCode() == 200)
            {
                // Nanoseconds to whole milliseconds, at least 1, for example 45,000,000 ns gives 45.
                // Any other status, or an exception, leaves 0.
                ret = Math.max(1, (System.nanoTime() - start) / (1000 * 1000));
            }
            sendSpeedLocalBroadcast(TYPE_PING, ret);
            urlConnection.disconnect();
        } catch (MalformedURLException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * Sends a HEAD request for random350x350.jpg in the server's directory and returns true only
     * on status 200. Any exception gives false.
     */
    private boolean check404(Server server)
    {
        HttpURLConnection urlConnection = null;
        boolean ret = false;
        try
        {
            URL url = new URL(Servers.local(URLUtils.removeFilename(server.url) + "random350x350.jpg"));

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("HEAD");
            urlConnection.connect();

            ret = (urlConnection.getResponseCode() == 200);
            urlConnection.disconnect();
        } catch (MalformedURLException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Stores a server only when it is closer than every earlier one, cycling through three slots.
     * The result is therefore the last up to three improvements, in no sorted order. For distances
     * 50, 30, 40, 10 and 5, slots fill as 50, 30, 10, and then 5 overwrites slot 0, giving {5, 30,
     * 10}.
     */
    private Server[] closest()
    {
        Server[] ret = new Server[3];
        int currentNearestIndex = 0;
        Location serverLocation = new Location("ServerLocation");
        double distance = Double.MAX_VALUE;
        double minDistance = distance;
        for (Server server : mServers)
        {
            serverLocation.setLatitude(server.latitude);
            serverLocation.setLongitude(server.longitude);
            minDistance = mUserLocation.distanceTo(serverLocation);
            if (minDistance < distance)
            {
                distance = minDistance;
                if (currentNearestIndex == 3)
                {
                    currentNearestIndex = 0;
                }
                ret[currentNearestIndex] = server;
                currentNearestIndex++;
            }
        }
        return ret;
    }

    private void initServerList(String serversAddress)
    {

        mServers = new ArrayList<>();
        InputStream in = null;
        try
        {
            URL url = new URL(Servers.local(serversAddress));
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            in = url.openStream();
            xpp.setInput(in, null);
            // Moves past START_DOCUMENT before the loop reads the event type.
            xpp.next();
            int event = xpp.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
                if (event == XmlPullParser.START_TAG)
                {
                    if ("server".equals(xpp.getName()))
                    {
                        String sid = xpp.getAttributeValue(null, "id");
                        if (sid != null)
                        {
                            String name = xpp.getAttributeValue(null, "name");
                            String cc = xpp.getAttributeValue(null, "cc");
                            String country = xpp.getAttributeValue(null, "country");
                            String slatitude = xpp.getAttributeValue(null, "lat");
                            String slongitude = xpp.getAttributeValue(null, "lon");
                            String surl = xpp.getAttributeValue(null, "url");
                            // rejects servers with a malformed address
                            try
                            {
                                new URL(surl);
                            } catch (MalformedURLException e)
                            {
                                // The event has to advance here because continue skips the
                                // xpp.next() at the loop's end; without it the same tag would be
                                // handled forever.
                                event = xpp.next();
                                continue;
                            }
                            int id = Integer.valueOf(sid);
                            double latitude = Double.valueOf(slatitude);
                            double longitude = Double.valueOf(slongitude);
                            Server server = new Server(id, name, cc, country, latitude, longitude, surl);
                            mServers.add(server);
                        }
                    }
                }
                event = xpp.next();
            }
        } catch (XmlPullParserException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        } catch (NullPointerException e)
        {
            e.printStackTrace();
        } finally
        {
            closeStream(in);
        }
        // The recursive call passes the second address, which fails this equality test, so the
        // fallback is tried at most once.
        if (SPEEDTEST_SERVERS_ADDRESS.equals(serversAddress) && mServers.isEmpty())
        {
            initServerList(SPEEDTEST_SERVERS_ADDRESS2);
        } 
    }


    /**
     * Downloads and parses the same config XML as fetchLocation a second time, and broadcasts the
     * localized label plus the isp attribute of the first client element. The task is handed to
     * ExchangeCommander.execute with a delay argument of 0.
     */
    private void fetchProviderName()
    {
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                InputStream in = null;
                try
                {
                    URL url = new URL(Servers.local(SPEEDTEST_ADDRESS));
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();
                    in = url.openStream();
                    xpp.setInput(in, null);
                    xpp.next();
                    int event = xpp.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT)
                    {
                        if (event == XmlPullParser.START_TAG)
                        {
                            if ("client".equals(xpp.getName()))
                            {
                                String provider = xpp.getAttributeValue(null, "isp");
                                sendStringLocalBroadcast(TYPE_PROVIDER, getResources().getString(R.string.speedtest_provider) + " " + provider);
                                // Leaves the parse loop after the first client element.
                                break;
                            }

                        }
                        event = xpp.next();
                    }
                } catch (MalformedURLException e)
                {
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                } catch (XmlPullParserException e)
                {
                    e.printStackTrace();
                } finally
                {
                    closeStream(in);
                }
            }
        };
        ExchangeCommander.execute(task, 0L);
    }

    /**
     * Uses the first client element only. If lat parses but lon fails, the latitude is already set
     * while the longitude keeps its old value.
     */
    private void fetchLocation()
    {
        InputStream in = null;
        try
        {
            URL url = new URL(Servers.local(SPEEDTEST_ADDRESS));
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            in = url.openStream();
            xpp.setInput(in, null);
            xpp.next();
            int event = xpp.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
                if (event == XmlPullParser.START_TAG)
                {
                    if ("client".equals(xpp.getName()))
                    {
                        String latitude = xpp.getAttributeValue(null, "lat");
                        String longitude = xpp.getAttributeValue(null, "lon");
                        Log.d("loc", "getlocationfrom " + latitude + " " + "lon " + longitude);
                        mUserLocation.setLatitude(Double.parseDouble(latitude));
                        mUserLocation.setLongitude(Double.parseDouble(longitude));
                        break;
                    }
                }
                event = xpp.next();
            }
        } catch (MalformedURLException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        } catch (XmlPullParserException e)
        {
            e.printStackTrace();
        } catch (NumberFormatException e)
        {
            e.printStackTrace();
        } finally
        {
            closeStream(in);
        }
    }

    /**
     * Accepts null for the case where openStream failed before a stream existed.
     */
    private static void closeStream(InputStream in)
    {
        if (in == null) return;
        try
        {
            in.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * An empty set counts as done, so a download with no blocks ends at the loop's first check.
     * Tasks that threw or were cancelled also count as done.
     */
    boolean areTasksDone(HashSet<FutureTask<?>> set)
    {

        for (FutureTask future : set)
        {
            if (!future.isDone())
            {
                return false;
            }
        }
        return true;
    }

    private String sPercentDownloading;
    private String sPercentUploading;


    /**
     * Splits three image files from the server's directory into range blocks and runs them on six
     * threads. It polls every 200 ms, broadcasting current speed and percent. The loop ends when
     * all blocks finish, after 15 s, or on cancel, and the method returns bits per second.
     */
    private float testDownload(Server server)
    {
        ArrayList<String> urlList = new ArrayList<String>();
        String fullpathurl = URLUtils.removeFilename(server.url);
        urlList.add(fullpathurl + "random500x500.jpg");
        urlList.add(fullpathurl + "random1000x1000.jpg");
        urlList.add(fullpathurl + "random1500x1500.jpg");


        HashSet<FutureTask<?>> set = new HashSet<FutureTask<?>>(urlList.size());
        int threadCount = urlList.size();

        // These counters are fields reused across runs, so each test starts them from zero.
        counting.set(0);
        timing.set(0);
        filesLen.set(0);
        ExecutorService pool = Executors.newFixedThreadPool(6);

        for (int i = 0; i < threadCount; i++)
        {
            String surl = urlList.get(i);
            DownloadProcessStarter newDownload = new DownloadProcessStarter(surl);
            // Sums the reported file sizes as the progress denominator, including files whose
            // lookup was not status 200.
            filesLen.addAndGet(newDownload.getSize());
            ArrayList<Callable> pullers = newDownload.getPullers();
            for (Callable c : pullers)
            {
                FutureTask<Object> t = new FutureTask<Object>(c);
                set.add(t);
                pool.execute(t);
            }
        }

        long start = System.currentTimeMillis();

        while (true)
        {
            // Checked before completion so that a timeout or cancel interrupts the blocks still
            // running.
            if (oMainWorkRunnable.isCancelled() || System.currentTimeMillis() - start > 15 * 1000)
            {
                for (FutureTask task : set)
                {
                    task.cancel(true);
                }
                // After a timeout the flag stays true so the final broadcasts still go out; after
                // a cancel it becomes false and they are dropped.
                mIsRunning = !oMainWorkRunnable.isCancelled();
                break;
            }
            if (areTasksDone(set))
            {
                break;
            }
            try
            {
                Thread.sleep(UPDATE_INTERVAL);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            long c = counting.get();
            // Sums the per-block microseconds and divides by the pool size of 6 to estimate
            // elapsed time. For example, 12,000,000 µs gives 2,000,000 µs; with 4,000,000 bytes
            // that is 2,000,000 B/s, which becomes 16,000,000 bits/s after the ×8.
            float t = timing.get() * 1.0f / 6;
            long f = filesLen.get();

            float s = calculateCurrentSpeed(t, c);
            s = s * 8;
            sendSpeedLocalBroadcast(TYPE_CURRENT_SPEED, s);
            if (f > 0) {
                // Percent of expected bytes read; 1,000,000 of 4,000,000 gives 25.
                float progress = c * 1.0f / f * 100;
                Log.d(TAG, "process " + progress + "% " + c + "/" + f + " time: " + t + " speed: " + (s / 1024 / 1024));
                sendStringLocalBroadcast(TYPE_PERCENTS, String.valueOf((int) progress));
            }
        }

        pool.shutdown();
        long c = counting.get();
        float t = timing.get() * 1.0f / 6;
        float s = calculateCurrentSpeed(t, c);
        s = s * 8;
        // 100 is sent even when the loop ended on timeout.
        sendStringLocalBroadcast(TYPE_PERCENTS, "100");
        return s;
    }

    /**
     * Bytes read, summed microseconds and expected total bytes. They are atomic because the pool
     * threads add to them concurrently while the loop reads them.
     */
    AtomicLong counting = new AtomicLong(0);
    AtomicLong timing = new AtomicLong(0);
    AtomicLong filesLen = new AtomicLong(0);
    /**
     * 131,072 bytes per range block.
     */
    private static final long DOWNLOAD_BUFFER_SIZE = 128 * 1024;

    /**
     * Fetches the inclusive byte range fromPos..toPos of one file and adds its byte count and read
     * time to the shared counters.
     */
    private class DownloadProcessInstance implements Callable
    {

        private String url;
        private int fromPos;
        private int toPos;

        DownloadProcessInstance(String url, int fromPos, int toPos)
        {
            this.url = url;
            this.fromPos = fromPos;
            this.toPos = toPos;
        }

        @Override
        public Object call() throws Exception
        {
            // Each block opens its own stream for its own byte range before the clock starts, so
            // only the read itself is timed.
            Map<String, String> headers = getHeaders();
            headers.put("Range", "bytes=" + fromPos + "-" + toPos);
            InputStream is = ConnectionUnit.getFileGetStream(URI.create(url), 3000, 5000, headers, null, null, null);
            if (is == null)
            {
                // The FutureTask records this exception, and testDownload only sees the task as
                // done, since it never calls get().
                throw new IOException("no connection");
            }
            long start = System.nanoTime();
            Log.d("SPEED", "start url: " +url + " block [" + fromPos + ":" + toPos + "] (" + start +")");
            byte b[] = new byte[toPos - fromPos + 1];
            int n = 0;
            try
            {
                // Reads into the buffer until the stream ends or n reaches toPos - fromPos. After
                // a read error the bytes read so far are still timed and counted.
                for (int r; n < toPos - fromPos && (r = is.read(b, n, toPos - fromPos - n)) > 0; n += r);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            long stop = System.nanoTime();
            long time = (stop - start) / 1000; // in micros
            timing.addAndGet(time);
            counting.addAndGet(n);
            Log.d("SPEED", "fin url: " + url + " block [" + fromPos + ":" + toPos + "] total time: " + time + " (" + stop + ")");
            is.close();
            return null;
        }
    }

    /**
     * The constructor calls ConnectionUnit.getInfo on the calling thread, and the returned size
     * and status code decide how the file is split.
     */
    private class DownloadProcessStarter
    {

        private String url;
        private ConnectionUnit.URLInfo info = null;

        DownloadProcessStarter(String url)
        {
            this.url = url;
            info = ConnectionUnit.getInfo(url);
        }

        public int getSize()
        {
            return info.size;
        }

        public ArrayList<Callable> getPullers()
        {
            ArrayList<Callable> arr = new ArrayList<Callable>();
            if (info.code == 200)
            {
                // Each block is 131,072 bytes, and the last one runs to info.size. A 500,000-byte
                // file gives 3 + 1 = 4 blocks: 0–131071, 131072–262143, 262144–393215 and
                // 393216–500000. A status other than 200 gives no blocks.
                int count = info.size / (int)DOWNLOAD_BUFFER_SIZE + 1;
                for (int i = 0; i < count; i++)
                {
                    int from = i * (int)DOWNLOAD_BUFFER_SIZE;
                    int to = i < count - 1 ? (i + 1) * (int)DOWNLOAD_BUFFER_SIZE - 1 : info.size;
                    DownloadProcessInstance newProc = new DownloadProcessInstance(url, from, to);
                    arr.add(newProc);
                }
            }
            return arr;
        }
    }

    private float calculateCurrentSpeed(float time_usec, long bytes)
    {
        float time_sec = time_usec / 1000000;
        // A zero time is replaced by one second to avoid dividing by zero. For example 500,000
        // bytes over 2,000,000 gives 250,000 per second.
        if (time_sec == 0) time_sec = 1;
        return bytes * 1.0f / time_sec;
    }

    /**
     * Sends nothing while mIsRunning is false; the value is sent as a float extra.
     */
    private void sendSpeedLocalBroadcast(String typename, float value)
    {
        if (!mIsRunning) return;
        Intent intent = new Intent(LOCAL_SPEED_BROADCAST);
        intent.putExtra(TYPENAME, typename);
        intent.putExtra(VALUE, value);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Same gating as the float variant, with a String extra.
     */
    private void sendStringLocalBroadcast(String typename, String value)
    {
        if (!mIsRunning) return;
        Intent intent = new Intent(LOCAL_SPEED_BROADCAST);
        intent.putExtra(TYPENAME, typename);
        intent.putExtra(VALUE, value);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
